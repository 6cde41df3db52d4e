package com.GARLENOR.BaltijosDidmena.MemberShop;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: opens the app as Android does (MemberApplication, then the launcher
 * activity, or DeepLinksActivity for -Dlink=...), against the shop's replacement API, lets the
 * requests finish, prints the visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.fresh();
        String link = System.getProperty("link", "");
        Activity activity = AppHost.open(AppHost.resolve(link.isEmpty() ? null : link));
        for (Activity next = AppHost.follow(activity); next != null; next = AppHost.follow(next)) {
            activity = next;
        }
        assertNotNull(activity);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        AppHost.screenshot(activity, "target/screen.png");
        System.out.println("== screenshot: target/screen.png ==");
    }
}
