package com.ge.predix.mobile.exceptions;

/**
 * Thrown by an operation that is declared but not implemented.
 */
public class FeatureNotImplementedException extends RuntimeException {

	/**
	 * Unchecked, unlike NotImplementedException, so it carries no status code.
	 */
	public FeatureNotImplementedException() {
		super("Feature not implemented");
	}
}
