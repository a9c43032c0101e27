/*
 * Supplies a stream handler whose opened connections are HttpURLConnectionFacade objects wrapping
 * the given URL.
 */
package com.ge.predix.mobile.core;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

class BasicStreamHandler extends SDKStreamHandler {

    @Override
    public URLConnection openConnection(URL url) throws IOException {
        return new HttpURLConnectionFacade(url);
    }
}
