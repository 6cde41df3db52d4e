/*
 * Lets the user pick a delivery method and save it on the server before moving on to payment
 * methods. The list comes from the DELIVERY_METHODS_LIST intent extra when that parses as a JSON
 * array, and otherwise from a UserBasket get_delivery_methods request. Tapping a row marks it
 * selected in the adapter and reveals the buy button. Pressing buy checks that row's holder for an
 * error or incomplete input, stores the method on the basket and posts the holder's params to
 * set_delivery_method. Only a status 100 reply opens PaymentMethodsActivity.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Checkout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryMethodsActivity extends DrawerActivity {

    /**
     * Intent extra key whose value is the delivery methods as a JSON array string.
     */
    public static final String DELIVERY_METHODS_LIST = "com.GARLENOR.BaltijosDidmena.MemberShop.DeliveryMethodsActivity.DELIVERY_METHODS_LIST";
    public static final String DEFAULT_DELIVERY_METHOD_KEY = "oxidstandardios";

    protected ListView listView;
    /**
     * Null until loaded; loadDataIfNeeded treats null as the signal to fetch from the API.
     */
    protected JSONArray deliveryMethods;
    protected DeliveryMethodsAdapter deliveryMethodsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_methods);

        deliveryMethods = null;
        screenName = "Delivery method selection";
        setTitle(R.string.delivery);
        showBasketBar = false;

        // The adapter must exist before dataLoaded runs, because dataLoaded only pushes elements
        // into it. At this point it is created over a null array.
        renderViews();

        // If the extra is missing or does not parse as a JSON array, deliveryMethods stays null and
        // loadDataIfNeeded fetches the list from the API instead.
        try {
            Intent intent = getIntent();

            deliveryMethods = new JSONArray(intent.getStringExtra(DELIVERY_METHODS_LIST));
            dataLoaded();
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        loadDataIfNeeded();
    }

    public void loadDataIfNeeded() {
        if (deliveryMethods == null)
            loadData();
    }

    /**
     * Hands the current deliveryMethods to the existing adapter and redraws the list.
     */
    public void dataLoaded() {
        deliveryMethodsAdapter.setElements(deliveryMethods);
        deliveryMethodsAdapter.notifyDataSetChanged();
    }

    /**
     * The reply hides the dialog first. Status 100 takes data.delivery_methods, any other status
     * shows a server error and leaves deliveryMethods null, and a malformed reply shows a toast
     * and closes the screen.
     */
    public void loadData() {
        showLoadingDialog();
        getApi().downloadAsync( "UserBasket",
                "get_delivery_methods",
                "GET",
                null,
                null,
                new APIReceiver() {
                    @Override
                    public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
                        Log.v("UserBasket/get_delivery_methods", jObject.toString());
                        hideLoadingDialog();
                        try {
                            int status = jObject.getInt("status");

                            switch (status) {
                                case 100:
                                    deliveryMethods = jObject.getJSONObject("data").getJSONArray("delivery_methods");
                                    dataLoaded();
                                    break;
                                default:
                                    showServerErrorMessage();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getBaseContext(),  getString(R.string.error), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                }
        );
    }

    /**
     * Init views
     */
    public void initListView() {
        listView = (ListView) findViewById(R.id.listView);
        deliveryMethodsAdapter = new DeliveryMethodsAdapter(
                this,
                R.layout.delivery_methods_row,
                deliveryMethods
        );

        listView.setAdapter(deliveryMethodsAdapter);
        listView.setOnItemClickListener(listItemClickedListener);
    }

    public void renderViews() {
        initListView();
    }

    /**
     * Records the tapped row as the selection and redraws so the adapter can mark it. The buy
     * button appears only after the first tap.
     */
    protected AdapterView.OnItemClickListener listItemClickedListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {
            deliveryMethodsAdapter.selectedPosition = position;
            deliveryMethodsAdapter.notifyDataSetChanged();

            showBuyButton();
        }
    };

    public void showBuyButton() {
        findViewById(R.id.buyButtonHolder).setVisibility(View.VISIBLE);
    }

    public void hideBuyButton() {
        findViewById(R.id.buyButtonHolder).setVisibility(View.GONE);
    }

    /**
     * Uses the selectedPosition set by the row click. Both checks return before the loading dialog
     * is shown. The chosen method is stored on the basket before the POST is sent, whatever its
     * result.
     */
    public void btnBuyPressed(View v) {
        int selectedRowIndex = deliveryMethodsAdapter.selectedPosition;
        DeliveryMethodsAdapter.DeliveryDataHolder dataHolder = deliveryMethodsAdapter.getDataHolder(selectedRowIndex);

        if (dataHolder.item.has("error")) {
            showInfoMessage(R.string.error, dataHolder.item.optString("error"), R.string.ok);
            return;
        }

        if (!deliveryMethodsAdapter.isDeliveryTypeSelectedFully(dataHolder)) {
            showInfoMessage(R.string.error, R.string.delivery_method_not_filled, R.string.ok);
            return;
        }
        showLoadingDialog();

        try {
            getBasket().deliveryMethod = deliveryMethods.getJSONObject(deliveryMethodsAdapter.selectedPosition);
            MemberAPI api = getApi();
            api.downloadAsync("UserBasket", "set_delivery_method", "POST", null, postParams(), deliveryMethodSaved);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 422 and 423 show the same not-filled message as the local check. Any other status, or
     * a reply without one, shows a server error.
     */
    protected APIReceiver deliveryMethodSaved = new APIReceiver() {
        @Override
        public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
            hideLoadingDialog();
            try {
                int status = jObject.getInt("status");

                switch (status) {
                    case 100:
                        Intent intent = new Intent(DeliveryMethodsActivity.this, PaymentMethodsActivity.class);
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
     * The POST body is the selected row holder's own params map, returned as is.
     */
    public HashMap<String,String> postParams() {
        DeliveryMethodsAdapter.DeliveryDataHolder dataHolder = deliveryMethodsAdapter.getDataHolder(deliveryMethodsAdapter.selectedPosition);

        HashMap<String, String> postParams = dataHolder.params;

        Log.v("postParams", postParams.toString());

        return postParams;
    }
}
