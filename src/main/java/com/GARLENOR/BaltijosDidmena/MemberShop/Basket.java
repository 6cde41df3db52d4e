/*
 * Holds the client-side copy of the shopping basket and the checkout choices, and talks to
 * MemberAPI to fetch, change and renew it. Requests go out through downloadAsync. The anonymous
 * receivers write the results back into the shared fields (basketData, loggedIn, currency,
 * lastUpdateDate, lastBasketUpdate) and then notify currentActivity through basketUpdated,
 * loginStatusChanged or responseFromApiError. Item changes go straight to the caller's receiver
 * and do not touch basketData, so a later updateInfo call is what brings the local copy up to
 * date. Reservation time is worked out locally from the stored data and the time of the last
 * refresh.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import android.text.Html;
import android.util.Log;

import com.GARLENOR.GlobalConfig;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Basket {

    /**
     * Minimum age in milliseconds of the last fetch before updateInfo(false) asks the server
     * again.
     */
    private static long BASKET_TTL = 60 * 1000; // 60 seconds
    protected MemberAPI api = null;
    /**
     * Receives basketUpdated, loginStatusChanged and responseFromApiError from the response
     * handlers; each call is skipped while this is null.
     */
    public DrawerActivity currentActivity = null;

    /**
     * Last "data" object from get_basket_items or renew_basket_time; an empty object means nothing
     * has loaded yet or cleanBasket ran.
     */
    public JSONObject basketData = new JSONObject();
    /**
     * Last login state seen in responses; only a change of it triggers loginStatusChanged.
     */
    public boolean loggedIn = false;

    // ----------------------  current checkout data
    public JSONObject address        = null;
    public String     selectedAddressKey = null;
    public JSONObject paymentMethod  = null;
    public JSONObject deliveryMethod = null;

    protected String currency = null;
    /**
     * Once set, shouldShowResetTimerDialog returns false until cleanBasket clears it.
     */
    protected boolean resetTimerDialogWasShown = false;
    /**
     * Time the current basketData arrived; timeLeft counts the reservation from here, and null
     * makes timeLeft return -1.
     */
    public Calendar lastUpdateDate;
    /**
     * Throttle stamp in epoch milliseconds for updateInfo, kept apart from lastUpdateDate; 0
     * forces the next call to fetch.
     */
    private long lastBasketUpdate;
    private TimerWasResetDelegate timerResetDelegate;

    public Basket(MemberAPI api) {
        this.api = api;
    }

    public String getCurrency() {
        // Falls back to the default currency string resource until updateCurrency has stored a
        // value.
        return currency == null ? GlobalConfig.context.getString(R.string.currency_default) : this.currency;
    }

    public String getCurrencyForGA() {
        return Localization.gaCurrencyMap.get(this.getCurrency());
    }

    public void updateCurrencyIfNeeded() {
        // The field stays null until a response arrives, so every call made before then starts its
        // own request.
        if (this.currency == null) {
            this.updateCurrency();
        }
    }

    public void updateCurrency() {
        this.api.downloadAsync("users", "get_shop_currency", "GET", null, null, new APIReceiver() {
            @Override
            public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
                try {
                    switch (jObject.getInt("status")) {
                        case 100:
                            // Html.fromHtml turns markup and entities in the server string into
                            // plain text before it is kept.
                            currency = Html.fromHtml(jObject.getString("data")).toString();
                            break;

                        default:
                            Log.d("updateCurrency", "Unknown response code: " + jObject.getInt("status"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * With force false, a call within BASKET_TTL of the last fetch skips the request but still
     * calls basketUpdated, so the screen redraws from cached data; for example, a call 30000 ms
     * after the last fetch is skipped and one at 60000 ms fetches.
     */
    public void updateInfo(boolean force) {
        if (!force) {
            long timeDiff = (System.currentTimeMillis() - this.lastBasketUpdate);

            if (timeDiff < BASKET_TTL) {
                Log.v("Basket", "Will not refresh basket as not enough time passed: " + timeDiff);

                if (this.currentActivity != null) {
                    this.currentActivity.basketUpdated();
                }
                return;
            }
        }

        Log.v("Basket", "Will refresh basket");
        // Stamped before the request goes out so calls made while it is in flight are throttled
        // too; the failure paths set it back to 0.
        this.lastBasketUpdate = System.currentTimeMillis();

        this.api.downloadAsync("UserBasket", "get_basket_items", "GET", null, null, new APIReceiver() {
            @Override
            public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
                try {
                    int status = jObject.getInt("status");
                    switch (status) {
                        case 100:
                            // A 100 response while loggedIn is still false means the session is
                            // now active, so the activity is told once.
                            if (!loggedIn) {
                                loggedIn = true;
                                if (currentActivity != null) {
                                    currentActivity.loginStatusChanged();
                                }
                            }

                            basketData = jObject.getJSONObject("data");
                            lastUpdateDate = Calendar.getInstance(); // lets take our calendar here
                            // Restamped on arrival so the TTL counts from the response, not from
                            // when the request was sent.
                            lastBasketUpdate = System.currentTimeMillis();

                            if (currentActivity != null) {
                                currentActivity.basketUpdated();
                            }
                            break;

                        default:
                            // Status 300 clears the login state without raising
                            // responseFromApiError, while every other non-100 status raises it.
                            if (status == 300 && loggedIn) {
                                loggedIn = false;
                                if (currentActivity != null) {
                                    currentActivity.loginStatusChanged();
                                }
                            }
                            if (currentActivity != null && status != 300) {
                                currentActivity.responseFromApiError();
                            }
                            lastBasketUpdate = 0; // say that we need to fetch basket again
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    lastBasketUpdate = 0; // say that we need to fetch basket again
                }
            }
        });
    }

    /**
     * Clears only the local copy; lastBasketUpdate is left alone, so updateInfo(false) inside the
     * TTL still skips the fetch.
     */
    public void cleanBasket() {
        this.basketData = new JSONObject();
        this.lastUpdateDate = null;
        this.resetTimerDialogWasShown = false;
    }

    public int count() {
        return items().length();
    }

    public boolean isEmpty() {
        return count() < 1;
    }

    /**
     * Returns a new empty array when nothing is loaded or the data has no "items" array, so count
     * and isEmpty get no null from here.
     */
    public JSONArray items() {
        if (this.basketData.length() < 1) {
            return new JSONArray();
        }

        JSONArray result = null;
        try {
            result = this.basketData.getJSONArray("items");
        } catch (JSONException e) {
            e.printStackTrace();
            result = new JSONArray();
        }

        return result;
    }

    /**
     * Posts the item id, category id and quantity; the response goes only to delegate, and
     * basketData stays unchanged until the next updateInfo.
     */
    public void addItem(String itemOxid, int quantity, String categoryId, APIReceiver delegate) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("oxid", itemOxid);
        params.put("cnid", categoryId);
        params.put("quantity", Integer.toString(quantity));

        this.api.downloadAsync("UserBasket", "add_to_basket", "POST", null, params, delegate);
    }

    public void updateItemsQuantity(String bidOxid, String variantOxid, int quantity, APIReceiver delegate) {
        HashMap<String, String> params = new HashMap();
        params.put("oxid", variantOxid);
        params.put("bindex", bidOxid);
        params.put("quantity", Integer.toString(quantity));
        this.api.downloadAsync("UserBasket", "update_basket_item", "POST", null, params, delegate);
    }

    /**
     * Removal is sent as an update to quantity 0.
     */
    public void removeItem(String bidOxid, String variantOxid, APIReceiver delegate) {
        this.updateItemsQuantity(bidOxid, variantOxid, 0, delegate);
    }

    /**
     * Seconds left on the reservation: reservationTime plus the whole seconds of lastUpdateDate
     * minus the current whole seconds. With reservationTime 900 and a refresh 120 s ago this gives
     * 780. It stays -1 when there is no refresh yet or reservationTime is absent, and it drops
     * below zero once the reservation has run out.
     */
    public long timeLeft() {
        long timeLeft = -1;
        if (this.lastUpdateDate != null) {
            try {
                timeLeft = this.basketData.getInt("reservationTime") +
                        this.lastUpdateDate.getTimeInMillis() / 1000 - Calendar.getInstance().getTimeInMillis() / 1000; // in seconds
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return timeLeft;
    }

    /**
     * True when the dialog has not been shown, iPsBasketReservationRenew is at least 1 and
     * timeLeft is at or below it; with a threshold of 120 and 90 s left it returns true. A missing
     * threshold leaves value at 0, which returns false.
     */
    public boolean shouldShowResetTimerDialog() {
        if (this.resetTimerDialogWasShown == true) {
            return false;
        }

        int value = 0;
        try {
            value = this.basketData.getInt("iPsBasketReservationRenew");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (value < 1) {
            return false;
        }

        return this.timeLeft() <= value;
    }

    /**
     * On status 100 it replaces basketData and restamps lastUpdateDate, so timeLeft restarts from
     * the new reservationTime. Any other status or a parse error calls timerWasNotReset and logs
     * status 0 when none could be read. lastBasketUpdate and the shown-dialog flag are not
     * touched.
     */
    public void resetBasketTime(final TimerWasResetDelegate delegate) {
        this.api.downloadAsync("UserBasket", "renew_basket_time", "GET", null, null, new APIReceiver() {
            @Override
            public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
                int status = 0;
                try {
                    status = jObject.getInt("status");
                    if (status == 100) {
                        Log.v("basketTimeReset", "Basket timer was reset");
                        basketData = jObject.getJSONObject("data");
                        lastUpdateDate = Calendar.getInstance(); // lets take our calendar here

                        if (currentActivity != null) {
                            currentActivity.basketUpdated();
                        }

                        if (delegate != null) delegate.timerWasReset();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("basketTimeReset", "Unknown response code: " + status);
                if (delegate != null) delegate.timerWasNotReset();
            }
        });
    }

    /**
     * Call this when the dialog is displayed, or shouldShowResetTimerDialog keeps returning true.
     */
    public void resetTimerDialogWasShown() {
        this.resetTimerDialogWasShown = true;
    }

    /**
     * Result callback for resetBasketTime; when a delegate is given, one of its two methods is
     * called for each response.
     */
    public interface TimerWasResetDelegate {
        void timerWasReset();
        void timerWasNotReset();
    }
}
