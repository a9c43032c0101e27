package com.ge.predix.mobile.exceptions;

/**
 * An exception that is used to indicate that something within the Predix Mobile SDK has already been initialized.  This exception should not be thrown/caught by application developers.
 *
 */
public class AlreadyInitializedException extends RuntimeException {

	/**
	 * The no-argument form supplies a fixed default message.
	 */
	public AlreadyInitializedException() {
		super("Item has already been initialized");
	}

	public AlreadyInitializedException(String message) {
		super(message);
	}
}
