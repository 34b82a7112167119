/*
 * The constructor parses the whole stream once, recursing through parseValue, and stores the
 * result in mPlistHashMap; the getters then walk that map along a dotted key. A parse failure, or
 * a root that isn't a dict, leaves the map empty, so every lookup returns null or the caller's
 * default. Tags other than dict, array and integer come back as their text.
 */
package com.tormeto.android.classes;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an XML property list (dict, array, string, integer) into HashMap, ArrayList, String and
 * Integer. Keys are paths through nested dictionaries joined by dots, for example
 * "Browser.VideoWidth".
 */
public class XMLPropertyListConfiguration {

	protected HashMap<String, Object> mPlistHashMap = new HashMap<String, Object>();

	@SuppressWarnings("unchecked")
	public XMLPropertyListConfiguration(InputStream in) {
		try {
			Element plist = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement();
			// The plist element's first child may be a whitespace text node, so the first element
			// child is found by skipping non-element nodes.
			Element root = nextElement(plist.getFirstChild());
			if (root != null && root.getTagName().equals("dict")) {
				mPlistHashMap = (HashMap<String, Object>) parseValue(root);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the node itself if it is an element, otherwise its first following sibling that is
	 * one, or null when there is none. This skips text and comments between tags.
	 */
	private static Element nextElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static Object parseValue(Element e) {
		String tag = e.getTagName();
		if (tag.equals("dict")) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			// A dict's children alternate key and value. Each step takes a key, then the next
			// element as its value, then the element after that as the next key. A trailing key
			// with no value ends the loop, and a repeated key overwrites the earlier entry.
			for (Element key = nextElement(e.getFirstChild()); key != null;) {
				Element value = nextElement(key.getNextSibling());
				if (value == null) {
					break;
				}
				// The key's text is used as it is, without trimming.
				dict.put(key.getTextContent(), parseValue(value));
				key = nextElement(value.getNextSibling());
			}
			return dict;
		} else if (tag.equals("array")) {
			ArrayList<Object> array = new ArrayList<Object>();
			for (Element item = nextElement(e.getFirstChild()); item != null; item = nextElement(item.getNextSibling())) {
				array.add(parseValue(item));
			}
			return array;
		} else if (tag.equals("integer")) {
			// Surrounding whitespace is trimmed. Text that isn't a decimal int throws
			// NumberFormatException, and the constructor's catch then leaves the map empty.
			return Integer.valueOf(e.getTextContent().trim());
		}
		// String, and any other tag such as real or true, returns its raw text content.
		return e.getTextContent();
	}

	/** The value at the dotted path, or null where a part of it is missing. */
	public Object getConfiguration(String key) {
		Object value = mPlistHashMap;
		// For "Browser.VideoWidth" the walk reads "Browser" from the root map, then "VideoWidth"
		// from that map. A missing part, or a non-map partway along, gives null.
		for (String part : key.split("\\.")) {
			if (!(value instanceof HashMap<?, ?>)) {
				return null;
			}
			value = ((HashMap<?, ?>) value).get(part);
		}
		return value;
	}

	public String getConfigurationWithDefault(String key, String defaultValue) {
		Object value = getConfiguration(key);
		// A present value of another type, such as an Integer, throws ClassCastException instead
		// of giving the default.
		return value == null ? defaultValue : (String) value;
	}

	public Integer getConfigurationIntegerWithDefault(String key, Integer defaultValue) {
		Object value = getConfiguration(key);
		return value == null ? defaultValue : (Integer) value;
	}
}
