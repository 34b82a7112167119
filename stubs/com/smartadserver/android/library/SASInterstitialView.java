/*
 * Stand-in for the SmartAdServer ad SDK's interstitial view, which can't be had here: like the
 * banner stand-in it shows no ad and only logs each call, under its own tag.
 */
package com.smartadserver.android.library;

import android.content.Context;

public class SASInterstitialView extends SASBannerView {

	public SASInterstitialView(Context context) {
		super(context, null);
	}
}
