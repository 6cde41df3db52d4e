/*
 * Confirms a member's registration before showing the inherited discounts screen. The key comes
 * from the launching intent. loadDataIfNeeded sends it to the registration-confirmation endpoint.
 * The first successful reply sets confirmationComplete, shows a toast and calls loadDataIfNeeded
 * again, so the parent's own loading runs. Once the flag is set, loads and replies go to the
 * superclass.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Registration;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ConfirmationActivity extends DiscountsActivity implements APIReceiver {

    public static String EXTRA_KEY = "ConfirmationActivity.EXTRA_KEY";

    protected String confirmationKey;
    /**
     * Stays false until the first successful reply and decides whether loads and replies belong to
     * confirmation or to the parent.
     */
    protected boolean confirmationComplete = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i.hasExtra(EXTRA_KEY))
            confirmationKey = i.getStringExtra(EXTRA_KEY);


    }

    @Override
    public void loadDataIfNeeded() {
        if (confirmationComplete)
            super.loadDataIfNeeded();
        else
            startConfirmation();
    }

    protected void startConfirmation() {
        showLoadingDialog();
        MemberAPI api = getApi();
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", confirmationKey);
        // Passes this activity as receiver, so the reply comes back to
        // responseFromApiReceivedSuccess below.
        api.downloadAsync("user", "registration-confirmation", "GET", params, null, this);
    }

    @Override
    public void responseFromApiReceivedSuccess(JSONObject apiResponse) {
        // Once confirmed, the replies are the sales list's own.
        if (confirmationComplete) {
            super.responseFromApiReceivedSuccess(apiResponse);
            return;
        }
        // Set before calling loadDataIfNeeded so that call reaches the parent's loading instead of
        // confirming again.
        confirmationComplete = true;
        Toast.makeText(this, R.string.registration_confirmation_success, Toast.LENGTH_LONG).show();
        loadDataIfNeeded();
    }
}
