package com.ge.predix.mobile.network;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A URL query parser for reading query parameters and adding new ones if needed.
 *
 */
public class URLQueryParser {

	Map<String, String> queryMap = new LinkedHashMap<String, String>();
	private URI uri;

	public URLQueryParser(URL url) throws URISyntaxException {
		this(url == null ? null : url.toURI());
	}

	public URLQueryParser(String queryString) throws URISyntaxException {
		this(new URI(queryString));
	}

	/**
	 * A null URI leaves the map empty and uri null, so url() builds from "" and returns null.
	 */
	public URLQueryParser(URI uri) {
		if (uri == null) {
			return;
		}
		final String host = uri.getHost();
		String baseURL = uri.getScheme() + "://" + (host == null ? "" : host) + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + uri.getPath();
		try {
			this.uri = new URI(baseURL);
		} catch (Exception e) {
			this.uri = uri;
		}
		parseQueryStringIntoMap(uri.getRawQuery());
	}

	public Map<String, String> queryParametersAsMap() {
		return Collections.unmodifiableMap(queryMap);
	}

	public String getValueForParameter(String parameter) {
		return queryMap.get(parameter);
	}

	public URL url() {
		StringBuilder url = new StringBuilder(urlString());
		// The map keeps insertion order, so parameters are written back in the order they were
		// first added.
		Map<String, String> copiedMap = new LinkedHashMap<String, String>(queryMap);
		String[] keys = copiedMap.keySet().toArray(new String[copiedMap.size()]);
		boolean needsQuestionMark = keys.length > 0;
		if (needsQuestionMark) {
			url.append("?");
		}
		for (int count = 0; count < keys.length; count++) {
			String key = keys[count];
			String val = copiedMap.get(key);
			url.append(key);
			// An empty value writes the key alone, so {a="", b="2"} gives "?a&b=2". Values are
			// appended without encoding.
			if (val != null && val.length() > 0) {
				url.append("=").append(val);
			}
			if (count + 1 != keys.length) {
				url.append("&");
			}
		}

		try {
			return new URL(url.toString());
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URI uri() throws URISyntaxException {
		return url().toURI();
	}

	public String toString() {
		return queryMap.toString();
	}

	/**
	 * Adds a query parameter and assigns a value to it.
	 * 
	 * @param parameter {@link String}
	 * @param value {@link String}
	 */
	public void addQueryParameter(String parameter, String value) {
		// A null value is stored as "". A parameter containing "=" is split at its first "=".
		addQueryPartToMap(parameter + "=" + (value == null ? "" : value), false);
	}

	/**
	 * Takes the passed in query string and parses it through into meaningful key/values for
	 * future reference.
	 * 
	 * @param query
	 */
	private void parseQueryStringIntoMap(String query) {
		if (query == null) {
			return;
		}
		String[] queryParts = query.split("&");
		findIndividualQueryParts(queryParts);
	}

	/**
	 * Iterates through an array of raw query parameters and sends each one to
	 * addQueryPartToMap(String, boolean) for storage, decoded there after the split at "=", so an
	 * encoded "&" or "=" stays in its key or value.
	 * @param queryParts {@link String}[]
	 */
	private void findIndividualQueryParts(final String[] queryParts) {
		if (queryParts == null) { return; }
		for (String part : queryParts) { addQueryPartToMap(part, true); }
	}

	/**
	 * Parses a String formatted in >>> key=value... and puts it into
	 * the SDK's map.
	 * @param queryPart {@link String} maybe be in the format "something=something"
	 * @param encoded true when the key and value are still percent-encoded, as in a raw query
	 */
	private void addQueryPartToMap(String queryPart, boolean encoded) {
		// Parts without "=" are dropped, e.g. "flag" in "flag&a=1". The limit of 2 keeps later "="
		// in the value, so "t=a=b" maps t to "a=b". For a repeated key the last value wins and the
		// first position is kept.
		if (queryPart == null || !queryPart.contains("=")) {
			return;
		}
		String[] split = queryPart.split("=", 2);
		if (split.length > 0) {
			String value = split.length > 1 ? split[1] : "";
			queryMap.put(encoded ? decode(split[0]) : split[0], encoded ? decode(value) : value);
		}
	}

	/**
	 * Decodes percent escapes as UTF-8, as URI.getQuery() does; a "+" stays a "+".
	 */
	private static String decode(String raw) {
		try {
			return URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return raw;
		}
	}

	/**
	 * Returns the {@link URI}'s {@link String} representation if it exists, otherwise it returns
	 * the empty string.
	 */
	private String urlString() {
		return uri != null ? uri.toString() : "";
	}
}
