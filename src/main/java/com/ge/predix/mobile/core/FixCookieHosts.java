/*
 * Wraps another CookieStore. URIs passed in are first rewritten by CookieStoreManager.getFixedURI,
 * while cookie domains and URIs coming out have each "underscorefix--predix" turned back into "_".
 * removeAll passes straight through.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

class FixCookieHosts implements CookieStore {
	
	private final CookieStore cookieStore;
	
	FixCookieHosts(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	@Override
	public void add(URI uri, HttpCookie cookie) {
		cookieStore.add(CookieStoreManager.getFixedURI(uri), cookie);
		
	}

	@Override
	public List<HttpCookie> get(URI uri) {
		return this.fixCookieDomain(cookieStore.get(CookieStoreManager.getFixedURI(uri)));
	}

	@Override
	public List<HttpCookie> getCookies() {
		return this.fixCookieDomain(cookieStore.getCookies());
	}

	@Override
	public List<URI> getURIs() {
		List<URI> uris = cookieStore.getURIs();
		List<URI> returnUris = new ArrayList<URI>(uris.size());
		for (URI uri: uris) {
			try {
				returnUris.add(new URI(fixString(uri.toString())));
			}catch(URISyntaxException e) {
				PredixSDKLogger.error(this, "Error while adding uri to list.", e);
				returnUris.add(uri);
			}
		}
		return returnUris;
	}

	@Override
	public boolean remove(URI uri, HttpCookie cookie) {
		return cookieStore.remove(CookieStoreManager.getFixedURI(uri), cookie);
	}

	@Override
	public boolean removeAll() {
		return cookieStore.removeAll();
	}
	
	/**
	 * Sets the domain on each cookie object the wrapped store returned and collects them in a new
	 * list; a null list stays null.
	 */
	private List<HttpCookie> fixCookieDomain(List<HttpCookie> cookies) {
		if (cookies == null) return null;
		List<HttpCookie> returnCookies = new ArrayList<HttpCookie>(cookies.size());
		for (HttpCookie cookie: cookies) {
			cookie.setDomain(this.fixString(cookie.getDomain()));
			returnCookies.add(cookie);
		}
		return returnCookies;
	}
	
	private String fixString(String string) {
		if (string == null) return null;
		// For example, "myunderscorefix--predixhost" becomes "my_host"; a string without the
		// marker comes back unchanged.
		if (string.contains("underscorefix--predix")) return string.replace("underscorefix--predix", "_");
		return string;
	}
	
}
