/*
 * Stand-in for com.rampo.updatechecker.UpdateChecker, the app store update check library, which
 * no package registry serves. There is no store to ask here, so a check always reports that no
 * newer version is published.
 */
package com.rampo.updatechecker;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Set up by the constructor, run by start().
 */
public class UpdateChecker {
    public static final String TAG = "UpdateChecker";

    protected static Activity activity;
    protected static UpdateCheckerResult result;
    // How many checks must find an update before it is reported; none ever does here.
    protected static int successfulChecksRequired = 1;

    public UpdateChecker(Activity activity, UpdateCheckerResult result) {
        UpdateChecker.activity = activity;
        UpdateChecker.result = result;
    }

    public static void setSuccessfulChecksRequired(int checks) {
        successfulChecksRequired = checks;
    }

    /**
     * Reports the installed version as the newest published one.
     */
    public static void start() {
        if (activity == null || result == null) {
            return;
        }
        String installed = null;
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Installed version unknown");
        }
        Log.v(TAG, "No store to ask: " + installed + " is taken as the newest version");
        result.returnUpToDate(installed);
    }
}
