package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.platform.NotificationBase;

/**
 * InitialReplicationCompleteNotification does not have any payload
 * <p>
 * Notification that the initial replication is complete.
 */
public class InitialReplicationCompleteNotification extends NotificationBase<Void> {

	/**
	 * Carries no payload; only its name identifies it.
	 */
	@Override
	public String getName() {
		return "InitialReplicationCompleteNotification";
	}
}
