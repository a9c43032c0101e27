package com.ge.predix.mobile.core.authenticationInterface;

/**
 * Credential flow: a delegate collects the username and password and hands them back through
 * receiveCredentials.
 */
public interface CredentialAuthentication {
	
	/**
	 * This method receives the username and password after a credential authentication is requested. This allows
	 * the caller of a authentication delegate to pass credentials to the platform.
	 * 
	 * @param username - the user name
	 * @param password - the password
	 */
	public void receiveCredentials(String username, String password);
	
	/**
	 * This method starts an authentication request using the credentials flow.
	 * <p>
	 * {@link CredentialsAuthenticationDelegate}
	 */
	public void authenticate();

}
