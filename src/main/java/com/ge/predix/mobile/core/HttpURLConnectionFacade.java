/*
 * Holds one wrapped JDK connection, opened but not yet connected in the constructor, and forwards
 * each overridden member to it, so request settings and response data live there. Members not
 * overridden here read this object's own inherited fields, which the forwarding never sets, so a
 * new setting must be forwarded as well or it never reaches the network.
 */
package com.ge.predix.mobile.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A real network connection for a URL whose handler is one of ours. It forwards to the JDK's own
 * http(s) connection for the same address (https for https URLs, http otherwise), which uses
 * CookieHandler.getDefault() and the default SSL settings.
 */
class HttpURLConnectionFacade extends HttpURLConnection {

    private final HttpURLConnection connection;

    HttpURLConnectionFacade(URL url) throws IOException {
        super(url);
        URL networkURL = "https".equalsIgnoreCase(url.getProtocol())
                ? SDKStreamHandler.HTTPS_NETWORK_URL : SDKStreamHandler.HTTP_NETWORK_URL;
        connection = (HttpURLConnection) new URL(networkURL, "//" + url.getAuthority() + url.getFile()).openConnection();
    }

    @Override
    public void connect() throws IOException {
        // Only the wrapped connection connects; this object's inherited connected flag stays
        // false.
        connection.connect();
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // Like the other setters, this must come before the wrapped connection connects, because
        // the JDK connection refuses these changes once connected.
        connection.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        connection.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    @Override
    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return connection.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        connection.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        connection.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    /**
     * Only one streaming mode may be chosen, and only before connecting; the JDK connection throws
     * if the other mode is already set.
     */
    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        connection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Connects if needed; on an error status the JDK throws here, and the body is then read
        // from getErrorStream.
        return connection.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // Null when the server sent no error response.
        return connection.getErrorStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        // Connects if needed; returns -1 when the reply is not valid HTTP.
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    /**
     * In the JDK's http connection, index 0 is the status line, and its key is null.
     */
    @Override
    public String getHeaderField(int n) {
        return connection.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return connection.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }
}
