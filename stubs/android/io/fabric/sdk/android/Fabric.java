/*
 * Stand-in for io.fabric.sdk.android.Fabric, the crash reporting SDK's entry point, which no
 * package registry serves. There is no crash reporting service here: it only logs.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts the given kits; here it only logs them.
 */
public class Fabric {
    public static final String TAG = "Fabric";

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i(TAG, "Crash reporting stand-in: " + kit.getClass().getSimpleName() + " not started");
        }
    }
}
