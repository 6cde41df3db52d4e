/*
 * Opens shop web links through the app's link-handling screen and checks, in order, which screens
 * it starts. open builds the URL from a query, resolves it to an Intent, and collects every start
 * recorded on the opened activity. screens reduces those starts to bare class names. For links
 * that need a loaded list, the start is DiscountsActivity, and AppHost.follow then reaches the
 * screen the list goes on to.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Registration.ConfirmationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Links of the shop's web address, opened through DeepLinksActivity as a browser opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {

    @Before
    public void setUp() {
        // No login here, so a test that needs a member logs in itself and the sale test runs
        // logged out.
        AppHost.fresh();
    }

    // Job 9: item, upcoming sale, FAQ, invite, registration confirmation and home links
    @Test
    public void linksOpenTheirScreens() throws Exception {
        AppHost.login();
        List<Intent> item = open("?cl=details&anid=1001");
        assertEquals(Arrays.asList("DiscountsActivity", "ItemActivity"), screens(item));
        assertEquals("Платье летнее", AppHost.open(item.get(1)).getTitle().toString());
        List<Intent> teaser = open("?cl=teaser&teaserid=900");
        assertEquals(Arrays.asList("FutureDiscountsActivity"), screens(teaser));
        // The upcoming sale screen opens its sale by itself; follow returns the screen it started.
        assertEquals("Детская одежда", AppHost.follow(AppHost.open(teaser.get(0))).getTitle().toString());
        List<Intent> faq = open("?cl=nfq_faq");
        assertEquals(Arrays.asList("DiscountsActivity", "TextActivity"), screens(faq));
        WebView page = AppHost.open(faq.get(1)).findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>Як зрабіць заказ?</h1>"));
        assertEquals(Arrays.asList("InviteFriendActivity"), screens(open("?cl=nfqaccount_affiliate")));

        List<Intent> confirm = open("?cl=register&fnc=confirmRegistration&uid=confirm-key-new");
        assertEquals(Arrays.asList("ConfirmationActivity"), screens(confirm));
        assertEquals("confirm-key-new", confirm.get(0).getStringExtra(ConfirmationActivity.EXTRA_KEY));
        // An empty query opens only the list, with no sale to open.
        List<Intent> home = open("");
        assertEquals(Arrays.asList("DiscountsActivity"), screens(home));
        assertFalse(home.get(0).hasExtra(DiscountsActivity.EXTRA_OPEN_SALE));
    }

    // Job 9: sale and type links (each fallback) open the sale once the list is loaded, after login when logged out
    @Test
    public void saleLinksOpenTheSale() throws Exception {
        // Logged out, the list asks for login first; once logged in, it goes on to the sale from
        // the link.
        DiscountsActivity list = AppHost.open(open("?cl=sale&saleid=200").get(0));
        BrowseTest.loginFor(list);
        assertEquals("Одежда и обувь", AppHost.follow(list).getTitle().toString());

        // The type link falls back step by step: with typeid it opens the type, with only a target
        // id the target, and with only a sale id the sale.
        assertEquals("Платья", sale("?cl=type&saleid=200&targetid=1&typeid=1").getTitle().toString());
        assertEquals("Женщинам", sale("?cl=type&saleid=200&targetid=200-1").getTitle().toString());
        assertEquals("Посуда для кухни", sale("?cl=type&saleid=100").getTitle().toString());
        // With no ids, only the plain list opens.
        List<Intent> home = open("?cl=type");
        assertEquals(Arrays.asList("DiscountsActivity"), screens(home));
        assertFalse(home.get(0).hasExtra(DiscountsActivity.EXTRA_OPEN_SALE));
    }

    private static List<Intent> open(String query) {
        // Clears earlier starts, so only this link's are collected.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity links = AppHost.open(AppHost.resolve("https://shop.example/index.php" + query));
        List<Intent> started = new ArrayList<Intent>();
        // Each call returns the most recent start, so adding at index 0 rebuilds the order in
        // which they were started.
        for (Intent next = shadowOf(links).getNextStartedActivity(); next != null; next = shadowOf(links).getNextStartedActivity()) {
            started.add(0, next);
        }
        return started;
    }

    private static List<String> screens(List<Intent> intents) {
        List<String> result = new ArrayList<String>();
        for (Intent intent : intents) {
            // Keeps only the part after the last dot.
            result.add(intent.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        return result;
    }

    private static Activity sale(String query) {
        List<Intent> started = open(query);
        assertEquals(Arrays.asList("DiscountsActivity"), screens(started));
        return AppHost.follow(AppHost.open(started.get(0)));
    }
}
