package com.ge.predix.mobile.enums;

import java.util.Locale;

/**
 * HTTP request methods.
 */
public enum RequestMethod {
	GET, POST, PUT, DELETE, OPTIONS, HEAD, PATCH;

	/**
	 * The method of the given name in any case, or null for an unknown or missing name.
	 */
	public static RequestMethod fromString(String method) {
		if (method == null) {
			return null;
		}
		try {
			// Trimmed and upper-cased with Locale.ROOT, so " post " gives POST whatever the
			// default locale is.
			return valueOf(method.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
