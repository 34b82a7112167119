/*
 * Hosts a pull-to-refresh web view that loads a start page and lets that page drive native
 * features. The page reaches native code in two ways: it navigates to native-communication URLs,
 * which shouldOverrideUrlLoading splits into a command and a payload and dispatches, and it calls
 * JavaScriptInterface methods exposed as AndroidJSInterface. Native code answers by loading
 * javascript: URLs into the same view. Values the page stores share one private SharedPreferences
 * file across storeValue, retrieveDeviceValue and removeDeviceValue. The plist parsed in onCreate
 * maps page ids to ad zones, and the ad views created in onCreate are released in onDestroy.
 */
package com.norvano.android;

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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norvano.android.classes.Tracking;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.tormeto.android.ActivityGallery;
import com.tormeto.android.classes.GPSTracker;
import com.tormeto.android.classes.PListParser;
import com.tormeto.android.classes.Utils;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("SetJavaScriptEnabled")
public final class PullToRefreshWebViewActivity extends Activity {
	private static final String PREFS_NAME = "acomprevs";
	PullToRefreshWebView rmPullRefreshWebView;
	private GPSTracker gps = null;
	private WebView rmWebView = null;
	private Context ctx = null;
	/**
	 * Parsed once in onCreate; stays null if the plist asset cannot be opened.
	 */
	private PListParser pp = null;
	private SASBannerView mBannerView;
	private SASInterstitialView mInterstitialView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set first so the web view client's tracking calls and the quit dialog have a Context.
		ctx = this;
		super.onCreate(savedInstanceState);

		try {
			InputStream plistIS = getAssets().open("Root_3.0_android.plist");
			pp = new PListParser(plistIS);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		setContentView(R.layout.activity_activity_web_view);
		
		
		// The loading overlay stays up until onPageFinished hides it and reveals the web view.
		findViewById(R.id.imageLoading1).setBackgroundColor(Color.BLACK);
		
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		
		
		rmPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
		// All loadUrl calls in this class go to this inner WebView, not to the pull-to-refresh
		// wrapper.
		rmWebView = rmPullRefreshWebView.getRefreshableView();
		WebSettings s = rmWebView.getSettings();		
		s.setJavaScriptEnabled(true);
		s.setUserAgentString(getResources().getString(R.string.user_agent));
		
		
		// GPSTracker gets the web view; updatePosition reads its latitude and longitude.
		gps = new GPSTracker(this, rmWebView);
		// Page script sees this object as window.AndroidJSInterface; onBackPressed and the menu
		// handler call it by that name.
		rmWebView.addJavascriptInterface(new JavaScriptInterface(this, this),
				"AndroidJSInterface");

		rmWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Every finished page load pushes the current position into the page before the
				// overlays are hidden.
				updatePosition(rmWebView);
				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.imageLoading1).setVisibility(View.GONE);
				findViewById(R.id.pull_refresh_webview).setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// A link whose scheme the view cannot load sends it back a page instead of leaving
				// an error page.
				if (errorCode == ERROR_UNSUPPORTED_SCHEME) {
					rmWebView.goBack();
				}
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				String video_id = null;
				// Only YouTube video-info requests are acted on; every resource still reaches
				// super below.
				if (url.startsWith("http://www.youtube")
						&& url.contains("get_video_info")) {

					try {
						// Takes the text after video_id= up to the next & or the end, e.g.
						// ...get_video_info?video_id=abc&el=x gives abc; the loop keeps the last
						// match.
						Pattern p = Pattern.compile("(?<=video_id=).*?(?=&|$)");
						Matcher m = p.matcher(url); // get a matcher object
						while (m.find()) {
							video_id = m.group();
						}

						if (video_id != null) {
							Context context = view.getContext();
							// Opens the embed address in whichever app handles VIEW for it.
							Intent myIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://www.youtube.com/embed/"
											+ video_id));
							context.startActivity(myIntent);
						}

					} catch (PatternSyntaxException ex) {
					}
				}
				super.onLoadResource(view, url);
			}


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					if (url.startsWith("native-communication")) {

						// Messages from the page: <prefix>#NL#<command>#NL#<payload>
						url = URLDecoder.decode(url, "UTF-8");
						// After decoding, parts[0] is the prefix, parts[1] the command and
						// parts[2] the payload; every command except log reads parts[2], so the
						// page must send all three segments.
						String[] parts = url.split("#NL#");

						// The log command is accepted and does nothing.
						if (parts[1].equals("log")) {

						} else if (parts[1].equals("trackOEWA")) {
							Tracking.trackOEWA(parts[2], ctx);
						} else if (parts[1].equals("trackGA")) {
							// _trackEvent(category, action, opt_label, opt_value)
							try {
								String[] tmpArr = Utils
										.getArrayFromJsonString(parts[2]);
								// The payload is a five-element JSON array whose first element is
								// skipped; element 4 must parse as a long, otherwise the exception
								// is caught and printed.
								if (tmpArr.length == 5) {
									Tracking.trackGA(tmpArr[1], tmpArr[2],
											tmpArr[3],
											Long.parseLong(tmpArr[4]), ctx);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else if (parts[1].equals("galleryLinkClicked")) {
							try {
								JSONObject jObj = new JSONObject(parts[2]);
								String strurl = jObj.getString("link");
								// The link is resolved against a fixed base only to read its
								// eventid query parameter, e.g. link gallery?eventid=42 gives 42.
								String galleryid = Uri.parse(
										"http://nnp.newsportal.example/" + strurl)
										.getQueryParameter("eventid");

								// The gallery opens only for a non-empty eventid, which it
								// receives in the extra galleryid.
								if (galleryid != null && !galleryid.equals("")) {
									Intent intent = new Intent(
											PullToRefreshWebViewActivity.this,
											ActivityGallery.class);
									Bundle b = new Bundle();
									b.putString("galleryid", galleryid); // Your
																			// id
									intent.putExtras(b); // Put your id to your
															// next Intent
									startActivity(intent);
								}
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
							

						} else if (parts[1].equals("retrieveDeviceValue")) {

							try {
								JSONObject jObj = new JSONObject(parts[2]);
								String key = jObj.getString("rkey");
								String defaultvalue = null;
								try {
									// rdefvalue is optional; without it the default stays null.
									defaultvalue = jObj.getString("rdefvalue");
								} catch (JSONException ex) {
								}
								SharedPreferences settings = getSharedPreferences(
										PREFS_NAME, MODE_PRIVATE);
								// A null literal, from a missing value with no default or from
								// text the tokener rejects, makes the page receive an empty string
								// instead.
								String returnval = toJsLiteral(settings.getString(key,
										defaultvalue));
								String function = null;
								if (returnval == null)
									function = "javascript:window.TormeTo.Communication.sendMessageAsync('deviceValueSent', '');";
								else
									function = "javascript:window.TormeTo.Communication.sendMessageAsync('deviceValueSent', "
											+ returnval + ");";

								// The reply is delivered by running script that sends the page a
								// deviceValueSent message.
								rmWebView.loadUrl(function);
							} catch (JSONException ex) {
								ex.printStackTrace();
							}

						} else if (parts[1].equals("removeDeviceValue")) {
							try {
								JSONObject jObj = new JSONObject(parts[2]);
								String key = jObj.getString("rkey");

								SharedPreferences settings = getSharedPreferences(
										PREFS_NAME, MODE_PRIVATE);
								SharedPreferences.Editor editor = settings
										.edit();
								editor.remove(key);
								// commit writes synchronously before the handler returns.
								editor.commit();
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
						} else if (parts[1].equals("showBannerAd")) {
							try {
								JSONObject jObj = new JSONObject(parts[2]);
								String pageIds = jObj.getString("pageId");
								// A non-numeric site id throws NumberFormatException, an
								// IllegalArgumentException, so it ends in the logging catch at the
								// bottom.
								int siteID = Integer.parseInt(getResources().getString(R.string.smartad_siteid));
								// The default zone stays in use unless an entry's from equals the
								// page id; if getMappedSas returns null, no ad loads at all,
								// default included.
								String to = pp.getSasDefault();
								
								ArrayList<HashMap> ha = (ArrayList<HashMap>) pp.getMappedSas(pageIds);
								if(ha != null) {
									Iterator ih = ha.iterator();
									while (ih.hasNext()) {
										HashMap map = (HashMap) ih.next();
										String from = (String) map.get("from");
										if(from.equals(pageIds)) {
											to = (String) map.get("to");
											break;
										}
									}
									
									if(to != null) {
										// Banner and interstitial loads pass different numeric ids
										// and flags; the zone lookup before each is the same.
										mBannerView.loadAd(siteID, to, 17757, true);
									}
								}
								
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
						} else if (parts[1].equals("showInterstitialAd")) {
							try {
								
								JSONObject jObj = new JSONObject(parts[2]);
								String pageIds = jObj.getString("pageId");
								int siteID = Integer.parseInt(getResources().getString(R.string.smartad_siteid));
								
								String to = pp.getSasDefault();
								ArrayList<HashMap> ha = (ArrayList<HashMap>) pp.getMappedSas(pageIds);
								
								if(ha != null) {
								
									Iterator ih = ha.iterator();
									while (ih.hasNext()) {
										HashMap map = (HashMap) ih.next();
										String from = (String) map.get("from");
										
										if(from.equals(pageIds)) {
											to = (String) map.get("to");
											break;
										}
									}
									if(to != null) {
										mInterstitialView.loadAd(siteID, to, 17758, false);
									}
								}
								
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
						}
						// Every native-communication URL is consumed, known command or not, so the
						// web view never navigates to it.
						return true;
					} else if (url.startsWith("http")) {
						// Any http or https link is handed to an external app rather than loaded
						// in this view.
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW);
						browserIntent.setData(Uri
								.parse(url) );
						startActivity(browserIntent);
						return true;
					} else if (url.startsWith("tel")) {
						Intent callIntent = new Intent(
								Intent.ACTION_DIAL);
						callIntent.setData(Uri
								.parse(url) );
						startActivity(callIntent);
						return true;
					} else if (url.startsWith("mailto:")) {
						// MailTo.parse splits the address, subject, cc and body into a send intent
						// whose rfc822 type asks for mail apps.
						MailTo mt = MailTo.parse(url);
						Intent i = new Intent(
								android.content.Intent.ACTION_SEND);
						i.setType("message/rfc822");
						i.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { mt.getTo(), });
						i.putExtra(android.content.Intent.EXTRA_SUBJECT,
								mt.getSubject());
						i.putExtra(android.content.Intent.EXTRA_CC,
								mt.getCc());
						i.putExtra(android.content.Intent.EXTRA_TEXT,
								mt.getBody());
						
						view.getContext().startActivity(i);
						return true;
					} else {
						// Other schemes are left to the web view; ones it cannot load reach
						// onReceivedError.
						return false;
					}
				} catch (UnsupportedEncodingException ex) {
					// Decode failures and bad arguments are logged and the URL is still swallowed.
					Log.w("RunInException", "This is UnsupportedEncoding: "+url);
					ex.printStackTrace();
					return true;
				} catch (IllegalArgumentException ex) {
					Log.w("RunInException", "Here is an illegal argument "+url);
					ex.printStackTrace();
					return true;
				}

			}

		});

		// Page callbacks run later on the UI thread, so the ad views assigned below exist before
		// the page can ask for an ad.
		rmWebView.loadUrl(getResources().getString(R.string.url_init_webview));
		mBannerView = (SASBannerView)findViewById(R.id.banner);	
		mInterstitialView = new SASInterstitialView(this);
		// Runs against whatever page is current at this moment, marking its body with the class
		// app.
		rmWebView.loadUrl("javascript:$('body').addClass('app');");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_activity_web_view, menu);
		return true;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Each return to the foreground refreshes the position in the page.
		updatePosition(rmWebView);
	}
	@Override
	public void onBackPressed() {
		// Back does not call super; the page passes its location.hash to checkBackNav, which
		// chooses between the quit dialog and going back.
		rmWebView.loadUrl("javascript:window.AndroidJSInterface.checkBackNav(window.location.hash);");
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_menu:

			// Sends the body's class list to toggleSlideIn, which shows or hides the slide-in
			// menu.
			rmWebView
					.loadUrl("javascript:window.AndroidJSInterface.toggleSlideIn(document.body.className);");

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private static String toJsLiteral(String value) {
		if (value == null) {
			return null;
		}
		Object parsed;
		try {
			parsed = new JSONTokener(value).nextValue();
		} catch (JSONException ex) {
			return null;
		}
		String literal;
		if (parsed instanceof String) {
			literal = JSONObject.quote((String) parsed);
		} else {
			literal = String.valueOf(parsed);
		}
		return literal.replace("%", "\\u0025");
	}

	/**
	 * Skipped only when both coordinates print as 0.0; otherwise defines window._loc, e.g. lat
	 * 48.2 and lon 16.37 give window._loc = { lat: 48.2, lon: 16.37 }.
	 */
	private void updatePosition(WebView view) {
		String lat = String.valueOf(gps.getLatitude());
		String lon = String.valueOf(gps.getLongitude());

		if (!lat.equals("0.0") || !lon.equals("0.0")) {
			String function = "( function ( window, undefined ) { window._loc = { ";
			function += "lat: " + lat + ", ";
			function += "lon: " + lon;
			function += " }; } ) ( window )";
			view.loadUrl("javascript:" + function);
		}
	}

	/**
	 * Holds the activity so page calls can reach its storeValue.
	 */
	public class JavaScriptInterface {
		Context context;
		PullToRefreshWebViewActivity activity;

		JavaScriptInterface(Context c, PullToRefreshWebViewActivity activity) {
			context = c;
			this.activity = activity;
		}

		// The page calls these on the web view's own thread: dialogs and web view calls go to the UI thread.
		public void checkBackNav(final String html) {
			runOnUiThread(new Runnable() { public void run() {
			// At the home hash the user is offered to quit; anywhere else the web view goes back
			// in its history.
			if(html.equals(getResources().getString(R.string.home_hash))) {
				showQuitAlertDialog();
			}else{
				rmWebView.goBack();
			}
			} });
		}

		// key#value#expires: the value may hold '#' itself
		public void storeValue(String message) {
			// The first '#' ends the key and the last one starts expires, so "k#a#b#30" stores
			// value a#b under k; a message needs at least two '#', otherwise substring throws.
			int first = message.indexOf('#'), last = message.lastIndexOf('#');
			activity.storeValue(message.substring(0, first), message.substring(first + 1, last), message.substring(last + 1));
		}

		public void toggleSlideIn(final String html) {
			runOnUiThread(new Runnable() { public void run() {
			// The showing-sigil class on the body marks the menu as open.
			if (!html.contains("showing-sigil"))
				rmWebView
						.loadUrl("javascript:window.TormeTo.SlideinMenu.show()");
			else
				rmWebView
						.loadUrl("javascript:window.TormeTo.SlideinMenu.hide()");
			} });
		}

		public void doEchoTest(final String echo) {
			runOnUiThread(new Runnable() { public void run() {
			// Echoes the text as a toast, so page script can check that the bridge answers.
			Toast toast = Toast.makeText(context, echo, Toast.LENGTH_LONG);
			toast.show();
			} });
		}
	}

	public void storeValue(String key, String value, String expires) {
		// Writes are skipped when the key starts with helpO and the value starts with [{"name";
		// any other value overwrites the key as a plain string.
		if(!(key.startsWith("helpO") && value.startsWith("[{\"name\""))){
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			// Commit the edits!
			editor.commit();
		}
	}

	

	/**
	 * Returns all lines of the body joined without line breaks, or an empty string for any status
	 * other than 200; the request blocks, so this belongs off the UI thread.
	 */
	public String getResponseText(String stringUrl) throws IOException {
		StringBuilder response = new StringBuilder();
		URL url = new URL(stringUrl);
		HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
		if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			BufferedReader input = new BufferedReader(new InputStreamReader(
					httpconn.getInputStream()), 8192);
			String strLine = null;
			while ((strLine = input.readLine()) != null) {
				response.append(strLine);
			}
			input.close();
		}
		return response.toString();
	}
	@Override
	public void onDestroy()
	{
		// Both ad views created in onCreate are released here.
		super.onDestroy();
		// You must call this method from the parent activity to make sure that ad view can clean up the resources used.
		mBannerView.onDestroy();
		mInterstitialView.onDestroy();
	}
	/**
	 * Recursively deletes the app's cache directory and ignores any failure.
	 */
	public static void trimCache(Context context) {
        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null && cacheDir.isDirectory()) {
            	deleteDir(cacheDir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth first and stops with false at the first child that cannot be deleted;
     * otherwise returns whether the directory or file itself was deleted.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
	
	@Override
    public boolean onKeyUp(int aKeyCode, KeyEvent aEvent) {
    	// Both ad views see each key-up before the default handling.
    	mBannerView.handleKeyUpEvent(aKeyCode, aEvent);
    	mInterstitialView.handleKeyUpEvent(aKeyCode, aEvent);
    	
    	return super.onKeyUp(aKeyCode, aEvent);
    }

	public void showQuitAlertDialog() {
		// ctx is this activity, so the dialog belongs to it.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
		alertDialog.setTitle(getResources().getString(R.string.dialog_title_quit));
		alertDialog.setMessage(getResources().getString(R.string.dialog_message_quit));
		alertDialog.setPositiveButton(getResources().getString(R.string.dialog_but_pos_quit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				// Quitting finishes this activity; the negative button only dismisses the dialog.
				finish();

			} 
		});
 
		alertDialog.setNegativeButton(getResources().getString(R.string.dialog_but_neg_quit),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
 
		alertDialog.show();
	}
}
