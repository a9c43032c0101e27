package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.enums.DiskSpaceNotificationType;
import com.ge.predix.mobile.platform.NotificationBase;

/**
 * DiskSpaceNotification's payload will contain {@link DiskSpaceNotificationType}
 */
public class DiskSpaceNotification extends NotificationBase<DiskSpaceNotificationType> {

	
	/**
	 * Create a notification for diskspace at a low level
	 */
	public DiskSpaceNotification() {
		// A no-argument notification always reports the LOW level.
		this(DiskSpaceNotificationType.LOW);
	}

	public DiskSpaceNotification(DiskSpaceNotificationType level) {
		super(level);
	}

	@Override
	public String getName() {
		return "DiskSpaceNotification";
	}
}
