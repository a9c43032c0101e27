package com.ge.predix.mobile.core.authenticationInterface;

import com.ge.predix.mobile.core.OfflineBrowserAuthenticator;

import java.net.URI;

/**
 * {@link DefaultBrowserAuthenticationDelegate}
 *
 */
public interface OfflineBrowserAuthenticationDelegate {
	
	/**
	 * This method will notify a delegate to display the web authentication UI (web view)
	 * @param task - the browser authenticator instance
	 */
	public void showAuthenticationUI(OfflineBrowserAuthenticator task);
	
	/**
	 * This method will notify a delegate to load the UAA URL within its web view
	 * @param task - the web authenticator instance
	 * @param uri - the resource to load within the web view
	 */
	public void loadURI(OfflineBrowserAuthenticator task, URI uri);
	
	/**
	 * This method receives the result of an PM authentication request and allows clean-up and setup of an application.
	 * @param task - the browser authentication task
	 * @param response - the AuthenticationResponse object with either success and the credentials or failure 
	 */
	public void authenticationComplete(OfflineBrowserAuthenticator task, OfflineAuthenticationResponse response);
	
}
