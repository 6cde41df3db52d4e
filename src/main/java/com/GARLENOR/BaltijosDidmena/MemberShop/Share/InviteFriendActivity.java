/*
 * Lets a member share an invitation through any app that accepts plain text. Pressing the invite
 * button shows the loading dialog and requests the recommend-friend data, with this activity as
 * receiver. The reply handler hides the dialog and treats status 300 as a failure. Any other
 * status joins the reply's text and url into one message offered through a system chooser.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberApplication;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendActivity extends DrawerActivity implements APIReceiver {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite_friend_activity);
    }

    public void inviteFriendPressed(View view) {
        showLoadingDialog();
        ((MemberApplication) getApplication()).getApi().downloadAsync("users", "recommend_friend",
                "GET", null, null,this);
    }

    @Override
    public void responseFromApiReceived(JSONObject apiResponse, Map<String, String> info) {
        hideLoadingDialog();
        try {
            // Only status 300 goes to the failure handler; every other status is read as success.
            if (apiResponse.getInt("status") == 300) {
                responseFromApiReceivedFailure(apiResponse);
            } else {
                JSONObject json = apiResponse.getJSONObject("data");
                String text = json.getString("text");
                String url = json.getString("url");
                // Text and link are joined by a space and CRLF, so "Join us" and "u" give "Join us
                // \r\nu".
                String sharingString = text + " \r\n" + url;
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharingString);
                // The chooser asks the user for the target app each time and is titled with the
                // invite string.
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.invite_friend)));
            }
        } catch (JSONException e) {
            // A reply without status, data, text or url lands here and shows the server error
            // message instead of sharing.
            e.printStackTrace();
            showServerErrorMessage();
        }
    }
}
