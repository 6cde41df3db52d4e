/*
 * Drives the checkout screens under Robolectric against the shop server that AppHost runs, from
 * order details through delivery and payment choice to the confirmation and the bank page. setUp
 * resets the host, logs in, drains any activity starts left over and fills the server basket with
 * two lines, so every test begins from the same basket. Tests reach the server in two ways: call
 * sends one UserBasket request through the app's own API client and waits for the reply, and shop
 * edits the server's seed data in place. Screen changes are checked by popping the next started
 * Intent and opening it with AppHost.open. Results travel back between screens by hand through
 * receiveResult.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.Address.AddressActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Address.AddressListActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.DeliveryMethodsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.OrderConfirmActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.OrderDetailsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.PaymentMethodsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.PaymentWebActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** Checkout from the order details to the payment page, against the shop's server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckoutTest {
    /**
     * The application under test. Its basket is the object the screens read and write, so tests
     * set checkout choices on it directly.
     */
    private MemberApplication app;
    private Basket basket;

    @Before
    public void setUp() {
        AppHost.fresh();
        AppHost.login();
        app = (MemberApplication) RuntimeEnvironment.getApplication();
        basket = app.getBasket();
        // Empties the queue of activity starts made during login, so that next() in a test sees
        // only starts made by that test.
        while (next() != null) {
        }
        // The server basket gets item 1001-s once and item 2001 twice; the totals asserted on the
        // confirmation come from these two lines.
        call("add_to_basket", "oxid", "1001-s", "quantity", "1");
        call("add_to_basket", "oxid", "2001", "quantity", "2");
    }

    /** One UserBasket request through the app's API client, as the screens send it. */
    private JSONObject call(String action, String... params) {
        // Params come as key, value pairs, read two at a time.
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        JSONObject[] reply = new JSONObject[1];
        // An action starting with get is sent as GET and any other as POST, with the pairs as the
        // post body; the callback stores the parsed reply.
        app.getApi().downloadAsync("UserBasket", action, action.startsWith("get") ? "GET" : "POST", null, map, (o, info) -> reply[0] = o);
        // Waits up to five seconds; if no reply arrives by then, reply[0] is still null and null
        // is returned.
        AppHost.waitUntil(() -> reply[0] != null, 5000);
        return reply[0];
    }

    private void details() {
        // Saves name, surname and phone on the server through set_delivery_info, the first server
        // step of a checkout.
        call("set_delivery_info", "oxuserinfo[fname]", "Иван", "oxuserinfo[lname]", "Петров", "oxuserinfo[fon]", "+375291234567");
    }

    /** The checkout saved on the server and chosen in the app, as the screens before the confirmation do. */
    private OrderConfirmActivity confirm(String payment) throws Exception {
        // The server-side steps run in the order the screens send them: details, standard
        // delivery, then the given payment.
        details();
        call("set_delivery_method", "delivery_method_oxid", "oxidstandard");
        call("set_payment_method", "oxid", payment);
        // The app-side choices the confirmation reads; street and house here become the "ул.
        // Ленина 10" line asserted later.
        basket.selectedAddressKey = "oxuser";
        basket.address = new JSONObject().put("oxaddress__oxstreet", "ул. Ленина").put("oxaddress__oxstreetnr", "10");
        basket.deliveryMethod = new JSONObject().put("oxid", "oxidstandard").put("title", "Курьер");
        basket.paymentMethod = new JSONObject().put("oxid", payment).put("title", payment);
        return AppHost.open(new Intent(app, OrderConfirmActivity.class));
    }

    /** The shop's seed data as the server keeps it. */
    private static JSONObject shop() throws Exception {
        // Reads the server's private field shop and then that object's private field data by
        // reflection.
        Field shop = AppHost.server.getClass().getDeclaredField("shop");
        shop.setAccessible(true);
        Object owner = shop.get(AppHost.server);
        Field data = owner.getClass().getDeclaredField("data");
        data.setAccessible(true);
        // The JSONObject returned is the one the server holds, not a copy, so a test's edits
        // change the server's next replies.
        return (JSONObject) data.get(owner);
    }

    /**
     * Pops one recorded activity start from the application, or returns null when none is left.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private String opened() {
        // Only for places where a start is expected, since next() returns null when nothing was
        // started.
        return next().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void tap(AbsListView list, int position) {
        // The child index equals the adapter position only while the list is scrolled to the top;
        // settle then runs the work the click queued.
        list.performItemClick(list.getChildAt(position), position, position);
        AppHost.settle();
    }

    private static int pixel(View row) {
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView)).getDrawable();
        // Samples the row picture at (2, 2); 0 means no picture is set yet, which the delivery
        // test uses to wait for images to load.
        return picture == null ? 0 : picture.getBitmap().getPixel(2, 2);
    }

    private static boolean grey(int pixel) {
        // True when the blue, green and red bytes are equal, with alpha ignored: 0xff808080 is
        // grey, while 0xff80a080 is not because green is 0xa0.
        return (pixel & 0xff) == (pixel >> 8 & 0xff) && (pixel & 0xff) == (pixel >> 16 & 0xff);
    }

    /** Analytics hits that the dry run would have sent, with all the parts given. */
    private static long hits(String... parts) {
        // Counts log lines under tag GAv4 whose message contains every given part; with no parts,
        // every line matches.
        return ShadowLog.getLogsForTag("GAv4").stream().filter(l -> java.util.Arrays.stream(parts).allMatch(l.msg::contains)).count();
    }

    @Test
    public void detailsFromTheProfileWithThePickedOrNewAddressGoOnToDelivery() throws Exception {
        // The form opens filled from the member's profile and saved address, with no input from
        // the test.
        OrderDetailsActivity details = AppHost.open(new Intent(app, OrderDetailsActivity.class));
        assertEquals("Иван", text(details, R.id.editName));
        assertEquals("Петров", text(details, R.id.editSurname));
        assertEquals("+375291234567", text(details, R.id.editPhone));
        assertEquals("ул. Ленина 10", text(details, R.id.editAddress));

        // First round picks the second saved address from the list; second round creates a new
        // one, and because its empty house field gets 220000, the address reads "Новая 220000".
        for (String street : new String[] {"пр. Независимости 50", "Новая 220000"}) {
            details.btnAddressPressed(null);
            Intent toList = next();
            // The extra tells the list it was opened from an order, not from the profile.
            assertTrue(toList.getBooleanExtra(AddressListActivity.IS_ORDER_MESSAGE, false));
            AddressListActivity list = AppHost.open(toList);
            if (street.startsWith("пр")) {
                tap(list.listView, 1);
            } else {
                shadowOf(list).clickMenuItem(R.id.btnNewAddress);
            }
            Intent toAddress = next();
            AddressActivity address = AppHost.open(toAddress);
            for (int id : new int[] {R.id.editName, R.id.editSurName, R.id.editStreet, R.id.editHouse, R.id.editPostCode, R.id.editCity, R.id.editPhone}) {
                // Fills only fields left empty, so a picked address keeps its own values and only
                // a new one is completed.
                if (text(address, id).isEmpty()) {
                    set(address, id, id == R.id.editStreet ? "Новая" : id == R.id.editPhone ? "+375290000000" : "220000");
                }
            }
            address.btnBuyPressed(null);
            AppHost.settle();
            // Results go back by hand from the address screen to the list and then from the list
            // to the details screen, the order in which the real stack would unwind.
            shadowOf(list).receiveResult(toAddress, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
            shadowOf(details).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
            AppHost.settle();
            assertEquals(street, text(details, R.id.editAddress));
        }

        details.btnBuyPressed(null);
        AppHost.settle();
        // Buy fetches the delivery methods and passes them on as a JSON string extra; the seed has
        // three.
        Intent delivery = next();
        assertEquals(DeliveryMethodsActivity.class.getName(), delivery.getComponent().getClassName());
        assertEquals(3, new JSONArray(delivery.getStringExtra(DeliveryMethodsActivity.DELIVERY_METHODS_LIST)).length());
        // The basket keeps the address chosen last, the new one.
        assertEquals("Новая", basket.address.getString("oxaddress__oxstreet"));
    }

    @Test
    public void detailsWithEmptyFieldsOrAWrongPhoneOrPostCodeAreRefused() {
        OrderDetailsActivity details = AppHost.open(new Intent(app, OrderDetailsActivity.class));
        set(details, R.id.editName, "");
        // An empty name is refused at once, so the dialog is read without settling first.
        details.btnBuyPressed(null);
        assertEquals(details.getString(R.string.profile_left_empty_fields), AppHost.dialogMessage());

        set(details, R.id.editName, "Иван");
        set(details, R.id.editPhone, "12");
        // A two-digit phone passes the empty-field check but fails the phone check.
        details.btnBuyPressed(null);
        AppHost.settle();
        assertEquals(details.getString(R.string.wrong_phone), AppHost.dialogMessage());

        details.btnAddressPressed(null);
        // Returns an address key without opening the address screens; the post code check at buy
        // refuses this address, as the assertion below shows.
        shadowOf(details).receiveResult(next(), Activity.RESULT_OK,
                new Intent().putExtra(AddressActivity.ADDRESS_KEY_MESSAGE, "addr-badzip"));
        AppHost.settle();
        details.btnBuyPressed(null);
        AppHost.settle();
        assertEquals(details.getString(R.string.wrong_postcode), AppHost.dialogMessage());
        // None of the refused presses started a screen.
        assertNull(next());
    }

    @Test
    public void deliveryWithDependentSelectsGoesOnToPayment() throws Exception {
        details();
        // Opened without the list extra, the screen fetches the three methods itself.
        DeliveryMethodsActivity fetched = AppHost.open(new Intent(app, DeliveryMethodsActivity.class));
        assertEquals(3, ((AbsListView) fetched.findViewById(R.id.listView)).getCount());
        String methods = call("get_delivery_methods").getJSONObject("data").getJSONArray("delivery_methods").toString();
        // Opened again, now with the list passed in the way the details screen passes it.
        DeliveryMethodsActivity screen = AppHost.open(new Intent(app, DeliveryMethodsActivity.class)
                .putExtra(DeliveryMethodsActivity.DELIVERY_METHODS_LIST, methods));
        AbsListView rows = (AbsListView) screen.findViewById(R.id.listView);
        // Waits until the pictures of rows 0 and 2 have loaded.
        assertTrue(AppHost.waitUntil(() -> pixel(rows.getChildAt(0)) != 0 && pixel(rows.getChildAt(2)) != 0, 5000));
        assertEquals("[Курьер, 1-2 дні, 0.00 Br, Пункт выдачи, 2-4 дні, 3.00 Br, Экспресс-доставка, у дзень заказу, 12.00 Br]",
                AppHost.texts(rows).toString());
        // Row 1 is not chosen yet, so its picture is drawn grey; tapping it makes the picture
        // coloured.
        assertTrue(grey(pixel(rows.getChildAt(1))));

        tap(rows, 1);
        View row = rows.getChildAt(1);
        assertTrue(AppHost.waitUntil(() -> !grey(pixel(row)), 5000));
        screen.btnBuyPressed(null);
        // Pickup with no city and point chosen is refused.
        assertEquals(screen.getString(R.string.delivery_method_not_filled), AppHost.dialogMessage());
        Spinner cities = (Spinner) row.findViewById(R.id.spinner1);
        Spinner points = (Spinner) row.findViewById(R.id.spinner2);
        // The point spinner depends on the city: city 1 gives three entries, and city 2 gives two,
        // with ТЦ Тринити at index 1.
        cities.setSelection(1);
        AppHost.settle();
        assertEquals(3, points.getCount());
        cities.setSelection(2);
        AppHost.settle();
        assertEquals(2, points.getCount());
        assertEquals("ТЦ Тринити", points.getItemAtPosition(1));
        points.setSelection(1);
        AppHost.settle();
        // A completed pickup row adds the city, the point and the point's address to its texts.
        String chosen = "[Пункт выдачи, 2-4 дні, 3.00 Br, Гродно, ТЦ Тринити, Гродно, ул. Победы 31]";
        assertEquals(chosen, AppHost.texts(row).toString());
        // Tapping the chosen row again keeps its selections.
        tap(rows, 1);
        assertEquals(chosen, AppHost.texts(rows.getChildAt(1)).toString());

        // Removes the third value of the second select of the pickup delivery on the server, so
        // the saved point is refused and nothing opens.
        JSONArray values = shop().getJSONArray("deliveries").getJSONObject(1).getJSONArray("select").getJSONObject(1).getJSONArray("values");
        Object point = values.remove(2);
        screen.btnBuyPressed(null);
        AppHost.settle();
        assertEquals(screen.getString(R.string.delivery_method_not_filled), AppHost.dialogMessage());
        assertNull(next());
        // With the point appended back, the same press is accepted and goes on to payment.
        values.put(point);
        screen.btnBuyPressed(null);
        AppHost.settle();
        assertEquals(PaymentMethodsActivity.class.getName(), opened());
        assertEquals("pickup", basket.deliveryMethod.getString("oxid"));
    }

    @Test
    public void theOnlyDeliveryMethodIsSetAtOnce() throws Exception {
        // Keeps the seed list, then empties it on the server; with no methods, buy reports a
        // server error.
        JSONArray deliveries = shop().getJSONArray("deliveries");
        shop().put("deliveries", new JSONArray());
        OrderDetailsActivity none = AppHost.open(new Intent(app, OrderDetailsActivity.class));
        none.btnBuyPressed(null);
        AppHost.settle();
        assertEquals(none.getString(R.string.server_error), AppHost.dialogMessage());
        // Pickup alone (seed 1) still needs a city and point, so it is refused. Standard delivery
        // alone (seed 0) is set at once and goes straight to payment.
        for (int only : new int[] {1, 0}) {
            shop().put("deliveries", new JSONArray().put(deliveries.get(only)));
            OrderDetailsActivity details = AppHost.open(new Intent(app, OrderDetailsActivity.class));
            details.btnBuyPressed(null);
            AppHost.settle();
            if (only == 1) {
                assertEquals(details.getString(R.string.delivery_method_not_filled), AppHost.dialogMessage());
                assertNull(next());
            }
        }
        assertEquals(PaymentMethodsActivity.class.getName(), opened());
        assertEquals("oxidstandard", basket.deliveryMethod.getString("oxid"));
    }

    @Test
    public void paymentSendsTheChosenMethodAndOpensTheConfirmation() throws Exception {
        details();
        // Pickup in minsk is saved on the server, so the payment screen has a delivery to list
        // methods for.
        call("set_delivery_method", "delivery_method_oxid", "pickup", "pickup_city", "minsk", "pickup_point", "minsk-1");
        Map<String, String> sent = new HashMap<>();
        // Wraps the API client so it records the post body of set_payment_method and still sends
        // the request.
        app.api = new MemberAPI() {
            @Override
            public void downloadAsync(String controller, String action, String method, Map<String, String> params, Map<String, String> post, APIReceiver receiver) {
                if (action.equals("set_payment_method")) {
                    sent.putAll(post);
                }
                super.downloadAsync(controller, action, method, params, post, receiver);
            }
        };
        PaymentMethodsActivity screen = AppHost.open(new Intent(app, PaymentMethodsActivity.class));
        AbsListView rows = (AbsListView) screen.findViewById(R.id.listView);
        // Cash on delivery lists its extra fee of 1.50 Br. The buy button stays hidden until a row
        // is picked.
        assertEquals("[Наличными при получении, 1.50 Br, Банковская карта]", AppHost.texts(rows).toString());
        assertEquals(View.GONE, screen.findViewById(R.id.buyButtonHolder).getVisibility());

        tap(rows, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buyButtonHolder).getVisibility());
        screen.btnBuyPressed(null);
        AppHost.settle();
        // The server refuses cash with this delivery, and the request is shown to have carried its
        // oxid.
        assertEquals(screen.getString(R.string.wrong_payment_method), AppHost.dialogMessage());
        assertEquals("oxidcashondel", sent.get("oxid"));

        // With the card payment removed on the server, the press is refused and nothing opens;
        // once the card is put back, the same press opens the confirmation.
        JSONObject card = (JSONObject) shop().getJSONArray("payments").remove(1);
        tap(rows, 1);
        screen.btnBuyPressed(null);
        AppHost.settle();
        assertEquals(screen.getString(R.string.select_payment_method), AppHost.dialogMessage());
        assertNull(next());
        shop().getJSONArray("payments").put(card);
        screen.btnBuyPressed(null);
        AppHost.settle();
        assertEquals(OrderConfirmActivity.class.getName(), opened());
        // TreeMap sorts the keys so that the string has a fixed order; the body carries the card
        // method's fields.
        assertEquals("{addPaymentSum=0.00, img=" + AppHost.server.baseUrl() + "img/payment-banklink.png, oxid=banklink, "
                + "title=Банковская карта}", new TreeMap<>(sent).toString());
        assertEquals("Банковская карта", basket.paymentMethod.getString("title"));
    }

    @Test
    public void confirmationShowsTheOrderTakesVouchersAndThanksForAnOrderPaidOnDelivery() throws Exception {
        OrderConfirmActivity screen = confirm("oxidcashondel");
        assertEquals("Курьер", text(screen, R.id.txtDeliveryValue));
        assertEquals("oxidcashondel", text(screen, R.id.txtPaymentValue));
        assertEquals("ул. Ленина 10", text(screen, R.id.txtAddressValue));
        assertEquals("0.00 Br", text(screen, R.id.txtPriceDelivery));
        // 152.40 Br is the total the server reports for the two lines with courier delivery at
        // 0.00 Br.
        assertEquals("152.40 Br", text(screen, R.id.txtPriceFull));
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter().getCount());

        EditText voucher = (EditText) screen.findViewById(R.id.editVoucher);
        // The voucher is sent by the keyboard's done action: SALE10 takes 10.00 off (152.40 to
        // 142.40), then GIFT5 takes 5.00 more (to 137.40).
        voucher.setText("SALE10");
        voucher.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.settle();
        assertEquals("142.40 Br", text(screen, R.id.txtPriceFull));
        AbsListView vouchers = (AbsListView) screen.findViewById(R.id.listView);
        assertEquals("[Voucher discount (SALE10), 10.00 Br]", AppHost.texts(vouchers).toString());
        voucher.setText("GIFT5");
        voucher.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.settle();
        assertEquals("137.40 Br", text(screen, R.id.txtPriceFull));
        voucher.setText("USED20");
        voucher.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.settle();
        // A used voucher is refused with the message the server sends.
        assertEquals("Гэты купон ужо выкарыстаны.", AppHost.dialogMessage());

        // Removing the first listed voucher, SALE10, gives back its 10.00 (137.40 to 147.40) and
        // leaves only GIFT5.
        vouchers.getChildAt(0).findViewById(R.id.imageView).performClick();
        AppHost.settle();
        assertEquals("[Voucher discount (GIFT5), 5.00 Br]", AppHost.texts(vouchers).toString());
        assertEquals("147.40 Br", text(screen, R.id.txtPriceFull));

        screen.btnBuyPressed(null);
        AppHost.settle();
        // An order paid on delivery ends on the thank-you overlay with no bank page.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.overlay).getVisibility());
        assertEquals(screen.getString(R.string.order_confirm_thank_you), text(screen, R.id.txtOverlayDown));
        // Analytics logs its hits instead of sending them: one transaction hit with revenue 147.x
        // and one item hit with the given code and name are expected.
        assertTrue(AppHost.waitUntil(() -> hits("t=transaction", "tr=147.") == 1 && hits("t=item", "ic=K-2001, in=Сковорода 28 см") == 1, 3000));
        // After the order, the basket is emptied but its data is reloaded, and the app returns to
        // the sale list.
        assertTrue(AppHost.waitUntil(() -> basket.isEmpty() && basket.basketData.length() > 0, 6000));
        assertEquals(DiscountsActivity.class.getName(), opened());
    }

    @Test
    public void bankPaymentReturnsToTheShopAndThanks() throws Exception {
        OrderConfirmActivity confirm = confirm("banklink");
        // With a bank payment, buy opens the payment page for the new order instead of thanking.
        confirm.btnBuyPressed(null);
        AppHost.settle();
        Intent toBank = next();
        String url = toBank.getStringExtra(PaymentWebActivity.URL_MESSAGE);
        String order = toBank.getStringExtra(PaymentWebActivity.ORDER_ID_MESSAGE);
        assertEquals(AppHost.server.baseUrl() + "pay?order=" + order, url);
        PaymentWebActivity bank = AppHost.open(toBank);
        WebView page = (WebView) bank.findViewById(R.id.webView);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        // Marks the order paid on the server by requesting the bank's return link directly.
        String link = AppHost.server.baseUrl() + "index.php?cl=BlinkRdr&order=" + order + "&result=paid";
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // When the return link loads, the screen shows the overlay telling that the order is being
        // sent to the bank.
        client.onPageStarted(page, link, null);
        client.onPageFinished(page, link);
        assertEquals(View.VISIBLE, bank.findViewById(R.id.overlay).getVisibility());
        assertEquals(bank.getString(R.string.order_being_sent_to_bank), text(bank, R.id.txtOverlay));
        String back = AppHost.server.baseUrl() + "index.php?cl=account_order&oxid=" + order;
        // The account page with fnc=repeatpay keeps the screen open; the plain account order page
        // closes it with RESULT_PAYMENT_OK.
        client.onPageStarted(page, back + "&fnc=repeatpay", null);
        AppHost.settle();
        assertFalse(bank.isFinishing());
        client.onPageStarted(page, back, null);
        AppHost.settle();
        assertTrue(bank.isFinishing());
        assertEquals(PaymentWebActivity.RESULT_PAYMENT_OK, shadowOf(bank).getResultIntent().getIntExtra(PaymentWebActivity.RESULT_MESSAGE, 0));

        // Passing that result to the confirmation shows the same thank-you overlay as an order
        // paid on delivery.
        shadowOf(confirm).receiveResult(toBank, shadowOf(bank).getResultCode(), shadowOf(bank).getResultIntent());
        assertEquals(confirm.getString(R.string.order_confirm_thank_you), text(confirm, R.id.txtOverlayDown));
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void bankAnswersWaitingErrorAndCanceledShowTheirDialogs() throws Exception {
        // Each bank answer has its own dialog, and the result code is 101 plus its index: waiting
        // 101, error 102, cancel 103.
        String[] answers = {"waiting", "error", "cancel"};
        int[] texts = {R.string.payment_waiting_for_bank_confirmation, R.string.payment_error, R.string.payment_canceled};
        String base = AppHost.server.baseUrl();
        for (int i = 0; i < answers.length; i++) {
            // Each round builds a new order on the server (item, details, delivery, bank payment)
            // and takes its id from confirm_order.
            call("add_to_basket", "oxid", "2001", "quantity", "1");
            details();
            call("set_delivery_method", "delivery_method_oxid", "oxidstandard");
            call("set_payment_method", "oxid", "banklink");
            String order = call("confirm_order").getJSONObject("data").getString("orderid");
            PaymentWebActivity bank = AppHost.open(new Intent(app, PaymentWebActivity.class)
                    .putExtra(PaymentWebActivity.URL_MESSAGE, base + "pay?order=" + order).putExtra(PaymentWebActivity.ORDER_ID_MESSAGE, order));
            WebView page = (WebView) bank.findViewById(R.id.webView);
            // Sets the bank's answer on the server, then loads the account page that the bank
            // returns to.
            new URL(base + "index.php?cl=BlinkRdr&order=" + order + "&result=" + answers[i]).openStream().close();
            shadowOf(page).getWebViewClient().onPageStarted(page, base + "index.php?cl=account_order&oxid=" + order, null);
            AppHost.settle();
            assertEquals(bank.getString(texts[i]), AppHost.dialogMessage());
            // The screen finishes only after the positive button of the dialog is pressed.
            assertFalse(bank.isFinishing());
            AppHost.pressDialog(DialogInterface.BUTTON_POSITIVE);
            assertTrue(bank.isFinishing());
            assertEquals(101 + i, shadowOf(bank).getResultIntent().getIntExtra(PaymentWebActivity.RESULT_MESSAGE, 0));
        }
    }

    @Test
    public void confirmationWithoutCheckoutDataOrItemsCloses() throws Exception {
        // Only create is run, with no checkout choices in the basket, so the screen closes itself
        // and shows an error toast.
        OrderConfirmActivity screen = Robolectric.buildActivity(OrderConfirmActivity.class, new Intent(app, OrderConfirmActivity.class)).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.error), ShadowToast.getTextOfLatestToast());

        // Quantity 0 removes both lines; with the checkout data set but an empty basket, the
        // screen sends the member back to the sale list.
        call("update_basket_item", "oxid", "1001-s", "quantity", "0");
        call("update_basket_item", "oxid", "2001", "quantity", "0");
        screen = confirm("banklink");
        assertEquals(DiscountsActivity.class.getName(), opened());
        assertEquals(screen.getString(R.string.basket_is_empty), ShadowToast.getTextOfLatestToast());
    }
}
