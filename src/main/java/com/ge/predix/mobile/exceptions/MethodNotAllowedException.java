/*
 * A ServiceRequestException that reports status 405 through statusCode.
 */
package com.ge.predix.mobile.exceptions;

import java.net.HttpURLConnection;

/**
 * The service does not answer the request's method: 405.
 */
public class MethodNotAllowedException extends ServiceRequestException {

	public MethodNotAllowedException() {
		super("Method not allowed");
	}

	public MethodNotAllowedException(String message) {
		super(message);
	}

	@Override
	public int statusCode() {
		// HTTP_BAD_METHOD is the library constant for 405.
		return HttpURLConnection.HTTP_BAD_METHOD;
	}
}
