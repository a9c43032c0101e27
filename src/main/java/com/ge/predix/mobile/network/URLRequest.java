package com.ge.predix.mobile.network;

import com.ge.predix.mobile.enums.RequestMethod;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to a service: url, method, headers and raw body.
 */
public class URLRequest {

    private final URL url;
    private final RequestMethod method;
    private final Map<String, List<String>> headers;
    private final String body;
    private byte[] bodyBytes;

    public URLRequest(String url, String method) throws MalformedURLException {
        // Starts with an empty, mutable header map and no body.
        this(new URL(url), RequestMethod.fromString(method), new HashMap<String, List<String>>(), (String) null);
    }

    public URLRequest(URL url, RequestMethod method, Map<String, List<String>> headers, String body) {
        this.url = url;
        this.method = method;
        // The map is kept, not copied, so the caller's later changes show here.
        this.headers = headers;
        this.body = body;
    }

    /**
     * A body of bytes as sent, such as an attachment; rawBody is its UTF-8 text.
     */
    public URLRequest(URL url, RequestMethod method, Map<String, List<String>> headers, byte[] body) {
        this(url, method, headers, body == null ? null : new String(body, StandardCharsets.UTF_8));
        // Set after delegating, so rawBodyBytes returns these exact bytes, even ones that are not
        // valid UTF-8.
        this.bodyBytes = body;
    }

    public URL url() {
        return url;
    }

    public RequestMethod method() {
        return method;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String rawBody() {
        return body;
    }

    /**
     * The body's bytes: those given, else the UTF-8 bytes of the text body, or null when absent.
     */
    public byte[] rawBodyBytes() {
        // A text body is encoded on every call, so each call returns a new array.
        return bodyBytes != null || body == null ? bodyBytes : body.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * An empty, missing or non-JSON body gives an empty JSONObject.
     */
    public JSONObject bodyAsJsonObject() {
        if (body == null || body.length() == 0) {
            return new JSONObject();
        }
        try {
            // A JSON array or any other top-level value also throws here and gives an empty
            // object.
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The values of the named header, ignoring case, or null when absent.
     */
    public List<String> headerValue(String name) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // When keys differ only in case, the first one found wins; name must not be null.
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * URLs are compared by their text: URL.equals would resolve host names.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof URLRequest)) {
            return false;
        }
        URLRequest other = (URLRequest) obj;
        return Arrays.equals(fields(), other.fields());
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal requests hash alike.
        return Arrays.hashCode(fields());
    }

    private Object[] fields() {
        // Only the text body takes part; bodyBytes is not compared.
        return new Object[] {url == null ? null : url.toExternalForm(), method, headers, body};
    }

    @Override
    public String toString() {
        return "URLRequest " + method + " " + url + " headers: " + headers + " body: " + body;
    }
}
