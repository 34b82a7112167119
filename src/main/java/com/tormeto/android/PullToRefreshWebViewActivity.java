/*
 * Hosts a pull-to-refresh web view that loads the configured start page and links it to the app in
 * both directions. The page calls into the app through the AndroidJSInterface object and through
 * native-communication URLs caught in shouldOverrideUrlLoading. The app calls into the page by
 * loading javascript: URLs. The back key and the menu item don't act directly: they hand the
 * page's hash or body class to the interface callbacks, which decide on the UI thread. The
 * GPSTracker position is written into the page after every page load and on every resume.
 */
package com.tormeto.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.tormeto.android.classes.GPSTracker;
import com.tormeto.android.classes.Tracking;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public final class PullToRefreshWebViewActivity extends Activity
{
	
	
	
	private GPSTracker gps = null;
	private WebView rmWebView = null;
	PullToRefreshWebView rmPullRefreshWebView;
	private Context ctx = null;
	/**
	 * Name of the private preferences file that storeValue writes into.
	 */
	private static final String PREFS_NAME = "acomprevs";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		ctx = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_web_view);

		// show the loading image
		findViewById(R.id.imageLoading1).setBackgroundColor(Color.BLACK);
		findViewById(R.id.loading).setVisibility(View.VISIBLE);

		rmPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
		rmWebView = rmPullRefreshWebView.getRefreshableView();
		WebSettings webSettings = rmWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUserAgentString(getResources().getString(R.string.user_agent));
		// Created before the first loadUrl below, because onPageFinished and onResume both read it
		// through updatePosition.
		gps = new GPSTracker(this, rmWebView);

		// set the android interface object, to check back button
		rmWebView.addJavascriptInterface(new JavaScriptInterface(this, this), "AndroidJSInterface");

		// allow geolocation for the host of the start page
		rmWebView.setWebChromeClient(new WebChromeClient() {

			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// Location is granted only when the requesting origin has the same host as the
				// start page, compared case-insensitively. Any other origin, or a null one, is
				// refused, and passing false for retain means the answer is not remembered.
				String allowedHost = Uri.parse(getResources().getString(R.string.url_init_webview)).getHost();
				String originHost = origin == null ? null : Uri.parse(origin).getHost();
				boolean allow = allowedHost != null && allowedHost.equalsIgnoreCase(originHost);
				callback.invoke(origin, allow, false);
			};

		});

		// react on the events after the page loading
		rmWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url)
			{

				updatePosition(rmWebView);

				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.imageLoading1).setVisibility(View.GONE);
				findViewById(R.id.pull_refresh_webview).setVisibility(View.VISIBLE);

			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{

				// A link whose scheme the web view cannot open leaves an error page, and going
				// back returns to the page that held the link.
				if (errorCode == ERROR_UNSUPPORTED_SCHEME)
				{
					rmWebView.goBack();
				}

			}

			public void onLoadResource(WebView view, String url)
			{
				if (url.startsWith("http://www.youtube") && url.contains("get_video_info"))
				{
					try
					{
						String video_id = null;
						// The lookbehind and the lazy match take the text after video_id= up to
						// the next & or the end, e.g. ...&video_id=abc&el=x yields abc. If the
						// parameter repeats, the loop keeps the last match.
						Pattern p = Pattern.compile("(?<=video_id=).*?(?=&|$)");
						Matcher m = p.matcher(url);

						while (m.find())
						{
							video_id = m.group();
						}

						// The video goes to an outside viewer as an embed URL, and the resource
						// load itself still proceeds through the super call.
						if (video_id != null)
						{
							Context c = view.getContext();
							c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/embed/" + video_id)));
						}

					}
					catch (PatternSyntaxException e)
					{
					}
				}

				super.onLoadResource(view, url);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning true tells the web view the URL was handled here and must not be
				// loaded; schemes not matched below return false and load normally.
				boolean catched = false;

				if (url.startsWith("native-communication"))
				{

					catched = true;
					try
					{
						url = URLDecoder.decode(url, "UTF-8");

						// After decoding, the message is split on #NL# into scheme, command and
						// payload, e.g. native-communication#NL#trackGA#NL#home gives command
						// trackGA with payload home.
						String[] parts = url.split("#NL#");
						if (parts[1].equals("log"))
						{
							// log messages are ignored
						} else if (parts[1].equals("trackOEWA"))
						{

							// Only the part between a fixed prefix and a fixed suffix is passed on
							// to Tracking.trackOEWA.
							String oewastring = parts[2].replace("http://m-vol.oewabox.at/cgi-bin/ivw/CP/", "");

							oewastring = oewastring.replace("/iphone/VOLMOBIL", "");

							Tracking.trackOEWA(oewastring, ctx);
						} else if (parts[1].equals("trackGA"))
						{

							Tracking.trackGA(parts[2], ctx);
						} else if (parts[1].equals("galleryLinkClicked"))
						{
							try
							{
								JSONObject jObj = new JSONObject(parts[2]);

								// Get the elements from the JSON Object.
								String strurl = jObj.getString("link");

								// The link may be relative, so it is placed under a fixed base
								// only to let Uri read its eventid query parameter. A missing or
								// empty eventid opens nothing.
								Uri uri = Uri.parse("http://nnp.newsportal.example/" + strurl);
								String galleryid = uri.getQueryParameter("eventid");

								if (galleryid != null && !galleryid.equals(""))
								{

									Intent intent = new Intent(PullToRefreshWebViewActivity.this, ActivityGallery.class);
									Bundle b = new Bundle();
									b.putString("galleryid", galleryid);
									intent.putExtras(b);
									startActivity(intent);
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}

						}

					}

					catch (UnsupportedEncodingException e)
					{
						Log.w("RunInException", "This is UnsupportedEncoding: " + url);
						e.printStackTrace();
					}
					catch (java.lang.IllegalArgumentException e)
					{
						// URLDecoder throws this for malformed percent escapes such as a lone %,
						// and the message is then only logged.
						Log.w("RunInException", "Here is an illegal argument " + url);
						e.printStackTrace();
					}

				} else if (url.startsWith("http"))
				{
					catched = true;
					// Only the exact start URL stays in the web view; any other http or https link
					// opens in an outside app through ACTION_VIEW.
					if (url.equals(getResources().getString(R.string.url_init_webview)))
					{
						rmWebView.loadUrl(url);
					} else
					{
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}

				} else if (url.startsWith("tel"))
				{
					catched = true;
					// ACTION_DIAL only fills in the dialer with the number and does not place the
					// call.
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse(url));
					startActivity(callIntent);
				} else if (url.startsWith("mailto:"))
				{
					catched = true;
					MailTo mt = MailTo.parse(url);
					Intent i = new Intent(Intent.ACTION_SEND);
					// The mail type limits the chooser to mail apps, and To, subject, CC and body
					// come from the parsed mailto URL.
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL, new String[]
					{ mt.getTo() });
					i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
					i.putExtra(Intent.EXTRA_CC, mt.getCc());
					i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
					Context c = view.getContext();
					c.startActivity(i);
				}

				return catched;
			}
		});

		// Starts the first load; the loading views shown above stay visible until onPageFinished
		// hides them.
		rmWebView.loadUrl(getResources().getString(R.string.url_init_webview));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_activity_web_view, menu);
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updatePosition(rmWebView);
	}

	@Override
	public void onBackPressed()
	{
		// super is not called, so back never closes the activity directly. Instead the page passes
		// its location hash to checkBackNav, which chooses between the quit dialog and going back.
		rmWebView.loadUrl("javascript:window.AndroidJSInterface.checkBackNav(window.location.hash);");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		if (item.getItemId() == R.id.menu_menu)
		{
			// The page passes its body class to toggleSlideIn, which shows or hides the slide-in
			// menu based on it.
			rmWebView.loadUrl("javascript:window.AndroidJSInterface.toggleSlideIn(document.body.className);");
		} else
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void updatePosition(WebView webview)
	{

		String lat = String.valueOf(gps.getLatitude());
		String lon = String.valueOf(gps.getLongitude());// If latitude, longitude is 0 -> do not update

		// The values are compared in their string form, so the update is skipped only when both
		// read exactly 0.0; a latitude of 0.0 with longitude 13.5 is still sent.
		if (!lat.equals("0.0") || !lon.equals("0.0"))
		{
			// The position is written twice, as a window._loc object and as window._lat and
			// window._lon globals, so page code reading either form sees it.
			String script = "( function ( window, undefined ) { window._loc = { lat: " + lat + ", lon: " + lon + " }; } ) ( window )";
			webview.loadUrl("javascript:" + script);
			webview.loadUrl("javascript:" + "window._lat=" + lat + ";window._lon=" + lon + ";");
		}
	}

	// calls from Javascript to store Values as preferences on android device
	public void storeValue(String paramname, String paramvalue, String days)
	{

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(paramname, paramvalue);

		// commit writes to storage synchronously before returning.
		editor.commit();

	}

	// get response text from an url
	public String getResponseText(String stringUrl) throws IOException
	{
		// This blocks on network I/O, so it must run off the UI thread. Lines are appended without
		// their line breaks, so a body of a, newline, b comes back as ab, and any status other
		// than 200 gives an empty string.
		StringBuilder response = new StringBuilder();
		URL url = new URL(stringUrl);
		HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
		if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192);
			String strLine = null;
			while ((strLine = input.readLine()) != null)
			{
				response.append(strLine);
			}
			input.close();
		}
		return response.toString();
	}

	/**
	 * Object exposed to page scripts as AndroidJSInterface; context and activity both hold the
	 * activity passed in onCreate.
	 */
	public class JavaScriptInterface
	{

		Context context;
		PullToRefreshWebViewActivity activity;

		JavaScriptInterface(Context context, PullToRefreshWebViewActivity activity)
		{
			this.context = context;
			this.activity = activity;
		}

		/* called by the page on the web view's own thread: dialogs and web view calls go to the UI thread */
		public void checkBackNav(final String html)
		{
			runOnUiThread(new Runnable() { public void run() {
			if (html.equals(getResources().getString(R.string.home_hash)))
			{
				showQuitAlertDialog();
			} else
			{
				rmWebView.goBack();
			}
			} });
		}

		/* method to store values sent from Javascript: key#value#expires, the value may hold '#' itself */
		public void storeValue(String message)
		{
			// The message is split at the first and last '#', so lang#a#b#30 stores key lang with
			// value a#b and passes 30 as days. The message needs at least two '#' for these
			// substrings to be valid.
			int first = message.indexOf('#'), last = message.lastIndexOf('#');
			activity.storeValue(message.substring(0, first), message.substring(first + 1, last), message.substring(last + 1));
		}

		public void toggleSlideIn(final String html)
		{
			runOnUiThread(new Runnable() { public void run() {
			// The body class decides the direction: if it holds showing-sigil the menu is open and
			// gets hidden, otherwise it is shown. The call is posted to the UI thread because web
			// view calls must run there.
			if (!html.contains("showing-sigil"))
			{
				rmWebView.loadUrl("javascript:window.TormeTo.SlideinMenu.show()");
			} else
			{
				rmWebView.loadUrl("javascript:window.TormeTo.SlideinMenu.hide()");
			}
			} });
		}

		/* just a method to make a simple echo (test) on a Toast */
		public void doEchoTest(final String echo)
		{
			runOnUiThread(new Runnable() { public void run() {
			Toast toast = Toast.makeText(context, echo, Toast.LENGTH_LONG);
			toast.show();
			} });
		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{

		return super.onKeyUp(keyCode, event);
	}

	public void showQuitAlertDialog()
	{
		// The dialog is built on ctx, the activity itself. Quitting finishes the activity, while
		// cancel only closes the dialog and leaves the page as it was.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
		// Setting Dialog Title
		alertDialog.setTitle(getResources().getString(R.string.dialog_title_quit));
		// Setting Dialog Message
		alertDialog.setMessage(getResources().getString(R.string.dialog_message_quit));
		// on pressing the quit button
		alertDialog.setPositiveButton(getResources().getString(R.string.dialog_but_pos_quit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		// on pressing cancel button
		alertDialog.setNegativeButton(getResources().getString(R.string.dialog_but_neg_quit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

}
