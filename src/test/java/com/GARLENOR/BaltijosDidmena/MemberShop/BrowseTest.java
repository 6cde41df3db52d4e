/*
 * Robolectric tests that drive the member shop's browsing screens against the test server behind
 * AppHost, covering the sales list, category levels, item lists, single items, pictures, upcoming
 * sales and info pages. Each test opens a screen with AppHost.open, clicks or swipes, then either
 * checks the intent that was started or opens it and checks the next screen, reached through
 * AppHost.follow. Tests that need a member session call AppHost.login first, while the logged-out
 * tests expect LoginActivity to be started, and loginFor completes that request and returns its
 * result to the caller. The private helpers build click paths through the sales list, read HTML
 * handed to web views, poll for images and synthesize pull and swipe gestures.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.OrderDetailsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountSalesActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsCategoriesActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.ItemActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.ItemPicturesActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.ItemsListActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscounts.FutureDiscountActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscounts.FutureDiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Login.LoginActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browsing: sales list, top row links, subcategories, items, item, pictures, upcoming sales and
 * info pages, on the shop's replacement API.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseTest {
    @Before
    public void setUp() {
        // Runs before every test, so no test depends on the session or data an earlier one left;
        // tests that need a login call AppHost.login themselves.
        AppHost.fresh();
    }

    // Job 1: sales, top row, images, ticking countdowns, pull to refresh; a sale opens after login
    @Test
    public void salesListOpensSalesAfterLogin() throws Exception {
        // The opened activity is typed as DiscountsActivity, so resolving with null yields the
        // home sales list.
        DiscountsActivity home = AppHost.open(AppHost.resolve(null));
        ListView list = sales(home);
        // Row 1 holds the top-row web view; loaded searches its subtree for the HTML given to
        // loadDataWithBaseURL, and the link to /occasional must be in it.
        assertTrue(loaded(list.getChildAt(1)).contains("<a href=\"/occasional\">"));
        assertEquals("Посуда для кухни", AppHost.texts(list.getChildAt(2)).get(0));
        // Only the seconds are matched loosely because the countdown keeps ticking during the
        // test, e.g. "1 d 05:59:42" passes.
        assertTrue(AppHost.texts(list.getChildAt(2)).get(1).matches("1 d 05:59:\\d\\d"));
        assertEquals("Express delivery", AppHost.texts(list.getChildAt(2)).get(2));
        assertEquals(2, AppHost.texts(list.getChildAt(3)).size());
        TextView counter = list.getChildAt(3).findViewById(R.id.lblCounter);
        String time = counter.getText().toString();
        // Captures the counter text, then waits up to 3000 ms for it to differ, which proves the
        // countdown redraws itself rather than being set once.
        assertTrue(AppHost.waitUntil(() -> !counter.getText().toString().equals(time), 3000));
        assertTrue(shows(list.getChildAt(3).findViewById(R.id.imageBackground)));

        // Keeps the adapter's item object; the != check after the pull passes only when the list
        // was refilled with new objects, not merely redrawn.
        Object sale = list.getAdapter().getItem(2);
        pull(home.findViewById(R.id.listView));
        assertTrue(AppHost.waitUntil(() -> list.getAdapter().getItem(2) != sale, 3000));

        // Logged out, this click does not open the sale; loginFor checks that LoginActivity was
        // started for result instead, logs in and hands the result back to home.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Object before = list.getAdapter().getItem(2);
        loginFor(home);
        // A different object at position 2 after login means the list was reloaded once the login
        // result arrived.
        assertTrue(before != list.getAdapter().getItem(2));

        // Now logged in, the same row opens ItemsListActivity directly, with the sale's title,
        // oxid "100", the size table flag off and an empty filter object.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent items = opens(ItemsListActivity.class, home);
        assertEquals("Посуда для кухни", items.getStringExtra(ItemsListActivity.TITLE_MESSAGE));
        assertEquals("100", items.getStringExtra(ItemsListActivity.OXID_MESSAGE));
        assertFalse(items.getBooleanExtra(ItemsListActivity.SHOW_TABLE_OF_SIZES, true));
        assertEquals("{}", items.getStringExtra(ItemsListActivity.FILTERS_MESSAGE));
        // Row 3 leads to DiscountsCategoriesActivity instead, so the destination depends on the
        // sale that is tapped.
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertEquals("Одежда и обувь", opens(DiscountsCategoriesActivity.class, home).getStringExtra(DiscountsCategoriesActivity.TITLE_MESSAGE));
    }

    // Job 2: each link of the top row opens its screen; logged out, a link opens login
    @Test
    public void topRowLinksOpenTheirScreens() throws Exception {
        DiscountsActivity home = AppHost.open(AppHost.resolve(null));
        // The WebView's client, not the page, decides which screen each top-row link starts.
        WebView tts = sales(home).getChildAt(1).findViewById(R.id.webView);
        // While logged out, even the upcoming-sales link leads to LoginActivity.
        opens(LoginActivity.class, link(home, tts, "/future"));
        AppHost.login();
        // false means the client lets the WebView handle a mailto link itself rather than starting
        // a screen.
        assertFalse(shadowOf(tts).getWebViewClient().shouldOverrideUrlLoading(tts, "mailto:club@shop.example"));

        assertEquals("100", opens(ItemsListActivity.class, link(home, tts, "/category/100")).getStringExtra(ItemsListActivity.OXID_MESSAGE));
        // The two path segments after /item become the item oxid "1001" and the category
        // "200-1-1", and the size table flag is on.
        Intent item = link(home, tts, "/item/1001/200-1-1");
        assertEquals("1001", item.getStringExtra(ItemActivity.OXID_MESSAGE));
        assertEquals("200-1-1", item.getStringExtra(ItemActivity.OXID_CATEGORY_MESSAGE));
        assertTrue(item.getBooleanExtra(ItemActivity.SHOW_TABLE_OF_SIZES, false));
        assertEquals("Платье летнее", AppHost.open(item).getTitle().toString());

        // The occasional sales screen has no web view row (loaded returns null), so its first text
        // is the first sale's title.
        DiscountSalesActivity occasional = AppHost.open(link(home, tts, "/occasional"));
        assertNull(loaded(sales(occasional)));
        assertEquals("Скидки выходного дня", AppHost.texts(sales(occasional)).get(0));
        assertTrue(page(AppHost.open(link(home, tts, "/tts/1"))).contains("<h1>Бясплатная дастаўка</h1>"));
        opens(FutureDiscountsActivity.class, link(home, tts, "/future"));
        assertEquals("Детская одежда", AppHost.open(link(home, tts, "/future/900")).getTitle().toString());
    }

    // Job 3: header image and badge, rows; a row with children opens the next level, a leaf its items
    @Test
    public void subcategoriesOpenNextLevelOrItems() throws Exception {
        AppHost.login();
        // A sale without a size table flag of its own: each category's flags still count
        Intent clothes = browse(3);
        // The sale JSON is edited before the screen opens; shoes still arrive with the size table
        // flag true, so that flag comes from category data when the sale lacks it.
        JSONObject bare = new JSONObject(clothes.getStringExtra(DiscountsCategoriesActivity.SALE_MESSAGE));
        bare.remove("nfqshowstandardsizetable");
        DiscountsCategoriesActivity sale = (DiscountsCategoriesActivity) AppHost.open(clothes.putExtra(DiscountsCategoriesActivity.SALE_MESSAGE, bare.toString()));
        assertEquals("Одежда и обувь", sale.getTitle().toString());
        assertEquals(Arrays.asList("Женщинам", "Мужчинам"), AppHost.texts(sale.listView));
        assertTrue(shows(sale.findViewById(R.id.imageView)));
        assertEquals(View.GONE, sale.findViewById(R.id.viewExpress).getVisibility());

        // Женщинам has child categories, so the click opens another DiscountsCategoriesActivity
        // one level down.
        sale.listView.performItemClick(sale.listView.getChildAt(0), 0, 0);
        DiscountsCategoriesActivity women = (DiscountsCategoriesActivity) AppHost.follow(sale);
        assertEquals("Женщинам", women.getTitle().toString());
        assertEquals(Arrays.asList("Платья", "Обувь"), AppHost.texts(women.listView));
        // Обувь is a leaf, so its click opens ItemsListActivity with the category oxid "200-1-2".
        women.listView.performItemClick(women.listView.getChildAt(1), 1, 1);
        Intent shoes = opens(ItemsListActivity.class, women);
        assertEquals("200-1-2", shoes.getStringExtra(ItemsListActivity.OXID_MESSAGE));
        assertEquals("Обувь", shoes.getStringExtra(ItemsListActivity.TITLE_MESSAGE));
        assertTrue(shoes.getBooleanExtra(ItemsListActivity.SHOW_TABLE_OF_SIZES, false));
        // The filters extra maps a variant name to its values, here the sizes 37 to 39.
        assertEquals("{\"Размер\":[\"37\",\"38\",\"39\"]}", shoes.getStringExtra(ItemsListActivity.FILTERS_MESSAGE));
        // The opened list shows each item as name, price with the Br suffix, then description.
        assertEquals(Arrays.asList("Туфли кожаные", "89.00 Br", "Натуральная кожа"), AppHost.texts(((ItemsListActivity) AppHost.open(shoes)).listView));
    }

    // Job 4: pages of 3 (the seed has 4 dresses): the next page at the end, the short one ends loading; filters
    @Test
    public void itemsListPagesAndFilters() throws Exception {
        AppHost.login();
        // browse(3, 0, 0) taps sale row 3, then row 0 on each category level: Женщинам, then
        // Платья.
        ActivityController<ItemsListActivity> controller = Robolectric.buildActivity(ItemsListActivity.class, browse(3, 0, 0));
        // The field is set before setup() so the page size of 3 is in place when the activity
        // creates itself and asks for its first page.
        java.lang.reflect.Field perPage = ItemsListActivity.class.getDeclaredField("itemsPerPage");
        perPage.setAccessible(true);
        perPage.setInt(controller.get(), 3);
        ItemsListActivity dresses = controller.setup().get();
        AppHost.settle();
        GridView grid = dresses.listView;
        assertEquals(4, grid.getAdapter().getCount());
        // Selecting the last position makes the grid ask for more; the single log line shows page
        // 2 was requested once, and the unchanged count of 4 shows nothing more came back.
        grid.setSelection(3);
        AppHost.settle();
        assertEquals(Arrays.asList("page: 2; totalItemsCount: 3"), logs("onLoadMore"));
        assertEquals(4, grid.getAdapter().getCount());

        assertTrue(dresses.filterButton.isVisible());
        // The filter panel opens from the options menu and is visible only after pending work
        // settles.
        shadowOf(dresses).clickMenuItem(R.id.btnFilterOpen);
        AppHost.settle();
        assertEquals(View.VISIBLE, dresses.filterView.getVisibility());
        GridView variants = dresses.findViewById(R.id.variantsGridView);
        assertEquals(Arrays.asList("Размер", "S", "M", "L"), AppHost.texts(dresses.filterView));
        // Tapping L keeps 1001, 1002, 1006; adding S widens to four items, so choices of one
        // variant combine as any-of; tapping L again drops it, leaving S's 1001, 1006, 1007.
        variants.performItemClick(variants.getChildAt(2), 2, 2);
        assertEquals(Arrays.asList("1001", "1002", "1006"), oxids(grid));
        AppHost.settle();
        // A selected value is drawn in white and an unselected one in 0xFF1A1A1A; the check runs
        // after settle.
        assertEquals(0xFFFFFFFF, ((TextView) variants.getChildAt(2).findViewById(R.id.textTitle)).getCurrentTextColor());
        assertEquals(0xFF1A1A1A, ((TextView) variants.getChildAt(0).findViewById(R.id.textTitle)).getCurrentTextColor());
        variants.performItemClick(variants.getChildAt(0), 0, 0);
        assertEquals(Arrays.asList("1001", "1002", "1006", "1007"), oxids(grid));
        variants.performItemClick(variants.getChildAt(2), 2, 2);
        assertEquals(Arrays.asList("1001", "1006", "1007"), oxids(grid));
        // The first back press only hides the open filter panel; the second one finishes the
        // screen.
        dresses.onBackPressed();
        AppHost.settle();
        assertEquals(View.INVISIBLE, dresses.filterView.getVisibility());
        assertFalse(dresses.isFinishing());
        dresses.onBackPressed();
        assertTrue(dresses.isFinishing());
    }

    // Job 4: no filter button without variants or with an empty filter; the home button only while the basket is empty
    @Test
    public void itemsListHomeButtonOnlyWithEmptyBasket() throws Exception {
        AppHost.login();
        // An empty filters extra still lists all four kitchen items, but with no filter button.
        ItemsListActivity unfiltered = AppHost.open(browse(2).putExtra(ItemsListActivity.FILTERS_MESSAGE, ""));
        assertEquals(Arrays.asList("2001", "2002", "2003", "2004"), oxids(unfiltered.listView));
        assertFalse(unfiltered.filterButton.isVisible());
        ActivityController<ItemsListActivity> controller = Robolectric.buildActivity(ItemsListActivity.class, browse(2)).setup();
        AppHost.settle();
        ItemsListActivity kitchen = controller.get();
        // The unmodified kitchen intent shows no filter button either.
        assertFalse(kitchen.filterButton.isVisible());
        View home = kitchen.findViewById(R.id.btnHome);
        assertEquals(View.VISIBLE, home.getVisibility());
        // The item opens for result; the list is paused while it is on top, receives the item's
        // result after the purchase, then resumes, matching the real lifecycle order.
        kitchen.listView.performItemClick(kitchen.listView.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult pan = shadowOf(kitchen).getNextStartedActivityForResult();
        controller.pause();
        ItemActivity item = AppHost.open(pan.intent);
        item.btnBuyPressed(null);
        AppHost.settle();
        shadowOf(kitchen).receiveResult(pan.intent, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
        controller.resume();
        AppHost.settle();
        // Once something is in the basket, the home button is hidden.
        assertEquals(View.GONE, home.getVisibility());
        // performClick runs the listener whatever the visibility, so this checks where the button
        // leads, not that a user can reach it.
        home.performClick();
        opens(DiscountsActivity.class, kitchen);
    }

    // Job 5: details, delivery time, variants in order; a variant sets price, stock and quantities; size table; cache
    @Test
    public void itemShowsDetailsVariantsAndSizeTable() throws Exception {
        AppHost.login();
        ItemsListActivity dresses = AppHost.open(browse(3, 0, 0));
        ItemActivity summer = item(dresses, 0);
        // The first 11 texts appear in this order: name, description, price, old price, delivery
        // time, stock, variant heading, the three sizes, then the size table link.
        assertEquals(Arrays.asList("Платье летнее", "Хлопок, синий цвет", "59.90 Br", "99.00 Br", "Delivery time: 3-5 дней",
                "Only 7 left", "Размер", "S", "M", "L", "Table of sizes"), AppHost.texts(summer.findViewById(R.id.actualContent)).subList(0, 11));
        // The long description goes into the item's web view, not a TextView.
        assertTrue(page(summer).contains("Лёгкое летнее платье из хлопка."));
        GridView variants = summer.findViewById(R.id.variantsGridView);
        // Variant M has 2 in stock, so the status reads "Only 2 left" and the quantity spinner
        // offers 2 choices; the evening dress's variant with 4 left offers 4.
        variants.performItemClick(variants.getChildAt(1), 1, 1);
        assertEquals("Only 2 left", text(summer, R.id.textSoldOut));
        assertEquals(2, ((Spinner) summer.findViewById(R.id.quantitySelectSpinner)).getCount());
        // L is sold out, so the status changes and the buy button's container is hidden.
        variants.performItemClick(variants.getChildAt(2), 2, 2);
        assertEquals("This item is sold out", text(summer, R.id.textSoldOut));
        assertEquals(View.GONE, summer.findViewById(R.id.viewFoBuyButton).getVisibility());

        ItemActivity evening = item(dresses, 1);
        variants = evening.findViewById(R.id.variantsGridView);
        // Choosing a variant replaces the price and old price with that variant's values.
        variants.performItemClick(variants.getChildAt(1), 1, 1);
        assertEquals(Arrays.asList("135.00 Br", "220.00 Br", "Only 4 left"),
                Arrays.asList(text(evening, R.id.textPrice), text(evening, R.id.textPriceOld), text(evening, R.id.textSoldOut)));
        assertEquals(4, ((Spinner) evening.findViewById(R.id.quantitySelectSpinner)).getCount());
        variants.performItemClick(variants.getChildAt(0), 0, 0);
        assertEquals("This item is reserved", text(evening, R.id.textSoldOut));

        // The size table opens TextActivity with the controller and page names, plus GET params
        // holding this item's oxid and its category as cnid.
        evening.findViewById(R.id.textSizeTable).performClick();
        Intent table = shadowOf(evening).getNextStartedActivity();
        assertEquals("products", table.getStringExtra(TextActivity.CONTROLLER_MESSAGE));
        assertEquals("get_size_table", table.getStringExtra(TextActivity.PAGE_MESSAGE));
        assertEquals("{oxid=1002, cnid=200-1-1}", table.getSerializableExtra(TextActivity.GET_PARAMS_MESSAGE).toString());
        assertTrue(page(AppHost.open(table)).contains("<h1>Памеры адзення</h1>"));

        // Logs are cleared and the first item reopened; no get_product request in the TIMING log
        // means its data came from a cache.
        ShadowLog.reset();
        assertEquals("Платье летнее", item(dresses, 0).getTitle().toString());
        assertFalse(logs("TIMING").toString().contains("products/get_product"));
    }

    // Job 5: the item's own status: stock count, sold out, reserved
    @Test
    public void itemStatusTexts() throws Exception {
        AppHost.login();
        ItemsListActivity kitchen = AppHost.open(browse(2));
        assertEquals("Only 3 left", text(item(kitchen, 1), R.id.textSoldOut));
        ItemActivity cups = item(kitchen, 2);
        assertEquals("This item is sold out", text(cups, R.id.textSoldOut));
        assertEquals(View.GONE, cups.findViewById(R.id.viewFoBuyButton).getVisibility());
        ItemActivity teapot = item(kitchen, 3);
        assertEquals("This item is reserved", text(teapot, R.id.textSoldOut));
        assertEquals(View.GONE, teapot.findViewById(R.id.viewFoBuyButton).getVisibility());
    }

    // Job 6: icons in id order, the first picture shown, icon taps and swipes, the ends, close; no zoom, no gallery
    @Test
    public void picturesFollowIconsAndSwipes() throws Exception {
        AppHost.login();
        ItemActivity summer = item(AppHost.open(browse(3, 0, 0)), 0);
        // The zoom icon is shown only for an item with pictures; the belt below has it invisible.
        assertEquals(View.VISIBLE, summer.findViewById(R.id.zoomImageView).getVisibility());
        summer.findViewById(R.id.imageView).performClick();
        ItemPicturesActivity pictures = (ItemPicturesActivity) AppHost.follow(summer);
        ViewGroup icons = pictures.findViewById(R.id.gridView);
        // Three icons are expected; selected() finds the one icon whose background shares the
        // selected drawable's constant state and fails if two match.
        assertEquals(3, icons.getChildCount());
        ImageView big = pictures.findViewById(R.id.imageView);
        assertTrue(shows(big));
        assertEquals(0, selected(pictures));
        // The centre pixel tells pictures apart; tapping icon 2 must make a different picture
        // appear within 5000 ms.
        int first = color(big);
        icons.getChildAt(2).performClick();
        assertEquals(2, selected(pictures));
        assertTrue(AppHost.waitUntil(() -> shows(big) && color(big) != first, 5000));
        // A leftward swipe on the last picture keeps index 2; rightward swipes go 2, 1, 0 and stay
        // at 0 on the first picture, and a leftward one then moves to 1.
        swipe(big, -1);
        assertEquals(2, selected(pictures));
        swipe(big, 1);
        assertEquals(1, selected(pictures));
        swipe(big, 1);
        swipe(big, 1);
        assertEquals(0, selected(pictures));
        swipe(big, -1);
        assertEquals(1, selected(pictures));
        pictures.btnClosePressed(null);
        assertTrue(pictures.isFinishing());
        // With images missing, empty or an empty JSON object, the pictures screen finishes at
        // once.
        for (String images : new String[] {null, "", "{}"}) {
            assertTrue(AppHost.open(new Intent(summer, ItemPicturesActivity.class).putExtra(ItemPicturesActivity.IMAGES_MESSAGE, images)).isFinishing());
        }

        // browse(3, 1) takes the Мужчинам row; its item at position 1 has no picture screen, so
        // tapping the image starts nothing.
        ItemActivity belt = item(AppHost.open(browse(3, 1)), 1);
        assertEquals(View.INVISIBLE, belt.findViewById(R.id.zoomImageView).getVisibility());
        // Clears earlier intents so a leftover one is not mistaken for a start caused by the tap.
        shadowOf(belt).clearNextStartedActivities();
        belt.findViewById(R.id.imageView).performClick();
        assertNull(shadowOf(belt).getNextStartedActivity());
    }

    // Job 7: list, pull to refresh, a row's detail; by id, a sale in the list or the screen leaves
    @Test
    public void upcomingSalesListAndDetail() throws Exception {
        DiscountsActivity home = AppHost.open(AppHost.resolve(null));
        home.btnFuture.performClick();
        FutureDiscountsActivity future = (FutureDiscountsActivity) AppHost.follow(home);
        ListView list = future.listView.getRefreshableView();
        List<String> texts = AppHost.texts(list);
        // Texts of several rows interleave in one list: a title, then its date, then the next
        // title, and so on.
        assertEquals(Arrays.asList("Детская одежда", "Текстиль для дома", "Express delivery"), Arrays.asList(texts.get(0), texts.get(2), texts.get(4)));
        // Only the date's shape yyyy-mm-dd is checked, not its value.
        assertTrue(texts.get(1).matches("\\d{4}-\\d\\d-\\d\\d"));
        Object sale = list.getAdapter().getItem(1);
        pull(future.listView);
        assertTrue(AppHost.waitUntil(() -> list.getAdapter().getItem(1) != sale, 3000));

        list.performItemClick(list.getChildAt(1), 1, 1);
        FutureDiscountActivity children = (FutureDiscountActivity) AppHost.follow(future);
        assertEquals("Детская одежда", children.getTitle().toString());
        assertTrue(shows(children.findViewById(R.id.imageView)));
        // The expected image src is absolute, beginning with the test server's base URL.
        assertTrue(page(children).contains("<p>Яркае адзенне для дзяцей ад 2 да 12 гадоў.</p><img src=\"" + AppHost.server.baseUrl() + "img/teaser-900-1.png\""));

        // Opening by oxid: "901" shows its sale, an unknown "999" makes the screen finish.
        Intent byId = new Intent(home, FutureDiscountActivity.class).putExtra(FutureDiscountActivity.SALE_OXID_MESSAGE, "901");
        assertEquals("Текстиль для дома", AppHost.open(byId).getTitle().toString());
        assertTrue(AppHost.open(byId.putExtra(FutureDiscountActivity.SALE_OXID_MESSAGE, "999")).isFinishing());
        // A plain title string as the sale extra, rather than sale JSON, also makes the screen
        // finish.
        assertTrue(AppHost.open(new Intent(home, FutureDiscountActivity.class).putExtra(FutureDiscountActivity.SALE_MESSAGE, "Детская одежда")).isFinishing());
    }

    // Job 7: with no upcoming sales the list says so, and OK leaves
    @Test
    public void noUpcomingSalesSaysSoAndLeaves() throws Exception {
        // Reflection reaches the server's private shop data and empties its upcoming list before
        // the screen opens, so the first request already sees no sales.
        java.lang.reflect.Field shop = AppHost.server.getClass().getDeclaredField("shop");
        shop.setAccessible(true);
        java.lang.reflect.Field data = shop.getType().getDeclaredField("data");
        data.setAccessible(true);
        ((JSONObject) data.get(shop.get(AppHost.server))).put("upcoming", new JSONArray());
        FutureDiscountsActivity future = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), FutureDiscountsActivity.class));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("There are no upcoming sales yet.", shadowOf(dialog).getMessage().toString());
        // Pressing OK on the empty-list dialog finishes the upcoming sales screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(future.isFinishing());
    }

    // Job 8: about, FAQ (a link while logged out opens login), shipping and rules, in the app's language
    @Test
    public void infoPagesShowServerHtml() throws Exception {
        DiscountsActivity home = AppHost.open(AppHost.resolve(null));
        home.btnAbout.performClick();
        assertTrue(page(AppHost.follow(home)).contains("<h1>Пра клуб</h1>"));
        // Opened logged out from a FAQ URL, the screen reached next starts LoginActivity.
        Activity faq = AppHost.follow(AppHost.open(AppHost.resolve("https://shop.example/index.php?cl=nfq_faq")));
        opens(LoginActivity.class, faq);

        AppHost.login();
        home.btnFAQ.performClick();
        assertTrue(page(AppHost.follow(home)).contains("<h1>Як зрабіць заказ?</h1>"));
        home.btnDelivery.performClick();
        assertTrue(page(AppHost.follow(home)).contains("<h1>Дастаўка</h1>"));
        OrderDetailsActivity details = AppHost.open(new Intent(home, OrderDetailsActivity.class));
        // The rules page can also be reached from order details.
        details.onShowRulesPressed(null);
        assertTrue(page(AppHost.follow(details)).contains("<h1>Правілы</h1>"));

        // The language button reopens the home screen; the same FAQ page then comes back in the
        // other language.
        home.btnLanguage.performClick();
        DiscountsActivity russian = (DiscountsActivity) AppHost.follow(home);
        russian.btnFAQ.performClick();
        assertTrue(page(AppHost.follow(russian)).contains("<h1>Как сделать заказ?</h1>"));
    }

    /**
     * The sales list sits inside a PullToRefreshListView; tests index rows on the inner ListView,
     * whose row 1 is the top-row web view.
     */
    private static ListView sales(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
    }

    /**
     * Opens home, taps a sale row, then for each given row follows the started screen and taps
     * that row in its list; the last started intent is returned unopened. Logged out, the first
     * tap yields the login intent instead.
     */
    private static Intent browse(int sale, int... rows) {
        DiscountsActivity home = AppHost.open(AppHost.resolve(null));
        ListView list = sales(home);
        list.performItemClick(list.getChildAt(sale), sale, sale);
        Activity screen = home;
        for (int row : rows) {
            screen = AppHost.follow(screen);
            ListView categories = screen.findViewById(R.id.listView);
            categories.performItemClick(categories.getChildAt(row), row, row);
        }
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Taps a grid position and returns the ItemActivity it starts.
     */
    private static ItemActivity item(ItemsListActivity list, int position) {
        list.listView.performItemClick(list.listView.getChildAt(position), position, position);
        return (ItemActivity) AppHost.follow(list);
    }

    /**
     * Completes a pending login request made by caller: checks it targets LoginActivity with
     * REQUEST_CODE_LOGIN, logs in, and returns LoginActivity's result to the caller.
     */
    static void loginFor(Activity caller) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(ParentActivity.REQUEST_CODE_LOGIN, request.requestCode);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, request.intent);
        // Set before setup so LoginActivity sees the caller as its calling activity, as when
        // started for result.
        shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        LoginActivity login = controller.setup().get();
        ((TextView) login.findViewById(R.id.editEmail)).setText("member@example.com");
        ((TextView) login.findViewById(R.id.editPassword)).setText("secret");
        login.btnLoginPressed(null);
        AppHost.settle();
        assertTrue(login.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Settles again so the caller's handling of the login result runs before the test
        // continues.
        AppHost.settle();
    }

    /**
     * Feeds a link on a placeholder host to the web view's client, asserts it was intercepted, and
     * returns the intent it started.
     */
    private static Intent link(DiscountsActivity home, WebView tts, String path) {
        assertTrue(shadowOf(tts).getWebViewClient().shouldOverrideUrlLoading(tts, "http://invalidurl" + path));
        return shadowOf(home).getNextStartedActivity();
    }

    private static Intent opens(Class<?> screen, Activity from) {
        return opens(screen, shadowOf(from).getNextStartedActivity());
    }

    /**
     * Asserts the intent targets the given activity class and returns it for further checks.
     */
    private static Intent opens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String page(Activity activity) {
        return loaded(activity.findViewById(R.id.webView));
    }

    /**
     * Depth-first search for the first WebView, returning the data of its last loadDataWithBaseURL
     * call; null when the view and its children hold no WebView.
     */
    private static String loaded(View view) {
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String data = loaded(((ViewGroup) view).getChildAt(i));
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Messages logged under the tag, in logging order.
     */
    private static List<String> logs(String tag) {
        List<String> result = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            result.add(item.msg);
        }
        return result;
    }

    /**
     * Reads each adapter item as a JSONObject and collects its "oxid", in adapter order.
     */
    private static List<String> oxids(GridView grid) throws Exception {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            result.add(((JSONObject) grid.getAdapter().getItem(i)).getString("oxid"));
        }
        return result;
    }

    /**
     * Image loading is asynchronous, so this advances the main looper 250 ms per check and waits
     * up to 8000 ms for any drawable.
     */
    private static boolean shows(ImageView image) {
        return AppHost.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return image.getDrawable() != null;
        }, 8000);
    }

    /**
     * Samples the bitmap's centre pixel; the image must hold a BitmapDrawable.
     */
    private static int color(ImageView image) {
        android.graphics.Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Returns the index of the single selected icon, or -1 when none is selected.
     */
    private static int selected(ItemPicturesActivity pictures) {
        ViewGroup icons = pictures.findViewById(R.id.gridView);
        Object state = pictures.getDrawable(R.drawable.item_image_icon_background_selected).getConstantState();
        int result = -1;
        for (int i = 0; i < icons.getChildCount(); i++) {
            if (icons.getChildAt(i).getBackground().getConstantState() == state) {
                assertEquals(-1, result);
                result = i;
            }
        }
        return result;
    }

    /**
     * Presses near the top, drags down from y 20 to 400 in steps of 10 over 400 ms, then lifts, a
     * 390-pixel pull that triggers a refresh.
     */
    private static void pull(View view) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 400; y += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 400, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    /**
     * Sends down, two moves and up 10 ms apart, shifting x by 40 pixels each step for 120 in all;
     * direction 1 moves right, -1 left.
     */
    private static void swipe(View view, int direction) {
        long start = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * i, actions[i], x + direction * 40 * i, y, 0));
        }
    }
}
