/*
 * Declares the cookie store the platform uses: look up stored HTTP cookies by name or by URL,
 * either as a list or as one string, remove session cookies, and list all cookies.
 */
package com.ge.predix.mobile.platform;

import java.net.HttpCookie;
import java.net.URL;
import java.util.List;

public interface CookieStorage {
	public List<HttpCookie> getCookiesByName(String name);

	public List<HttpCookie> getCookiesForURL(String urlString);

	public List<HttpCookie> getCookiesForURL(URL url);

	public String getCookiesAsStringForURL(String urlString);

	public String getCookiesAsStringForURL(URL url);

	public void deleteSessionCookies(String urlString);

	public void deleteSessionCookies(URL url);
	
	public void clearSessionCookies();
	
	public List<HttpCookie> getCookies();

}
