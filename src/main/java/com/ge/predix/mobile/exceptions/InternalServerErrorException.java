/*
 * A ServiceRequestException with status 500 that can carry the failure that caused it.
 */
package com.ge.predix.mobile.exceptions;

import java.net.HttpURLConnection;

/**
 * The service failed while answering the request: 500.
 */
public class InternalServerErrorException extends ServiceRequestException {

	public InternalServerErrorException() {
		super("Internal server error");
	}

	public InternalServerErrorException(String message) {
		super(message);
	}

	/**
	 * The cause's toString becomes the message, and a null cause falls back to the default text.
	 */
	public InternalServerErrorException(Throwable cause) {
		super(cause == null ? "Internal server error" : cause.toString(), cause);
	}

	@Override
	public int statusCode() {
		return HttpURLConnection.HTTP_INTERNAL_ERROR;
	}
}
