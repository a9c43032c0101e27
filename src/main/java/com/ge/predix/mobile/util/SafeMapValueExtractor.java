package com.ge.predix.mobile.util;

import java.util.Map;

/**
 * Reads map values of an expected type: a missing map, key or a value of another type gives null.
 */
public class SafeMapValueExtractor {

	private final Map map;

	public SafeMapValueExtractor(Map map) {
		this.map = map;
	}

	public Object get(Object key, Class<?> type) {
		if (map == null) {
			return null;
		}
		Object value = map.get(key);
		// isInstance is false for null, so a missing key and a null value both give null.
		return type.isInstance(value) ? value : null;
	}
}
