package com.ge.predix.mobile.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * The connection of an authentication-scheme URL. The redirect has already been handed over when
 * it is made, so it connects nowhere and reads empty.
 */
class AuthGrantURLConnection extends URLConnection {

    AuthGrantURLConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() {
        // Only sets the flag and touches no network, so it never throws.
        connected = true;
    }

    @Override
    public InputStream getInputStream() {
        // A new empty stream on each call, so every reader sees end of stream at once.
        return new ByteArrayInputStream(new byte[0]);
    }
}
