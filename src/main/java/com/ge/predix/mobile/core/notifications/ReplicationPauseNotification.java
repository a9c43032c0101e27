package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.platform.NotificationBase;

/**
 * Posted when repeated errors stop replication for a while. Carries no payload.
 */
public class ReplicationPauseNotification extends NotificationBase<Void> {

	@Override
	public String getName() {
		// Subscribers match this literal name. Renaming it stops them from receiving the
		// notification.
		return "ReplicationPauseNotification";
	}
}
