package com.ge.predix.mobile.core.authenticationInterface;

import com.ge.predix.mobile.core.OfflineCredentialsAuthenticator;

/**
 * This delegate contains methods to support the Predix Mobile SDK authentication flow for offline login capability.
 * Users are authenticated against the UAA server when online; when offline, the offline
 * authentication enables the user to "log in" when no internet is available.
 *
 * If an application wishes to use offline logins, then the following delegate UIs need to be provided.
 * + showSetupUI(task) - initial set up
 * + showAuthenticationUI(task) - user login
 * + showChangeCredentialsUI(task) - when the user changes their password, the credentials need to be updated.
 * 
 * {@link DefaultOfflineCredentialsAuthenticationDelegate}
 *
 */
public interface OfflineCredentialsAuthenticationDelegate {
	
	/**
	 * This delegate method is called to display a view for signing in.
	 * 
	 * @param task - The credentials authenticator instance
	 */
	public void showAuthenticationUI(OfflineCredentialsAuthenticator task);
	
	/**
	 * This delegate method is called to display a view for setup or resetup on the client.
	 * 
	 * @param task - The credentials authenticator instance.
	 */
	public void showSetupUI(OfflineCredentialsAuthenticator task);
	
	/**
	 * This delegate method is called for the application to collect a new password from the user.
	 * 
	 * @param task - The credentials authenticator instance
	 */
	public void showChangeCredentialsUI(OfflineCredentialsAuthenticator task);
	
	/**
	 * After an authentication/setup task completes, a result, success or failure, is sent to the application,
	 * together with the current OfflineMode. {@link OfflineMode}
	 * 
	 * @param task The credentials authenticator instance
	 * @param response An OfflineAuthenticationResponse object indicating the result and offline mode
	 */
	public void authenticationComplete(OfflineCredentialsAuthenticator task, OfflineAuthenticationResponse response);
	
}
