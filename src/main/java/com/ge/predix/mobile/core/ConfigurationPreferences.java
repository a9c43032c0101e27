/*
 * Declares a key-value preference store: read, write and delete single entries or all entries,
 * bulk-merge a map, and supply default values.
 */
package com.ge.predix.mobile.core;

import java.util.Map;

public interface ConfigurationPreferences {

  public Object getPreference(String property);

  public void setPreference(String property, Object value);

  public void deletePreference(String property);

  public Map<String, Object> getAllPreferences();

  public void deleteAllPreferences();

  public void putAll(Map<String, Object> newPreferences);

  public void setDefaults(Map<String, Object> newPreferences);
}
