package com.ge.predix.mobile.platform;

/**
 * Posts notifications to the registered listeners.
 */
public interface NotificationSender {

	/**
	 * Raw type, so notifications with any payload type can be posted.
	 */
	void postNotification(NotificationBase notification);
}
