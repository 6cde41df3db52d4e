/*
 * Robolectric tests of adding items to the basket, of the basket screen and of the reservation
 * countdown. Each one starts after AppHost.fresh() and a login. Screens are driven by tapping
 * views and opening the activities that they start, while settle() and waitUntil() pump the main
 * looper until requests finish. Items get into the basket either through the item screen (tap) or
 * straight through Basket.addItem (add). elapse() moves time on both sides: it backdates the app's
 * lastUpdateDate and, by reflection into the server's accounts, moves each basket's expiresAt
 * earlier by the same amount.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.BasketItemsListActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.ItemActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.ItemsListActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

/** Add to basket, the basket screen and the reservation countdown, against the shop's server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BasketTest {
    /**
     * The application's basket, read after login and shared with every screen.
     */
    private Basket basket;

    @Before
    public void setUp() {
        AppHost.fresh();
        AppHost.login();
        basket = ((MemberApplication) RuntimeEnvironment.getApplication()).getBasket();
    }

    private ActivityController<ItemsListActivity> dresses() {
        // Sale 200-1-1 with one filter of three values, passed as a JSON object keyed by filter
        // name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemsListActivity.class)
                .putExtra(ItemsListActivity.OXID_MESSAGE, "200-1-1").putExtra(ItemsListActivity.TITLE_MESSAGE, "Платья")
                .putExtra(ItemsListActivity.FILTERS_MESSAGE, "{\"Размер\":[\"S\",\"M\",\"L\"]}");
        ActivityController<ItemsListActivity> list = Robolectric.buildActivity(ItemsListActivity.class, intent).setup();
        AppHost.settle();
        return list;
    }

    /** Taps the item at the position of the sale's list and opens its screen. */
    private ItemActivity item(ItemsListActivity list, int position) {
        AbsListView grid = (AbsListView) list.findViewById(R.id.gridView);
        // performItemClick uses the child view at that position, so the grid must already be laid
        // out; follow() then opens the screen that the tap started.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return (ItemActivity) AppHost.follow(list);
    }

    private static void tap(ItemActivity item, int variant, int quantity) {
        AbsListView variants = (AbsListView) item.findViewById(R.id.variantsGridView);
        variants.performItemClick(variants.getChildAt(variant), variant, variant);
        ((Spinner) item.findViewById(R.id.quantitySelectSpinner)).setSelection(quantity - 1);
        AppHost.settle();
        item.btnBuyPressed(null);
        AppHost.settle();
    }

    private void add(String oxid, int quantity) {
        // Goes through the Basket API without the item screen and refreshes basket info in the
        // callback.
        basket.addItem(oxid, quantity, "200-1-1", (reply, info) -> basket.updateInfo(true));
        AppHost.settle();
    }

    /** The device's and the server's clocks move on by the seconds given. */
    private void elapse(int seconds) throws Exception {
        basket.lastUpdateDate.add(Calendar.SECOND, -seconds);
        // Every server basket's expiresAt moves back by seconds × 1000 ms, e.g. elapse(800)
        // subtracts 800000, so the server agrees with the app's backdated clock.
        for (Object account : (List<?>) field(field(AppHost.server, "shop"), "accounts")) {
            Object serverBasket = field(account, "basket");
            Field expires = serverBasket.getClass().getDeclaredField("expiresAt");
            expires.setAccessible(true);
            expires.setLong(serverBasket, expires.getLong(serverBasket) - seconds * 1000L);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static boolean picture(AbsListView rows, int row) {
        // True once the row's image view has a drawable set.
        return ((ImageView) rows.getChildAt(row).findViewById(R.id.imageView)).getDrawable() != null;
    }

    /** How many dialogs with this message were shown. */
    private static long shown(String message) {
        // Counts over every dialog shown in the test, not only the latest, so repeats show up.
        return ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && message.equals(shadowOf((AlertDialog) d).getMessage().toString())).count();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void addToBasketClosesTheItemAndTheListShowsTheBasket() throws Exception {
        ActivityController<ItemsListActivity> list = dresses();
        ItemActivity item = item(list.get(), 0);
        // Paused now so that the resume() below runs as it would on returning from the item
        // screen.
        list.pause();
        // Buying before choosing a variant shows the select-variant dialog.
        item.btnBuyPressed(null);
        assertEquals(item.getString(R.string.product_please_select_variant), AppHost.dialogMessage());

        // Variant 1 with quantity 2; success finishes the item screen with RESULT_OK and the
        // basket-changed extra "1".
        tap(item, 1, 2);
        assertTrue(item.isFinishing());
        Intent result = shadowOf(item).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
        assertEquals("1", result.getStringExtra(ItemActivity.RESULT_BASKET_CHANGED));
        JSONObject line = basket.items().getJSONObject(0);
        assertEquals("1001-m", line.getString("variant_oxid"));
        assertEquals(2, line.getInt("quantity"));

        basket.cleanBasket();
        // Delivers the item screen's result as Android would on return.
        shadowOf(list.get()).receiveResult(item.getIntent(), Activity.RESULT_OK, result);
        list.resume();
        AppHost.settle();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.basketBar).getVisibility());
        assertEquals("1", text(list.get(), R.id.basketCounterBar));
    }

    @Test
    public void theServerRefusesSoldOutAndUnbuyableItems() {
        ActivityController<ItemsListActivity> list = dresses();
        // The first buy takes two of variant 1.
        tap(item(list.get(), 0), 1, 2);
        // the item's data is kept from the first visit, which still shows two left
        ItemActivity again = item(list.get(), 0);
        tap(again, 1, 1);
        assertFalse(again.isFinishing());
        assertEquals(again.getString(R.string.product_out_of_stock), AppHost.dialogMessage());

        // The item at position 2 is refused as not buyable.
        ItemActivity inactive = item(list.get(), 2);
        inactive.btnBuyPressed(null);
        AppHost.settle();
        assertEquals(inactive.getString(R.string.product_not_buyable), AppHost.dialogMessage());
        for (int variant = 0; variant < 2; variant++) {
            ItemActivity unbuyable = item(list.get(), 3);
            // Reset before each attempt so that the dialog checked comes from this tap.
            ShadowAlertDialog.reset();
            tap(unbuyable, variant, 1);
            assertEquals(unbuyable.getString(R.string.product_not_buyable), AppHost.dialogMessage());
        }
        // Only the first purchase reached the basket.
        assertEquals(1, basket.count());
    }

    @Test
    public void basketRowsChangeAndRemoveOnTheServer() throws Exception {
        add("1001-s", 1);
        add("2001", 2);
        Activity screen = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), BasketItemsListActivity.class));
        AbsListView rows = (AbsListView) screen.findViewById(R.id.listView);
        // Rows are read only once both pictures are set, polling for up to five seconds.
        assertTrue(AppHost.waitUntil(() -> picture(rows, 0) && picture(rows, 1), 5000));
        List<String> texts = AppHost.texts(rows);
        // Total is 59.90 + 2 × 45.50 = 150.90.
        assertEquals("[Платье летнее, Хлопок, синий цвет, Размер S, 59.90 Br, 1, "
                + "Сковорода 28 см, Антипригарное покрытие, 45.50 Br, 2]", texts.toString());
        assertEquals("150.90 Br", text(screen, R.id.txtPriceFull));

        ((Spinner) rows.getChildAt(0).findViewById(R.id.quantitySelectSpinner)).setSelection(2);
        AppHost.settle();
        assertEquals(3, basket.items().getJSONObject(0).getInt("quantity"));
        // Position 2 means quantity 3: 3 × 59.90 + 2 × 45.50 = 270.70.
        assertEquals("270.70 Br", text(screen, R.id.txtPriceFull));

        rows.getChildAt(1).findViewById(R.id.closeImageButton).performClick();
        assertEquals(screen.getString(R.string.remove_item_confirm), AppHost.dialogMessage());
        AppHost.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows.getCount());
        // Removing the pan row (2 × 45.50 = 91.00) leaves 179.70.
        assertEquals("179.70 Br", text(screen, R.id.txtPriceFull));

        rows.getChildAt(0).findViewById(R.id.closeImageButton).performClick();
        AppHost.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(basket.isEmpty());
        // A condition that never holds makes waitUntil just pump the looper for 1.5 s, giving a
        // timer time to raise a reservation dialog.
        AppHost.waitUntil(() -> false, 1500);
        assertEquals(0, shown(screen.getString(R.string.basket_reservation_ended)));
        assertEquals(screen.getString(R.string.basket_is_empty), ShadowToast.getTextOfLatestToast());
        // An empty basket toasts and sends the user to DiscountsActivity.
        assertEquals(DiscountsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scrolledRowsKeepTheirQuantities() throws Exception {
        String[] lines = {"1001-s", "2001", "1003-38", "4001"};
        for (int i = 0; i < lines.length; i++) {
            // Line i gets quantity i + 1, so the four lines hold 1, 2, 3 and 4.
            add(lines[i], i + 1);
        }
        Activity screen = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), BasketItemsListActivity.class));
        AbsListView rows = (AbsListView) screen.findViewById(R.id.listView);
        for (int step : new int[] {600, -600}) {
            // Scrolling down and back makes rows leave and return to the screen; the quantities
            // must be as added.
            rows.scrollListBy(step);
            AppHost.settle();
        }
        for (int i = 0; i < lines.length; i++) {
            assertEquals(i + 1, basket.items().getJSONObject(i).getInt("quantity"));
        }
    }

    @Test
    public void countdownOffersRenewalOnceAndEndsTheReservation() throws Exception {
        add("1001-s", 1);
        add("2001", 1);
        Activity sales = AppHost.open(AppHost.resolve(null));
        assertEquals(View.VISIBLE, sales.findViewById(R.id.basketBar).getVisibility());
        assertEquals("2", text(sales, R.id.basketCounterBar));
        String time = text(sales, R.id.basketTime);
        // Time left shows as mm:ss starting at 14 or 15 minutes.
        assertTrue(time, time.matches("1[45]:[0-5]\\d"));
        // The countdown must tick within three seconds.
        assertTrue(AppHost.waitUntil(() -> !text(sales, R.id.basketTime).equals(time), 3000));

        // With 800 seconds gone, the renewal offer appears, its title showing roughly 100 seconds
        // left, i.e. 01:3x or 01:4x.
        elapse(800);
        assertTrue(AppHost.waitUntil(() -> AppHost.dialogMessage() != null, 3000));
        assertEquals(sales.getString(R.string.NFQ_RESERVATION_UPDATE_DESCRIPTION), AppHost.dialogMessage());
        AlertDialog renew = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(renew).getTitle().toString().matches(".* 01:[34]\\d"));
        // Another 1.5 s of pumping shows the offer is raised once, not on every tick.
        AppHost.waitUntil(() -> false, 1500);
        assertEquals(1, shown(sales.getString(R.string.NFQ_RESERVATION_UPDATE_DESCRIPTION)));
        // Accepting renews the reservation: the timer restarts at 14:xx and more than 890 seconds
        // remain.
        AppHost.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitUntil(() -> text(sales, R.id.basketTime).startsWith("14:"), 3000));
        assertTrue(basket.timeLeft() > 890);

        // 901 seconds outlasts the renewed reservation, so the ended dialog follows; confirming it
        // empties the basket and hides the bar.
        elapse(901);
        assertTrue(AppHost.waitUntil(() -> sales.getString(R.string.basket_reservation_ended).equals(AppHost.dialogMessage()), 3000));
        AppHost.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(basket.isEmpty());
        assertEquals(View.GONE, sales.findViewById(R.id.basketBar).getVisibility());
    }

    @Test
    public void serverMessageIsShownOncePerText() throws Exception {
        add("1001-s", 1);
        Activity screen = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), BasketItemsListActivity.class));
        // The reservation ends while the basket screen is open.
        elapse(901);
        assertTrue(AppHost.waitUntil(() -> screen.getString(R.string.basket_reservation_ended).equals(AppHost.dialogMessage()), 3000));
        AppHost.pressDialog(DialogInterface.BUTTON_POSITIVE);
        // The server's message text, counted apart from the app's own ended dialog.
        String text = "Час рэзервавання скончыўся, тавары вернуты ў продаж.";
        assertEquals(1, shown(text));
        assertEquals(screen.getString(R.string.basket_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(DiscountsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // the basket redrawn from its copy brings the same text again
        basket.updateInfo(false);
        AppHost.settle();
        // Still one: a text that was already shown is not shown again.
        assertEquals(1, shown(text));
    }
}
