/*
 * Builds a mutable map with text keys from alternating keys and values.
 */
package com.ge.predix.mobile.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a map from alternating keys and values.
 */
public class MapUtil {

	private final Map<String, Object> map = new HashMap<String, Object>();

	public MapUtil(Object... keysAndValues) {
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			// String.valueOf turns a null key into the text null, and the loop bound drops a final
			// key that has no value.
			map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
	}

	public Map<String, Object> asMap() {
		return map;
	}
}
