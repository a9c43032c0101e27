/*
 * A ServiceRequestException that reports status 404 through statusCode, and the router sends its
 * message as the body.
 */
package com.ge.predix.mobile.exceptions;

import java.net.HttpURLConnection;

/**
 * No service or resource answers the request: 404.
 */
public class NotFoundException extends ServiceRequestException {

	public NotFoundException() {
		super("Not found");
	}

	public NotFoundException(String message) {
		super(message);
	}

	@Override
	public int statusCode() {
		return HttpURLConnection.HTTP_NOT_FOUND;
	}
}
