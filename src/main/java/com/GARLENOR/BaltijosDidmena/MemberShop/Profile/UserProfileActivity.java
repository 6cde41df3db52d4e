package com.GARLENOR.BaltijosDidmena.MemberShop.Profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.Address.AddressListActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for rendering users data, and allowing to change it
 *
 */
public class UserProfileActivity extends DrawerActivity
{

	protected JSONObject userInfo = null;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile_activity);
        screenName = "User profile";
		loadDataIfNeeded();
	}

	/**
	 * Loads user data from server and renders it
	 */
	public void loadDataIfNeeded()
	{
		// Always downloads the profile, whether or not userInfo is already set.
		showLoadingDialog();
		MemberAPI api = getApi();
		APIReceiver receiver = new APIReceiver()
		{
			@Override
			public void responseFromApiReceived(JSONObject jObject, Map<String, String> info)
			{
				hideLoadingDialog();
				int status;
				try
				{
					// Status 300 goes to the shared failure handler. Status 100 stores the data
					// and fills the form. Other statuses show the server error but keep the screen
					// open, while a JSON error shows a toast and finishes.
					status = jObject.getInt("status");
					switch (status)
					{
						case 300:
							responseFromApiReceivedFailure(jObject);
							break;
						case 100:
							userInfo = jObject.getJSONObject("data");
							renderViews();
							break;
						default:
							showServerErrorMessage();
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
					Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		};

		api.downloadAsync("users", "profile", "GET", null, null, receiver);
	}

	/**
	 * Renders all views with data in user info data structure
	 */
	protected void renderViews()
	{

		// Keys are read in order; the first missing one leaves the later fields unfilled.
		try
		{
			((EditText) findViewById(R.id.editName)).setText(userInfo.getString("oxuser__oxfname"));
			((EditText) findViewById(R.id.editSurname)).setText(userInfo.getString("oxuser__oxlname"));
			((EditText) findViewById(R.id.editPhone)).setText(userInfo.getString("oxuser__oxfon"));
			((TextView) findViewById(R.id.editEmail)).setText(userInfo.getString("oxuser__oxusername"));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing, as both requests on this screen use their own receivers.
	 */
	@Override
	public void responseFromApiReceivedSuccess(JSONObject result) { }

	/**
	 * When addresses pressed, opens address list activity
	 * @param view
	 */
	public void btnAddressPressed(View view)
	{
		Intent intent =
				new Intent(this, AddressListActivity.class);
		// Opens the address list outside an order, with the basket bar shown.
		intent.putExtra(AddressListActivity.IS_ORDER_MESSAGE, false);
		intent.putExtra(AddressListActivity.SHOW_BASKET_BAR_MESSAGE, true);
		startActivity(intent);
	}

	/**
	 * Called when button buy pressed, sends data to server
	 * @param view
	 */
	public void btnBuyPressed(View view)
	{
		// Only name, surname and phone are checked. Email is shown but never sent.
		if (formHasEmptyFields())
			showInfoMessage(R.string.attention, R.string.profile_left_empty_fields, R.string.ok);
		else
		{
			showLoadingDialog();
			MemberAPI api = getApi();
			// The oxid query parameter is always "oxuser"; the edited fields go in the POST body
			// from dataForForm.
			HashMap<String, String> paramsGET = new HashMap<String, String>();

			//Query parameters of the request
			paramsGET.put("oxid", "oxuser");

			APIReceiver receiver = new APIReceiver()
			{
				/**
				 * After sending data, when server responses
				 *
				 * @param jObject
				 *            - object with data
				 * @param info
				 *            - extra info map
				 */
				@Override
				public void responseFromApiReceived(JSONObject jObject, Map<String, String> info)
				{
					hideLoadingDialog();
					try
					{
						int status = jObject.getInt("status");
						// Only status 100 counts as saved.
						if (status == 100)
							showInfoMessage(R.string.info, R.string.profile_saved, R.string.ok);
						else
							showServerErrorMessage();
					} catch (JSONException e)
					{
						e.printStackTrace();
						showServerErrorMessage();
					}
				}
			};

			api.downloadAsync("users", "save_address", "POST", paramsGET, dataForForm(), receiver);
		}
	}

	/**
	 * Check if some field wasn't filled
	 * @return true if some field is empty
	 */
	protected boolean formHasEmptyFields()
	{
		EditText[] fields = new EditText[] {
				(EditText) findViewById(R.id.editName),
				(EditText) findViewById(R.id.editSurname),
				(EditText) findViewById(R.id.editPhone)
		};

		return super.formHasEmptyFields(fields);
	}

	/**
	 * Data that will be send to server
	 * @return baked data
	 */
	protected HashMap<String, String> dataForForm()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		// Keys are sent with their brackets as written, e.g. oxaddress[oxaddress__oxfname]=value.
		params.put("oxaddress[oxaddress__oxfname]", editTextString(R.id.editName));
		params.put("oxaddress[oxaddress__oxlname]", editTextString(R.id.editSurname));
		params.put("oxaddress[oxaddress__oxfon]", editTextString(R.id.editPhone));
		return params;
	}
}
