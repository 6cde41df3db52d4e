/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm), the push
 * service's registration, which no package registry serves. There is no push service here: a
 * registration gets a made-up id, the same for as long as the instance lives.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Registers the app for push messages.
 */
public class GoogleCloudMessaging {

    protected static GoogleCloudMessaging instance = null;
    protected final String packageName;
    protected String registrationId = null;

    protected GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Blocks like the real call, so it must run off the UI thread. Returns the registration id.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id");
        }
        if (registrationId == null) {
            registrationId = packageName + ":" + UUID.randomUUID();
        }
        return registrationId;
    }
}
