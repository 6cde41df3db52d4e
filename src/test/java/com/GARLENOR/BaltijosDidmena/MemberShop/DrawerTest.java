/*
 * Checks the navigation drawer of the sale list. It shows member-only or guest-only buttons,
 * logout clears cookies and the basket and restarts the task, the menu key opens and closes it,
 * back must be pressed twice to leave, and the language button restarts the screen so that API
 * replies come in the other language. toggle presses the menu key and draws frames so the drawer's
 * slide runs, and call sends a GET through the app's API client and waits for the reply.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;

import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Login.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The drawer of every screen: its menu for logged in and logged out members, logout, the menu
 * key, back twice to leave, and the language switch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerTest {

    @Before
    public void setUp() {
        AppHost.fresh();
    }

    @Test
    public void menuFollowsLoginAndLogout() throws Exception {
        // setup runs the whole lifecycle, so the list is resumed before the guest menu is checked.
        ActivityController<DiscountsActivity> main = Robolectric.buildActivity(DiscountsActivity.class, AppHost.resolve(null)).setup();
        AppHost.settle();
        assertMenu(main.get(), false);
        main.get().findViewById(R.id.btnLogin).performClick();
        // Peeks rather than pops, so the login intent stays for following and its result can be
        // returned later.
        Intent toLogin = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        // The list is paused while the login screen covers it and resumed after the result; the
        // member menu is checked only after resume.
        main.pause();
        LoginActivity login = (LoginActivity) AppHost.follow(main.get());
        // Lets the login screen return its result to the list.
        shadowOf(login).setCallingActivity(main.get().getComponentName());
        ((EditText) login.findViewById(R.id.editEmail)).setText("member@example.com");
        ((EditText) login.findViewById(R.id.editPassword)).setText("secret");
        login.btnLoginPressed(null);
        AppHost.settle();
        assertTrue(login.isFinishing());
        shadowOf(main.get()).receiveResult(toLogin, Activity.RESULT_OK, null);
        main.resume();
        AppHost.settle();
        assertMenu(main.get(), true);
        toggle(main.get());
        AppHost.screenshot(main.get(), "target/drawer-member.png");

        String base = System.getProperty("api.domain");
        // Keeps the session cookie so it can be restored after logout.
        String session = CookieManager.getInstance().getCookie(base);
        Basket basket = main.get().getBasket();
        // A second cookie with a far expiry shows that logout removes every cookie for the domain,
        // not only the session.
        CookieManager.getInstance().setCookie(base, "seen=1; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
        main.get().findViewById(R.id.btnLogout).performClick();
        AppHost.settle();
        assertNull(CookieManager.getInstance().getCookie(base));
        // Logout replaces the basket object.
        assertNotSame(basket, main.get().getBasket());
        // The old session, restored by hand, gets status 300 from the server, so logout ended it
        // there too.
        CookieManager.getInstance().setCookie(base, session);
        assertEquals(300, call("UserBasket", "get_basket_items").getInt("status"));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        // Logout restarts the list with a cleared task, and the new list shows the guest menu.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertMenu(AppHost.open(next), false);
    }

    @Test
    public void menuKeyTogglesTheDrawerAndBackTwiceLeaves() throws Exception {
        DiscountsActivity main = AppHost.open(AppHost.resolve(null));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        toggle(main);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        AppHost.screenshot(main, "target/drawer.png");
        toggle(main);
        assertFalse(drawer.isDrawerVisible(Gravity.LEFT));

        main.onBackPressed();
        // The first back press only shows this toast.
        assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
        // After 2.1 seconds the next press counts as a first press again, so it shows the toast
        // rather than leaving; a second press right after it leaves.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void languageButtonSwitchesTheAppAndItsRequests() throws Exception {
        DiscountsActivity main = AppHost.open(AppHost.resolve(null));
        // The same request returns titles in the current language before and after the switch.
        assertTrue(call("Users", "get_top_tts").toString().contains("Посуд для кухні"));
        Button language = (Button) main.findViewById(R.id.btnLanguage);
        // The button names the language it switches to; after the switch it names the other one.
        assertEquals("Russian", language.getText().toString());
        language.performClick();
        Activity russian = AppHost.follow(main);

        assertTrue(russian instanceof DiscountsActivity);
        assertEquals("Belarusian", ((Button) russian.findViewById(R.id.btnLanguage)).getText().toString());
        assertTrue(call("Users", "get_top_tts").toString().contains("Посуда для кухни"));
    }

    private static void assertMenu(Activity screen, boolean member) {
        // For a member, these buttons are visible and the guest buttons below are gone; for a
        // guest, the reverse.
        for (int id : new int[] {R.id.btnOrders, R.id.btnLogout, R.id.btnFAQ, R.id.btnInvite}) {
            assertEquals(member ? View.VISIBLE : View.GONE, screen.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.btnAbout, R.id.btnLogin, R.id.btnRegister}) {
            assertEquals(member ? View.GONE : View.VISIBLE, screen.findViewById(id).getVisibility());
        }
    }

    // Presses the menu key, then draws frames for a second as a screen does, so that the drawer slides.
    private static void toggle(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        View root = screen.getWindow().getDecorView();
        // Frames are drawn onto an offscreen bitmap the size of the window; 30 frames of 33 ms
        // give 990 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            root.draw(canvas);
        }
    }

    // A GET through the app's own API client; the reply arrives on the main looper.
    private static JSONObject call(String controller, String action) {
        JSONObject[] reply = new JSONObject[1];
        ((MemberApplication) RuntimeEnvironment.getApplication()).getApi().downloadAsync(controller, action, "GET", null, null,
                (json, info) -> reply[0] = json);
        // Waits up to ten seconds; on timeout the method returns null.
        AppHost.waitUntil(() -> reply[0] != null, 10000);
        return reply[0];
    }
}
