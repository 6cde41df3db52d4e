/*
 * Collects the buyer's name, surname, phone, comment and chosen address, then drives the first
 * checkout steps. On creation it fetches the user's address map and profile as two separate
 * downloads. dataLoaded fills the form only after both have arrived. Pressing buy posts the form
 * as delivery info. On success the basket records the chosen address and delivery methods are
 * fetched. With more than one method the user picks one on another screen; otherwise the single or
 * default method is posted directly and the payment screen opens. Picking another address on the
 * list screen clears the address map and reloads it.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Checkout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.Address.AddressActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Address.AddressListActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.BaltijosDidmena.MemberShop.TextActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends DrawerActivity {

    /**
     * Key of the address entry in the address map that is selected until the user picks another
     * one on the address list screen.
     */
    public static final String DEFAULT_USER_ADDRESS_KEY = "oxuser";
    /**
     * Map from address key to address object, as returned in data by users/get_all_address. It
     * stays null until loaded and is reset to null to force a reload.
     */
    protected JSONObject addresses = null;
    // address selected by user
    String addressKey = DEFAULT_USER_ADDRESS_KEY;
    /**
     * Profile object from users/profile, read for the name, surname and phone fields; null until
     * loaded.
     */
    protected JSONObject userInfo = null;

    /**
     * Tags the address list request so that onActivityResult only reacts to its result.
     */
    private static final int REQUEST_CODE = 18;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_details_activity);
        closeIfBasketIsEmpty = true;
        screenName = "Order details";
        showBasketBar = false;
        // Starts any missing downloads; the loading dialog stays up until dataLoaded sees both
        // results.
        loadDataIfNeeded();
    }

    /**
     * Requests only the pieces that are still null, so a reload after an address change fetches
     * the addresses again but keeps the profile. If nothing is missing the form is rendered at
     * once without a dialog.
     */
    public void loadDataIfNeeded() {
        boolean dataNeedsToBeLoaded = false;

        // user addresses are needed as some data is displayed in views
        if(addresses == null) {
            loadAddresses();
            dataNeedsToBeLoaded = true;
        }

        if(userInfo == null) {
            loadUserInfo();
            dataNeedsToBeLoaded = true;
        }

        if(dataNeedsToBeLoaded) {
            showLoadingDialog();
        }
        else {
            renderViews();
        }
    }

    /**
     * Each download callback calls this, and it acts only once both fields are set, so the form is
     * filled and the dialog hidden after the second result, whichever arrives last.
     */
    protected void dataLoaded() {
        if(addresses != null && userInfo != null) {
            showBasketBar = false;
            renderViews();
            hideLoadingDialog();
        }
    }

    protected void loadAddresses() {
        getApi().downloadAsync("users", "get_all_address", "GET", null, null, new APIReceiver() {
            @Override
            public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
                try {
                    // A missing status field throws and ends in an error toast and a closed
                    // screen. Any status other than 100 leaves addresses null, so dataLoaded never
                    // renders the form.
                    int status = jObject.getInt("status");

                    switch (status) {
                        case 100: // all fine
                            addresses = jObject.getJSONObject("data");
                            dataLoaded();
                            break;
                        default:
                            showServerErrorMessage();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    protected void loadUserInfo() {
        getApi().downloadAsync("users", "profile", "GET", null, null, new APIReceiver() {
            @Override
            public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
                try {
                    int status = jObject.getInt("status");

                    switch (status) {
                        case 100: // all fine
                            // Stored before dataLoaded, which needs both this and addresses to be
                            // non-null before it renders.
                            userInfo = jObject.getJSONObject("data");
                            dataLoaded();
                            break;
                        default:
                            showServerErrorMessage();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    protected void renderViews() {
        // The fields are filled in order, so a missing profile key stops at that field and leaves
        // the later ones unchanged. An addressKey that is absent from the map also throws, and the
        // address text keeps its previous value.
        try {
            ((EditText)findViewById(R.id.editName)).setText(userInfo.getString("oxuser__oxfname"));
            ((EditText)findViewById(R.id.editSurname)).setText(userInfo.getString("oxuser__oxlname"));
            ((EditText)findViewById(R.id.editPhone)).setText(userInfo.getString("oxuser__oxfon"));

            // set selected address text
            JSONObject address = addresses.getJSONObject(addressKey);
            ((TextView)findViewById(R.id.editAddress)).setText(address.getString("oxaddress__oxstreet") + " " + address.getString("oxaddress__oxstreetnr"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void btnAddressPressed(View view) {
        Intent intent = new Intent(this, AddressListActivity.class);
        // The current address map is handed over as a JSON string, so addresses must already be
        // loaded when this button is pressed.
        intent.putExtra(AddressListActivity.ADDRESSES_MESSAGE, addresses.toString());
        // we don't need basket bar
        intent.putExtra(AddressListActivity.SHOW_BASKET_BAR_MESSAGE, false);
        // this tells address screen that we come here from order process
        intent.putExtra(AddressListActivity.IS_ORDER_MESSAGE, true);
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the address list that carries a non-empty key changes the
        // selection; a cancel or an empty key keeps the current address.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            if (data.hasExtra(AddressActivity.ADDRESS_KEY_MESSAGE)) {
                String addressKey = data.getExtras().getString(AddressActivity.ADDRESS_KEY_MESSAGE);

                // reload addresses to show new address data on screen
                if(addressKey != null && addressKey.length() > 0) {
                    this.addressKey = addressKey;
                    // Clearing the map makes loadDataIfNeeded fetch it again, so an address that
                    // was just created or edited is present under the returned key when
                    // renderViews looks it up.
                    addresses = null;
                    loadDataIfNeeded();
                }
            }
        }
    }

    public void btnBuyPressed(View view) {
        // Name, surname and phone must be filled; the comment field may stay empty.
        if(formHasEmptyFields()) {
            showInfoMessage(R.string.attention, R.string.profile_left_empty_fields, R.string.ok);
        }
        else {
            showLoadingDialog();
            MemberAPI api = getApi();
            // The response goes to deliveryInfoSaved, which continues the chain; the dialog shown
            // here stays up until a later step hides it.
            api.downloadAsync("UserBasket", "set_delivery_info", "POST", null, dataForForm(), deliveryInfoSaved);
        }
    }

    /**
     * First step of the buy chain. On status 100 the basket stores the selected key and its
     * address object, and delivery methods are requested while the dialog stays visible. Any other
     * status hides the dialog and picks a message: 499 is checked first whatever data says, then
     * the data string is compared against the known email, phone and postcode error codes.
     */
    protected APIReceiver deliveryInfoSaved = new APIReceiver() {

        @Override
        public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {

            try {
                int status = jObject.getInt("status");

                switch(status) {
                    case 100: // all fine
                        getBasket().selectedAddressKey = addressKey;
                        // getJSONObject throws when addressKey is absent from the map, which leads
                        // to the generic server error instead of the next step.
                        getBasket().address = addresses.getJSONObject(addressKey);
                        downloadDeliveryMethods();
                        break;
                    default:
                        hideLoadingDialog();
                        // Read only on failure; if data is missing, getString throws and the catch
                        // shows the generic server error.
                        String data = jObject.getString("data");
                        Log.d("SetDeliveryInfo", jObject.toString());

                        if(status == 499) {
                            showServerErrorWithReceivedMessage(jObject);
                        }
                        else if(data.equals("EXCEPTION_INPUT_NOVALIDEMAIL")) {
                            showInfoMessage(R.string.error, R.string.wrong_email, R.string.ok);
                        }
                        else if(data.equals("USER_PHONE_ERROR1") || data.equals("USER_PHONE_ERROR2")) {
                            // show popup of a particular problem
                            showInfoMessage(R.string.error, R.string.wrong_phone, R.string.ok);
                        }
                        else if(data.equals("USER_ZIP_ERROR1") || data.equals("USER_ZIP_ERROR2") ) {
                            showInfoMessage(R.string.error, R.string.wrong_postcode, R.string.ok);
                        }
                        else {
                            showServerErrorMessage();
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();

                showServerErrorMessage();
            }
        }
    };

    /**
     * Second step of the buy chain. With two or more methods the user chooses on
     * DeliveryMethodsActivity, which receives them as a JSON string. With one method or none, the
     * choice is stored in the basket and posted at once. Example: a one-element array whose oxid
     * is X posts X. An empty array stores null, because optJSONObject(0) returns null, and posts
     * DEFAULT_DELIVERY_METHOD_KEY.
     */
    protected APIReceiver deliveryMethodsReceived = new APIReceiver() {

        @Override
        public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
            Log.v("UserBasket/get_delivery_methods", jObject.toString());

            hideLoadingDialog();

            try {
                int status = jObject.getInt("status");

                switch(status) {
                    case 100: // all fine
                        JSONArray deliveryMethods = jObject.getJSONObject("data").getJSONArray("delivery_methods");

                        // go to delivery methods screen to select one of them
                        if(deliveryMethods.length() > 1) {
                            Intent intent = new Intent(OrderDetailsActivity.this, DeliveryMethodsActivity.class);
                            intent.putExtra(DeliveryMethodsActivity.DELIVERY_METHODS_LIST, deliveryMethods.toString());
                            startActivity(intent);
                        }
                        else {
                            // only one delivery method - select it without asking
                            try {
                                getBasket().deliveryMethod = deliveryMethods.optJSONObject(0);

                                MemberAPI api = getApi();
                                HashMap<String, String> postParams = new HashMap<String, String>();

                                // default delivery method
                                postParams.put("delivery_method_oxid", DeliveryMethodsActivity.DEFAULT_DELIVERY_METHOD_KEY);
                                if(deliveryMethods.length() > 0) {
                                    // use 1st delivery method
                                    postParams.put("delivery_method_oxid", deliveryMethods.getJSONObject(0).getString("oxid"));
                                }

                                // The result arrives in deliveryMethodSet, which hides the dialog
                                // and moves on to payment.
                                api.downloadAsync("UserBasket", "set_delivery_method", "POST", null, postParams, deliveryMethodSet);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        showServerErrorMessage();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    /**
     * Third step of the buy chain. Status 100 opens the payment screen, statuses 422 and 423 both
     * show the delivery-method-not-filled message, and anything else shows the generic server
     * error.
     */
    protected APIReceiver deliveryMethodSet = new APIReceiver() {

        @Override
        public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
            hideLoadingDialog();

            try {
                int status = jObject.getInt("status");

                switch(status) {
                    case 100: // all fine
                        Intent intent = new Intent(OrderDetailsActivity.this, PaymentMethodsActivity.class);
                        startActivity(intent);
                        break;
                    case 422:
                    case 423:

                        showInfoMessage(R.string.error, R.string.delivery_method_not_filled, R.string.ok);
                        break;
                    default:
                        showServerErrorMessage();
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                showServerErrorMessage();
            }
        }
    };

    /**
     * Called from deliveryInfoSaved once the server has accepted the delivery info.
     */
    public void downloadDeliveryMethods() {
        MemberAPI api = getApi();
        api.downloadAsync("UserBasket", "get_delivery_methods", "GET", null, null, deliveryMethodsReceived);
    }

    /**
     * Only these three fields are checked; the comment and the address are not. The emptiness test
     * itself is done by the parent class.
     */
    protected boolean formHasEmptyFields() {
        EditText[] fields = {
            (EditText) findViewById(R.id.editName),
            (EditText) findViewById(R.id.editSurname),
            (EditText) findViewById(R.id.editPhone),
        };
        return super.formHasEmptyFields(fields);
    }

    /**
     * Builds the POST body with bracketed oxuserinfo keys. The comment is always sent, even when
     * empty. Example: name Ana with no comment gives oxuserinfo[fname]=Ana and oxuserinfo[comment]
     * as an empty string.
     */
    protected HashMap<String, String> dataForForm() {
        HashMap<String, String> params = new HashMap<String, String>();

        // user
        params.put("oxuserinfo[fname]", ((EditText) findViewById(R.id.editName)).getText().toString());
        params.put("oxuserinfo[lname]", ((EditText) findViewById(R.id.editSurname)).getText().toString());
        params.put("oxuserinfo[fon]", ((EditText)findViewById(R.id.editPhone)).getText().toString());

        // comment
        params.put("oxuserinfo[comment]", ((EditText)findViewById(R.id.editComment)).getText().toString());

        // address
        if(addressKey != null) {
            // Sends the key of the selected address, which by default is DEFAULT_USER_ADDRESS_KEY.
            params.put("oxaddressid", this.addressKey);
        }

        Log.v("order_info_form_data", params.toString());

        return params;
    }

    /**
     * Opens the generic text screen, which is told which page to load by the get_rules_page
     * identifier.
     */
    public void onShowRulesPressed(View view) {
        Intent intent = new Intent(this, TextActivity.class);
        intent.putExtra(TextActivity.PAGE_MESSAGE, "get_rules_page");
        intent.putExtra(TextActivity.TITLE_MESSAGE, getString(R.string.terms_and_conditions));
        startActivity(intent);
    }
}
