package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.enums.MemoryNotificationLevel;
import com.ge.predix.mobile.platform.NotificationBase;

/**
 * LowMemoryNotification's payload will contain {@link MemoryNotificationLevel}
 */
public class LowMemoryNotification extends NotificationBase<MemoryNotificationLevel> {

	
	/**
	 * Create a notification for memory at a given level
	 */
	public LowMemoryNotification(MemoryNotificationLevel level) {
		// The level passed in becomes the payload, with no default value.
		super(level);
	}

	@Override
	public String getName() {
		return "LowMemoryNotification";
	}

}
