package com.ge.predix.mobile.exceptions;

/**
 * A service request that failed with an HTTP status code. The router answers the request with
 * that status code and the exception's message as the body.
 */
public abstract class ServiceRequestException extends Exception {

	public ServiceRequestException(String message) {
		super(message);
	}

	public ServiceRequestException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Each subclass returns one fixed HTTP status, which the router sends as the response status.
	 */
	public abstract int statusCode();
}
