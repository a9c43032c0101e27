package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.platform.NotificationBase;

/**
 * Posted when replication starts again after a pause for errors. Carries no payload.
 */
public class ReplicationResumeNotification extends NotificationBase<Void> {

	@Override
	public String getName() {
		// Subscribers match this literal name. Renaming it stops them from receiving the
		// notification.
		return "ReplicationResumeNotification";
	}
}
