/*
 * Sends analytics hits off the calling thread: trackOEWA and trackGA each start an AsyncTask that
 * copies its arguments and passes them to a tracker in doInBackground. The SpringMobile tracker is
 * built from two string resources the first time it is needed and is then kept in a static field
 * that later OEWA tasks reuse. The GA task sets the EasyTracker context before every event it
 * sends.
 */
package com.norvano.android.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.norvano.android.R;
import com.google.analytics.tracking.android.EasyTracker;

import de.spring.mobile.SpringMobile;

import java.util.HashMap;

/**
 * Sends tracking hits on background tasks. Each task keeps the arguments of the call that made it.
 */
public class Tracking {
	private static SpringMobile _oewa_tracker = null;
	
	/**
	 * Builds the tracker lazily, using the context of the call that creates it. Once the field is
	 * set, later calls return that same instance and ignore their own context.
	 */
	private static SpringMobile getOEWATracker(final Context ctx){
		if(_oewa_tracker==null){
			_oewa_tracker = new SpringMobile(ctx.getString(R.string.oewa_id), ctx.getString(R.string.oewa_identifier), ctx);
		}
        return _oewa_tracker;
	}
	
	public static void trackOEWA(final String value, final Context ctx) {
		new TrackOEWATask(value, ctx).execute();
    }
	
	public static void trackGA(String category, String action, String label,
			Long value, final Context ctx) {
		new TrackGATask(category, action, label, value, ctx).execute();
	}
	
	
	private static class TrackOEWATask extends AsyncTask<Void, Void, Void> {
		private final String _value;
		private final Context _ctx;

		TrackOEWATask(String value, Context ctx) {
			_value = value;
			_ctx = ctx;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Each hit gets a fresh map that holds a single entry.
			HashMap<String, Object> map = new HashMap<String, Object>();
			_oewa_tracker = getOEWATracker(_ctx);
			
			map.put("cp", _value);
			_oewa_tracker.commit(map);
			
			Log.w("Öwa Tracked", _value);
		
			return null;
		}
	}
	
	private static class TrackGATask extends AsyncTask<Void, Void, Void> {
		private final String _category;
		private final String _action;
		private final String _label;
		private final Long _value;
		private final Context _ctx;

		TrackGATask(String category, String action, String label, Long value, Context ctx) {
			_category = category;
			_action = action;
			_label = label;
			_value = value;
			_ctx = ctx;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The context is set before getTracker() is used, so a GA task does not depend on any
			// earlier setup call.
			EasyTracker.getInstance().setContext(_ctx);
			EasyTracker.getTracker().trackEvent(_category, _action, _label, _value);
			return null;
		}
	}
}
