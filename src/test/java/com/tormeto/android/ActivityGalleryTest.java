/*
 * Tests the gallery screen against a local HttpServer that acts as both the portal and the picture
 * host. It answers by the end of the request URI: a JSON of three or one pictures, a 404, a
 * dropped connection, or PNGs whose width tells which picture was fetched. Results arrive
 * asynchronously, so await idles the main looper and polls until a condition holds. Every test
 * first opens gallery 4711 and waits until its caption reads "Bild 1 von 3".
 */
package com.tormeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tormeto.android.classes.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The portal's gallery JSON and the pictures come from a server on 127.0.0.1, the JSON through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class ActivityGalleryTest {

	private HttpServer server;
	private String pics;
	private ActivityController<ActivityGallery> controller;
	private ActivityGallery gallery;

	@Before
	public void openGallery() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back for pics and for the
		// proxy port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pics = "http://127.0.0.1:" + server.getAddress().getPort() + "/pics/";
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			// Throwing in the handler ends the exchange with no response, which gives the
			// dropped-connection case.
			if (uri.endsWith("gallery=4714")) {
				throw new IOException("connection dropped");
			}
			// For /pics/bigN.png the width is 5 plus the digit at index 9, so big0 is 5 wide and
			// big1 is 6. Any other /pics/ file, such as a small one, is 4 wide, and unknown paths
			// get null and a 404.
			byte[] body = uri.endsWith("gallery=4711") ? page(3) : uri.endsWith("gallery=4712") ? page(1)
					: uri.startsWith("/pics/big") ? picture(5 + uri.charAt(9) - '0') : uri.startsWith("/pics/") ? picture(4) : null;
			// big2.png breaks off after its first bytes
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length + (uri.endsWith("big2.png") ? 9 : 0));
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		// The proxy routes the app's requests for the portal's absolute URLs to this server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Set before the activity is built, so its loading task runs synchronously as it starts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = open("4711");
		gallery = controller.get();
		// The caption shows once the JSON has loaded, so every test starts with three pictures and
		// the first one selected.
		await(() -> "Bild 1 von 3".equals(text(R.id.item)));
	}

	private static ActivityController<ActivityGallery> open(String id) {
		return Robolectric.buildActivity(ActivityGallery.class, new Intent().putExtra("galleryid", id)).setup();
	}

	/** The portal's JSON for a gallery of the given number of pictures. */
	private byte[] page(int pictures) throws IOException {
		// page(2) yields {"t":"Stadtfest","p":[{…},{…}]}, where each u points through its url
		// parameter at bigN.png and each tu at smallN.png, both URL-encoded.
		StringBuilder json = new StringBuilder("{\"t\":\"Stadtfest\",\"p\":[");
		for (int i = 0; i < pictures; i++) {
			json.append(i > 0 ? "," : "").append("{\"u\":\"http://www.news-portal.example/img.php?w=800&url=")
					.append(URLEncoder.encode(pics + "big" + i + ".png", "UTF-8"))
					.append("\",\"tu\":\"http://www.news-portal.example/img.php?w=80&url=")
					.append(URLEncoder.encode(pics + "small" + i + ".png", "UTF-8")).append("\"}");
		}
		return json.append("]}").toString().getBytes("UTF-8");
	}

	@After
	public void stopServer() {
		// Clearing the proxy keeps later tests from sending requests to a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times with 20 ms sleeps, about 10 seconds, and idles the main looper
		// each time so posted results apply before the check.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** A PNG picture of the given width: big0.png is 5 pixels wide, big1.png 6 and so on. */
	private static byte[] picture(int width) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Height is always 3; only the width varies, and it identifies the picture.
		Bitmap.createBitmap(width, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	private String text(int id) {
		return ((TextView) gallery.findViewById(id)).getText().toString();
	}

	private static int shownWidth(View view) {
		// Reads the width of the bitmap the ImageView shows, which tells which picture or
		// placeholder is on screen.
		return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void showsTheSelectedPictureFromTheCache() throws Exception {
		// cache files are named after the JSON's "url" parameter, each '/' made '+'
		String cached = "http:++127.0.0.1:" + server.getAddress().getPort() + "+pics+";
		File cache = gallery.getCacheDir();
		// Showing the gallery must cache both big pictures and thumbnails under their derived
		// names.
		await(() -> new File(cache, cached + "big0.png").exists() && new File(cache, cached + "small2.png").exists());
		// A width of 5 means big0.png, the first picture, is the one shown.
		await(() -> shownWidth(((Gallery) gallery.findViewById(R.id.gallery)).getSelectedView()) == 5);
		// a download that breaks off leaves nothing under the cached name
		((Gallery) gallery.findViewById(R.id.gallery)).setSelection(2);
		// The failed download is logged under ImageDownload, yet no file may remain under big2's
		// cached name.
		await(() -> ShadowLog.getLogsForTag("ImageDownload").stream().anyMatch(log -> log.msg.endsWith("big2.png"))
				&& !new File(cache, cached + "big2.png").exists());
	}

	@Test
	public void aSmallerGalleryOpenedNextStartsAtItsFirstPicture() throws Exception {
		// Moving to the second picture before closing checks that this position isn't carried into
		// a gallery with fewer pictures.
		gallery.findViewById(R.id.next).performClick();
		controller.pause().stop().destroy();
		gallery = open("4712").get();
		await(() -> "Bild 1 von 1".equals(text(R.id.item)));
	}

	@Test
	public void aGalleryThatCannotBeLoadedSaysSo() throws Exception {
		// the portal answers 404, then drops the connection
		ActivityGallery missing = open("4713").get();
		// The toast count is cumulative, so each failure must add exactly one.
		await(() -> ShadowToast.shownToastCount() == 1);
		ActivityGallery dropped = open("4714").get();
		await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Galerie konnte nicht geladen werden", ShadowToast.getTextOfLatestToast());
		// Neither failure may leave its progress dialog showing.
		assertFalse(missing.progressDialog.isShowing() || dropped.progressDialog.isShowing());
	}

	@Test
	public void nextAndPreviousStopAtTheEnds() {
		// Three clicks from the first picture would pass the last one; the caption must stop at 3
		// of 3.
		for (int i = 0; i < 3; i++) {
			gallery.findViewById(R.id.next).performClick();
		}
		assertEquals("Bild 3 von 3", text(R.id.item));
		for (int i = 0; i < 3; i++) {
			gallery.findViewById(R.id.previous).performClick();
		}
		assertEquals("Bild 1 von 3", text(R.id.item));
	}

	@Test
	public void aTapTogglesTheBarsAndFullScreen() {
		Gallery pictures = (Gallery) gallery.findViewById(R.id.gallery);
		pictures.performItemClick(pictures.getSelectedView(), 0, 0);
		assertEquals(View.GONE, gallery.findViewById(R.id.top_bar).getVisibility());
		assertEquals(View.GONE, gallery.findViewById(R.id.bottom_bar).getVisibility());
		// One tap hides both bars and sets the window's full-screen flag; the next tap must undo
		// both.
		assertTrue((gallery.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		pictures.performItemClick(pictures.getSelectedView(), 0, 0);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.top_bar).getVisibility());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.bottom_bar).getVisibility());
		assertEquals(0, gallery.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void allOpensTheThumbnailsAndACellItsPicture() throws Exception {
		gallery.findViewById(R.id.all).performClick();
		// The thumbnails activity is started for a result. The test builds it from that intent and
		// later hands its result back by hand.
		ShadowActivity.IntentForResult forResult = shadowOf(gallery).getNextStartedActivityForResult();
		Activity thumbs = Robolectric.buildActivity(ActivityGalleryThumbs.class, forResult.intent).setup().get();
		GridView grid = (GridView) thumbs.findViewById(R.id.gallery);
		assertEquals(3, grid.getAdapter().getCount());
		// cells are tagged with the MD5 of their URL, every byte in two digits
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.alterFileName(""));
		String small0 = URLEncoder.encode(pics + "small0.png", "UTF-8");
		// The first Showing line must carry the thumbnail URL built from the URL-encoded
		// small0.png, with size, crop and position parameters.
		assertEquals("Image 0 http://thumbs.example/?maxw=100&maxh=100&url=" + small0 + "&crop=1&pos=Center",
				ShadowLog.getLogsForTag("Showing").get(0).msg);
		// the thumbnail service can't be reached here: the cells keep their placeholder
		await(() -> ShadowLog.getLogsForTag("ImageDownload").size() >= 3);
		// 32 is the placeholder's width, which stays because the thumbnail service gets no answer.
		assertEquals(32, shownWidth(grid.getChildAt(0)));
		// Tapping the third cell must finish the thumbnails with a result that selects picture 3.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertTrue(thumbs.isFinishing());
		shadowOf(gallery).receiveResult(forResult.intent, shadowOf(thumbs).getResultCode(), shadowOf(thumbs).getResultIntent());
		assertEquals("Bild 3 von 3", text(R.id.item));
	}

	@Test
	public void downloadSavesThePictureOnScreen() throws Exception {
		gallery.findViewById(R.id.next).performClick();
		shadowOf(gallery).clickMenuItem(R.id.menu_gallery_download);
		shadowOf(Looper.getMainLooper()).idle();
		// The picture must be saved in a folder named after the app under external storage, as the
		// only file there.
		File folder = new File(Environment.getExternalStorageDirectory(), gallery.getString(R.string.app_name));
		assertEquals("Bild wurde in " + folder + " gespeichert", ShadowToast.getTextOfLatestToast());
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		// picture(6) is big1.png, the one shown after a single next, and the saved copy must match
		// it byte for byte.
		assertTrue(Arrays.equals(picture(6), Files.readAllBytes(saved[0].toPath())));
	}
}
