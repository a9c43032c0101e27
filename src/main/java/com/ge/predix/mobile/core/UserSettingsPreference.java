package com.ge.predix.mobile.core;

import java.util.Map;

/**
 * Meant to be injected as a Provider interface to get user preferences
 */
public interface UserSettingsPreference {
	/**Gets the user's preference for the designated key value
	 * @param key The key of the user preference
	 * @return The value of the user preference key if found, otherwise null
	 */
	public Object getPreference(String key);

	/**Tells the system to keep the user preference with the designated key value and data
	 * @param key The key to store the user preference data
	 * @param value for this key
	 */
	public void setPreference(String key, Object value);

	/** Deletes the user preference for this key
	 * @param key The key of the user preference
	 */
	public void deletePreference(String key);

	/** Gets all the stored user preferences
	 * @return
	 * Map of all the user preferences
	 */
	Map<String, Object> getAllPreferences();

	/** Deletes all user preferences
	 */
	public void deleteAllPreferences();
}
