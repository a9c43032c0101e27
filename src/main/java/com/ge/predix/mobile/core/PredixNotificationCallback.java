package com.ge.predix.mobile.core;

import com.ge.predix.mobile.enums.NotificationError;

import org.json.JSONArray;

/**
 * Answer of a PredixLocalNotificationManager call: on success the notifications concerned, on
 * failure the error.
 */
public interface PredixNotificationCallback {
    /**
     * success is boxed. Check it for null before unboxing.
     */
    public void onComplete(Boolean success, NotificationError error, JSONArray notifications);
}
