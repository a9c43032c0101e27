/*
 * Handles https URLs as the http handler does, sending the API host to the router, but with
 * default port 443.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.serviceFoundation.ServiceRouter;

/**
 * The https counterpart of HTTPURLStreamHandler.
 */
class HTTPSURLStreamHandler extends HTTPURLStreamHandler {

    HTTPSURLStreamHandler(ServiceRouter serviceRouter) {
        super(serviceRouter);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
