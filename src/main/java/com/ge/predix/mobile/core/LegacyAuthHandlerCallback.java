/*
 * Passes auth handler callbacks on to BrowserAuthentication: redirect URLs are parsed and handed
 * over so it can decide whether they complete authentication, and reported errors cancel the
 * authentication in progress.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthentication;
import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implementation of the AuthHandlerCallback to complete the legacy
 * authentication process.
 *
 */
@Deprecated
class LegacyAuthHandlerCallback implements AuthHandlerCallback {
	/**
	 * Must be set before either callback runs; if it is null, both methods throw
	 * NullPointerException.
	 */
	BrowserAuthentication browserAuthentication;

	@Override
	public Boolean urlIsAuthenticateRedirect(String redirectURL) {
		// A null or malformed URL is never treated as the authentication redirect.
		if (redirectURL == null) {
			return false;
		}
		try {
			return browserAuthentication.receiveRedirect(new URL(redirectURL));
		} catch (MalformedURLException e) {
			PredixSDKLogger.error(this, "Error using legacy authentication, URL is not correct!", e);
		}
		return false;
	}

	@Override
	public void authenticationEncounteredError(String msg) {
		browserAuthentication.cancelAuthentication();
	}

}
