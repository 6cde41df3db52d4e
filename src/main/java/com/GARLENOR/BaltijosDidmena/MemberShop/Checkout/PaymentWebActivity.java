/*
 * Runs a payment page inside a WebView and reports the outcome to the activity that started it.
 * The caller supplies the page URL and an order id as intent extras. The page-loading interceptor
 * checks each URL the WebView starts or finishes loading. It covers the view with an overlay
 * during the bank redirect, and on the return URL it asks the member API for the order's status.
 * The response handler maps that status to a RESULT_* code placed under RESULT_MESSAGE in a
 * RESULT_OK result, first showing a non-cancelable dialog for WAITING, PAYMENT ERROR and CANCELED.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Checkout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.ParentActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentWebActivity extends ParentActivity {
    /**
     * Extra keys shared with the caller: the first two must be present in the starting intent, and
     * the third carries the outcome code back in the result intent.
     */
    public final static String URL_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.PaymentWebActivity.URL_MESSAGE";
    public final static String ORDER_ID_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.PaymentWebActivity.ORDER_ID_MESSAGE";
    public final static String RESULT_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.PaymentWebActivity.RESULT_MESSAGE";

    /**
     * Outcome codes stored under RESULT_MESSAGE; the activity result itself is Activity.RESULT_OK
     * in each of the four cases, so callers must read this extra to tell them apart.
     */
    public final static int RESULT_PAYMENT_OK = 100;
    public final static int RESULT_WAITING = 101;
    public final static int RESULT_PAYMENT_ERROR = 102;
    public final static int RESULT_PAYMENT_CANCELED = 103;

    /**
     * Taken from the starting intent and sent as the orderid parameter when the order status is
     * fetched.
     */
    protected String orderId;

    protected WebView webView;
    /**
     * Reacts to page URLs rather than page content: onPageStarted covers the view during the bank
     * redirect and triggers the status lookup on return, while onPageFinished hides the overlay
     * for every other page.
     */
    protected WebViewClient pageLoadingInterceptor = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.v("Payment/onPageStarted", url);

            // Shows the overlay as soon as the redirect page starts loading, before its content
            // appears.
            if (isUrlBanklinkRedirect(url)) {
                showOverlay(getResources().getString(R.string.order_being_sent_to_bank));
            }

            // Each page start whose URL matches the return condition sends its own status request.
            if (isUrlPaymentFinished(url)) {
                userIsBackAfterPayment();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.v("Payment/onPageFinished", url);

            // The overlay stays up on the redirect and return pages; it is hidden when a later,
            // non-matching page finishes loading, or loses its text when a status dialog appears.
            if (isUrlBanklinkRedirect(url) || isUrlPaymentFinished(url)) {
                // keep overlay
            } else {
                hideOverlay();
            }
        }

        protected boolean isUrlBanklinkRedirect(String url) {
            // Case-insensitive substring test on the whole URL, so a matching parameter anywhere
            // in it, for example ?CL=BlinkRdr, counts.
            return url.toLowerCase().contains("cl=blinkrdr");
        }

        protected boolean isUrlPaymentFinished(String url) {
            // Example: a URL with ?cl=account_order counts as finished, while
            // ?cl=account_order&fnc=repeatpay does not, because the repeatpay check excludes it.
            return url.toLowerCase().contains("cl=account_order") && !url.toLowerCase().contains("fnc=repeatpay");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_web_activity);
        screenName = "Payment";

        setTitle(R.string.payment);

        Intent intent = getIntent();
        // Both extras are required; if either is missing, an error toast is shown and finish is
        // called.
        if (!intent.hasExtra(URL_MESSAGE) || !intent.hasExtra(ORDER_ID_MESSAGE)) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            finish();
        }

        String url = intent.getStringExtra(URL_MESSAGE);
        orderId = intent.getStringExtra(ORDER_ID_MESSAGE);
        initWebView(url);
    }

    @Override
    public void onBackPressed() {
        // back button disabled
    }

    /**
     * JavaScript is enabled so the payment pages' scripts run; the interceptor is attached before
     * loadUrl so the first page's events also go through it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView(String url) {
        this.webView = (WebView) findViewById(R.id.webView);

        this.webView.setWebViewClient(pageLoadingInterceptor);
        this.webView.getSettings().setJavaScriptEnabled(true);

        this.webView.loadUrl(url);
    }

    /**
     * Display an overlay over the browser view.  If no text is passed,
     * the overlay text is hidden.
     * @param text
     */
    public void showOverlay(String text) {
        if (text != null) {
            TextView overlayText = (TextView) findViewById(R.id.txtOverlay);
            overlayText.setText(text);
            findViewById(R.id.txtOverlay).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txtOverlay).setVisibility(View.INVISIBLE);
        }

        // The overlay itself is shown in both branches; only the text's visibility depends on the
        // argument, and INVISIBLE keeps the text's layout space.
        findViewById(R.id.overlay).setVisibility(View.VISIBLE);
    }

    public void hideOverlay() {
        // GONE takes the overlay out of the layout, leaving the WebView uncovered again.
        findViewById(R.id.overlay).setVisibility(View.GONE);
    }

    /**
     * Asks the API asynchronously for the order's info; the answer arrives later in
     * orderInfoReceived, so this method returns before any status is known.
     */
    protected void userIsBackAfterPayment() {
        MemberAPI api = getApi();
        HashMap<String, String> getParams = new HashMap<String, String>();
        getParams.put("orderid", orderId);
        api.downloadAsync("UserBasket", "order_info", "GET", getParams, null, orderInfoReceived);
    }

    protected APIReceiver orderInfoReceived = new APIReceiver() {
        @Override
        public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
            Log.v("Payment/orderInfoReceived", jObject.toString());

            try {
                int status = jObject.getInt("status");
                // Any API status other than 100 is treated as failure and handled by
                // activityCantBeLoaded.
                if (status != 100) {
                    activityCantBeLoaded(getString(R.string.error));
                    return;
                }

                JSONObject data = jObject.getJSONObject("data");
                // The branch is chosen by exact, case-sensitive match on oxtransstatus; a value
                // matching no branch leaves the activity open with the overlay as it was.
                String orderStatus = data.getString("oxtransstatus");
                // Paid orders finish at once with RESULT_PAYMENT_OK and no dialog.
                if (orderStatus.equals("PAID")) {
                    Intent intent = new Intent();
                    intent.putExtra(PaymentWebActivity.RESULT_MESSAGE, PaymentWebActivity.RESULT_PAYMENT_OK);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if (orderStatus.equals("WAITING")) {
                    // Bank confirmation is still pending: show a warning, then quit.
                    AlertDialog.Builder alert = new AlertDialog.Builder(PaymentWebActivity.this);
                    alert.setTitle(R.string.attention).setMessage(R.string.payment_waiting_for_bank_confirmation);
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra(PaymentWebActivity.RESULT_MESSAGE, RESULT_WAITING);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
                    AlertDialog dialog = alert.create();
                    // Non-cancelable, so the dialog closes only through OK, and that button is the
                    // only place this branch sets the result and finishes.
                    dialog.setCancelable(false);
                    // Removes the waiting text but keeps the overlay covering the WebView behind
                    // the dialog.
                    showOverlay(null);
                    dialog.show();
                } else if (orderStatus.equals("PAYMENT ERROR")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(PaymentWebActivity.this);
                    alert.setTitle(R.string.attention).setMessage(R.string.payment_error);
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra(PaymentWebActivity.RESULT_MESSAGE, RESULT_PAYMENT_ERROR);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
                    AlertDialog dialog = alert.create();
                    dialog.setCancelable(false);
                    showOverlay(null);
                    dialog.show();
                } else if (orderStatus.equals("CANCELED")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(PaymentWebActivity.this);
                    alert.setTitle(R.string.attention).setMessage(R.string.payment_canceled);
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra(PaymentWebActivity.RESULT_MESSAGE, RESULT_PAYMENT_CANCELED);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
                    AlertDialog dialog = alert.create();
                    dialog.setCancelable(false);
                    showOverlay(null);
                    dialog.show();
                } else if (orderStatus.equals("WAITING FOR PAYMENT TO CONFIRM")) {
                    // no action
                } else if (orderStatus.equals("OK")) {
                    // no action
                }
            } catch (JSONException e) {
                // Missing or malformed fields close the activity without a result.
                e.printStackTrace();
                activityCantBeLoaded(getString(R.string.error));
            }
        }
    };
}
