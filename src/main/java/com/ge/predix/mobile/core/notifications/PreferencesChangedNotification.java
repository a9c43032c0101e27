package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.platform.NotificationBase;

/**
 * Notification that the user preferences have been changed
 * 
 * <p>No additional data will be provided.</p>
 * 
 */
public class PreferencesChangedNotification extends NotificationBase<Void> {

	/**
	 * Carries no payload; receivers should reload their preferences themselves.
	 */
	@Override
	public String getName() {
		return "PreferencesChangedNotification";
	}

}
