/*
 * Turns an incoming link into a screen of the app. onCreate reads the intent's URI, and manageUri
 * picks a target from its cl query parameter and the id parameters that go with it; any link it
 * cannot match opens the main activity instead. Sale links and the registration confirmation start
 * their target with task-clearing flags. Item and FAQ links go through open, which first starts
 * DiscountsActivity as a new task and then the target.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.DeepLinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.ItemActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscounts.FutureDiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.ParentActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.BaltijosDidmena.MemberShop.Registration.ConfirmationActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Share.InviteFriendActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.TextActivity;

import java.util.Set;

public class DeepLinksActivity extends ParentActivity {

    public static String TAG = "DeepLinksActivity";

    /**
     * Query parameter names and values recognised in links; PARAM_PAGE (cl) selects the target,
     * and the *_ID names carry its arguments.
     */
    public static String PARAM_PAGE = "cl";
    public static String PARAM_FUNCTION = "fnc";
    public static String PARAM_PAGE_ITEM = "details";
    public static String PARAM_PAGE_SALE = "sale";
    public static String PARAM_PAGE_TYPE = "type";
    public static String PARAM_PAGE_FUTURE = "teaser";
    public static String PARAM_PAGE_FAQ = "nfq_faq";
    public static String PARAM_PAGE_INVITE = "nfqaccount_affiliate";
    public static String PARAM_PAGE_REGISTRATION = "register";
    public static String PARAM_FUNCTION_REGISTRATION_CONFIRM = "confirmRegistration";
    public static String PARAM_ITEM_ID = "anid";
    public static String PARAM_TYPE_ID = "typeid";
    public static String PARAM_TARGET_ID = "targetid";
    public static String PARAM_SALE_ID = "saleid";
    public static String PARAM_FUTURE_ID = "teaserid";
    public static String PARAM_MISC_ID = "uid";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.screenName = "DeepLink";

        // Request Intent
        Intent intent = getIntent();
        // The URI that launched the activity; its query alone drives the routing.
        Uri uri = intent.getData();

        Log.i(TAG, "User came from link: " + uri);
        manageUri(uri);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void manageUri(Uri uri) {
        // Parameter names come from the URI's query; a link with no query, or one without cl,
        // opens the home page.
        Set<String> queryParameters = uri.getQueryParameterNames();
        if (queryParameters.size() < 1) {
            this.showHomePage();
        } else if (!queryParameters.contains(PARAM_PAGE)) {
            this.showHomePage();
        } else {
            // getQueryParameter returns the first value when a name repeats, so
            // ?cl=sale&cl=details&saleid=5 is treated as a sale link.
            String page = uri.getQueryParameter(PARAM_PAGE);
            if (PARAM_PAGE_ITEM.equals(page) && queryParameters.contains(PARAM_ITEM_ID)) {
                this.showItem(uri.getQueryParameter(PARAM_ITEM_ID));
            } else if (PARAM_PAGE_SALE.equals(page) && queryParameters.contains(PARAM_SALE_ID)) {
                this.openSale(uri.getQueryParameter(PARAM_SALE_ID));
            } else if (PARAM_PAGE_TYPE.equals(page)) {
                // Checked from most to fewest ids: saleid, targetid and typeid open the item list;
                // saleid and targetid open that sale target; saleid alone opens the sale; anything
                // else opens the home page.
                if (queryParameters.contains(PARAM_SALE_ID) && queryParameters.contains(PARAM_TARGET_ID) && queryParameters.contains(PARAM_TYPE_ID)) {
                    this.openItemsList(uri.getQueryParameter(PARAM_SALE_ID), uri.getQueryParameter(PARAM_TARGET_ID), uri.getQueryParameter(PARAM_TYPE_ID));
                } else if (queryParameters.contains(PARAM_SALE_ID) && queryParameters.contains(PARAM_TARGET_ID)) {
                    this.openSale(uri.getQueryParameter(PARAM_SALE_ID), uri.getQueryParameter(PARAM_TARGET_ID));
                } else if (queryParameters.contains(PARAM_SALE_ID)) {
                    this.openSale(uri.getQueryParameter(PARAM_SALE_ID));
                } else {
                    this.showHomePage();
                }
            } else if (PARAM_PAGE_FUTURE.equals(page)) {
                // Unlike the item and sale branches, teaserid is not required here; if it is
                // absent, null is passed as the sale id.
                this.openFutureSale(uri.getQueryParameter(PARAM_FUTURE_ID));
            } else if (PARAM_PAGE_FAQ.equals(page)) {
                this.openFAQ();
            } else if (PARAM_PAGE_INVITE.equals(page)) {
                this.openInviteFriend();
            } else if (PARAM_PAGE_REGISTRATION.equals(page) && PARAM_FUNCTION_REGISTRATION_CONFIRM.equals(uri.getQueryParameter(PARAM_FUNCTION))) {
                this.openRegistrationConfirm(uri.getQueryParameter(PARAM_MISC_ID));
            } else {
                // An unknown page, or an item or sale link without its id, opens the home page.
                this.showHomePage();
            }
        }
    }

    private void openInviteFriend() {
        Intent intent = new Intent(this, InviteFriendActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    private void openFutureSale(String saleId) {
        Intent intent = new Intent(this, FutureDiscountsActivity.class);
        intent.putExtra(FutureDiscountsActivity.EXTRA_OPEN_SALE_ID, saleId);

        this.startActivity(intent);
        this.finish();
    }

    private void openSale(String saleId) {
        this.openSale(saleId, null);
    }

    private void openSale(String saleId, String targetId) {
        Intent intent = new Intent(this, DiscountsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Navigation, launches main and prevents double backstack
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // Navigation, prevents double backstack
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Navigation, prevents double backstack
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // No transition animation

        // The target id extra is added only when one is given, so the one-argument overload sends
        // just the sale id.
        intent.putExtra(DiscountsActivity.EXTRA_OPEN_SALE, saleId);
        if (targetId != null) {
            intent.putExtra(DiscountsActivity.EXTRA_OPEN_SALE_TARGET, targetId);
        }

        this.startActivity(intent);
        this.finish();
    }

    private void openItemsList(String saleId, String targetId, String typeId) {
        // Joins the three ids with hyphens into one sale id. For example, saleid=5, targetid=2 and
        // typeid=7 give "5-2-7", which DiscountsActivity receives under EXTRA_OPEN_SALE.
        this.openSale(saleId + "-" + targetId + "-" + typeId);
    }

    private void showHomePage() {
        // openMainActivity comes from the parent class; finishing afterwards takes this routing
        // screen off the back stack.
        this.openMainActivity();
        this.finish();
    }

    private void showItem(String itemId) {
        Intent intent = new Intent(this, ItemActivity.class);
        // The anid value is passed as the item id under OXID_MESSAGE, and open then starts the
        // item screen after DiscountsActivity.
        intent.putExtra(ItemActivity.OXID_MESSAGE, itemId);

        this.open(intent);
    }

    private void openFAQ() {
        Intent intent = new Intent(this, TextActivity.class);
        // The FAQ screen is a TextActivity told which page to fetch and which title to show.
        intent.putExtra(TextActivity.PAGE_MESSAGE, "get_faq_page");
        intent.putExtra(TextActivity.TITLE_MESSAGE, this.getString(R.string.FAQ));

        this.open(intent);
    }

    private void open(Intent intent) {
        // Open main activity as first in navigation stack.
        Intent main = new Intent(this, DiscountsActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Navigation, launches main and prevents double backstack
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // Navigation, prevents double backstack
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Navigation, prevents double backstack
        main.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // No transition animation

        // Main is started first and the target second; this activity finishes only after both
        // starts have been requested.
        this.startActivity(main);
        this.startActivity(intent);
        this.finish();
    }

    private void openRegistrationConfirm(String key) {
        // Uses the same four flags as openSale, so the confirmation screen starts in a new,
        // cleared task.
        Intent intent = new Intent(this, ConfirmationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Navigation, launches main and prevents double backstack
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // Navigation, prevents double backstack
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Navigation, prevents double backstack
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // No transition animation

        // The uid value from the link is handed over as EXTRA_KEY.
        intent.putExtra(ConfirmationActivity.EXTRA_KEY, key);
        this.startActivity(intent);
    }
}
