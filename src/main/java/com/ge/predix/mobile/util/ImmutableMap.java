/*
 * Collects alternating keys and values into a HashMap, then returns it wrapped as unmodifiable.
 */
package com.ge.predix.mobile.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds an unmodifiable map from alternating keys and values.
 */
public class ImmutableMap<K, V> {

	@SuppressWarnings("unchecked")
	public Map<K, V> of(Object... keysAndValues) {
		Map<K, V> map = new HashMap<K, V>();
		// The i + 1 bound drops a trailing key that has no value, and a repeated key keeps its
		// last value.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
		}
		return Collections.unmodifiableMap(map);
	}
}
