package com.ge.predix.mobile.enums;

/**
 * An error notification.
 *
 */
public enum NotificationError {
	/**
	 * A notification that is the result of an unknown source.
	 *
	 */
	NOT_FOUND("NOT_FOUND"),
	/**
	 * A notification that is the result of invalid input.
	 *
	 */
	INVALID_INPUT("INVALID INPUT"),
	/**
	 * A notification that is the result of an exception.
	 *
	 */
	EXCEPTION("Exception occurred"),
	/**
	 * A notification that the feature which was called is not implemented yet.
	 *
	 */
	NOT_IMPLEMENTED("Feature not implemented.");

	private String error = null;
	private final String value;

	NotificationError(String value) {
		this.value = value;
	}

	/**
	 * Without a reason this is just the value. With one, e.g. INVALID_INPUT.reason("x") prints
	 * "INVALID INPUT: x".
	 */
	public String toString() {
		if (null == this.error) {
			return value;
		} else {
			return value + ": " + this.error;
		}
	}

	public NotificationError reason(final String error) {
		this.error = error;
		return this;
	}
}
