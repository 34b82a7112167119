/*
 * Sends page-view tracking hits to two services, Google Analytics through EasyTracker and a
 * SpringMobile counter, each from its own AsyncTask so the caller's thread does not block on the
 * call. The SpringMobile tracker is a single static instance built on first use from two string
 * resources. Later calls reuse it whatever context they pass.
 */
package com.tormeto.android.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.tormeto.android.R;

import de.spring.mobile.SpringMobile;

import java.util.HashMap;
import java.util.Map;

public class Tracking {

	private static SpringMobile _oewa_tracker = null;
	
	private static SpringMobile getOEWATracker(Context ctx) {
		if (_oewa_tracker == null) {
			_oewa_tracker = new SpringMobile(
					ctx.getString(R.string.oewa_id),
					ctx.getString(R.string.oewa_identifier),ctx);
		}
		return _oewa_tracker;
	}
	
	/**
	 * Each task keeps the value and context of its own call.
	 */
	public static void trackOEWA(String value, Context ctx) {
		new TrackOEWATask(value, ctx).execute();
	}
	
	public static void trackGA(String value, Context ctx) {
		new TrackGATask(value, ctx).execute();
	}
	
	private static class TrackGATask extends AsyncTask<Void,Void,Void> {
		private final String _value;
		private final Context _ctx;

		TrackGATask(String value, Context ctx) {
			_value = value;
			_ctx = ctx;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The context is set again on every run, before the tracker is fetched and the view is
			// recorded under the given value.
			EasyTracker.getInstance().setContext(_ctx);
			EasyTracker.getTracker().trackView(_value);
			
			return null;
		} 
	}
	
	private static class TrackOEWATask extends AsyncTask<Void,Void,Void> {
		private final String _value;
		private final Context _ctx;

		TrackOEWATask(String value, Context ctx) {
			_value = value;
			_ctx = ctx;
		}

		@Override
		protected Void doInBackground(Void... params) {

			Map<String,Object> map = new HashMap<String,Object>();
	        
			_oewa_tracker = getOEWATracker(_ctx);
        	// The value travels as the "cp" entry of the parameter map passed to commit.
        	map.put("cp",_value);

            // macht den eigentlichen tracking Call und protokolliert das auch in der 
            // LogCat.
            _oewa_tracker.commit(map);
			Log.w("\u00d6wa Tracked",_value);
			
			return null;
		} 
	}
}
