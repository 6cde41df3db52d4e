/*
 * Drives the order-history screens under Robolectric. Each test logs in through AppHost and opens
 * OrdersHistoryActivity with orders(). The first two tests then pick a list row with tap(), which
 * clicks the row and takes the screen it started as an OrderHistoryActivity, and read views by id
 * through text() and shown(). One test checks a paid order's fields and pager. Another pays an
 * unpaid order again by feeding a payment result back to the order screen. The last checks that an
 * account with no orders gets a toast and the list screen finishes.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.PaymentWebActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Profile.OrderHistoryActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Profile.OrdersHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The orders history of the account, one order and the repeated payment of an unpaid one.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    @Before
    public void setUp() {
        AppHost.fresh();
    }

    /**
     * The cast to TextView fails with an exception, not an assertion, if the id names a view of
     * another kind or no view at all.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both give false. Only the view's own flag is
     * read, not whether its parents are shown.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static OrdersHistoryActivity orders() {
        return AppHost.open(new Intent(RuntimeEnvironment.getApplication(), OrdersHistoryActivity.class));
    }

    /**
     * The row index is passed as both position and id. getChildAt counts only the rows laid out on
     * screen, so the row must be visible. A started screen of another class fails at the cast.
     */
    private static OrderHistoryActivity tap(OrdersHistoryActivity orders, int row) {
        ListView list = (ListView) orders.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(row), row, row);
        return (OrderHistoryActivity) AppHost.follow(orders);
    }

    // A paid order: its data and its items in the pager, no pay button.
    @Test
    public void ordersListAndOrder() {
        AppHost.login();
        OrdersHistoryActivity orders = orders();
        List<String> rows = AppHost.texts(orders.findViewById(R.id.listView));
        // The unpaid row's label is built from R.string.not_paid, so the check follows the string
        // resource. The paid row shows the bare number.
        assertTrue(rows.contains("1002 (" + RuntimeEnvironment.getApplication().getString(R.string.not_paid) + ")"));
        assertTrue(rows.contains("1001"));

        // In list order the unpaid 1002 is row 0 and 1001 is row 1, as the other test's
        // tap(orders(), 0) also relies on.
        OrderHistoryActivity order = tap(orders, 1);
        assertEquals("1001", text(order, R.id.txtOrderNumber));
        // Only the shape of the date is checked (four-digit year, then two-digit fields), not its
        // value.
        assertTrue(text(order, R.id.txtOrderDate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Аплачаны", text(order, R.id.txtStatus));
        assertEquals("Банковская карта", text(order, R.id.txtPayment));
        assertEquals("Иван Петров", text(order, R.id.txtReceiver));
        ViewPager pager = (ViewPager) order.findViewById(R.id.viewpager);
        // Two adapter pages are expected. The text check below reads only the last page view the
        // pager holds as a child.
        assertEquals(2, pager.getAdapter().getCount());
        List<String> page = AppHost.texts(pager.getChildAt(pager.getChildCount() - 1));
        assertTrue(page.toString(), page.containsAll(Arrays.asList("Платье летнее", "59.90 Br", "Размер M")));
        assertTrue(shown(order, R.id.page_indicator));
        // A paid order hides the pay area; the unpaid order below shows it.
        assertTrue(!shown(order, R.id.viewForBuyButton));
    }

    // An unpaid order is paid again: PaymentWebActivity on the retry url, then thanks and the sales list.
    @Test
    public void unpaidOrderIsPaidAgain() {
        AppHost.login();
        OrderHistoryActivity order = tap(orders(), 0);
        assertEquals("Чакае аплаты", text(order, R.id.txtStatus));
        assertTrue(shown(order, R.id.viewForBuyButton));
        // The click handler is called directly with a null view. This works only while the handler
        // does not use its argument.
        order.btnBuyPressed(null);
        Intent pay = shadowOf(order).getNextStartedActivity();
        assertEquals(PaymentWebActivity.class.getName(), pay.getComponent().getClassName());
        // The retry URL is the server base plus the order's internal id ord-1002, not its shown
        // number 1002. The same id is sent as the order-id extra.
        assertEquals(AppHost.server.baseUrl() + "index.php?cl=account_order&fnc=repeatpay&oxid=ord-1002",
                pay.getStringExtra(PaymentWebActivity.URL_MESSAGE));
        assertEquals("ord-1002", pay.getStringExtra(PaymentWebActivity.ORDER_ID_MESSAGE));

        // Delivers RESULT_OK with RESULT_PAYMENT_OK to the order screen, as the payment screen
        // would on finishing, so no web page is loaded.
        shadowOf(order).receiveResult(pay, Activity.RESULT_OK,
                new Intent().putExtra(PaymentWebActivity.RESULT_MESSAGE, PaymentWebActivity.RESULT_PAYMENT_OK));
        assertTrue(shown(order, R.id.overlay));
        assertEquals(order.getString(R.string.order_confirm_complete), text(order, R.id.txtOverlayUp));
        assertEquals(order.getString(R.string.order_confirm_thank_you), text(order, R.id.txtOverlayDown));
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        // The wait covers a delay before the sales list opens.
        assertTrue(AppHost.waitUntil(() -> shadowOf(order).peekNextStartedActivity() != null, 6000));
        assertEquals(DiscountsActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noOrdersLeaves() {
        // This account has no orders.
        AppHost.login("new@example.com", "newpass1");
        OrdersHistoryActivity orders = orders();
        assertEquals(orders.getString(R.string.orders_no_orders), ShadowToast.getTextOfLatestToast());
        // The screen shows the toast and finishes by itself; no row can be tapped.
        assertTrue(orders.isFinishing());
    }
}
