/*
 * Opens screens of the app under Robolectric and checks that each shows its main view. The
 * launcher test checks the logged-out drawer. The table test logs in and first fetches live data
 * through call(), which goes through the app's own API client. It adds a product to the basket and
 * fills the Basket's checkout fields. It then walks rows of {intent, view id, expected text or
 * null}. intent() turns short extra names into the app's keys by prefixing P, and open() keeps a
 * Robolectric controller so each screen can be destroyed after its row. A screen that finishes at
 * once and starts another is judged by the screen it started.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.GARLENOR.BaltijosDidmena.MemberShop.Address.AddressActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Address.AddressListActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.BasketItemsListActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.DeliveryMethodsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.OrderConfirmActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.OrderDetailsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.PaymentMethodsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.PaymentWebActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountSalesActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsCategoriesActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.ItemActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.ItemPicturesActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.ItemsListActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscounts.FutureDiscountActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscounts.FutureDiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Login.ForgotPasswordActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Login.LoginActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Login.RegisterActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Profile.OrderHistoryActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Profile.OrdersHistoryActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Profile.UserProfileActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Registration.ConfirmationActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Share.InviteFriendActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Every screen of the manifest opens from the intent its callers send and shows its main views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /**
     * Prefix put before every short extra key given to intent(). For example, "ItemActivity.OXID"
     * becomes the full key P + "ItemActivity.OXID".
     */
    private static final String P = "com.GARLENOR.BaltijosDidmena.MemberShop.";

    @Before
    public void setUp() {
        // Runs before each test, so the logged-in state of one test does not carry into the other.
        AppHost.fresh();
    }

    @Test
    public void launcherShowsDrawerShellLoggedOut() throws Exception {
        // resolve(null) is used for the plain launcher start, with no link. The resolved screen
        // must be DiscountsActivity, inside MemberApplication.
        Activity main = AppHost.open(AppHost.resolve(null));
        assertTrue(main instanceof DiscountsActivity);
        assertTrue(main.getApplication() instanceof MemberApplication);
        for (int id : new int[] {R.id.btnAbout, R.id.btnLogin, R.id.btnRegister, R.id.btnSales, R.id.listView}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // Logged out, the orders and logout entries are hidden while login and register are shown.
        assertEquals(View.GONE, main.findViewById(R.id.btnOrders).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnLogout).getVisibility());
        assertTrue(AppHost.texts(main.getWindow().getDecorView()).contains("Одежда и обувь"));
        // Writes an image of the launcher to target/launcher.png.
        AppHost.screenshot(main, "target/launcher.png");
    }

    @Test
    public void everyScreenOpensWithItsCallersExtras() throws Exception {
        AppHost.login();
        // The second sale in the list is used; its first subcategory's first subcategory supplies
        // the filter passed to the dresses list.
        JSONObject sale = call("categories", "get_sales_list", null).getJSONArray("data").getJSONObject(1);
        JSONObject dresses = sale.getJSONArray("aSubCats").getJSONObject(0).getJSONArray("aSubCats").getJSONObject(0);
        JSONObject listItem = call("categories", "get_products", map("oxid", "100")).getJSONArray("data").getJSONObject(0);
        JSONObject product = call("products", "get_product", map("oxid", "2001")).getJSONObject("data");
        JSONObject order = call("users", "get_account_orders", null).getJSONObject("data").getJSONArray("orders").getJSONObject(0);
        JSONObject addresses = call("users", "get_all_address", null).getJSONObject("data");
        JSONObject upcoming = call("categories", "get_upcoming_sales_list", null).getJSONArray("data").getJSONObject(0);
        // Puts product 2001 in the basket, so the basket and checkout screens have a line to show,
        // such as its price on the basket row.
        call("UserBasket", "add_to_basket", map("oxid", "2001", "cnid", "100", "quantity", "1"));
        JSONArray methods = call("UserBasket", "get_delivery_methods", null).getJSONObject("data").getJSONArray("delivery_methods");
        // The checkout choices that the screens before the confirmation leave in the basket.
        Basket basket = ((MemberApplication) RuntimeEnvironment.getApplication()).getBasket();
        // The basket is refreshed and the looper settled before the checkout choices are set on
        // it.
        basket.updateInfo(true);
        AppHost.settle();
        basket.selectedAddressKey = "oxuser";
        basket.address = addresses.getJSONObject("oxuser");
        basket.deliveryMethod = methods.getJSONObject(0);
        basket.paymentMethod = call("AppPayment", "get_available_methods", null).getJSONArray("data").getJSONObject(0);

        // A null third cell means only the view's presence and visibility are checked, for screens
        // whose text is empty or drawn in a web view. The row built with AppHost.resolve opens the
        // product through a link instead of an explicit class.
        Object[][] rows = {
            {intent(ItemActivity.class, "ItemActivity.OXID", "2001", "ItemActivity.CAT_OXID", "100", "ItemActivity.SHOW_TABLE_OF_SIZES", false,
                    "ItemActivity.ITEM_DATA_FROM_LIST_MESSAGE", listItem.toString()), R.id.textTitle, "Сковорода 28 см"},
            {intent(ItemsListActivity.class, "ItemsListActivity.TITLE", "Платья", "ItemsListActivity.OXID", "200-1-1",
                    "ItemsListActivity.SHOW_TABLE_OF_SIZES", true, "ItemsListActivity.FILTERS_MESSAGE", dresses.get("filter").toString()),
                    R.id.gridView, "Платье летнее"},
            {intent(DiscountsCategoriesActivity.class, "DiscountsCategoriesActivity.TITLE", "Одежда и обувь", "DiscountsCategoriesActivity.SALE",
                    sale.toString(), "DiscountsCategoriesActivity.SUBCATS", sale.getJSONArray("aSubCats").toString(),
                    "DiscountsCategoriesActivity.IMG_HEIGHT", 160), R.id.listView, "Женщинам"},
            {intent(DiscountSalesActivity.class, "DiscountsActivity.EXTRA_API_ENDPOINT", "get_occasional_sales_list",
                    "DiscountsActivity.EXTRA_LOAD_TOP_TTS", false), R.id.listView, "Скидки выходного дня"},
            {intent(ItemPicturesActivity.class, "ItemPicturesActivity.IMAGES_MESSAGE", product.getJSONObject("oxpics").toString()), R.id.imageView, null},
            {intent(BasketItemsListActivity.class), R.id.txtPriceFull, "45.50 Br"},
            {intent(OrderDetailsActivity.class), R.id.editName, "Иван"},
            {intent(DeliveryMethodsActivity.class, "DeliveryMethodsActivity.DELIVERY_METHODS_LIST", methods.toString()), R.id.listView, "Курьер"},
            {intent(PaymentMethodsActivity.class), R.id.listView, "Банковская карта"},
            {intent(OrderConfirmActivity.class), R.id.txtAddressValue, "ул. Ленина 10"},
            {intent(PaymentWebActivity.class, "PaymentWebActivity.URL_MESSAGE", order.getString("payment_retry_url"),
                    "PaymentWebActivity.ORDER_ID_MESSAGE", order.getString("orderid")), R.id.webView, null},
            {intent(LoginActivity.class), R.id.editPassword, null},
            {intent(RegisterActivity.class), R.id.editSurname, null},
            {intent(ForgotPasswordActivity.class), R.id.editEmail, null},
            {intent(UserProfileActivity.class), R.id.editEmail, "member@example.com"},
            {intent(AddressListActivity.class, "AddressListActivity.IS_ORDER_MESSAGE", false,
                    "AddressListActivity.SHOW_BASKET_BAR_MESSAGE", true), R.id.listView, "пр. Независимости 50"},
            {intent(AddressActivity.class, "AddressActivity.ADDRESS_KEY_MESSAGE", "addr-work", "AddressActivity.ADDRESS_MESSAGE",
                    addresses.getJSONObject("addr-work").toString(), "AddressActivity.SHOW_BASKET_BAR_MESSAGE", true), R.id.editStreet, "пр. Независимости"},
            {intent(OrdersHistoryActivity.class), R.id.listView, "1002 (not paid)"},
            {intent(OrderHistoryActivity.class, "OrderHistoryActivity.ORDER_MESSAGE", order.toString()), R.id.txtOrderNumber, "1002"},
            {intent(FutureDiscountsActivity.class), R.id.listView, "Текстиль для дома"},
            {intent(FutureDiscountActivity.class, "FutureDiscountActivity.SALE_MESSAGE", upcoming.toString(),
                    "FutureDiscountActivity.IMG_HEIGHT", 160), R.id.webView, "Детская одежда"},
            {intent(TextActivity.class, "TextActivity.PAGE", "get_about_page", "TextActivity.TITLE",
                    RuntimeEnvironment.getApplication().getString(R.string.about)), R.id.webView, null},
            {intent(InviteFriendActivity.class), R.id.drawer_layout,
                    RuntimeEnvironment.getApplication().getString(R.string.invite_friend)},
            {AppHost.resolve("https://shop.example/index.php?cl=details&anid=2001"), R.id.textTitle, "Сковорода 28 см"},
            {intent(ConfirmationActivity.class).putExtra(ConfirmationActivity.EXTRA_KEY, "confirm-key-new"), R.id.listView, null},
        };
        for (Object[] row : rows) {
            ActivityController<Activity> screen = open((Intent) row[0]);
            // getNextStartedActivity removes the intent from the queue, so it is read once, right
            // after opening.
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            // The started screen is checked only if this one is finishing and did start one. A
            // screen that finishes without starting another stays selected and fails the check
            // below.
            ActivityController<Activity> shown = screen.get().isFinishing() && next != null ? open(next) : screen;
            // The name comes from the row's own screen, so a failure names the row even when a
            // started screen was checked.
            String name = screen.get().getClass().getSimpleName();
            View view = shown.get().findViewById((Integer) row[1]);
            assertNotNull(name, view);
            // isShown needs the view and all its parents visible and attached. A finishing screen
            // fails even if its view is shown.
            assertTrue(name, view.isShown() && !shown.get().isFinishing());
            if (row[2] != null) {
                assertTrue(name, AppHost.texts(shown.get().getWindow().getDecorView()).contains(row[2]));
            }
            shown.pause().stop().destroy();
        }
    }

    // As AppHost.open, but the screen can be closed again, so that its timers stop.
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> open(Intent intent) throws Exception {
        // The class is loaded from the intent's component name, so intents from AppHost.resolve
        // work too. setup() runs the lifecycle through resume and makes the window visible.
        ActivityController<Activity> screen = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        // Lets the requests and posted work started in onCreate finish before the views are read.
        AppHost.settle();
        return screen;
    }

    /**
     * Extras come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException. A
     * Boolean or Integer is put as that type, and any other value is cast to String, which throws
     * for other types. For example, intent(X, "FutureDiscountActivity.IMG_HEIGHT", 160) puts an
     * int extra 160 under the prefixed key.
     */
    private static Intent intent(Class<?> screen, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            String key = P + extras[i];
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(key, (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra(key, (Integer) extras[i + 1]);
            } else {
                intent.putExtra(key, (String) extras[i + 1]);
            }
        }
        return intent;
    }

    /**
     * Pairs of key then value; an odd count throws, and a repeated key keeps its last value.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    // A request through the app's own API client, answered on the main looper.
    private static JSONObject call(String controller, String action, Map<String, String> params) {
        // A one-element array so the callback lambda can hand back the reply. Passing params makes
        // the request a POST, and null makes it a GET.
        JSONObject[] reply = new JSONObject[1];
        ((MemberApplication) RuntimeEnvironment.getApplication()).getApi().downloadAsync(controller, action,
                params == null ? "GET" : "POST", null, params, (json, info) -> reply[0] = json);
        // The result of waitUntil is ignored. On a timeout the method returns null, and the
        // caller's next JSON call throws.
        AppHost.waitUntil(() -> reply[0] != null, 5000);
        return reply[0];
    }
}
