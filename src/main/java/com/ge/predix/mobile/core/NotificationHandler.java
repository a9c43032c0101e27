package com.ge.predix.mobile.core;

/**
 * Keeps the web app's subscriptions: a JS function per notification name.
 */
public interface NotificationHandler {
    public void registerSubscriber(String notificationName, String jsFunc);

    /**
     * Returns false when nothing was registered under the name.
     */
    public boolean unregisterSubscriber(String notificationName);
}
