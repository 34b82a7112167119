/*
 * Tests this package's activity with the same LoadedUrls helpers, but each test calls start()
 * itself, so state such as a last known location can be prepared before the activity is built.
 * @Before only clears the URL list and makes AsyncTasks run synchronously. This activity is
 * expected to send the last known position at startup in two forms, to keep the start page in the
 * web view, and to grant geolocation to one origin only.
 */
package com.tormeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.norvano.android.LoadedUrls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedUrls.class)
public class PullToRefreshWebViewActivityTest {

	private PullToRefreshWebViewActivity activity;
	private PullToRefreshWebViewActivity.JavaScriptInterface page;
	private WebView web;
	private String startUrl;

	@Before
	public void clear() {
		LoadedUrls.urls.clear();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private void start() {
		activity = Robolectric.buildActivity(PullToRefreshWebViewActivity.class).setup().get();
		web = ((PullToRefreshWebView) activity.findViewById(R.id.pull_refresh_webview)).getRefreshableView();
		page = (PullToRefreshWebViewActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("AndroidJSInterface");
		startUrl = activity.getString(R.string.url_init_webview);
	}

	@Test
	public void startsWithTheStartPageAndUserAgent() {
		start();
		assertEquals(startUrl, LoadedUrls.urls.get(0));
		assertEquals(activity.getString(R.string.user_agent), web.getSettings().getUserAgentString());
	}

	@Test
	public void pageGetsTheLastKnownPosition() {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(47.25);
		fix.setLongitude(9.6);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The fix must be in place before start, because the activity reads it while it is being
		// set up.
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		start();
		// Right after the start page the position is sent twice: once as a _loc object and once as
		// the _lat and _lon globals.
		assertEquals("javascript:( function ( window, undefined ) { window._loc = { lat: 47.25, lon: 9.6 }; } ) ( window )",
				LoadedUrls.urls.get(1));
		assertEquals("javascript:window._lat=47.25;window._lon=9.6;", LoadedUrls.urls.get(2));
	}

	@Test
	public void trackingMessagesReachTheTrackers() throws Exception {
		start();
		// This activity receives the full URL and must commit only RedCont/Nachrichten from it.
		LoadedUrls.message(web, "trackOEWA", "http://m-vol.oewabox.at/cgi-bin/ivw/CP/RedCont/Nachrichten/iphone/VOLMOBIL");
		LoadedUrls.message(web, "trackGA", "/nachrichten/artikel-1");
		List<String> logs = new ArrayList<String>();
		// Each log line is kept as tag plus message, so one list covers both trackers.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			logs.add(item.tag + " " + item.msg);
		}
		assertTrue(logs.toString(), logs.contains("SpringMobile commit({cp=RedCont/Nachrichten})"));
		assertTrue(logs.toString(), logs.contains("EasyTracker trackView(/nachrichten/artikel-1)"));
	}

	@Test
	public void linksLeaveForTheirAppsButTheStartPageStays() {
		start();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The start page must be loaded in the web view itself, reported as handled, and recorded
		// as the last URL.
		assertTrue(client.shouldOverrideUrlLoading(web, startUrl));
		assertEquals(startUrl, LoadedUrls.last());
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.example.org/a"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://www.example.org/a", view.getAction() + " " + view.getDataString());
		LoadedUrls.assertPhoneAndMailLinks(activity, web);
		client.onLoadResource(web, "http://www.youtube.com/get_video_info?video_id=abc123");
		assertEquals("http://www.youtube.com/embed/abc123", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(web).setCanGoBack(true);
		client.onReceivedError(web, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unsupported scheme", "market://details");
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void menuBackAndStoredValuesTalkWithThePage() throws Exception {
		start();
		LoadedUrls.assertMenuTogglesSlideIn(activity, page::toggleSlideIn);
		LoadedUrls.assertBackGoesBackThenAsksToQuit(activity, web, page::checkBackNav);
		// Confirming the quit dialog that the helper raised must finish the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// This activity is expected to store helpOverlay, and under the given key.
		page.storeValue("helpOverlay#[{\"name\":\"x\"}]#30");
		assertEquals("[{\"name\":\"x\"}]", activity.getSharedPreferences("acomprevs", 0).getString("helpOverlay", null));
		LoadedUrls.fromPage(() -> page.doEchoTest("echo"));
		assertEquals("echo", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void geolocationIsGrantedForTheStartPageOnly() {
		start();
		List<String> answers = new ArrayList<String>();
		for (String origin : new String[] { "http://m.news-portal.example", "http://tracker.example" }) {
			// The callback records each origin and its decision; only the first origin is expected
			// to be allowed.
			shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
					(o, allow, retain) -> answers.add(o + " " + allow));
		}
		assertEquals("[http://m.news-portal.example true, http://tracker.example false]", answers.toString());
	}

	@Test
	public void pageShownWhenLoadedAndPullingItDownReloads() {
		start();
		LoadedUrls.assertShownWhenLoadedAndPullReloads(activity, web);
	}

	@Test
	public void galleryLinksOpenTheGallery() throws Exception {
		start();
		// The message must be reported as handled, and the gallery started with the eventid value
		// as galleryid.
		assertTrue(LoadedUrls.message(web, "galleryLinkClicked", "{\"link\":\"bilder?eventid=4711\"}"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityGallery.class.getName() + " 4711",
				intent.getComponent().getClassName() + " " + intent.getStringExtra("galleryid"));
	}
}
