package com.ge.predix.mobile.exceptions;

/**
 * The service router failed internally while handling a request of the SDK itself.
 */
public class ServiceRouterInternalErrorException extends Exception {

	/**
	 * Not a ServiceRequestException, so it carries no status code of its own.
	 */
	public ServiceRouterInternalErrorException(String message) {
		super(message);
	}
}
