package com.GARLENOR.BaltijosDidmena.MemberShop.Login;

import android.os.Bundle;
import android.view.View;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.ParentActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Activity to ask the server for a password reminder
 *
 */
public class ForgotPasswordActivity extends ParentActivity implements APIReceiver {

	@Override
	public
	void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password_layout);
		screenName = "Forgot password";

		prepareFonts();
	}

	/**
	 * When remind pressed, sends the email to the server
	 * @param view
	 */
	public void btnRemindPassPressed(View view)
	{
		showLoadingDialog();
		MemberAPI api = getApi();

		HashMap<String, String> params = new HashMap<>();
		params.put("email", editTextString(R.id.editEmail));

		api.downloadAsync("users", "remind_password", "POST", null, params, this);
	}

	@Override
	public void responseFromApiReceivedSuccess(JSONObject data)
	{
		showInfoMessage(R.string.info, R.string.remind_password_sent, R.string.ok);
	}

	/**
	 * Any status but 100 means the email was not accepted.
	 */
	@Override
	public void responseFromApiReceivedFailure(JSONObject result)
	{
		showInfoMessage(R.string.error, R.string.remind_password_email_wrong, R.string.ok);
	}
}
