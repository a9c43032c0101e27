package com.ge.predix.mobile.core;

import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.NotificationBase;
import com.ge.predix.mobile.platform.NotificationRegistrar;
import com.ge.predix.mobile.platform.NotificationSender;
import com.google.common.eventbus.EventBus;

/**
 * The process-wide notification bus. Notifications are delivered synchronously, on the posting
 * thread, to the @Subscribe methods of the registered listeners.
 */
public class NotificationBus implements NotificationRegistrar, NotificationSender {

	/**
	 * Created eagerly when the class loads; defaultInstance() always returns it.
	 */
	private static final NotificationBus instance = new NotificationBus();

	/**
	 * A Guava EventBus. An exception from a subscriber is logged by the bus and never reaches the
	 * poster.
	 */
	private final EventBus eventBus = new EventBus();

	public static NotificationBus defaultInstance() {
		return instance;
	}

	@Override
	public void registerListener(Object listener) {
		eventBus.register(listener);
	}

	/**
	 * A listener that is not registered is ignored.
	 */
	@Override
	public void unRegisterListener(Object listener) {
		try {
			// Guava throws IllegalArgumentException for an unknown listener, so unregistering
			// twice is harmless.
			eventBus.unregister(listener);
		} catch (IllegalArgumentException e) {
			PredixSDKLogger.trace(this, "listener was not registered: " + listener);
		}
	}

	@Override
	public void postNotification(NotificationBase notification) {
		// Dispatched by the notification's runtime type. If no subscriber matches, Guava posts a
		// DeadEvent instead.
		eventBus.post(notification);
	}
}
