package com.ge.predix.mobile.core;

/**
 * Receives the result of a TouchID validation.
 */
public interface TouchIDCallback {

    /**
     * Both flags come back, so check supported before reading isOwner.
     */
    void onComplete(boolean supported, boolean isOwner, String message);
}
