/*
 * Callback interface through which a finished authentication hands over its
 * AuthenticationResponse.
 */
package com.ge.predix.mobile.core.authenticationInterface;

public interface AuthenticationResponseListener {
	public void receiveAuthenticationResponse(AuthenticationResponse response);
}
