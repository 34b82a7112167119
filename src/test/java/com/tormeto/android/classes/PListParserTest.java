/*
 * Parses an in-memory property-list document through PListParser and checks that its getters read
 * values from nested dictionaries, fall back to fixed defaults when a key is missing, and return
 * mapped lists as raw collections.
 */
package com.tormeto.android.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class PListParserTest {

	private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
			+ "<key>Version</key><integer>3</integer>"
			+ "<key>Browser</key><dict><key>VideoWidth</key><integer>640</integer></dict>"
			+ "<key>SmartAdServerSettings</key><dict><key>AdsMappings</key><dict><key>home</key>"
			+ "<array><dict><key>from</key><string>home</string><key>to</key><string>7</string></dict></array>"
			+ "</dict></dict></dict></plist>";

	@Test
	public void readsDottedPathsWithTheirDefaults() {
		PListParser pp = new PListParser(new ByteArrayInputStream(PLIST.getBytes()));
		assertEquals(Integer.valueOf(3), pp.getVersion());
		assertEquals(Integer.valueOf(640), pp.getBrowserVideoWidth());
		// VideoHeight is absent from the Browser dict, so the expected 800 can only come from a
		// default.
		assertEquals(Integer.valueOf(800), pp.getBrowserVideoHeight());
		assertEquals("http://", pp.getUrl());
		assertNull(pp.getSasDefault());
		// Version holds an integer, not a dict, so walking on to Major must give null rather than
		// throw.
		assertNull(pp.getConfiguration("Version.Major"));
		HashMap<?, ?> mapping = (HashMap<?, ?>) ((ArrayList<?>) pp.getMappedSas("home")).get(0);
		assertEquals("home 7", mapping.get("from") + " " + mapping.get("to"));
	}
}
