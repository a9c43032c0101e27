/*
 * A ServiceRequestException whose statusCode is 403, so the router answers the request as
 * forbidden.
 */
package com.ge.predix.mobile.exceptions;

import java.net.HttpURLConnection;

/**
 * The request is not allowed: 403.
 */
public class ForbiddenException extends ServiceRequestException {

	/**
	 * Without a reason, the body reads Forbidden.
	 */
	public ForbiddenException() {
		super("Forbidden");
	}

	public ForbiddenException(String message) {
		super(message);
	}

	@Override
	public int statusCode() {
		return HttpURLConnection.HTTP_FORBIDDEN;
	}
}
