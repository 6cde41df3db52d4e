/*
 * Lists the payment methods fetched from the server and submits the one the user picks. The list
 * and its adapter are built in onCreate before the download starts, while paymentMethods is still
 * null. When the data arrives, dataLoaded hands the array to the adapter. Tapping a row stores its
 * position in the adapter and reveals the buy button. Buying posts every field of that method; on
 * success the basket stores the method and the confirmation screen opens.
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
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodsActivity extends DrawerActivity {

    /**
     * Array from AppPayment/get_available_methods; the adapter's selectedPosition indexes it, and
     * it stays null until the download succeeds.
     */
    protected JSONArray paymentMethods = null;
    protected ListView listView;
    protected PaymentMethodsAdapter paymentMethodsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_methods_actvity);
        closeIfBasketIsEmpty = true;
        screenName = "Payment selection";
        setTitle(R.string.payment);
        showBasketBar = false;
        // renderViews must run before loadDataIfNeeded, because dataLoaded uses the adapter that
        // renderViews creates.
        renderViews();
        loadDataIfNeeded();
    }

    public void loadDataIfNeeded() {
        if(paymentMethods == null) {
            loadPaymentMethods();
        }
    }

    public void dataLoaded() {
        // Replaces the null array the adapter was created with, then redraws the rows.
        paymentMethodsAdapter.setElements(paymentMethods);
        paymentMethodsAdapter.notifyDataSetChanged();
    }

    public void loadPaymentMethods() {
        showLoadingDialog();
        getApi().downloadAsync("AppPayment", "get_available_methods", "GET", null, null, new APIReceiver() {
            @Override
            public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
                Log.v("AppPayment/get_available_methods", jObject.toString());

                // Hidden before the status is checked, so the dialog also closes on failures.
                hideLoadingDialog();

                try {
                    int status = jObject.getInt("status");

                    switch(status) {
                        case 100: // all fine
                            paymentMethods = jObject.getJSONArray("data");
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

    public void initListView() {
        listView = (ListView) findViewById(R.id.listView);
        // paymentMethods is still null here when the screen is first created; the rows appear once
        // dataLoaded supplies the array.
        paymentMethodsAdapter = new PaymentMethodsAdapter(this, R.layout.payment_methods_row, paymentMethods);
        listView.setAdapter(paymentMethodsAdapter);
        listView.setOnItemClickListener(paymentMethodClickedListener);
    }
    public void renderViews() {
        initListView();
    }

    public void showBuyButton() {
        findViewById(R.id.buyButtonHolder).setVisibility(View.VISIBLE);
    }

    public void hideBuyButton() {
        findViewById(R.id.buyButtonHolder).setVisibility(View.GONE);
    }

    /**
     * showBuyButton is called only from the row click listener, so the button is revealed only
     * after a row has been selected.
     */
    public void btnBuyPressed(View view) {
        showLoadingDialog();
        MemberAPI api = getApi();
        api.downloadAsync("UserBasket", "set_payment_method", "POST", null, postParams(), paymentInfoSaved);
    }

    public HashMap<String, String> postParams() {
        HashMap<String, String> postParams = new HashMap<String, String>();

        // Every key of the selected method object is sent as a string value. Example: a method
        // {"id":"cash","title":"Cash"} is posted as id=cash and title=Cash.
        JSONObject method = (JSONObject) paymentMethodsAdapter.getItem(paymentMethodsAdapter.selectedPosition);

        // send every field of the selected payment method
        try {
            Iterator<String> i = method.keys();
            while(i.hasNext()) {
                String key = i.next();
                postParams.put(key, method.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postParams;
    }

    protected AdapterView.OnItemClickListener paymentMethodClickedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is stored in the adapter so that getView can highlight that row and
            // postParams and paymentInfoSaved can read the same choice.
            paymentMethodsAdapter.selectedPosition = position;
            paymentMethodsAdapter.notifyDataSetChanged();
            showBuyButton();
        }
    };

    /**
     * On status 100 the basket takes the method at the selected position and the confirmation
     * screen opens. On failure, the data codes PAYMENT_ID_NOT_CORRECT and PAYMENT_NOT_VALID get
     * their own messages, and any other code gets the generic server error.
     */
    protected APIReceiver paymentInfoSaved = new APIReceiver() {

        @Override
        public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
            hideLoadingDialog();

            try {
                int status = jObject.getInt("status");

                switch(status) {
                    case 100: // all fine
                        // Indexes the activity's own array; it is the same array given to the
                        // adapter, so the position matches the highlighted row.
                        getBasket().paymentMethod = paymentMethods.getJSONObject(paymentMethodsAdapter.selectedPosition);

                        Intent intent = new Intent(PaymentMethodsActivity.this, OrderConfirmActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        String data = jObject.getString("data");
                        Log.d("UserBasket/set_payment_method", jObject.toString());

                        if(data.equals("PAYMENT_ID_NOT_CORRECT")) {
                            showInfoMessage(R.string.error, R.string.select_payment_method, R.string.ok);
                        }
                        else if(data.equals("PAYMENT_NOT_VALID")) {
                            showInfoMessage(R.string.error, R.string.wrong_payment_method, R.string.ok);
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


}
