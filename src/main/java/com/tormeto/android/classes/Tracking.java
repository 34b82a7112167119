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
	private static Context _ctx = null;
	private static String _value = null;
	
	/**
	 * Created on first use and then reused. The ids come from string resources.
	 */
	private static SpringMobile getOEWATracker(Context ctx) {
		if (_oewa_tracker == null) {
			_oewa_tracker = new SpringMobile(
					ctx.getString(R.string.oewa_id),
					ctx.getString(R.string.oewa_identifier),ctx);
		}
		return _oewa_tracker;
	}
	
	/**
	 * The value and context pass through static fields that the task reads when it runs. A later
	 * call before then overwrites them for both tasks.
	 */
	public static void trackOEWA(String value, Context ctx) {
		_ctx = ctx;
		_value = value;
		new TrackOEWATask().execute();
	}
	
	public static void trackGA(String value, Context ctx) {
		_ctx = ctx;
		_value = value;
		new TrackGATask().execute();
	}
	
	private static class TrackGATask extends AsyncTask<Void,Void,Void> {

		@Override
		protected Void doInBackground(Void... params) {

			EasyTracker.getInstance().setContext(_ctx);
			EasyTracker.getTracker().trackView(_value);
			
			return null;
		} 
	}
	
	private static class TrackOEWATask extends AsyncTask<Void,Void,Void> {

		@Override
		protected Void doInBackground(Void... params) {

			Map<String,Object> map = new HashMap<String,Object>();
	        
			_oewa_tracker = getOEWATracker(_ctx);
        	map.put("cp",_value);

            // macht den eigentlichen tracking Call und protokolliert das auch in der 
            // LogCat.
            _oewa_tracker.commit(map);
			Log.w("\u00d6wa Tracked",_value);
			
			return null;
		} 
	}
}
