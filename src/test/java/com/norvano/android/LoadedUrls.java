/*
 * Stands in for WebView in Robolectric through @Implements, and holds the helpers both screen
 * tests share. Each loadUrl is recorded in the static urls list, which tests read through last()
 * and must clear themselves. fromPage runs an interface call on a separate thread, the way a
 * page's bridge call arrives, so a call that touches the web view directly fails the main-thread
 * check; the main looper is then idled to run what the call posted. The assert helpers drive the
 * web view client, the menu and touch events, and check the URLs or intents that result.
 */
package com.norvano.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view, keeping every URL loaded in order, javascript: lines included, and, as a
 * current platform's does, refusing loads and back steps from any thread but the main one.
 */
@Implements(WebView.class)
public class LoadedUrls extends ShadowWebView {

	/**
	 * Static and shared by every shadowed web view in the process; only the tests' own setup
	 * clears it.
	 */
	public static final List<String> urls = new ArrayList<String>();

	public static String last() {
		// Throws IndexOutOfBoundsException when nothing has been loaded.
		return urls.get(urls.size() - 1);
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		// The check comes first, so a load from another thread is neither recorded nor passed on.
		onMainThread();
		urls.add(url);
		super.loadUrl(url);
	}

	@Implementation
	@Override
	protected void goBack() {
		onMainThread();
		super.goBack();
	}

	private static void onMainThread() {
		// The main thread is found by comparing loopers. A thread without a looper has null here
		// and fails as well.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("web view called from " + Thread.currentThread().getName());
		}
	}

	/** Calls a bridge method as the page does, from a thread of the web view's own, then runs what it posted. */
	public static void fromPage(Runnable call) throws InterruptedException {
		// A one-element array lets the lambda hand back its failure, since it can capture only
		// effectively final locals.
		Throwable[] thrown = new Throwable[1];
		Thread bridge = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		}, "JavaBridge");
		bridge.start();
		// join waits for the call to end before its failure is checked and the looper idled;
		// otherwise idle could run before anything was posted.
		bridge.join();
		if (thrown[0] != null) {
			throw new AssertionError("bridge call failed", thrown[0]);
		}
		// Runs whatever the call posted to the main thread, such as a loadUrl, so the caller can
		// read it from urls right away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the app a page's message as the page sends it: a URL-encoded native-communication link. */
	public static boolean message(WebView web, String command, String payload) throws Exception {
		// The whole message is URL-encoded, separators included. Command "trackGA" with payload
		// "/a" becomes native-communication%23NL%23trackGA%23NL%23%2Fa.
		String url = URLEncoder.encode("native-communication#NL#" + command + "#NL#" + payload, "UTF-8");
		// Returns the client's answer, which is true when the app handled the link itself.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** As both screens do: tel: links open the dialer, mailto: links a mail to its address with its parts. */
	public static void assertPhoneAndMailLinks(Activity activity, WebView web) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:+4312345"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		// Action and data are joined so that a failure shows both in one message.
		assertEquals(Intent.ACTION_DIAL + " tel:+4312345", dial.getAction() + " " + dial.getDataString());
		String mailto = "mailto:info@news-portal.example?subject=Hallo&cc=chef@news-portal.example&body=Text";
		assertTrue(client.shouldOverrideUrlLoading(web, mailto));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " message/rfc822", mail.getAction() + " " + mail.getType());
		assertArrayEquals(new String[] { "info@news-portal.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Subject, cc and body come from the mailto query; they are joined with spaces and checked
		// together.
		assertEquals("Hallo chef@news-portal.example Text", mail.getStringExtra(Intent.EXTRA_SUBJECT) + " "
				+ mail.getStringExtra(Intent.EXTRA_CC) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** As both screens do: the menu key asks the page for its class, whose answer shows or hides the slide-in menu. */
	public static void assertMenuTogglesSlideIn(Activity activity, Consumer<String> toggleSlideIn) throws InterruptedException {
		shadowOf(activity).clickMenuItem(R.id.menu_menu);
		// The menu item alone must make the page send its body class to toggleSlideIn.
		assertEquals("javascript:window.AndroidJSInterface.toggleSlideIn(document.body.className);", last());
		// A class of just "app" must show the menu, and one containing showing-sigil must hide it.
		fromPage(() -> toggleSlideIn.accept("app"));
		assertEquals("javascript:window.TormeTo.SlideinMenu.show()", last());
		fromPage(() -> toggleSlideIn.accept("app showing-sigil"));
		assertEquals("javascript:window.TormeTo.SlideinMenu.hide()", last());
	}

	/** As both screens do: back asks the page for its hash, goes back off the home page, and on it asks to quit. */
	public static void assertBackGoesBackThenAsksToQuit(Activity activity, WebView web, Consumer<String> checkBackNav)
			throws InterruptedException {
		activity.onBackPressed();
		assertEquals("javascript:window.AndroidJSInterface.checkBackNav(window.location.hash);", last());
		// With history available, a non-home hash must call goBack exactly once.
		shadowOf(web).setCanGoBack(true);
		fromPage(() -> checkBackNav.accept("#article-1"));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		// The home hash must lead to the quit dialog, which each caller then checks and answers.
		fromPage(() -> checkBackNav.accept(activity.getString(R.string.home_hash)));
	}

	/** As both screens do: the web view shows once the page has loaded, and pulling it down reloads it. */
	public static void assertShownWhenLoadedAndPullReloads(Activity activity, WebView web) {
		// Finishing the first recorded URL must reveal the web view and hide the loading view; the
		// idle applies any changes that were posted.
		shadowOf(web).getWebViewClient().onPageFinished(web, urls.get(0));
		shadowOf(Looper.getMainLooper()).idle();
		PullToRefreshWebView pull = (PullToRefreshWebView) activity.findViewById(R.id.pull_refresh_webview);
		assertTrue(pull.isShown() && !activity.findViewById(R.id.loading).isShown());
		// what the framework hands the view while a finger pulls the page down
		pull.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		pull.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 20, 0));
		pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 40, 0));
		pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 1000, 0));
		pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 1000, 0));
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}
}
