package com.ge.predix.mobile.platform;

import java.net.URI;

/**
 * The host's handler of URLs with a custom scheme, opened through the openurl service.
 */
public interface CustomSchemeHandler {

	/**
	 * Answers whether openURLScheme can take this URI's scheme.
	 */
	boolean canHandleURLScheme(URI uri);

	void openURLScheme(URI uri);
}
