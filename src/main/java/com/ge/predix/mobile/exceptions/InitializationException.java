package com.ge.predix.mobile.exceptions;

/**
 * The mobile manager cannot start or stop in its current state.
 */
public class InitializationException extends Exception {

	/**
	 * Checked, so callers that start or stop the manager must handle it.
	 */
	public InitializationException(String message) {
		super(message);
	}
}
