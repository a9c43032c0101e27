package com.ge.predix.mobile.core.authenticationInterface;

import java.net.URL;

/**
 * Browser-based flow: results come back through the redirect passed to receiveRedirect.
 */
public interface BrowserAuthentication {
	/**
	 * This method receives a URL after a browser authentication request is complete. It allows
	 * the caller to verify the redirect host after an authentication flow that required external
	 * authentication from a web page.
	 * 
	 * @param url
	 * @return boolean if the URL was accepted
	 */
	public boolean receiveRedirect(URL url);
	
	/**
	 * This method starts an authentication request using the browser flow.
	 * <p>
	 * {@link BrowserAuthenticationDelegate}
	 */
	public void authenticate();
	
	/**
	 * This method returns true if an authentication flow is in progress
	 * @return true if the authentication request is in progress
	 */
	public boolean isAuthenticationInProgress();
	
	/**
	 * This method cancels an authentication process at the current stage and
	 * the authenticationComplete method on the Delegate will be invoked with an AuthenticationResponse
	 * of status canceled.
	 */
	public void cancelAuthentication();
}
