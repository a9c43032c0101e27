package com.ge.predix.mobile.core;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Base of the stream handlers the URLStreamProtocolHandlerFactory hands out.
 */
abstract class SDKStreamHandler extends URLStreamHandler {

    // These URLs keep the JDK's own http and https handlers, and a URL made relative to one of them
    // reuses its handler. This class loads with the first handler object, which exists before the
    // factory that serves it is installed JVM-wide.
    static final URL HTTP_NETWORK_URL = networkURL("http://localhost/");
    static final URL HTTPS_NETWORK_URL = networkURL("https://localhost/");

    /**
     * A fixed, well-formed spec cannot fail. The checked exception is wrapped so this can run in a
     * static initializer.
     */
    private static URL networkURL(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Subclasses return the connection for each URL the factory routes to them.
     */
    @Override
    public abstract URLConnection openConnection(URL url) throws IOException;
}
