package com.ge.predix.mobile.exceptions;

import java.net.HttpURLConnection;

/**
 * The platform does not implement what the request needs: 501.
 */
public class NotImplementedException extends ServiceRequestException {

	/**
	 * Checked and answered with 501, unlike the unchecked FeatureNotImplementedException.
	 */
	public NotImplementedException() {
		super("Not implemented");
	}

	public NotImplementedException(String message) {
		super(message);
	}

	@Override
	public int statusCode() {
		return HttpURLConnection.HTTP_NOT_IMPLEMENTED;
	}
}
