package com.ge.predix.mobile.services;

import org.json.JSONObject;

/**
 * Answer of a ProximityManager call: the reading on success, the reason on failure.
 */
public interface ProximityCallback {
    /**
     * On failure, response is null and errorMsg holds the reason.
     */
    void onComplete(boolean success, JSONObject response, String errorMsg);
}
