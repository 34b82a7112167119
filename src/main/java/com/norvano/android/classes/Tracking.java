package com.norvano.android.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.norvano.android.R;
import com.google.analytics.tracking.android.EasyTracker;

import de.spring.mobile.SpringMobile;

import java.util.HashMap;

/**
 * Sends tracking hits on background tasks. Each call stores its arguments in static fields, and
 * the task reads them back when it runs, so the task sees the values of the latest call.
 */
public class Tracking {
	private static SpringMobile _oewa_tracker = null;
	private static Context _ctx = null;
	private static String _value = null;
	
	private static String _param1 = null;
	private static String _param2 = null;
	private static String _param3 = null;
	private static Long _param4 = null;
	
	/**
	 * Builds the SpringMobile tracker once, from the two string resources. Later calls return that
	 * instance and ignore ctx.
	 */
	private static SpringMobile getOEWATracker(final Context ctx){
		if(_oewa_tracker==null){
			_oewa_tracker = new SpringMobile(ctx.getString(R.string.oewa_id), ctx.getString(R.string.oewa_identifier), ctx);
		}
        return _oewa_tracker;
	}
	
	public static void trackOEWA(final String value, final Context ctx) {
		_ctx = ctx;
		_value = value;
		new TrackOEWATask().execute();
    }
	
	public static void trackGA(String param1, String param2, String param3,
			Long param4, final Context ctx) {
		_ctx = ctx;
		_param1 = param1;
		_param2 = param2;
		_param3 = param3;
		_param4 = param4;
		
		new TrackGATask().execute();
	}
	
	
	private static class TrackOEWATask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			_oewa_tracker = getOEWATracker(_ctx);
			
			// The value goes out under the key "cp".
			map.put("cp", _value);
			_oewa_tracker.commit(map);
			
			Log.w("Öwa Tracked", _value);
		
			return null;
		}
	}
	
	private static class TrackGATask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The context is set again before every event so that getTracker works even on the
			// first call.
			EasyTracker.getInstance().setContext(_ctx);
			EasyTracker.getTracker().trackEvent(_param1, _param2, _param3, _param4);
			return null;
		}
	}
}
