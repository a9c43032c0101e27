package com.ge.predix.mobile.core;

import org.json.JSONObject;

/**
 * Schedules local notifications for the web app; the host supplies the real one. Every method
 * answers through the callback.
 */
public interface PredixLocalNotificationManager {
    /**
     * Scheduling details travel in the JSON object. The scheduled notification, or an error, comes
     * back in the callback.
     */
    public void scheduleNotification(JSONObject notification, PredixNotificationCallback notificationCallback);

    /**
     * The notification carries the "notificationId" to cancel.
     */
    public void cancelNotification(JSONObject notification, PredixNotificationCallback notificationCallback);

    /**
     * Takes no notification object, because every scheduled notification is cancelled.
     */
    public void cancelAllNotifications(PredixNotificationCallback notificationCallback);

    /**
     * The scheduled notifications arrive in the callback's notifications array.
     */
    public void getNotifications(PredixNotificationCallback notificationCallback);
}
