package com.ge.predix.mobile.core;

/**
 * Biometric check that the user is the owner of the device.
 */
public interface TouchID {

    boolean isSupported();

    String getSupportedReason();

    /**
     * The result arrives in the callback, not as a return value.
     */
    void validate(String prompt, TouchIDCallback callback);
}
