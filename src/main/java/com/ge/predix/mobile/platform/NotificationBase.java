package com.ge.predix.mobile.platform;

/**
 * A notification posted on the notification bus. Its name is its simple class name unless a
 * subclass names it otherwise; subscribers of the notify service are found by that name.
 *
 * @param <T> the type of the payload
 */
public abstract class NotificationBase<T> {

	private T payload;

	/**
	 * The payload stays null until setPayload is called.
	 */
	public NotificationBase() {
	}

	public NotificationBase(T payload) {
		this.payload = payload;
	}

	public String getName() {
		// Subclasses with the same simple name in different packages get the same notification
		// name.
		return getClass().getSimpleName();
	}

	public T getPayload() {
		return payload;
	}

	public void setPayload(T payload) {
		this.payload = payload;
	}
}
