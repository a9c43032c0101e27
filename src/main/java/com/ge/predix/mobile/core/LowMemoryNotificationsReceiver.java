/*
 * Receiver for low-memory events at a given notification level.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.enums.MemoryNotificationLevel;

public interface LowMemoryNotificationsReceiver {
    void onLowMemory(MemoryNotificationLevel level);
}
