package com.ge.predix.mobile.exceptions;

/**
 * The request is not allowed: 403.
 */
public class ForbiddenException extends ServiceRequestException {

	public ForbiddenException() {
		super("Forbidden");
	}

	public ForbiddenException(String message) {
		super(message);
	}

	@Override
	public int statusCode() {
		return 403;
	}
}
