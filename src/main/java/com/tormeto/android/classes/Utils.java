/*
 * Collects static helpers for HTTP fetches, small parsing and string transforms, and image
 * caching. Images are cached in the app cache dir under the URL with every slash turned into a
 * plus, the name alterImageName produces. loadImageFromWeb checks isImageDownloaded, downloads on
 * a miss, then decodes the file with loadImageFile and decodeFile on the UI thread. Downloads run
 * on the calling thread while view changes go through runOnUiThread, so callers are expected to
 * run them off the UI thread. The download, XML and image helpers log failures and return null,
 * empty or false instead of throwing.
 */
package com.tormeto.android.classes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Utils {

	/***
	 * Get data from url - create a HTTP GET request and read resulting xml / json
	 * 
	 * @param url - String of requested URL
	 * @return String - xml / json of fetched data
	 */
	public static String getResponseText(String url) throws IOException {

		StringBuilder response = new StringBuilder();
		URL apiURL = new URL(url);
		HttpURLConnection httpconn = (HttpURLConnection)apiURL.openConnection();
		// Any status other than 200 returns an empty string without reading the body. readLine
		// drops line breaks, so a multi-line body comes back as one joined line.
		if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			BufferedReader input = new BufferedReader(new InputStreamReader(
					httpconn.getInputStream()),
					8192);
			String strLine = null;
			while ((strLine = input.readLine()) != null) {
				response.append(strLine);
			}
			input.close();
		}

		return response.toString();
	}

	public static String[] getArrayFromJsonString(String array) {
		// Expects a flat array such as ["a","b"]: the brackets are cut, the quotes removed and the
		// rest split on commas into a and b. Commas inside values also split, "[]" yields one
		// empty string, and input shorter than two chars throws StringIndexOutOfBoundsException.
		String tempString = array.substring(1, array.length()-1);	// delete first and last chars

		tempString = tempString.replaceAll("\"", "");							// 1. replace all " chars
		String[] keyAttributes = tempString.split(",");						// 2. create array of key attributes
		return keyAttributes;
	}

	public static Document XMLfromString(String xml){

		// doc stays null when any of the three catches below fires, so callers must check for a
		// null Document.
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities where the parser supports switching them off
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);

		} catch (ParserConfigurationException e) {
			System.out.println("XML parse error: " + e.getMessage());
			
		} catch (SAXException e) {
			System.out.println("Wrong XML file structure: " + e.getMessage());
		} catch (IOException e) {
			System.out.println("I/O exeption: " + e.getMessage());
		}

		// return DOM
		return doc;
	}

	public static String getSasMapping(String filterJson, Document xmlDom) {

		String url = new String();

		return url;
	}
	
	public static String[] castObjToStrArr(Object[] src) {
		// A null element is copied as null; any non-String element throws ClassCastException.
		String[] target = new String[src.length];
    	for (int i=0; i<src.length; i++) {
    		target[i] = (String)src[i];
    	}
    	return target;
	}

	public static String getSmallPhoto(String url, int maxImageSize, boolean crop) {

		StringBuilder sb = new StringBuilder();
		try {
			// For maxImageSize 200 the query begins ?maxw=200&maxh=200&url= followed by the UTF-8
			// encoded source URL. If encoding fails, the url value is left off but the rest is
			// still built.
			sb.append("http://thumbs.example/").
				append("?maxw="+maxImageSize+"&maxh="+maxImageSize+"&url=").
				append(URLEncoder.encode(url, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("getSmallPhoto","Cannot urlencode url",e);
		}
		
		if (crop) {
			sb.append("&crop=1&pos=Center");
		}
		
		return sb.toString();
	}
	
	public static String alterFileName(String url) {
		// The image cache below is keyed by alterImageName, not by this hash.
		return md5(url);
	}

	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that charset.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0x100 | (0xFF & messageDigest[i])).substring(1));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable.
		return "";
	}
	
	public static void progressiveLoad(
			final Activity act, 
			final ImageView im, 
			final String urlThumb, 
			final String urlFull, 
			final View loader) {
		
		// Only urlFull is loaded, so the call has the same threading needs as loadImageFromWeb.
		loadImageFromWeb(act, im, urlFull, loader);
	}

	public static void loadImageFromWeb(final Activity act, final ImageView im, String url, final View loader) {
		final String imageFile = alterImageName(url);
		
		boolean downloaded = false;
		
		// Shows the loader right away, before the cache check, so it also appears briefly on a
		// cache hit.
		if (loader != null) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loader.setVisibility(View.VISIBLE);
				}
			});
		}
		
		// A hit skips the network entirely and goes straight to display.
		if( isImageDownloaded(act, url)) {
			downloaded = true;
		} else {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse resp;
			// The file is written at its final cache name, the same path isImageDownloaded tests,
			// so a partial file would look like a cache hit on the next call.
			File cached = new File(act.getCacheDir().getAbsolutePath()+"/"+imageFile);
			BufferedInputStream in = null;
			FileOutputStream fos = null;
			try {
				resp = httpclient.execute(httpget);
				in = new BufferedInputStream(resp.getEntity().getContent(),8192);
				fos = new FileOutputStream(cached);
				int count = 0;
				byte buffer[] = new byte[8192];
				while ((count = in.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
					if (loader != null) {
						// Shows the loader again if it was hidden while bytes are still arriving.
						if (loader.getVisibility() != View.VISIBLE) {
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loader.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				}
				fos.close();
				in.close();
				// Set only after both streams closed without error; the finally block reads it.
				downloaded = true;
			} catch (ClientProtocolException e) {
				Log.e("ImageDownload","ClientProtocolException "+url, e);
			} catch (IOException e) {
				Log.e("ImageDownload","IOException "+url, e);
			} catch (Exception e) {
				Log.e("ImageDownload","Exception "+url, e);
			} finally {
				// a broken download leaves no file under the cached name
				closeQuietly(fos, in);
				if (!downloaded) {
					cached.delete();
				}
			}
		} 
		// Copied to a final local so the Runnable below can capture it.
		final boolean dlded = downloaded;
		// view image immediately 
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() { 
				// The bitmap is decoded on the UI thread inside loadImageFile. The loader is
				// hidden whether or not an image was shown.
				if (dlded && im != null) {
					Utils.loadImageFile(act, im, imageFile);
				}
				if (loader != null) {
					loader.setVisibility(View.GONE);
				}
			}
		});		
	}

	public static boolean loadImageFile(Context ctx, ImageView image, String imageFile) {
		boolean loaded = false;
		try {
			// A leading slash means an absolute path, and anything else is a name in the cache
			// dir. An empty name throws StringIndexOutOfBoundsException here, which the catch
			// turns into false.
			if (imageFile.charAt(0) != '/') {
				image.setImageBitmap(decodeFile(new File(ctx.
						getCacheDir().getAbsolutePath()+"/"+imageFile)));
			} else {
				image.setImageBitmap(decodeFile(new File(imageFile)));
			}
			loaded = true;
		} catch (Exception e) {
			Log.e("ImageDownload","The article image "+imageFile+" doesn't exist when it should exist?",e);
		}
		return loaded;
	}
	
	private static Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels, so the sample
			// size can be picked before the real decode.
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			// Halves while both halved sides stay at least 320, doubling scale each time. For
			// example, 1280x800 gives 640x400 and scale 2.
			while (true) {
				if (width_tmp / 2 >= 320 && height_tmp / 2 >= 320) {
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				} else {
					break;
				}
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// inSampleSize takes the power of two found above; a side under 640, as in 600x2000,
			// keeps scale 1 and a full-size decode.
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();

		} catch (IOException e) {
		}
		// Null when either pass hits an IOException, including a missing file.
		return b;
	}
	
	public static String alterImageName(String url) {
		StringBuffer sb = new StringBuffer(url);
		int index=-1;
		while ((index=sb.indexOf("/"))>=0) {
			sb.replace(index, index+1, "+");
		}
		return sb.toString();
	}
	
	public static boolean isImageDownloaded(Context ctx, String url) {
		String image = alterImageName(url);
		File test = new File(ctx.getCacheDir().getAbsolutePath()+"/"+image);
		// Checks existence only; the file's contents are not checked.
		return test.exists();
	}
	
	public static void downloadPicture(String url, File localFile) {
		
		// Same streaming copy as loadImageFromWeb, but to a file the caller chooses and with no
		// loader or cache naming. Errors are only logged.
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		HttpResponse resp;
		BufferedInputStream in = null;
		FileOutputStream fos = null;
		try {
			resp = httpclient.execute(httpget);
			in = new BufferedInputStream(resp.getEntity().getContent(),8192);
			fos = new FileOutputStream(localFile);
			
			int count = 0;
			byte buffer[] = new byte[8192];
			while ((count = in.read(buffer)) != -1) {
				fos.write(buffer, 0, count);
			}
			fos.close();
			in.close();
		} catch (ClientProtocolException e) {
			Log.e("ImageDownload","ClientProtocolException "+url, e);
		} catch (IOException e) {
			Log.e("ImageDownload","IOException "+url, e);
		} catch (Exception e) {
			Log.e("ImageDownload","Exception "+url, e);
		} finally {
			closeQuietly(fos, in);
		}
	}

	private static void closeQuietly(Closeable... streams) {
		// Skips nulls and swallows close errors, so the finally blocks can call it whether the
		// streams were never opened or already closed in the try.
		for (Closeable stream : streams) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
}
