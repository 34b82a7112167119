/*
 * Exercises this package's activity through Robolectric, with LoadedUrls standing in for the web
 * view. Before each test the URL list is cleared, AsyncTasks are set to run synchronously, and a
 * fresh activity is fully set up. Tests then act as the page would: through the web view client,
 * the AndroidJSInterface object, or native-communication messages. They read the results from
 * recorded URLs, started intents, shared preferences, toasts, dialogs and the log lines that the
 * ad and tracking classes write.
 */
package com.norvano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.tormeto.android.ActivityGallery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadedUrls.class)
public class PullToRefreshWebViewActivityTest {

	private ActivityController<PullToRefreshWebViewActivity> controller;
	private PullToRefreshWebViewActivity activity;
	private PullToRefreshWebViewActivity.JavaScriptInterface page;
	private WebView web;

	@Before
	public void start() {
		// The list is static, so without clearing it the previous test's loads would come first.
		LoadedUrls.urls.clear();
		// AsyncTasks then run on the calling thread, so their effects are in place when message
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// setup drives create, start, postCreate, resume and visible, so the start page is already
		// recorded.
		controller = Robolectric.buildActivity(PullToRefreshWebViewActivity.class).setup();
		activity = controller.get();
		web = ((PullToRefreshWebView) activity.findViewById(R.id.pull_refresh_webview)).getRefreshableView();
		// The interface object is fetched under the name the page uses, so tests can call its
		// methods directly.
		page = (PullToRefreshWebViewActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("AndroidJSInterface");
	}

	private boolean message(String command, String payload) throws Exception {
		return LoadedUrls.message(web, command, payload);
	}

	/**
	 * Keeps only the message text of one tag's log lines, in order, so a whole call sequence can
	 * be compared as one string.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void startsWithTheStartPageAndUserAgent() {
		assertEquals(activity.getString(R.string.url_init_webview), LoadedUrls.urls.get(0));
		assertEquals(activity.getString(R.string.user_agent), web.getSettings().getUserAgentString());
	}

	@Test
	public void pageGetsThePositionOnceThereIsAFix() {
		// No position may reach the page before there is a fix.
		assertFalse(String.valueOf(LoadedUrls.urls).contains("_loc"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.25);
		fix.setLongitude(9.6);
		// After the fix arrives through the location manager and the looper is idled, the test
		// expects the position only once the activity pauses and resumes, as the last URL loaded.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().resume();
		assertEquals("javascript:( function ( window, undefined ) { window._loc = { lat: 47.25, lon: 9.6 }; } ) ( window )", LoadedUrls.last());
	}

	@Test
	public void adMessagesLoadTheMappedPages() throws Exception {
		assertTrue(message("showBannerAd", "{\"pageId\":\"home\"}"));
		message("showInterstitialAd", "{\"pageId\":\"article\"}");
		message("showBannerAd", "{\"pageId\":\"unmapped\"}");
		// Exactly one loadAd per view shows that the unmapped pageId caused no load.
		assertEquals("[loadAd(41047, 500001, 17757, true)]", logs("SASBannerView").toString());
		assertEquals("[loadAd(41047, 500002, 17758, false)]", logs("SASInterstitialView").toString());
	}

	@Test
	public void trackingMessagesReachTheTrackers() throws Exception {
		message("trackOEWA", "RedCont/Nachrichten");
		assertTrue(logs("SpringMobile").contains("commit({cp=RedCont/Nachrichten})"));
		message("trackGA", "[\"_trackEvent\",\"cat\",\"act\",\"label\",\"7\"]");
		assertTrue(logs("EasyTracker").contains("trackEvent(cat, act, label, 7)"));
	}

	@Test
	public void eachTrackingMessageIsTrackedWithItsOwnValues() throws Exception {
		// A second activity, from the other package, with its own web view, sends tracking
		// messages alongside this one.
		WebView other = ((PullToRefreshWebView) Robolectric.buildActivity(com.tormeto.android.PullToRefreshWebViewActivity.class)
				.setup().get().findViewById(R.id.pull_refresh_webview)).getRefreshableView();
		List<Runnable> queued = new ArrayList<Runnable>();
		// Tasks are queued instead of run, so all four messages are sent before any tracking work
		// runs. Running them afterwards shows whether each task kept the values it was given.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		LoadedUrls.message(other, "trackOEWA", "http://m-vol.oewabox.at/cgi-bin/ivw/CP/Kultur/iphone/VOLMOBIL");
		LoadedUrls.message(other, "trackGA", "/kultur/artikel-3");
		message("trackGA", "[\"_trackEvent\",\"Video\",\"Play\",\"Clip 7\",\"3\"]");
		message("trackGA", "[\"_trackEvent\",\"Bild\",\"Zoom\",\"Bild 2\",\"12\"]");
		for (Runnable task : queued) {
			task.run();
		}
		// From the other activity's URL, only Kultur, the segment after CP/, is expected in the
		// commit.
		assertTrue(logs("SpringMobile").toString(), logs("SpringMobile").contains("commit({cp=Kultur})"));
		List<String> tracked = logs("EasyTracker");
		// setContext lines are dropped, leaving only the three tracked calls in the order they
		// were sent.
		tracked.removeIf(call -> call.startsWith("setContext"));
		assertEquals("[trackView(/kultur/artikel-3), trackEvent(Video, Play, Clip 7, 3), trackEvent(Bild, Zoom, Bild 2, 12)]",
				tracked.toString());
	}

	@Test
	public void linksLeaveForTheirApps() {
		// A plain http link must start ACTION_VIEW and be reported as handled.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.org/a"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://www.example.org/a", view.getAction() + " " + view.getDataString());
		LoadedUrls.assertPhoneAndMailLinks(activity, web);
	}

	@Test
	public void youTubeVideosOpenTheirEmbedPageAndUnsupportedSchemesGoBack() {
		// A get_video_info resource load must start a view of the embed page built from its
		// video_id, abc123 here.
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://www.youtube.com/get_video_info?video_id=abc123&el=embedded");
		assertEquals("http://www.youtube.com/embed/abc123", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(web).setCanGoBack(true);
		// -10 is WebViewClient.ERROR_UNSUPPORTED_SCHEME; with history available it must go back
		// once.
		shadowOf(web).getWebViewClient().onReceivedError(web, -10, "unsupported scheme", "market://details");
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void menuTogglesTheSlideInMenu() throws Exception {
		LoadedUrls.assertMenuTogglesSlideIn(activity, page::toggleSlideIn);
	}

	@Test
	public void backQuitsOnTheHomePageAndGoesBackElsewhere() throws Exception {
		LoadedUrls.assertBackGoesBackThenAsksToQuit(activity, web, page::checkBackNav);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_message_quit), shadowOf(dialog).getMessage());
		// The negative button must close the dialog and keep the activity; the idle lets the
		// dismissal happen.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing() || activity.isFinishing());
		// Called on the test thread to raise the dialog again, which is then confirmed and must
		// finish the activity.
		page.checkBackNav(activity.getString(R.string.home_hash));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deviceValuesAreStoredAnsweredAndRemoved() throws Exception {
		// The values are given as key, value and a third field separated by #; helpOverlay is
		// expected not to be stored here.
		page.storeValue("city#Wien#30");
		page.storeValue("helpOverlay#[{\"name\":\"x\"}]#30");
		SharedPreferences prefs = activity.getSharedPreferences("acomprevs", 0);
		assertEquals("Wien", prefs.getString("city", null));
		assertFalse(prefs.contains("helpOverlay"));
		message("retrieveDeviceValue", "{\"rkey\":\"city\",\"rdefvalue\":\"Graz\"}");
		// The stored value is sent back as a quoted string, so the default Graz is unused while
		// city exists.
		assertEquals("javascript:window.TormeTo.Communication.sendMessageAsync('deviceValueSent', \"Wien\");", LoadedUrls.last());
		message("removeDeviceValue", "{\"rkey\":\"city\"}");
		message("retrieveDeviceValue", "{\"rkey\":\"city\"}");
		// After removal, and with no default given, the answer is an empty quoted string.
		assertEquals("javascript:window.TormeTo.Communication.sendMessageAsync('deviceValueSent', '');", LoadedUrls.last());
		// Called from a separate thread as the page would; the toast appears only after the main
		// looper runs what was posted.
		LoadedUrls.fromPage(() -> page.doEchoTest("echo"));
		assertEquals("echo", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageShownWhenLoadedAndPullingItDownReloads() {
		LoadedUrls.assertShownWhenLoadedAndPullReloads(activity, web);
	}

	@Test
	public void galleryLinksOpenTheGallery() throws Exception {
		// The gallery id must come from the eventid parameter of the link.
		message("galleryLinkClicked", "{\"link\":\"bilder?eventid=4711\"}");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityGallery.class.getName(), intent.getComponent().getClassName());
		assertEquals("4711", intent.getStringExtra("galleryid"));
	}

	@Test
	public void adViewsGetKeysAndAreDestroyed() {
		// KEYCODE_MENU is 82, the value both ad views are expected to log.
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Destroying the activity must reach onDestroy on both ad views, after the key event.
		controller.pause().stop().destroy();
		for (String tag : new String[] { "SASBannerView", "SASInterstitialView" }) {
			assertEquals("[handleKeyUpEvent(82), onDestroy()]", logs(tag).toString());
		}
	}

	@Test
	public void trimCacheDeletesTheCacheFolder() throws Exception {
		// trimCache must remove the cache directory itself, nested folders and files included.
		File cache = activity.getCacheDir();
		assertTrue(new File(cache, "pictures").mkdirs() && new File(cache, "pictures/a.jpg").createNewFile());
		PullToRefreshWebViewActivity.trimCache(activity);
		assertFalse(cache.exists());
	}
}
