package com.ge.predix.mobile.core.authenticationInterface;

import java.net.URI;

/**
 * {@link DefaultBrowserAuthenticationDelegate}
 *
 */
public interface BrowserAuthenticationDelegate {
	
	/**
	 * This method will notify a delegate to display the web authentication UI
	 * @param task - the browser authentication instance
	 */
	public void showAuthenticationUI(BrowserAuthentication task);
	
	/**
	 * This method will notify a delegate to load
	 * @param task - the web authentication instance
	 * @param uri - the resource to load within the web view
	 */
	public void loadURI(BrowserAuthentication task, URI uri);
	
	/**
	 * This method receives the result of an PM authentication request and allows clean-up.
	 * @param task - the browser authentication task
	 * @param response - the AuthenticationResponse object with either success and the credentials or failure 
	 */
	public void authenticationComplete(BrowserAuthentication task, AuthenticationResponse response);
	
}
