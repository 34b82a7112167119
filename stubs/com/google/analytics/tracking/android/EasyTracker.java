/*
 * Stand-in for Google Analytics' EasyTracker (Android SDK v2), which can't be had here: it sends
 * nothing, and only logs each call with the values that it got.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	/**
	 * This stub only logs, while the SDK's EasyTracker keeps the context to read tracking
	 * settings.
	 */
	public void setContext(Context context) {
		Log.i(TAG, "setContext(" + context + ")");
	}

	public static class Tracker {

		public void trackView(String view) {
			Log.i(TAG, "trackView(" + view + ")");
		}

		public void trackEvent(String category, String action, String label, Long value) {
			Log.i(TAG, "trackEvent(" + category + ", " + action + ", " + label + ", " + value + ")");
		}
	}
}
