/*
 * Shared instance that starts the UpdateChecker library at most once per 24 hours of process life;
 * lastCheckDate lives only in memory.
 */
package com.GARLENOR;

import android.app.Activity;
import android.util.Log;

import com.rampo.updatechecker.UpdateChecker;

import java.util.Date;

// this class manages checking for updates, prevents it to call it too often

public class UpdateCheckerBoss {
    public static String TAG = "UpdateCheckerBoss";

    protected static UpdateCheckerBoss instance = null;
    public Activity activity;
    protected UpdateChecker checker;
    protected Date lastCheckDate = null;

    /**
     * Each call replaces the stored activity, so the check runs against the activity passed most
     * recently.
     */
    public static UpdateCheckerBoss instance(Activity activity) {
        if (instance == null) {
            instance = new UpdateCheckerBoss();
        }
        instance.activity = activity;

        return instance;
    }

    public void checkForUpdateIfNeeded() {
        if (lastCheckDate != null) {
            Date now = new Date();
            long diff = now.getTime() - lastCheckDate.getTime();

            // Whole hours by integer division: 23 h 59 min gives 23, which still skips.
            long hours = diff / 1000 / 60 / 60;

            if (hours < 24) {
                Log.v(TAG, "Will not check for updates");
                return;
            }
        }
        // Stamped before the check starts, so even a check that ends badly blocks another try for
        // 24 hours.
        lastCheckDate = new Date();

        Log.v(TAG, "Will check for updates");

        new UpdateChecker(this.activity, new UpdateCheckerDelegate(this.activity));
        UpdateChecker.setSuccessfulChecksRequired(1);
        UpdateChecker.start();
    }
}
