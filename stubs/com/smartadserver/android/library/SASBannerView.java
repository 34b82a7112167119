/*
 * Stand-in for the SmartAdServer ad SDK's banner view, which can't be had here: it loads and shows
 * no ad, and only logs each call with the values that it got.
 */
package com.smartadserver.android.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class SASBannerView extends View {

	public SASBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master) {
		Log.i(getClass().getSimpleName(), "loadAd(" + siteId + ", " + pageId + ", " + formatId + ", " + master + ")");
	}

	public void onDestroy() {
		Log.i(getClass().getSimpleName(), "onDestroy()");
	}

	/**
	 * This stub always returns false, so the caller never sees the key as consumed by the ad.
	 */
	public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
		Log.i(getClass().getSimpleName(), "handleKeyUpEvent(" + keyCode + ")");
		return false;
	}
}
