package com.GARLENOR.BaltijosDidmena.MemberShop;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
        // Screens that open on their own are opened in the order they were started; the last is on top.
        for (List<Intent> started = startedSince(); !started.isEmpty(); started = startedSince()) {
            for (Intent next : started) {
                activity = AppHost.open(next);
            }
        }
        assertNotNull(activity);
        // Pictures are handed to their views on the main looper's clock.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppHost.settle();
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        AppHost.screenshot(activity, "target/screen.png");
        System.out.println("== screenshot: target/screen.png ==");
    }

    private static List<Intent> startedSince() {
        List<Intent> started = new ArrayList<Intent>();
        for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); next != null;
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            started.add(0, next);
        }
        return started;
    }
}
