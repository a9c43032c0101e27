package com.ge.predix.mobile.services;

import javax.inject.Inject;

/**
 * A JVM has no proximity sensor, so every call answers its callback with failure and the reason.
 */
public class ProximityManager {

    static final String NOT_SUPPORTED_REASON = "Proximity sensor not supported";

    @Inject
    public ProximityManager() {
    }

    public void getProximity(ProximityCallback proximityCallback) {
        // Answers on the calling thread, before getProximity returns.
        proximityCallback.onComplete(false, null, NOT_SUPPORTED_REASON);
    }

    public void stopProximity(ProximityCallback proximityCallback) {
        // Stopping fails the same way, since there is nothing to stop.
        proximityCallback.onComplete(false, null, NOT_SUPPORTED_REASON);
    }
}
