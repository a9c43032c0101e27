package com.ge.predix.mobile.exceptions;

/**
 * The request is malformed or misses a required parameter: 400.
 */
public class BadRequestException extends ServiceRequestException {

	public BadRequestException() {
		super("Bad request");
	}

	public BadRequestException(String message) {
		super(message);
	}

	@Override
	public int statusCode() {
		return 400;
	}
}
