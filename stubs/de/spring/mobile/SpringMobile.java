/*
 * Stand-in for the SpringMobile audience-measurement library, which can't be had here: it sends
 * nothing, and only logs each call with the values that it got.
 */
package de.spring.mobile;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class SpringMobile {

	private static final String TAG = "SpringMobile";

	/**
	 * The context is ignored here, though the real library uses it to send data.
	 */
	public SpringMobile(String site, String application, Context context) {
		Log.i(TAG, "SpringMobile(" + site + ", " + application + ")");
	}

	public void commit(Map<String, Object> values) {
		Log.i(TAG, "commit(" + values + ")");
	}
}
