/*
 * Robolectric tests that drive the app's API client and its app-wide services against the fresh
 * local shop server that AppHost.fresh() starts before each test. Requests go through call(),
 * which sends a GET through MemberApplication's client and pumps the main looper until the
 * callback stores the JSON reply and fills the info field. Most checks count Android log lines by
 * tag and text through logs(), so they depend on the app logging TIMING, analytics and
 * update-checker lines. Tests that rewrite the api.domain property are reset by the next setUp.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.ItemsListActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscounts.FutureDiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.GCM.GCMHelper;
import com.GARLENOR.UpdateCheckerBoss;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Date;
import java.util.Map;

/**
 * MemberAPI against the shop's server through the app's own classes, and the parts that run
 * behind every screen: currency, analytics, update check, push registration.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * Request details from the latest call() callback, such as url and params; each reply
     * overwrites them.
     */
    private Map<String, String> info;

    @Before
    public void setUp() {
        // Each test gets a new server on a free port with api.domain pointing at it, so property
        // changes made by one test do not reach the next.
        AppHost.fresh();
    }

    @Test
    public void replyOfTheConfiguredServerReachesTheReceiver() throws Exception {
        AppHost.open(AppHost.resolve(null));
        JSONObject reply = call("categories", "get_sales_list");

        assertEquals(100, reply.getInt("status"));
        assertEquals("Одежда и обувь", reply.getJSONArray("data").getJSONObject(1).getString("sTitle"));
        // The URL is built as api.domain + mobile_api/ + API_VERSION + /controller/action.json.
        assertEquals(System.getProperty("api.domain") + "mobile_api/" + BuildConfig.API_VERSION + "/categories/get_sales_list.json",
                info.get("url"));
        // The language goes out as a request parameter.
        assertTrue(info.get("params").contains("lang=be"));
        // The controller name is capitalised here, unlike the lower-case users controller of the
        // other test.
        assertTrue(call("Users", "get_top_tts").getJSONObject("data").getString("text").contains("Посуд для кухні"));
    }

    @Test
    public void failedRequestsGive901AndBodiesThatAreNotJsonGive902() throws Exception {
        AppHost.open(AppHost.resolve(null));
        String base = System.getProperty("api.domain");
        // An unknown action fails at the server, which the client reports as status 901.
        assertEquals(901, call("users", "no_such_action").getInt("status"));
        // With a trailing ?, the rest of the URL becomes a query string on img/reply.png, so a
        // body that is not JSON comes back and gives 902.
        System.setProperty("api.domain", base + "img/reply.png?");
        assertEquals(902, call("categories", "get_sales_list").getInt("status"));

        // Closing the socket at the end of the try block frees the port, so nothing listens there
        // and the request fails with 901.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("api.domain", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        assertEquals(901, call("categories", "get_sales_list").getInt("status"));
        // Starting the app while the server is unreachable shows the server_error alert.
        Activity main = AppHost.open(AppHost.resolve(null));
        assertEquals(main.getString(R.string.server_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void currencyIsFetchedOnceAndHitsReachAnalytics() throws Exception {
        AppHost.open(AppHost.resolve(null));
        Activity list = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), ItemsListActivity.class)
                .putExtra(ItemsListActivity.OXID_MESSAGE, "100").putExtra(ItemsListActivity.FILTERS_MESSAGE, "{}"));

        // Only one currency request is made, although two screens opened.
        assertEquals(1, logs("TIMING", "] users/get_shop_currency"));
        assertEquals("Br", ((MemberApplication) list.getApplication()).getBasket().currency);
        assertTrue(AppHost.texts(list.getWindow().getDecorView()).contains("45.50 Br"));
        ((MemberApplication) list.getApplication()).trackScreen("Api test");
        // Analytics is in dry-run mode, so the hit only shows in the GAv4 log, where cd carries
        // the screen name; the log is polled for up to five seconds.
        assertTrue(AppHost.waitUntil(() -> logs("GAv4", "cd=Api test") > 0, 5000));
    }

    @Test
    public void updateCheckAndPushRegistrationRunOnceAndTheForegroundIsKept() throws Exception {
        // Clearing the GCMHelper singleton makes push registration run again in this test.
        Field helper = GCMHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        Field lastCheck = UpdateCheckerBoss.class.getDeclaredField("lastCheckDate");
        lastCheck.setAccessible(true);
        // Backdating the last check by 25 hours makes an update check due at start-up.
        lastCheck.set(UpdateCheckerBoss.instance(null), new Date(System.currentTimeMillis() - 25 * 3600000L));
        ActivityController<DiscountsActivity> main = Robolectric.buildActivity(DiscountsActivity.class, AppHost.resolve(null)).setup();
        AppHost.settle();
        MemberApplication app = (MemberApplication) main.get().getApplication();
        assertTrue(app.applicationIsInForeground);
        // Pausing the only screen clears the foreground flag.
        main.pause();
        assertFalse(app.applicationIsInForeground);
        // A second screen resumed before the first one stops sets the flag again, and stopping the
        // first leaves it set.
        ActivityController<FutureDiscountsActivity> next = Robolectric.buildActivity(FutureDiscountsActivity.class).setup();
        AppHost.settle();
        main.stop();
        assertTrue(app.applicationIsInForeground);
        next.pause().stop();
        assertFalse(app.applicationIsInForeground);

        assertEquals(1, logs("TIMING", "] users/set_push_token"));
        assertNotNull(app.getSharedPreferences("GCMHelper", 0).getString("registration_id", null));
        assertEquals(1, logs("UpdateCheckerBoss", "Will check"));
        assertEquals(1, logs("UpdateCheckerDelegate", "Up to date"));
        // A last check exactly 24 hours back still counts as due, so a second check runs.
        lastCheck.set(UpdateCheckerBoss.instance(main.get()), new Date(System.currentTimeMillis() - 24 * 3600000L));
        UpdateCheckerBoss.instance(main.get()).checkForUpdateIfNeeded();
        assertEquals(2, logs("UpdateCheckerBoss", "Will check"));
    }

    private static long logs(String tag, String text) {
        // ShadowLog keeps every line of the test, so counts include lines logged by earlier steps.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text)).count();
    }

    // A GET through the app's own API client; the reply arrives on the main looper.
    private JSONObject call(String controller, String action) {
        // A one-slot array lets the lambda hand the reply back.
        JSONObject[] reply = new JSONObject[1];
        ((MemberApplication) RuntimeEnvironment.getApplication()).getApi().downloadAsync(controller, action, "GET", null, null,
                (json, info) -> {
                    reply[0] = json;
                    this.info = info;
                });
        // Returns null after ten seconds with no reply, which makes the caller's next call on the
        // reply fail.
        AppHost.waitUntil(() -> reply[0] != null, 10000);
        return reply[0];
    }
}
