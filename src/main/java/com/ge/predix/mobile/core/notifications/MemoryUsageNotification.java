package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.platform.NotificationBase;

import java.util.Map;

/**
 * Notification whose payload is a map of memory usage values keyed by descriptive strings
 */
public class MemoryUsageNotification extends NotificationBase {

	/**
	 * Create a notification for memory usage 
	 * @param usage Map<String, Object> of memory usage values
	 */
	public MemoryUsageNotification(Map<String, Object> usage) {
		super(usage);
	}

	@Override
	public String getName() {
		return "MemoryUsageNotification";
	}
}
