/*
 * Registers this one object for updates from both the GPS and the network provider, and seeds the
 * position with the newer of their last known fixes. After that, onLocationChanged overwrites the
 * same field with each fix either provider reports, and the getters read that field. A provider
 * that throws while registering is skipped, and the other is still tried.
 */
package com.tormeto.android.classes;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The device's position: the newest last known fix of the GPS and network providers, then each
 * new fix that they report. Latitude and longitude read 0.0 while there is no fix.
 */
public class GPSTracker implements LocationListener {

	/**
	 * Updates are requested at most once a minute, since the call takes milliseconds, and only
	 * after a move of 10 metres.
	 */
	private static final long MIN_TIME = 60000;
	private static final float MIN_DISTANCE = 10;
	/**
	 * Stays null until there is a last known fix or a reported one; both getters turn null into
	 * 0.0.
	 */
	private Location location = null;

	public GPSTracker(Context context, WebView webView) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// GPS is tried before network, but this order doesn't pick the seed; the time comparison
		// below does.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				// If either call throws, only this provider is affected and the loop goes on to
				// the next one.
				manager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
				Location last = manager.getLastKnownLocation(provider);
				// Keeps the later of the two last known fixes by timestamp. If GPS has time 1000
				// and network has 2000, network's fix is kept; on equal times the GPS fix, found
				// first, stays.
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			} catch (RuntimeException e) {
				// no such provider, or no permission for it
				e.printStackTrace();
			}
		}
	}

	public double getLatitude() {
		return location == null ? 0.0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0.0 : location.getLongitude();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Takes any reported fix from either provider and compares neither its time nor its
		// accuracy.
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
