package com.GARLENOR.BaltijosDidmena.MemberShop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import shopapi.ShopServer;

/**
 * The host's part under Robolectric: starts the shop's replacement API once, points the app at it
 * (api.domain), opens activities as Android does and lets their requests finish.
 */
public final class AppHost {
    public static ShopServer server;

    /**
     * The server of this test, started by fresh() when none runs yet.
     */
    public static synchronized ShopServer server() {
        if (server == null) {
            fresh();
        }
        return server;
    }

    /**
     * A new server on a free port, seeded afresh, and an app that knows nothing of earlier tests:
     * api.domain points at the server, no cookie, no saved locale, no cached item.
     */
    public static synchronized ShopServer fresh() {
        if (server != null) {
            server.stop();
        }
        try {
            server = ShopServer.start(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("api.domain", server.baseUrl());
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        Localization.locale = null;
        MemberItemDataSource.items.clear();
        // The analytics package keeps its hits here: there is no network to send them to.
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
        return server;
    }

    /**
     * Logs the member in through the app's own login screen, as a user does, and returns to the
     * caller's screen.
     */
    public static void login(String email, String password) {
        Activity login = open(new Intent(RuntimeEnvironment.getApplication(),
                com.GARLENOR.BaltijosDidmena.MemberShop.Login.LoginActivity.class));
        ((android.widget.EditText) login.findViewById(R.id.editEmail)).setText(email);
        ((android.widget.EditText) login.findViewById(R.id.editPassword)).setText(password);
        ((com.GARLENOR.BaltijosDidmena.MemberShop.Login.LoginActivity) login).btnLoginPressed(null);
        settle();
    }

    public static void login() {
        login("member@example.com", "secret");
    }

    /**
     * The intent made explicit by the manifest's filters: the launcher's MAIN/LAUNCHER intent when
     * link is null, else a browser's VIEW intent for the link.
     */
    public static Intent resolve(String link) {
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /**
     * Creates, starts and resumes the activity that the intent names, then lets the app settle.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        server();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Opens the activity that the given one started last, or returns null when it started none.
     */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    /**
     * Runs the main looper until the condition holds, so that API replies reach their screens.
     */
    public static boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            SystemClock.sleep(20);
        }
    }

    /**
     * Lets running requests finish: the main looper idles until no request has run for a while.
     */
    public static void settle() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 8000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The message of the dialog on screen, or null when none shows.
     */
    public static String dialogMessage() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Taps a button of the dialog on screen and lets its requests finish.
     */
    public static void pressDialog(int button) {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    /**
     * The texts of the visible TextViews under the view, in drawing order.
     */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return result;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    /**
     * Draws the activity's window into a PNG file.
     */
    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
