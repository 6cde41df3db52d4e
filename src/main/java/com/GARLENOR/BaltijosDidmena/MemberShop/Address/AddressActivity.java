/*
 * Edits an existing address or creates a new one, then hands the address key back to the caller.
 * onCreate reads the address JSON, its key and the basket-bar flag from the intent, and initViews
 * fills the form only when a key came in. btnBuyPressed validates the form and posts dataForForm,
 * either as a new address or as an update keyed by oxid. The new-address save returns no key, so
 * findNewKeyAndFinish reloads the full list and picks the entry whose fields match the form. Both
 * success paths end in finish, which puts addressKey into the RESULT_OK intent.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Address;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Localization;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends DrawerActivity {

    /**
     * Extra carrying the address as a JSON string. onCreate parses it and initViews reads it.
     */
    public static final String ADDRESS_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.AddressActivity.ADDRESS_MESSAGE";
    /**
     * Extra carrying the address key, used both on the incoming intent and on the result intent
     * built by finish.
     */
    public static final String ADDRESS_KEY_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.AddressActivity.ADDRESS_KEY_MESSAGE";
    public static final String SHOW_BASKET_BAR_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.AddressActivity.SHOW_BASKET_BAR_MESSAGE";
    /**
     * Parsed address, null when no ADDRESS_MESSAGE extra was sent. initViews reads it only when
     * addressKey is set.
     */
    JSONObject address;
    /**
     * null means create mode, so btnBuyPressed saves a new address. After a create,
     * findNewKeyAndFinish fills it in.
     */
    String addressKey = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.address_activity);
        screenName = "Address edit";
        setTitle(R.string.address_edit);

        Intent intent = getIntent();

        // If the address string is malformed, parsing throws before the key and basket flag are
        // read. addressKey then stays null and the screen opens in create mode.
        try {
            if (intent.hasExtra(ADDRESS_MESSAGE)) {
                address = new JSONObject(intent.getStringExtra(ADDRESS_MESSAGE));
            }

            if (intent.hasExtra(ADDRESS_KEY_MESSAGE)) {
                addressKey = intent.getStringExtra((ADDRESS_KEY_MESSAGE));
            }
            // A missing extra gives false, just as an explicit false does.
            showBasketBar = intent.hasExtra(SHOW_BASKET_BAR_MESSAGE) && intent.getBooleanExtra(SHOW_BASKET_BAR_MESSAGE, false);
        }
        catch(JSONException e){
            e.printStackTrace();
        }

        ((TextView)findViewById(R.id.editCountry)).setText(R.string.country_name);

        // Only when the default country is pl does the postcode field get plain text input without
        // suggestions.
        if (Localization.defaultCountry().equalsIgnoreCase("pl"))
        ((TextView)findViewById(R.id.editPostCode)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        initViews();
    }

    @Override
    public void responseFromApiReceivedSuccess(JSONObject result){
        // Responses are handled by the individual request callbacks.
    }

    public void initViews(){
        // The form is filled only in edit mode. getString throws on a missing key, so one absent
        // field leaves it and every later field empty.
        if (addressKey != null) {
            try {
                ((EditText)findViewById(R.id.editName)).setText(address.getString("oxaddress__oxfname"));
                ((EditText)findViewById(R.id.editSurName)).setText(address.getString("oxaddress__oxlname"));
                ((EditText)findViewById(R.id.editStreet)).setText(address.getString("oxaddress__oxstreet"));
                ((EditText)findViewById(R.id.editHouse)).setText(address.getString("oxaddress__oxstreetnr"));
                ((EditText)findViewById(R.id.editPostCode)).setText(address.getString("oxaddress__oxzip"));
                ((EditText)findViewById(R.id.editCity)).setText(address.getString("oxaddress__oxcity"));
                ((EditText)findViewById(R.id.editPhone)).setText(address.getString("oxaddress__oxfon"));
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Any empty field stops the save with an info dialog. Otherwise the loading dialog is shown,
     * and hideLoadingDialog or finish later dismisses it.
     */
    public void btnBuyPressed(View view){
        if(formHasEmptyFields()){
            showInfoMessage(R.string.attention, R.string.profile_left_empty_fields, R.string.ok);
            return;
        }

        showLoadingDialog();

        MemberAPI api = getApi();

        // Create path: status 100 is the only success. The loading dialog stays up while
        // findNewKeyAndFinish looks up the new key.
        if(addressKey == null){
            api.downloadAsync("users", "save_new_address", "POST", null, dataForForm(), new APIReceiver() {
                @Override
                public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
                    try{
                        int status = jObject.getInt("status");
                        switch (status){
                            case 100:
                                findNewKeyAndFinish();
                                break;

                            default:
                                showServerErrorMessage();
                        }
                    }
                    catch(JSONException e){
                        e.printStackTrace();
                        showServerErrorMessage();
                    }
                }
            });
        }
        else{
            // Update path: the existing key goes as the oxid GET parameter, and the form goes as
            // the POST body.
            HashMap<String, String> paramsGET = new HashMap<String, String>();
            paramsGET.put("oxid", addressKey);
            api.downloadAsync("users", "save_address", "POST", paramsGET, dataForForm(), new APIReceiver(){
                @Override
                public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
                    hideLoadingDialog();
                    try {
                        int status = jObject.getInt("status");
                        switch (status) {
                            case 100:
                                finish();
                                break;

                            default:
                                showServerErrorMessage();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showServerErrorMessage();
                    }
                }
            });
        }
    }

    /**
     * Recovers the key of a just-created address. It fetches all addresses, compares each entry
     * with the current form field by field, and keeps a key whose compared fields all match.
     */
    public void findNewKeyAndFinish(){
        getApi().downloadAsync("users", "get_all_address", "GET", null, null, new APIReceiver() {
            @Override
            public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
                try {
                    int status = jObject.getInt("status");
                    switch (status) {
                        case 100:
                            HashMap<String, String> currentAddress = dataForForm();
                            JSONObject addresses = jObject.getJSONObject("data");
                            Iterator<String> keys = addresses.keys();
                            while(keys.hasNext()){
                                // Reset for each candidate entry. Any single differing field
                                // clears it.
                                boolean addressesAreTheSame = true;
                                String key = keys.next();
                                JSONObject newAddress = addresses.getJSONObject(key);
                                for(Map.Entry<String, String> entry : currentAddress.entrySet()){
                                    String currKey = entry.getKey();
                                    Object currValue = entry.getValue();

                                    // Strips the form wrapper so the key matches the list
                                    // response, e.g. oxaddress[oxaddress__oxcity] becomes
                                    // oxaddress__oxcity.
                                    currKey = currKey.replace("oxaddress[", "").replace("]", "");
                                    // Country id is left out of the comparison. If a candidate
                                    // lacks any compared field, getString throws, which leads to
                                    // the error toast and finish.
                                    if(!currKey.equals("oxaddress__oxcountryid") && !currValue.equals(newAddress.getString(currKey))){
                                        addressesAreTheSame = false;
                                    }
                                }
                                // A later match overwrites an earlier one, so with duplicate
                                // addresses the last key iterated wins.
                                if(addressesAreTheSame){
                                    addressKey = key;
                                }
                            }
                            // Finishes whether or not a match was found. With no match, addressKey
                            // stays null and the result carries no key.
                            finish();
                            break;

                        default:
                            showServerErrorMessage();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Gathers the seven editable fields for the inherited emptiness check. The fixed country field
     * is not among them.
     */
    protected boolean formHasEmptyFields(){
        EditText[] fields = {
                (EditText)findViewById(R.id.editName),
                (EditText)findViewById(R.id.editSurName),
                (EditText)findViewById(R.id.editStreet),
                (EditText)findViewById(R.id.editHouse),
                (EditText)findViewById(R.id.editPostCode),
                (EditText)findViewById(R.id.editCity),
                (EditText)findViewById(R.id.editPhone)
        };

        return super.formHasEmptyFields(fields);
    }

    /**
     * Builds the request body with keys wrapped as oxaddress[...]. The country id comes from a
     * string resource, not from the form.
     */
    protected HashMap<String, String> dataForForm(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("oxaddress[oxaddress__oxfname]", editTextString(R.id.editName));
        params.put("oxaddress[oxaddress__oxlname]", editTextString(R.id.editSurName));
        params.put("oxaddress[oxaddress__oxstreet]", editTextString(R.id.editStreet));
        params.put("oxaddress[oxaddress__oxstreetnr]", editTextString(R.id.editHouse));
        params.put("oxaddress[oxaddress__oxzip]", editTextString(R.id.editPostCode));
        params.put("oxaddress[oxaddress__oxcity]", editTextString(R.id.editCity));
        params.put("oxaddress[oxaddress__oxcountryid]",   getText(R.string.country_oxid).toString());
        params.put("oxaddress[oxaddress__oxfon]", editTextString(R.id.editPhone));

        return params;
    }

    /**
     * Dismisses the loading dialog and always reports RESULT_OK. The key extra is added only when
     * it is non-empty, so callers must check for it.
     */
    @Override
    public void finish(){
        hideLoadingDialog();
        Intent intent = new Intent();

        if((addressKey != null) && !addressKey.equals(""))
            intent.putExtra(ADDRESS_KEY_MESSAGE, addressKey);


        setResult(RESULT_OK, intent);
        super.finish();
    }
}
