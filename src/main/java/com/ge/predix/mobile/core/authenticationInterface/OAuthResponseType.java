/*
 * Lists the two OAuth response types, each holding the text that queryValue returns for a request.
 */
package com.ge.predix.mobile.core.authenticationInterface;

public enum OAuthResponseType {
	code("code"),
	token("token");
	
	private final String responseTypeString;
	
	private OAuthResponseType(String responseTypeString) {
		this.responseTypeString = responseTypeString;
	}
	
	public String queryValue() {
		return this.responseTypeString;
	}
}
