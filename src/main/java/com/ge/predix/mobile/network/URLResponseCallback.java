package com.ge.predix.mobile.network;

/**
 * Receives the response to a request handed to the database router.
 */
public interface URLResponseCallback {

    /**
     * A single method, so a lambda can serve as the callback.
     */
    void onResponseReady(URLResponse response);
}
