/*
 * Static state shared app-wide: the current activity and a refresh flag.
 */
package com.GARLENOR;

import android.app.Activity;

public final class GlobalConfig {
    public static Activity context = null;
    public static boolean shouldRefreshDiscountsSales = false;
}
