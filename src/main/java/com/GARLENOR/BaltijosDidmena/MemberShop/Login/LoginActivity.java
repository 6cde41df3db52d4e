package com.GARLENOR.BaltijosDidmena.MemberShop.Login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.GCM.GCMHelper;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberApplication;
import com.GARLENOR.BaltijosDidmena.MemberShop.ParentActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.KeyboardAutoHider;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to log user in
 *
 */
public class LoginActivity extends ParentActivity implements APIReceiver {

	/**
	 * Sets up the login form, strips the edit fields' backgrounds and registers GCM for this
	 * device.
	 */
	@Override
	public
	void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
        screenName = "Login";

		// setBackground exists only from Jelly Bean (API 16), so older versions clear the
		// background with the deprecated setBackgroundDrawable.
		if(android.os.Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN)
		{
			findViewById(R.id.editEmail).setBackground(null);
			findViewById(R.id.editPassword).setBackground(null);
		}
		else
		{
			findViewById(R.id.editEmail).setBackgroundDrawable(null);
			findViewById(R.id.editPassword).setBackgroundDrawable(null);
		}

		Button btnRegister = (Button) findViewById(R.id.btnRegister);
		// Prepends one space to the layout's label, so "Register" would become " Register".
		btnRegister.setText(" " + btnRegister.getText());
		
		prepareFonts();
		KeyboardAutoHider.makeKeyboardAutohidable(this,R.id.topView);

        GCMHelper.getInstance(this).onCreate();
	}

	/**
	 * When register button pressed, open register activity
	 * @param view
	 */
	public void btnRegisterPressed(View view)
	{
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}

	/**
	 * When forgot password button is pressed, opens forgotPasswordActivity
	 * @param view
	 */
	public void btnForgotPasswordPressed(View view)
	{
		Intent intent = new Intent(this, ForgotPasswordActivity.class);
		startActivity(intent);
	}

	/**
	 * When login pressed we check if server will login user
	 * @param view
	 */
	public void btnLoginPressed(View view)
	{
		// The request is asynchronous; the result comes back through this activity's receiver
		// methods below.
		showLoadingDialog();
		MemberAPI api = getApi();

		HashMap<String, String> params = new HashMap<>();
		params.put("email", editTextString(R.id.editEmail));
		params.put("password", editTextString(R.id.editPassword));

		api.downloadAsync("users", "authenticate", "POST", null, params, this);
	}


	/**
	 * Parent logic. When user is logged in, we get response with his info
	 *
	 * @param data
	 *            - data object received from server
	 */
	@Override
	public void responseFromApiReceivedSuccess(JSONObject data)
	{
		// Marks the basket as logged in. When started with startActivityForResult, the caller gets
		// RESULT_OK and this screen closes; otherwise the main activity opens.
		trackEvent("User action", "Login","");
		((MemberApplication) this.getApplication()).getBasket().loggedIn = true;
		
		//If opened for result, return to the caller
		if (getCallingActivity() != null)
		{
			setResult(RESULT_OK);
			this.finish();
		}
		else
			openMainActivity();
	}
	
	/**
	 * Statuses 301 and 302 show a wrong-credentials dialog and keep this screen open. Statuses 100
	 * and 350 are handled as a successful login. Any other status, or a result without an integer
	 * status, shows the generic server error.
	 */
	@Override
	public void responseFromApiReceivedFailure(JSONObject result)
	{
		try
		{
			int status = result.getInt("status");
			switch (status)
			{
			case 301:
			case 302:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.error)
						.setMessage(R.string.login_wrong_credentials);

				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener()
						{
							// The OK button only dismisses the dialog.
							public void onClick(DialogInterface dialog, int id)
							{

							}
						});

				AlertDialog dialog = builder.create();

				dialog.show();
				return;
			case 100:// Data is all right, got message that is fine, just log in
			case 350:// Also accepted, log in
				responseFromApiReceivedSuccess(result);
				return;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		showServerErrorMessage();
	}

}
