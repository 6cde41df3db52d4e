package com.GARLENOR.BaltijosDidmena.MemberShop.Login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.ParentActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Activity to register a new user
 *
 */
public class RegisterActivity extends ParentActivity implements APIReceiver {

	@Override
	public
	void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		screenName = "Register";

		prepareFonts();
	}

	/**
	 * When register pressed, checks the form and sends it to the server. The first failed check
	 * is shown and nothing is sent.
	 * @param view
	 */
	public void btnRegisterPressed(View view)
	{
		EditText[] required = new EditText[] {
				(EditText) findViewById(R.id.editName),
				(EditText) findViewById(R.id.editSurname),
				(EditText) findViewById(R.id.editEmail),
				(EditText) findViewById(R.id.editPassword),
				(EditText) findViewById(R.id.editPassword2)
		};
		String email = editTextString(R.id.editEmail);
		String password = editTextString(R.id.editPassword);

		if (formHasEmptyFields(required))
			showInfoMessage(R.string.attention, R.string.profile_left_empty_fields, R.string.ok);
		else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
			showInfoMessage(R.string.attention, R.string.profile_invalid_email, R.string.ok);
		else if (!password.equals(editTextString(R.id.editPassword2)))
			showInfoMessage(R.string.attention, R.string.profile_invalid_password, R.string.ok);
		else if (!((CheckBox) findViewById(R.id.checkTerms)).isChecked())
			showInfoMessage(R.string.attention, R.string.profile_not_agreed, R.string.ok);
		else
		{
			showLoadingDialog();
			MemberAPI api = getApi();

			HashMap<String, String> params = new HashMap<>();
			params.put("name", editTextString(R.id.editName));
			params.put("surname", editTextString(R.id.editSurname));
			params.put("email", email);
			params.put("password", password);

			api.downloadAsync("users", "register", "POST", null, params, this);
		}
	}

	/**
	 * Registered: the dialog's OK button returns to the screen that opened this one.
	 */
	@Override
	public void responseFromApiReceivedSuccess(JSONObject data)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.profile_register_complete_title)
				.setMessage(R.string.profile_register_complete_msg)
				.setCancelable(false);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				finish();
			}
		});

		builder.create().show();
	}

	/**
	 * Any other status shows the server's message from "data"; the form stays for a new try.
	 */
	@Override
	public void responseFromApiReceivedFailure(JSONObject result)
	{
		showServerErrorWithReceivedMessage(result);
	}
}
