package com.ge.predix.mobile.core.authenticationInterface;

/**
 * Invoked once per authentication task with the final response.
 */
public interface AuthenticationTaskComplete {
	/**
	 * This is a callback method invoked when authentication is complete, successful or failure
	 * 
	 * @param response - an AuthenticationResponse returned from the authentication task
	 */
	public void authenticationComplete(AuthenticationResponse response);
}
