package com.ge.predix.mobile.core;

import java.util.Map;

/**
 * Provides additional version information from the application.
 */
public interface VersionAddendumProvider {
	/**
	 * Returned entries map string keys to string values.
	 */
	public Map<String, String> getVersionAddendum();
}
