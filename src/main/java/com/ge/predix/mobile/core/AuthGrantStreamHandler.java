/*
 * Passes each opened URL to the browser authentication as a redirect, then returns an
 * AuthGrantURLConnection for it.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthentication;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

class AuthGrantStreamHandler extends SDKStreamHandler {
	private final BrowserAuthentication browserAuthentication;

	AuthGrantStreamHandler(BrowserAuthentication browserAuthentication) {
		this.browserAuthentication = browserAuthentication;
	}

	@Override
	public URLConnection openConnection(URL url) throws IOException {
		// The redirect is delivered before the connection is built, so the authentication sees the
		// URL even if the returned connection is never read.
		browserAuthentication.receiveRedirect(url);
		return new AuthGrantURLConnection(url);
	}

	public BrowserAuthentication getBrowserAuthentication() {
		return browserAuthentication;
	}

}
