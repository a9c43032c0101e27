package com.ge.predix.mobile.core;

/**
 * Told when the device data has been wiped.
 */
public interface WipeDeviceDataCallback {

    void onComplete(boolean success);
}
