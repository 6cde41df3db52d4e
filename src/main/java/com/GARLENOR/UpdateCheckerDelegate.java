/*
 * Serves as the update checker's result callback: foundUpdate offers a dialog whose positive
 * button opens the app's store listing and whose negative button just closes it, while
 * returnUpToDate only logs the version.
 */
package com.GARLENOR;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.rampo.updatechecker.UpdateCheckerResult;

/**
 * Receives the update check's result: a newer version is offered in a dialog that leads to the
 * app's store page; otherwise nothing happens.
 */
public class UpdateCheckerDelegate implements UpdateCheckerResult {
    public static String TAG = "UpdateCheckerDelegate";

    /**
     * Used for the dialog, the package name and starting the store; isFinishing on it guards
     * against a check that ends after the screen closed.
     */
    protected Activity activity;

    public UpdateCheckerDelegate(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void foundUpdate(String versionDownloadable) {
        // The check may end after the screen has closed.
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.newUpdateAvailable);
        builder.setPositiveButton(R.string.googlePlay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openStorePage();
            }
        });
        builder.setNegativeButton(R.string.dialogNegativeButton, null);
        builder.create().show();
    }

    @Override
    public void returnUpToDate(String versionDownloadable) {
        Log.v(TAG, "Up to date: " + versionDownloadable);
    }

    protected void openStorePage() {
        // The market: URI is built from the running app's package name, so it always points at the
        // installed app's own listing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app handling market: URIs, the press is logged and nothing opens, rather
            // than the app crashing.
            Log.e(TAG, "No app store on this device");
        }
    }
}
