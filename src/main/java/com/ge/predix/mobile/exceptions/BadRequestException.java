package com.ge.predix.mobile.exceptions;

import java.net.HttpURLConnection;

/**
 * The request is malformed or misses a required parameter: 400.
 */
public class BadRequestException extends ServiceRequestException {

	/**
	 * Without a message, the body of the 400 answer is "Bad request".
	 */
	public BadRequestException() {
		super("Bad request");
	}

	public BadRequestException(String message) {
		super(message);
	}

	@Override
	public int statusCode() {
		return HttpURLConnection.HTTP_BAD_REQUEST;
	}
}
