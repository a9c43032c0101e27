package com.ge.predix.mobile.core;

import com.ge.predix.mobile.serviceFoundation.ServiceRouter;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Once the factory is installed this handler serves every http URL of the JVM: the API host goes
 * to the service router, every other host to the network.
 */
class HTTPURLStreamHandler extends SDKStreamHandler {

    private final ServiceRouter serviceRouter;

    HTTPURLStreamHandler(ServiceRouter serviceRouter) {
        this.serviceRouter = serviceRouter;
    }

    @Override
    public URLConnection openConnection(URL url) throws IOException {
        // The host is compared case-insensitively. A URL without a host gets false here and goes
        // to the network.
        if (PredixMobileConfiguration.API_HOST.equalsIgnoreCase(url.getHost())) {
            return new PMAPIURLConnection(url, serviceRouter);
        }
        return new HttpURLConnectionFacade(url);
    }

    @Override
    protected int getDefaultPort() {
        // Used when an http URL names no port.
        return 80;
    }
}
