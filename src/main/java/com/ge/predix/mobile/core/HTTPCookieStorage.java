/*
 * Adapts a java.net CookieManager to the CookieStorage contract and installs it as the JVM-wide
 * default CookieHandler, so connections made through java.net read and write the same store these
 * methods query. Lookups by name scan every stored cookie case-insensitively. Lookups by URL go
 * String to URL to URI; a parse failure is logged and yields an empty list or empty string instead
 * of an exception. Session cookies can be removed for one URL or across the whole store.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.CookieStorage;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class HTTPCookieStorage implements CookieStorage {

	/**
	 * The same manager passed to CookieHandler.setDefault, so cookies from any java.net request
	 * land here.
	 */
	protected final CookieManager cookieManager;

	public HTTPCookieStorage() {
		//TODO How to customize the CookiePolicy to avoid taking accepting ALL cookies?
		this(new CookieManager());
		// Runs after the delegating constructor has installed the manager as default, but it is
		// the same object, so the accept-all policy still applies to the installed handler.
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
	}

	public HTTPCookieStorage( CookieManager cookieManager) {
		if (cookieManager == null) {
			throw new RuntimeException("Manager can not be null!");
		}
		this.cookieManager = cookieManager;
		// Process-wide: each new instance replaces the handler installed by any earlier one.
		CookieHandler.setDefault(cookieManager);
	}

	@Override
	public List<HttpCookie> getCookiesByName(final String name) {
		List<HttpCookie> allCookies = cookieManager.getCookieStore().getCookies();
		// The filtered iterator is copied into a new list, so callers get a snapshot rather than a
		// live view.
		return Lists.newArrayList(Iterators.filter(allCookies.iterator(), new Predicate<HttpCookie>() {
			@Override
			public boolean apply(HttpCookie input) {
				// Case-insensitive, so "SESSION" matches a cookie named "session"; a null name
				// matches nothing and gives an empty list.
				return input.getName().equalsIgnoreCase(name);
			}
		}));
	}

	@Override
	public List<HttpCookie> getCookiesForURL(String url) {
		try {
			return this.getCookiesForURL(new URL(url));
		} catch (MalformedURLException e) {
			PredixSDKLogger.error(this.getClass().getName(), "Invalid URL: " + e.getMessage());
		}
		// Reached only when the string could not be parsed as a URL.
		return new ArrayList<HttpCookie>();
	}

	@Override
	public List<HttpCookie> getCookiesForURL(URL url) {
		// A null URL, or one that fails URI conversion, yields an empty list.
		if(url != null)
		{
			try {
				return this.cookieManager.getCookieStore().get(url.toURI());
			} catch (URISyntaxException e) {
				PredixSDKLogger.error(this.getClass().getName(), "Invalid URI: " + e.getMessage());
			}
		}
		return new ArrayList<HttpCookie>();
	}

	@Override
	public String getCookiesAsStringForURL(String url) {
		try {
			return this.getCookiesAsStringForURL(new URL(url));
		} catch (MalformedURLException e) {
			PredixSDKLogger.error(this.getClass().getName(), "Invalid URL: " + e.getMessage());
		}
		return "";
	}

	@Override
	public String getCookiesAsStringForURL(URL url) {
		List<HttpCookie> listOfCookies = this.getCookiesForURL(url);
		StringBuilder stringBuilder = new StringBuilder();
		for (HttpCookie cookie : listOfCookies) {
			// Every cookie is followed by a comma, including the last: cookies a=1 and b=2 give
			// "a=1,b=2,", and no cookies give "".
			stringBuilder.append(cookie.toString()).append(",");
		}
		return stringBuilder.toString();
	}

	@Override
	public void deleteSessionCookies(String url) {
		try {
			this.deleteSessionCookies(new URL(url));
		} catch (MalformedURLException e) {
			PredixSDKLogger.error(this.getClass().getName(),
					"Invalid URL: " + e.getMessage());
		}
	}

	@Override
	public void deleteSessionCookies(URL forURL) {
		List<HttpCookie> cookies = getCookiesForURL(forURL);
		for (HttpCookie cookie : cookies) {
			// Any negative max age counts as a session cookie here, meaning no expiry was set.
			if (cookie.getMaxAge()<0) {
				try {
					// A null URL never reaches this call, because getCookiesForURL then returns an
					// empty list and the loop does not run.
					cookieManager.getCookieStore().remove(forURL.toURI(), cookie);
				} catch (URISyntaxException e) {
					PredixSDKLogger.error(this.getClass().getName(), "Invalid URI", e);
				}
			}
		}
	}

	@Override
	public void clearSessionCookies() {
		CookieStore cookieStore = cookieManager.getCookieStore();
		// Copied first so removals from the store cannot disturb the loop over its cookies.
		List<HttpCookie> cookies = new ArrayList<>(cookieStore.getCookies());
		for (HttpCookie httpCookie : cookies) {
			if(isSessionCookie(httpCookie)) {
				cookieStore.remove(buildURI(httpCookie), httpCookie);
			}
		}
	}

	@Override
	public List<HttpCookie> getCookies() {
		return cookieManager.getCookieStore().getCookies();
	}

	private URI buildURI(HttpCookie httpCookie) {
		URI uri = null;
		try {
			uri = new URI("http://" + httpCookie.getDomain() + "/" + (httpCookie.getPath() != null ? httpCookie.getPath() : ""));
		} catch (URISyntaxException e) {
			PredixSDKLogger.error(this, "Error while creating URI.", e);
		}
		return uri;
	}

	private boolean isSessionCookie(HttpCookie cookie) {
		// Only exactly -1 counts here, unlike the broader negative test in deleteSessionCookies.
		return cookie.getMaxAge() == -1;
	}
}
