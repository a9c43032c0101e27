package com.ge.predix.mobile.core;

/**
 * Base of the connection watchers. While listening, the watcher is registered on the notification
 * bus, so its subscribers (for example the start after sign-in) are called.
 */
public abstract class ReachabilityManager {

    public void startListening() {
        // Registers this instance on the bus. stopListening must be called on the same instance to
        // unregister it.
        NotificationBus.defaultInstance().registerListener(this);
    }

    public void stopListening() {
        NotificationBus.defaultInstance().unRegisterListener(this);
    }
}
