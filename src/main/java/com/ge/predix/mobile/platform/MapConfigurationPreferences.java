/*
 * Keeps configuration preferences in a private HashMap that is built from an optional starting
 * map. Reads and writes go straight to that map, while getAllPreferences returns a separate map,
 * so callers can't add or remove stored entries through it.
 */
package com.ge.predix.mobile.platform;

import com.ge.predix.mobile.core.ConfigurationPreferences;

import java.util.HashMap;
import java.util.Map;

public class MapConfigurationPreferences implements ConfigurationPreferences {

	private final Map<String, Object> preferences;

	public MapConfigurationPreferences() {
		this(null);
	}


	public MapConfigurationPreferences(Map<String, Object> properties) {
		// A null argument gives an empty preference set instead of a NullPointerException.
		if (properties == null) {
			properties = new HashMap<String, Object>();
		}
		// Create a instance-level copy of the provided map:
		this.preferences = new HashMap<String, Object>(properties);
	}


	@Override
	public Object getPreference(String key) {
		return preferences.get(key);
	}


	@Override
	public void setPreference(String key, Object pref) {
		preferences.put(key, pref);
	}


	@Override
	public void deletePreference(String key) {
		preferences.remove(key);
	}


	@Override
	public Map<String, Object> getAllPreferences() {
		// This is a shallow copy: adding or removing keys in the result doesn't touch the stored
		// map, but the value objects are shared.
		return new HashMap<String, Object>(preferences);
	}


	@Override
	public void deleteAllPreferences() {
		preferences.clear();
	}

	@Override
	public void putAll(Map<String, Object> props) {
		// A null map is ignored; otherwise later entries overwrite existing keys.
		if (props == null) {
			return;
		}
		this.preferences.putAll(props);
	}


	@Override
	public void setDefaults(Map<String, Object> defaults) {
		for (Map.Entry<String, Object> eachEntry : defaults.entrySet()) {
			// Only missing keys are filled, so values already set win over defaults. A null
			// defaults map throws NullPointerException.
			if (!preferences.containsKey(eachEntry.getKey())) {
				preferences.put(String.valueOf(eachEntry.getKey()), 
						eachEntry.getValue());
			}
		}
	}


	@Override
	public String toString() {
		return preferences.toString();
	}

}
