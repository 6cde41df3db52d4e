package com.GARLENOR.BaltijosDidmena.MemberShop.GCM;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberApplication;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device for push messages and tells the shop API its registration id, and keeps
 * MemberApplication.applicationIsInForeground up to date for the screens.
 */
public class GCMHelper {
    public static String TAG = "GCMHelper";
    protected static final String PREFERENCES = "GCMHelper";
    protected static final String PROPERTY_REG_ID = "registration_id";
    protected static final String PROPERTY_REG_ID_SENT = "registration_id_sent";

    protected static GCMHelper instance = null;
    public Context context;
    // The screen in front, if any
    protected Context frontScreen = null;
    // A registration or a sending is under way
    protected boolean busy = false;

    /**
     * One shared helper. Each call binds it to the latest activity, which its next call uses.
     */
    public static GCMHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GCMHelper();
        }
        instance.context = context;

        return instance;
    }

    /**
     * Registers the device once and sends the id to the API until the API has taken it. Called by
     * every screen; does nothing while an earlier call is still under way.
     */
    public void onCreate() {
        if (busy) {
            return;
        }
        String registrationId = preferences().getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            registerInBackground();
        } else if (!preferences().getBoolean(PROPERTY_REG_ID_SENT, false)) {
            sendRegistrationId(registrationId);
        }
    }

    public void onResume() {
        frontScreen = context;
        application().applicationIsInForeground = true;
    }

    public void onPause() {
        leaveFront();
    }

    public void onStop() {
        leaveFront();
    }

    /**
     * The next screen is resumed before the previous one stops, so only the screen in front
     * clears the flag.
     */
    protected void leaveFront() {
        if (frontScreen == context) {
            frontScreen = null;
            application().applicationIsInForeground = false;
        }
    }

    /**
     * The push service blocks while registering, so it is asked on a background thread; the id
     * is kept and sent on the UI thread.
     */
    protected void registerInBackground() {
        busy = true;
        final Context appContext = context.getApplicationContext();
        final String senderId = context.getString(R.string.GCM_sender_id);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return GoogleCloudMessaging.getInstance(appContext).register(senderId);
                } catch (IOException e) {
                    Log.e(TAG, "Registration failed: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                busy = false;
                if (registrationId == null) {
                    // Tried again by the next screen.
                    return;
                }
                preferences().edit()
                        .putString(PROPERTY_REG_ID, registrationId)
                        .putBoolean(PROPERTY_REG_ID_SENT, false)
                        .apply();
                sendRegistrationId(registrationId);
            }
        }.execute();
    }

    /**
     * Posts the id to users/set_push_token as "token". Only status 100 marks it as sent, so
     * another status (e.g. 300, not logged in) makes a later screen send it again.
     */
    protected void sendRegistrationId(String registrationId) {
        busy = true;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", registrationId);

        application().getApi().downloadAsync("users", "set_push_token", "POST", null, params, new APIReceiver() {
            @Override
            public void responseFromApiReceived(JSONObject jsonObject, Map<String, String> info) {
                busy = false;
                try {
                    if (jsonObject.getInt("status") == 100) {
                        preferences().edit().putBoolean(PROPERTY_REG_ID_SENT, true).apply();
                    } else {
                        Log.w(TAG, "Registration id not taken, status " + jsonObject.getInt("status"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected SharedPreferences preferences() {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    protected MemberApplication application() {
        return (MemberApplication) context.getApplicationContext();
    }
}
