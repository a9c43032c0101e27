package com.ge.predix.mobile.core;

import com.ge.predix.mobile.platform.NotificationBase;
import com.ge.predix.mobile.platform.NotificationSender;

import java.util.HashMap;
import java.util.Map;

/**
 * DocumentChangeNotificationBus
 *
 * <p>
 *
 * Passes a document's changes to the notification bus: each change posts a notification named as
 * given (the name the notify service subscriber is registered under), carrying the document's
 * properties.
 */
public class DocumentChangeNotificationBus implements DBManager.DBDocChangedMapCallback {

    private final String notificationName;
    private final NotificationSender notificationSender;

    public DocumentChangeNotificationBus(String notificationName, NotificationSender notificationSender) {
        this.notificationName = notificationName;
        this.notificationSender = notificationSender;
    }

    @Override
    public void onComplete(Boolean success, Map<? extends String, ?> map) {
        // The properties are copied into a new HashMap to fit the notification's Map<String,
        // Object> type. success is ignored, so every call posts a notification.
        notificationSender.postNotification(new NotificationBase<Map<String, Object>>(new HashMap<String, Object>(map)) {
            @Override
            public String getName() {
                // Every notification from this instance has the same name, so subscribers tell
                // documents apart by their properties.
                return notificationName;
            }
        });
    }
}
