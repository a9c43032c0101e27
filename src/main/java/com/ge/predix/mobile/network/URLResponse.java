/*
 * Holds an HTTP-style response: a boxed status code, a byte-array body, a map of header lists and
 * a body stream. With the no-argument constructor, bytes given to setBodyAsString or appendBody
 * are also written to an internal URLOutputStream that bodyInputStream reads, so a consumer can
 * read the body while it is filled, and close ends that stream. Setting the status keeps a
 * status-line header in step, and a 304 clears the stored body. Content-Type and Content-Length
 * are added lazily by the first getHeaders call.
 */
package com.ge.predix.mobile.network;

import com.ge.predix.mobile.enums.HTTPHeader;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.PredixConstants;
import com.ge.predix.mobile.util.ListUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * URLResponse is the interface for getting a response to a {@link URLRequest}.
 *
 */
public class URLResponse {

	/**
	 * Boxed so it can be null; statusCode() unboxes it and throws NullPointerException when it is
	 * null.
	 */
	private Integer statusCode;
	private byte[] data;
	private Map<String, List<String>> headers;
	private InputStream inputStream;
	/**
	 * Created for every instance; the constructors that run the no-argument one connect it to
	 * bodyInputStream, but with the three-argument constructor writes land here while
	 * bodyInputStream returns the caller's stream.
	 */
	private URLOutputStream outputStream = new URLOutputStream();
	private boolean isOpen = true;
	/**
	 * Only stored and returned; setBodyAsString and body() convert with the platform default
	 * charset instead.
	 */
	private String encoding = "UTF-8";

	public URLResponse() {
		try {
			// The input stream reads from the output stream's buffer, so bytes written by
			// writeDataToStream become readable through bodyInputStream.
			initialize(new URLInputStream(outputStream), HttpURLConnection.HTTP_OK, new HashMap<String, List<String>>());
		} catch (Exception e) {
			PredixSDKLogger.error(this, "Could not establish output stream for the given response.", e);
		}
	}

	public URLResponse(InputStream inputStream, int statusCode, Map<String, List<String>> headers) {
		// Copied so later changes do not reach the caller's map; a null map makes the
		// LinkedHashMap constructor throw.
		initialize(inputStream, statusCode, new LinkedHashMap<String, List<String>>(headers));
	}

	private void initialize(InputStream inputStream, int statusCode, Map<String, List<String>> headers) {
		this.inputStream = inputStream;
		// The map is in place before the status is set, so it keeps the status-line header.
		this.headers = headers;
		setStatusCode(statusCode);
		addHeader(HTTPHeader.Server.getValue(), Collections.singletonList("PredixMobile"));
	}

	/**
	 * The copy shares the original's body array rather than cloning it. Its own stream starts empty.
	 * Reading the original's headers first fills in its Content-Type and Content-Length.
	 */
	public URLResponse(URLResponse original) {
		this();
		if (original == null) {
			return;
		}
		// Assigned directly, not through setStatusCode, so the status-line header comes only from
		// the original's headers copied below.
		statusCode = original.statusCode;
		data = original.data;
		// Replaces the map built by this(), Server entry included, with a copy of the original's.
		setHeaders(original.getHeaders());
	}

	public int statusCode() {
		return statusCode;
	}

	public String statusPhrase() {
		return getStatusString(statusCode());
	}

	public String contentType() {
		// getHeaders adds a Content-Type when none exists, so the Text fallback is reached only
		// when that header maps to null or an empty list.
		final List<String> contentTypes = getHeaders().get(HTTPHeader.ContentType.getValue());
		if (contentTypes != null && contentTypes.size() > 0) {
			return contentTypes.get(0);
		} else {
			return ContentType.Text.toString();
		}
	}

	public String encoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
		// Removing first moves the status line to the end of an insertion-ordered map; e.g. 404
		// gives HTTP/1.1 404 Not Found.
		removeHeader(HTTPHeader.Null.getValue());
		addHeader(HTTPHeader.Null.getValue(), Collections.singletonList("HTTP/1.1 " + getStatusString(statusCode)));
		// The null check keeps statusCode() from unboxing null; a 304 empties the stored body but
		// not what the stream already holds.
		if (statusCode != null && statusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
			emptyTheBody();
		}
	}

	private void emptyTheBody() {
		data = new byte[0];
	}

	public InputStream bodyInputStream() {
		return this.inputStream;
	}

	private String getStatusString(Integer statusCode) {
		// The prefix is built before the null check, so null yields null ??? while the switch uses
		// -1; unlisted codes such as 304 also end in ???.
		String prefix = "" + statusCode + " ";
		if (statusCode == null) {
			statusCode = -1;
		}
		switch (statusCode.intValue()) {
			case HttpURLConnection.HTTP_OK:
				return prefix + "OK";
			case HttpURLConnection.HTTP_CREATED:
				return prefix + "Created";
			case HttpURLConnection.HTTP_ACCEPTED:
				return prefix + "Accepted";
			case HttpURLConnection.HTTP_MOVED_TEMP:
				return prefix + "Found";
			case HttpURLConnection.HTTP_BAD_REQUEST:
				return prefix + "Bad Request";
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				return prefix + "Unauthorized";
			case HttpURLConnection.HTTP_FORBIDDEN:
				return prefix + "Forbidden";
			case HttpURLConnection.HTTP_NOT_FOUND:
				return prefix + "Not Found";
			case HttpURLConnection.HTTP_BAD_METHOD:
				return prefix + "Method Not Allowed";
			case HttpURLConnection.HTTP_CONFLICT:
				return prefix + "Conflict";
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				return prefix + "Internal Server Error";
			case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
				return prefix + "Gateway Timeout";
			case HttpURLConnection.HTTP_VERSION:
				return prefix + "HTTP Version Not Supported";
			case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
				return prefix + "Not Implemented";
			case PredixConstants.HTTP.TEMPORARY_REDIRECT:
				return prefix + "Temporary Redirect";
			default:
				return prefix + "???";
		}
	}

	public void setBodyAsJson(JSONObject jsonObject) {
		// A null object leaves the body untouched, whereas setBodyAsString(byte[]) with null
		// empties it.
		if (jsonObject != null) {
			setBodyAsString(jsonObject.toString());
		}
	}

	public void setBodyAsMap(Map map) {
		setBodyAsJson(new JSONObject(map));
	}

	public void setBodyAsString(String body) {
		if (body != null) {
			setBodyAsString(body.getBytes());
		}
	}

	public void setBodyAsString(byte[] body) {
		// Under 304 or for a null body the stored body becomes an empty array; otherwise the
		// caller's array is kept without copying.
		if (statusCode() == HttpURLConnection.HTTP_NOT_MODIFIED || body == null) {
			emptyTheBody();
		} else {
			this.data = body;
		}
		// The stored body is replaced, but the bytes are written to the stream after whatever was
		// written there before.
		if (this.data != null) {
			writeDataToStream(this.data);
		}
	}

	/**
	 * Returns a new array, never the caller's; null when both are empty or null, e.g. [1,2] and
	 * [3] give [1,2,3], null and [] give null.
	 */
	private byte[] concatByteArrays(byte[] array1, byte[] array2) {
		final int length1 = array1 == null ? 0 : array1.length;
		final int length2 = array2 == null ? 0 : array2.length;
		if (length1 == 0 && length2 == 0) {
			return null;
		} else if (length1 == 0) {
			return array2.clone();
		} else if (length2 == 0) {
			return array1.clone();
		}
		final byte[] returnArray = new byte[length1 + length2];
		System.arraycopy(array1, 0, returnArray, 0, length1);
		System.arraycopy(array2, 0, returnArray, length1, length2);
		return returnArray;
	}

	public void appendBody(byte[] body) {
		// Unlike setBodyAsString this ignores a 304 status, and only the appended bytes go to the
		// stream.
		this.data = concatByteArrays(this.data, body);
		writeDataToStream(body);
	}

	private void writeDataToStream(byte[] body) {
		if (body == null) {
			return;
		}
		try {
			this.outputStream.write(body);
			this.outputStream.flush();
		} catch (IOException e) {
			PredixSDKLogger.error(this, "Could not write data to stream!  Exception: " + e.getLocalizedMessage(), e);
		}
	}

	public String body() {
		if (this.data == null) return null;
		return new String(this.data);
	}

	public byte[] bodyAsData() {
		return data;
	}

	public JSONObject bodyAsJson() {
		final String body = this.body();
		if (body == null) {
			return null;
		}
		// JSONObject's constructor throws on text that is not a JSON object, which getHeaders uses
		// to choose the content type.
		return new JSONObject(body);
	}

	/**
	 * Content-Type and Content-Length need to be explicitly set for the response to have correct
	 * headers.
	 */
	public Map<String, List<String>> getHeaders() {
		// Each header is added only when absent and never recomputed, so a body changed after the
		// first call keeps the earlier values; equals reads the field directly, so calling this
		// can change equality.
		if (!containsHeader(HTTPHeader.ContentType.getValue())) {
			boolean isJson;
			try {
				// A null body or any parse failure means text; e.g. the body {"a":1} gets the JSON
				// type and length 7.
				isJson = bodyAsJson() != null;
			} catch (Exception e) {
				isJson = false;
			}
			setContentType(isJson ? ContentType.JSON : ContentType.Text);
		}
		if (!containsHeader(HTTPHeader.ContentLength.getValue())) {
			setContentLength(this.data);
		}
		return headers;
	}

	public Map<String, String> getFlatHeaders() {
		Map<String, List<String>> allHeaders = getHeaders();
		if (allHeaders == null) {
			return null;
		}
		final Map<String, String> returnMap = new HashMap<String, String>(allHeaders.size());
		for (String key : allHeaders.keySet()) {
			// Each list is joined with a comma; the returned map cannot be modified.
			returnMap.put(key, ListUtil.separateListByDelimiter(allHeaders.get(key), ","));
		}
		return Collections.unmodifiableMap(returnMap);
	}

	public void addHeader(String key, List<String> value) {
		if (headers == null) {
			headers = new HashMap<String, List<String>>();
		}
		headers.put(key, value);
	}

	public void addHeaders(Map<String, List<String>> moreHeaders) {
		if (headers == null) {
			headers = new HashMap<String, List<String>>();
		}
		headers.putAll(moreHeaders);
	}

	void removeHeader(String keyToRemove) {
		if (keyToRemove == null || headers == null) {
			return;
		}
		this.headers.remove(keyToRemove);
	}

	/**
	 * HashMap is unordered and there are cases where we need the response header to be a
	 * LinkedHashMap.
	 * 
	 * @param newHeaders {@link Map} of header names to their values
	 */
	public void setHeaders(Map<String, List<String>> newHeaders) {
		// The LinkedHashMap copy keeps the given order and is detached from the caller's map,
		// though the value lists are shared; status line and Server entry are not re-added.
		if (newHeaders == null) {
			this.headers = new LinkedHashMap<String, List<String>>();
		} else {
			this.headers = new LinkedHashMap<String, List<String>>(newHeaders);
		}
	}

	private boolean containsHeader(String key) {
		if (headers == null)
			return false;
		else
			return headers.containsKey(key);
	}

	public JSONArray bodyAsJsonArray() {
		return new JSONArray(this.body());
	}

	public void close() {
		this.isOpen = false;
		// Flush and close failures are logged, not thrown; a URLInputStream on this stream returns
		// -1 only once it reports closed and its buffer is empty, polling each second until then.
		try {
			this.outputStream.flush();
		} catch (IOException e) {
			PredixSDKLogger.warning(this, "Could not flush stream!", e);
		}
		try {
			this.outputStream.close();
		} catch (Exception e) {
			PredixSDKLogger.error(this, "Failed to close response output stream.  Stream may think there is more data when the connection is closed.", e);
		}
	}

	public boolean isOpen() {
		return this.isOpen;
	}

	/**
	 * Sets the Content-Length
	 * 
	 * @param data {@link byte[]} The byte[] that will be inserted into the response.
	 */
	private void setContentLength(byte[] data) {
		final int length = data == null ? 0 : data.length;
		addHeader(HTTPHeader.ContentLength.getValue(), Collections.singletonList(length + ""));
	}

	/**
	 * Sets the Content-Type
	 * 
	 * @param contentType {@link ContentType}
	 */
	private void setContentType(ContentType contentType) {
		addHeader(HTTPHeader.ContentType.getValue(), Collections.singletonList(contentType.toString()));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof URLResponse)) { return false; }
		URLResponse other = (URLResponse) obj;
		if ( (   this.statusCode     == null       && other.statusCode     != null ) || (   this.statusCode != null      && !this.statusCode.equals(other.statusCode) ) ) return false;
		if ( (   this.headers        == null       && other.headers        != null ) || (   this.headers    != null      && !this.headers.equals(other.headers)      ) ) return false;
		// Body bytes compare by content; streams and encoding take no part in equality or the
		// hash.
		if ( (   Arrays.equals(data, other.data)  == false                           ) ) return false;
		if ( ( this.isOpen == other.isOpen  ) == false                               ) return false;
        return true;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {this.statusCode, this.headers, Arrays.hashCode(this.data), this.isOpen});
	}
}
