package com.ge.predix.mobile.platform;

/**
 * Registers listeners, whose @Subscribe methods receive the posted notifications.
 */
public interface NotificationRegistrar {

	void registerListener(Object listener);

	/**
	 * Reverses registerListener for the same listener object.
	 */
	void unRegisterListener(Object listener);
}
