package com.ge.predix.mobile.core;

/**
 * Starts and stops delivery of bus notifications to the web app, and tells whether a name has a
 * subscriber.
 */
public interface NotifyServiceManagerController {
    public void startNotificationsCapture();

    public void stopNotificationsCapture();

    public boolean hasListenerForName(String name);
}
