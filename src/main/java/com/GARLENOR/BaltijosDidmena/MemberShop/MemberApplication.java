/*
 * Holds app-wide objects that are created on first use: one MemberAPI, a Basket built on it and an
 * analytics Tracker. Its helpers send screen, event and timing hits through that tracker.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MemberApplication extends Application {
	public boolean applicationIsInForeground = false;
	public MemberAPI api = null;
	public Basket basket = null;
	protected Tracker tracker = null;

	public MemberAPI getApi() {
		if (api == null) {
			api = new MemberAPI();
		}
		return api;
	}

	public Basket getBasket() {
		if (basket == null) {
			basket = new Basket(getApi());
		}
		return basket;
	}

	/**
	 * A basket must already have been created. After cleaning, the field is cleared, so the next
	 * getBasket builds a fresh Basket.
	 */
	public void fullBasketReset() {
		basket.cleanBasket();
		basket = null;
	}

	/**
	 * synchronized so that concurrent first calls create only one tracker; the tracker is
	 * configured from the R.xml.google_analytics resource with advertising ID collection on.
	 */
	synchronized public Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.google_analytics);
			tracker.enableAdvertisingIdCollection(true);
		}
		return tracker;
	}

	public void trackScreen(String screenName) {
		Tracker tracker = getTracker();

		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	public void trackEvent(String category, String action, String label) {
		Tracker tracker = getTracker();

		tracker.send(new HitBuilders.EventBuilder()
			.setCategory(category)
			.setAction(action)
			.setLabel(label)
			.build());
	}

	public void trackTiming(String category, long timingInterval, String timingName, String timingLabel) {
		Tracker tracker = getTracker();

		tracker.send(new HitBuilders.TimingBuilder()
			.setCategory(category)
			.setValue(timingInterval)
			.setVariable(timingName)
			.setLabel(timingLabel)
			.build());
	}
}
