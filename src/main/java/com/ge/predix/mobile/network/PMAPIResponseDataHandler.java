package com.ge.predix.mobile.network;

/**
 * A response handler that also receives each chunk of body data.
 */
public interface PMAPIResponseDataHandler extends PMAPIResponseHandler {

    /**
     * Called per chunk, so one body may arrive over several calls.
     */
    void dataReturn(byte[] data);
}
