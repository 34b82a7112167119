/*
 * Reads app settings from a property-list stream handed to the XMLPropertyListConfiguration
 * superclass and exposes them through typed getters, most of which fall back to a fixed default
 * when the key is missing. Keys are passed to the superclass lookup methods as dotted paths such
 * as "Browser.VideoWidth". The dump methods are for logging: dumpKeys walks the parsed map tree,
 * and dumpValues finds the getters by reflection and logs what each one returns.
 */
package com.tormeto.android.classes;

import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PListParser extends XMLPropertyListConfiguration {

	private static final String TAG = "ExamplePListParser";
	public PListParser(InputStream in) {
		super(in);
	}

	public Integer getVersion() {
		return this.getConfigurationIntegerWithDefault("Version", 1);
	}
	
	public String getUrl() {
		return this.getConfigurationWithDefault("Url", "http://");
	}
	
	public Integer getBrowserVideoWidth() {
		return this.getConfigurationIntegerWithDefault("Browser.VideoWidth", 1280);
	}
	
	public Integer getBrowserVideoHeight() {
		return this.getConfigurationIntegerWithDefault("Browser.VideoHeight", 800);
	}
	
	public String getRating() {
		return this.getConfigurationWithDefault("Rating","G");
	}
	
	public String getSasDefault() {
		// No default here: a missing key yields whatever getConfiguration returns, and a
		// non-String value makes the cast throw ClassCastException.
		return (String)this.getConfiguration("SmartAdServerSettings.DefaultPageId");
	}

	public Object getMappedSas(String key) {
		// The key is appended to the mappings path, so key "home" looks up
		// "SmartAdServerSettings.AdsMappings.home"; because it takes a parameter, dumpValues skips
		// it.
		return this.getConfiguration("SmartAdServerSettings.AdsMappings."+key);
	}
	
	public void dumpKeys() {
		// mPlistHashMap is the parsed tree held by the superclass; the walk starts under the label
		// root.
		this.printHashKeys("root",this.mPlistHashMap);
	}
	
	/**
	 * Invokes every declared method that takes no arguments and whose name starts with "get", then logs
	 * the result. Return types other than Integer and ArrayList are cast to String. Any exception
	 * ends the whole dump. The order from getDeclaredMethods is unspecified.
	 */
	public void dumpValues() {
		try {
			// getClass gives the runtime class, so on a subclass only that subclass's own declared
			// getters are found.
			Class<?> c = this.getClass();
			Method[] methods = c.getDeclaredMethods();
			for (int i=0; i<methods.length; i++) {
				if (methods[i].getName().startsWith("get") && methods[i].getParameterTypes().length == 0) {
					if (methods[i].getReturnType() == Integer.class) {
						Log.d(TAG,methods[i].getName() + " --> " + methods[i].invoke(this));
					} else if (methods[i].getReturnType() == ArrayList.class) {
						Log.d(TAG,methods[i].getName() + " --> " + "Array");
						dumpArrayList((ArrayList<?>)methods[i].invoke(this));
					} else {
						Log.d(TAG, methods[i].getName() + " --> " +(String)methods[i].invoke(this));
					}
				}
			}
		} catch (Throwable e) { 
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs each list element on its own line with a tab indent. Strings and Integers print
	 * directly, and HashMaps print their Integer and String entries one level deeper. Every other
	 * element type or map value type is left out.
	 */
	@SuppressWarnings({ "unchecked" })
	private void dumpArrayList(ArrayList<?> arr) {
		
		Iterator<?> iter = arr.iterator();
		
		while(iter.hasNext()) { 
			Object o = iter.next();
			if (o instanceof String) {
				Log.d(TAG,"\t"+(String)o);
			} else if (o instanceof Integer) {
				Log.d(TAG,"\t"+(Integer)o);
			} else if (o instanceof HashMap<?, ?>) {
				Log.d(TAG,"\tHashMap");
				HashMap<String, Object> hash = (HashMap<String, Object>)o;
				Iterator<String> hashIter = hash.keySet().iterator();
				while (hashIter.hasNext()) {
					String key = hashIter.next();
					Object value = hash.get(key);
					if (value instanceof Integer) {
						Log.d(TAG,"\t\t "+key+" = "+(Integer)value);
					} else if (value instanceof String) {
						Log.d(TAG,"\t\t "+key+" = "+(String)value);
					}
				}
			}
		}
	}
	
	/**
	 * Logs the key set of this map under the given label, then recurses into each value that is
	 * itself a HashMap. Each nested map is labelled with its own key only, so two nested maps that
	 * share a key name look the same in the log.
	 */
	@SuppressWarnings({ "unchecked" })
	private void printHashKeys(String key, HashMap<String,Object> map) {
	    Set<String> mapKeys = map.keySet();
	    Log.d(TAG,key + " --> " + mapKeys.toString());
	    Iterator<String> keysItr = mapKeys.iterator();
	    while(keysItr.hasNext()) {
	        String mapKey = keysItr.next();
	        Object mapValue = map.get(mapKey);
	        if(mapValue instanceof HashMap<?,?>) {
	            HashMap<String,Object> subMap = (HashMap<String,Object>) mapValue;
	            printHashKeys(mapKey, subMap);
	        }
	    }
	}
}
