package com.ge.predix.mobile.network;

/**
 * Receives a service's response once its status and headers are set, and again when the request is
 * complete.
 */
public interface PMAPIResponseHandler {

    void responseReturn(URLResponse response);

    /**
     * Called after responseReturn, once the request is complete.
     */
    void requestComplete(URLResponse response);
}
