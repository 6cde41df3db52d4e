/*
 * Runs the final checkout step. When basketUpdated is called, it reads the vouchers and downloads
 * data for every basket item. Once the items arrive, it renders the delivery, payment, address,
 * prices, an item pager and the voucher list. Adding and removing vouchers and confirming the
 * order are asynchronous MemberAPI calls, and their replies arrive in the APIReceiver fields. The
 * voucher replies clean and refresh the basket. A confirmed order ends in a timed success overlay,
 * or goes to PaymentWebActivity and finishes in onActivityResult. The overlay and the loading
 * dialog are shared screen state that these paths show and hide.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Checkout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.Basket;
import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberApplication;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberItemsDataSourceDelegate;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberItemsDownloader;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmActivity extends DrawerActivity implements MemberItemsDataSourceDelegate {

    /**
     * Milliseconds the success overlay stays visible before the basket is cleaned and the main
     * screen opens; it is the Timer delay in showSuccessAndClose.
     */
    public static final int SHOW_SUCCESS_FOR = 3000;
    SimpleViewPagerIndicator pageIndicator;
    /**
     * Request code used when PaymentWebActivity is started; onActivityResult ignores results that
     * carry any other code.
     */
    private final static int REQUEST_CODE = 18;
    /**
     * Filled in basketUpdated from the basket data's vouchers object. It is null when that key is
     * missing or is not an object, and it is handed to VouchersAdapter.
     */
    protected JSONObject vouchers;
    /**
     * Created on the first initListView call; null means the adapter has not been built yet.
     */
    protected ListView vouchersListView = null;
    protected VouchersAdapter vouchersAdapter = null;
    /**
     * Only the IME Done action submits the text in the voucher field. Returning true consumes
     * every editor action, whether it is Done or not.
     */
    protected TextView.OnEditorActionListener voucherEnterListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                OrderConfirmActivity.this.addVoucher(((EditText) findViewById(R.id.editVoucher)).getText().toString());
            }
            return true;
        }
    };
    /**
     * Handles the add_voucher reply. Status 100 clears the field and refreshes the basket. Status
     * 600 joins the strings in data with no separator, so ["A","B"] shows as "AB". Any other
     * status shows the generic server error. A JSONException is only printed.
     */
    protected APIReceiver voucherAdded = new APIReceiver() {
        @Override
        public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
            try {
                int status = jObject.getInt("status");
                switch (status) {
                    case 100:
                        ((EditText) findViewById(R.id.editVoucher)).setText("");
                        ((EditText) findViewById(R.id.editVoucher)).setImeOptions(EditorInfo.IME_ACTION_DONE);
                        // Unlike the 600 branch, success leaves the loading dialog up here;
                        // renderViews hides it after the basket items are reloaded.
                        stopBasketBarTimer();
                        getBasket().cleanBasket();
                        getBasket().updateInfo(true);
                        break;
                    case 600: // Errors
                        OrderConfirmActivity.this.hideLoadingDialog();
                        String errorMessage = "";
                        JSONArray errors = jObject.getJSONArray("data");
                        int count = errors.length();
                        for (int i = 0; i < count; i++) {
                            String error = errors.getString(i);
                            errorMessage += error;
                        }
                        OrderConfirmActivity.this.showInfoMessage(R.string.error, errorMessage, R.string.ok);
                        break;
                    default:
                        OrderConfirmActivity.this.showServerErrorMessage();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles the remove_voucher reply. Status 100 refreshes the basket the same way a successful
     * add does; any other status shows the server error.
     */
    protected APIReceiver voucherDeleted = new APIReceiver() {
        @Override
        public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
            try {
                int status = jObject.getInt("status");
                switch (status) {
                    case 100:
                        stopBasketBarTimer();
                        getBasket().cleanBasket();
                        getBasket().updateInfo(true);
                        break;
                    default:
                        OrderConfirmActivity.this.showServerErrorMessage();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles the confirm_order reply. A status other than 100, or a parse failure, shows the
     * error, hides the overlay and returns. Otherwise done takes priority over url. With done 1
     * and a url, success is shown and no payment page opens. With done 0 and a url,
     * PaymentWebActivity opens. With neither, the overlay is hidden and the error is shown.
     */
    public APIReceiver orderConfirmed = new APIReceiver() {
        @Override
        public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
            int done = 0;
            String url = "";
            String orderId = "";
            try {
                int status = jObject.getInt("status");
                if (status == 100) {
                    JSONObject data = jObject.getJSONObject("data");
                    if (data.has("url")) {
                        url = data.getString("url");
                    }
                    if (data.has("done")) {
                        done = data.getInt("done");
                    }
                    if (data.has("orderid")) {
                        orderId = data.getString("orderid");
                        // The analytics transaction is sent as soon as an orderid is present,
                        // before done or url is checked.
                        sendDataToGA(orderId);
                    }
                } else {
                    OrderConfirmActivity.this.showServerErrorMessage();
                    OrderConfirmActivity.this.hideOverlay();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                OrderConfirmActivity.this.showServerErrorMessage();
                OrderConfirmActivity.this.hideOverlay();
                return;
            }
            // Reached for every status-100 reply that parses, even when the branches below end in
            // the error message.
            OrderConfirmActivity.this.trackEvent("Order", "Confirmed", "");
            if (done > 0) {
                OrderConfirmActivity.this.showSuccessAndClose();
            } else if (url.length() > 0) {
                // The order id goes along with the URL. The payment screen's result comes back
                // through onActivityResult under REQUEST_CODE.
                Intent intent = new Intent(OrderConfirmActivity.this, PaymentWebActivity.class);
                intent.putExtra(PaymentWebActivity.URL_MESSAGE, url);
                intent.putExtra(PaymentWebActivity.ORDER_ID_MESSAGE, orderId);
                OrderConfirmActivity.this.startActivityForResult(intent, REQUEST_CODE);
            } else {
                OrderConfirmActivity.this.hideOverlay();
                OrderConfirmActivity.this.showServerErrorMessage();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_confirm_action);
        basketTimerTextView = (TextView) findViewById(R.id.txtTimeLeft);
        screenName = "Order confirm";
        showBasketBar = false;
        // Requires an address, an address key and a payment method. The listener is attached and
        // the basket is refreshed after this call in any case.
        checkForAvailableData();
        ((EditText) findViewById(R.id.editVoucher)).setOnEditorActionListener(voucherEnterListener);
        // Requests fresh basket data. Rendering happens later through basketUpdated and
        // itemsReceived, not in onCreate.
        getBasket().updateInfo(true);
    }

    public void checkForAvailableData() {
        if (getBasket().address == null || getBasket().selectedAddressKey == null || getBasket().paymentMethod == null) {
            activityCantBeLoaded(getString(R.string.error));
        }
    }

    /**
     * Collects the article_oxid of each basket item and passes the ids to MemberItemsDownloader.
     * The loading dialog appears only if the downloader reports more than 0 items to fetch.
     * Rendering continues in itemsReceived, or the screen fails in itemsNotReceived. An empty
     * basket shows a toast and opens the main screen instead.
     */
    public void loadDataIfNeeded() {
        JSONArray items = getBasket().items();
        int count = items.length();
        String itemsIds[];
        if (items.length() >= 1) {
            itemsIds = new String[count];
            for (int i = 0; i < count; i++) {
                try {
                    // One item without article_oxid aborts the whole load, so a partial id list is
                    // never requested.
                    itemsIds[i] = items.getJSONObject(i).getString("article_oxid");
                } catch (JSONException e) {
                    e.printStackTrace();
                    activityCantBeLoaded(getString(R.string.error));
                    return;
                }
            }
            MemberItemsDownloader itemsDownloader = new MemberItemsDownloader();
            int itemsToDownload = itemsDownloader.downloadItems(itemsIds, getApi(), this);
            if (itemsToDownload > 0) {
                OrderConfirmActivity.this.showLoadingDialog();
            }
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.basket_is_empty), Toast.LENGTH_SHORT).show();
            OrderConfirmActivity.this.openMainActivity();
        }
    }

    @Override
    public void basketUpdated() {
        super.basketUpdated();
        // vouchers is reset to null whenever the key is missing or unreadable, so vouchers from an
        // earlier update never linger.
        if (getBasket().basketData.has("vouchers")) {
            try {
                vouchers = getBasket().basketData.getJSONObject("vouchers");
            } catch (JSONException e) {
                vouchers = null;
            }
        } else {
            vouchers = null;
        }
        loadDataIfNeeded();
    }

    /**
     * Fills the summary texts and the price line, then rebuilds the pager and the voucher list and
     * hides the loading dialog. The four texts and the total share one try block. A JSONException
     * at any of them leaves the later ones unset and priceString empty.
     */
    public void renderViews() {
        Basket basket = getBasket();
        String priceString = "";
        try {
            ((TextView) findViewById(R.id.txtDeliveryValue)).setText(basket.deliveryMethod.getString("title"));
            ((TextView) findViewById(R.id.txtPaymentValue)).setText(basket.paymentMethod.getString("title"));
            ((TextView) findViewById(R.id.txtAddressValue)).setText(basket.address.getString("oxaddress__oxstreet") + " " + basket.address.getString("oxaddress__oxstreetnr"));
            ((TextView) findViewById(R.id.txtPriceDelivery)).setText(basket.basketData.getString("deliveryPrice") + " " + getBasket().getCurrency());
            priceString = basket.basketData.getString("totalBasketPrice");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //make delivery text little bit smaller
        TextView txtDeliveryValue = ((TextView) findViewById(R.id.txtDeliveryValue));
        // Delivery titles longer than 70 characters get size 9: a 71-character title gives 9, and
        // a 70-character title gives 12.
        txtDeliveryValue.setTextSize((txtDeliveryValue.getText().length() > 70) ? 9 : 12);

        TextView priceView = (TextView) findViewById(R.id.txtPriceFull);
        priceView.setText(priceString + " " + getBasket().getCurrency());

        // Only the first space-separated token is parsed, so "100.00 Lt" yields 100.00. A token
        // that is not numeric throws, and the catch skips the extra amount.
        String[] priceParts = priceString.split(" ");
        try {
            if (shouldAddEuros()) {
                // Divides by 3.4528, so 100.00 becomes about 28.96 and " / 28.96 €" is appended.
                // The %.2f format uses the default locale.
                double newValue = Double.parseDouble(priceParts[0]) / 3.4528;
                priceView.setText(priceView.getText() + " / " + String.format("%.2f", newValue) + " €");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (shouldAddLitas()) {
                // Multiplies instead, so 100.00 becomes 345.28 with " Lt" appended. Each
                // conversion has its own try, so a failure in one does not block the other, and
                // both can apply.
                double newValue = Double.parseDouble(priceParts[0]) * 3.4528;
                priceView.setText(priceView.getText() + " / " + String.format("%.2f", newValue) + " Lt");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.initItemsList();
        this.initListView();
        this.hideLoadingDialog();
    }

    /**
     * A new adapter is built on every render, so the pager shows the current basket items. The
     * pager returns to page 0 and the indicator is rebound to it.
     */
    public void initItemsList() {
        OrderConfirmItemsPagerListAdapter adapter = new OrderConfirmItemsPagerListAdapter(this, getBasket().items(), (ViewGroup) findViewById(R.id.viewpager));

        ViewPager myPager = (ViewPager) findViewById(R.id.viewpager);
        myPager.setAdapter(adapter);
        myPager.setCurrentItem(0);
        pageIndicator = (SimpleViewPagerIndicator) findViewById(R.id.page_indicator);
        pageIndicator.setViewPager(myPager);
        pageIndicator.notifyDataSetChanged();
    }

    /**
     * The first call creates the adapter on the list. Later calls swap in the current vouchers and
     * notify. In both cases the list height is then recomputed from the new count.
     */
    public void initListView() {
        if (this.vouchersListView == null) {
            this.vouchersListView = (ListView) findViewById(R.id.listView);
            vouchersAdapter = new VouchersAdapter(this, R.layout.voucher_row, this.vouchers);
            this.vouchersListView.setAdapter(vouchersAdapter);
        } else {
            this.vouchersAdapter.setElements(this.vouchers);
            this.vouchersAdapter.notifyDataSetChanged();
        }
        setListViewHeightBasedOnChildren(this.vouchersListView);
    }

    /**
     * Shows the loading dialog before the GET add_voucher call; voucherAdded handles the reply.
     */
    protected void addVoucher(String voucherNr) {
        OrderConfirmActivity.this.showLoadingDialog();
        MemberAPI api = getApi();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("voucherNr", voucherNr);
        api.downloadAsync("UserBasket", "add_voucher", "GET", params, null, voucherAdded);
    }

    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // The height is the row count times (voucher_row_height + 1) pixels. For example, 3 rows
        // at 48 px give 3 × 49 = 147. getDimension returns a float, and the product is truncated
        // to int.
        int totalHeight = (int) (listAdapter.getCount() * (getResources().getDimension(R.dimen.voucher_row_height) + 1));
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }

    public void btnDeletePressed(View view) {
        // The delete button's tag must hold the voucher id as a String; a tag of any other type
        // throws ClassCastException.
        String oxid = (String) view.getTag();
        this.deleteVoucher(oxid);
    }

    public void deleteVoucher(String voucherId) {
        OrderConfirmActivity.this.showLoadingDialog();
        MemberAPI api = getApi();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("voucherId", voucherId);
        api.downloadAsync("UserBasket", "remove_voucher", "GET", params, null, voucherDeleted);
    }

    /**
     * If the payment title cannot be read, the overlay's second line is empty. The order is still
     * sent as a POST with no parameters, and orderConfirmed handles the reply.
     */
    public void btnBuyPressed(View view) {
        String payment = "";
        try {
            payment = getString(R.string.order_confirm_payment) + " " + getBasket().paymentMethod.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.showOverlay(getString(R.string.order_confirm_sending), payment);
        MemberAPI api = getApi();
        api.downloadAsync("UserBasket", "confirm_order", "POST", null, null, orderConfirmed);
    }

    /**
     * Cancels the basket-time-ended dialog so it does not sit over the success overlay. After
     * SHOW_SUCCESS_FOR ms, the Timer's own thread cleans the basket and opens the main screen.
     */
    public void showSuccessAndClose() {
        if (basketTimeEndedDialog != null) {
            basketTimeEndedDialog.cancel();
            basketTimeEndedDialog = null;
        }
        this.showOverlay(getString(R.string.order_confirm_complete), getString(R.string.order_confirm_thank_you));
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                OrderConfirmActivity.this.getBasket().cleanBasket();
                OrderConfirmActivity.this.getBasket().updateInfo(true);
                OrderConfirmActivity.this.openMainActivity();
            }
        }, SHOW_SUCCESS_FOR);
    }

    public void showOverlay(String textUp, String textDown) {
        ((TextView) findViewById(R.id.txtOverlayUp)).setText(textUp);
        ((TextView) findViewById(R.id.txtOverlayDown)).setText(textDown);
        findViewById(R.id.overlay).setVisibility(View.VISIBLE);
    }

    public void hideOverlay() {
        findViewById(R.id.overlay).setVisibility(View.GONE);
    }

    /**
     * Sends one transaction hit with the basket totals, then one item hit per basket item, all
     * tagged with the order id. Prices arrive as strings and go through Float.parseFloat. A
     * JSONException ends the loop, so hits already sent stay sent and the remaining items are
     * skipped.
     */
    protected void sendDataToGA(String orderId) {
        Tracker t = ((MemberApplication) getApplication()).getTracker();
        JSONObject basketData = getBasket().basketData;
        try {
            float priceFull = Float.parseFloat(basketData.getString("dprice"));
            float priceTax = Float.parseFloat(basketData.getString("dVAT"));
            float priceShipping = Float.parseFloat(basketData.getString("ddeliverycost"));
            String currency = getBasket().getCurrencyForGA();
            t.send(new HitBuilders.TransactionBuilder()
                    .setTransactionId(orderId)
                    .setAffiliation("")
                    .setRevenue(priceFull)
                    .setTax(priceTax)
                    .setShipping(priceShipping)
                    .setCurrencyCode(currency)
                    .build());
            JSONArray items = getBasket().items();
            int count = items.length();
            for (int i = 0; i < count; i++) {
                JSONObject item = items.getJSONObject(i);
                int quantity = item.getInt("quantity");
                float price = Float.parseFloat(item.getString("dprice"));
                String title = item.getString("title");
                String artNumber = item.getString("artnum");
                t.send(new HitBuilders.ItemBuilder()
                        .setTransactionId(orderId)
                        .setName(title)
                        .setSku(artNumber)
                        .setCategory("-")
                        .setPrice(price)
                        .setQuantity(quantity)
                        .setCurrencyCode(currency)
                        .build());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK with REQUEST_CODE, or that lack RESULT_MESSAGE, are
        // ignored.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            if (data.hasExtra(PaymentWebActivity.RESULT_MESSAGE)) {
                if (basketTimeEndedDialog != null) {
                    basketTimeEndedDialog.cancel();
                    basketTimeEndedDialog = null;
                }
                stopBasketBarTimer();
                // RESULT_PAYMENT_OK leads to the timed success overlay. Any other value cleans the
                // basket and opens the main screen at once, with no message.
                if (data.getExtras().getInt(PaymentWebActivity.RESULT_MESSAGE) == PaymentWebActivity.RESULT_PAYMENT_OK) {
                    this.showSuccessAndClose();
                } else {
                    stopBasketBarTimer();
                    getBasket().cleanBasket();
                    getBasket().updateInfo(true);
                    OrderConfirmActivity.this.openMainActivity();
                }
            }
        }
    }

    @Override
    public void itemsReceived() {
        this.renderViews();
    }

    @Override
    public void itemsNotReceived() {
        activityCantBeLoaded(getString(R.string.error));
    }
}
