/*
 * Supplies a new URLStreamHandler for one registered scheme per request.
 */
package com.ge.predix.mobile.core;

import java.net.URLStreamHandler;

public interface URLSchemeAllocator {
    URLStreamHandler createStreamHandler();
}
