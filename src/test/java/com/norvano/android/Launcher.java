/*
 * Resolves the package's MAIN/LAUNCHER activities, prints each one and picks one by name. It then
 * builds that activity with LoadedUrls as the web view, so the start page load is recorded. After
 * that it prints the title, the recorded URLs, the user agent and whether four views show. Nothing
 * is asserted, and only a name that matches nothing fails the run.
 */
package com.norvano.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Not a test: does the launcher's part under Robolectric. It starts the MAIN/LAUNCHER activity of
 * the manifest that -Dactivity names (the first one when none is named) through create, start,
 * resume and visible, and prints what the screen shows. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedUrls.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// An empty default matches every name through endsWith, so the first resolved activity is
		// chosen.
		String wanted = System.getProperty("activity", "");
		String name = null;
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
			System.out.println("launcher activity: " + info.activityInfo.name);
			// Every candidate is still printed. The first whose class name ends with the wanted
			// text is kept, so "WebViewActivity" matches a class named
			// PullToRefreshWebViewActivity.
			if (name == null && info.activityInfo.name.endsWith(wanted)) {
				name = info.activityInfo.name;
			}
		}
		if (name == null) {
			throw new IllegalArgumentException("no launcher activity " + wanted);
		}
		// The chosen class is set on the intent, so the activity starts from an explicit intent
		// naming itself.
		main.setClassName(main.getPackage(), name);
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
		// The WebView sits inside the pull-to-refresh wrapper; getRefreshableView returns the
		// WebView whose settings are printed.
		WebView web = ((PullToRefreshWebView) activity.findViewById(R.id.pull_refresh_webview)).getRefreshableView();
		System.out.println("started: " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
		// The list is static and isn't cleared here, so it holds every load recorded in this
		// process so far.
		System.out.println("web view loaded: " + LoadedUrls.urls);
		System.out.println("user agent: " + web.getSettings().getUserAgentString());
		for (int id : new int[] { R.id.imageLoading1, R.id.loading, R.id.pull_refresh_webview, R.id.banner }) {
			View view = activity.findViewById(id);
			// If the layout lacks one of these ids, findViewById returns null and this line
			// throws.
			System.out.println(activity.getResources().getResourceEntryName(id) + " (" + view.getClass().getSimpleName()
					+ "): " + (view.isShown() ? "visible" : "not visible"));
		}
	}
}
