package com.ge.predix.mobile.enums;

/**
 * HTTP header names. Null is the key of the status line in a header map.
 */
public enum HTTPHeader {
	Server("Server"),
	ContentType("Content-Type"),
	ContentLength("Content-Length"),
	/**
	 * getValue() returns null for this constant. Check it before calling methods on the value.
	 */
	Null(null);

	private final String value;

	HTTPHeader(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
