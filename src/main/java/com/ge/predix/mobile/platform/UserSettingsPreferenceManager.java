/*
 * Implements user setting preferences by passing each read, write and delete to the
 * ConfigurationFileManager given at construction. IOExceptions from reads and writes are logged
 * and swallowed, so callers get null or nothing back instead of an exception. Deletes call the
 * manager directly, without a catch.
 */
package com.ge.predix.mobile.platform;

import com.ge.predix.mobile.core.UserSettingsPreference;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.util.ConfigurationFileManager;

import java.io.IOException;
import java.util.Map;

public class UserSettingsPreferenceManager implements UserSettingsPreference {
	private ConfigurationFileManager configurationFileManager;

	public UserSettingsPreferenceManager(ConfigurationFileManager configurationFileManager) {
		this.configurationFileManager = configurationFileManager;
	}

	@Override
	public Object getPreference(String key) {
		// Stays null when the read throws, so callers can't tell a failed read from a null stored
		// value.
		Object value = null;

		try {
			value = this.configurationFileManager.read(key);
		} catch (IOException ex) {
			PredixSDKLogger.error(this, "Error while getting a value for key: " + key, ex);

		}
		return value;
	}

	@Override
	public void setPreference(String key, Object value) {
		try {
			// The false argument is passed as is; its meaning is set by
			// ConfigurationFileManager.write.
			this.configurationFileManager.write(key, false, value);
		} catch (IOException e) {
			PredixSDKLogger.error(this, e.getLocalizedMessage());
		}
	}

	@Override
	public void deletePreference(String key) {
		this.configurationFileManager.delete(key);
	}

	@Override
	public Map<String, Object> getAllPreferences() {
		// If reading fails, this returns null, not an empty map, so callers must check for null.
		Map<String, Object> values = null;
		try {
			values = this.configurationFileManager.getAllKeysValues();

		} catch (IOException ex) {
			PredixSDKLogger.error(this, ex.getLocalizedMessage());
		}
		return values;
	}

	@Override
	public void deleteAllPreferences() {
		this.configurationFileManager.deleteAllValues();
	}

}
