package com.ge.predix.mobile.core.authenticationInterface;

/**
 * This interface contains methods to support the Predix Mobile SDK authentication flow. The delegate is needed only
 * for applications that allow authentication of the user against the UI of an application.
 * 
 * {@link DefaultCredentialsAuthenticationDelegate}
 *
 */
public interface CredentialsAuthenticationDelegate {
	
	/**
	 * In credential authentication an embedded view is typically used to collect
	 * the username and password and then invoke the receiveCredentials method to
	 * authenticate against OAuth.
	 * @param task - the credential authentication instance
	 */
	public void showAuthenticationUI(CredentialAuthentication task);
	
	/**
	 * This method receives the result of an PM authentication request and allows clean-up.
	 * @param task - the credential authentication task
	 * @param response - the AuthenticationResponse object with either success and the credentials or failure 
	 */
	public void authenticationComplete(CredentialAuthentication task, AuthenticationResponse response);
	
}
