package com.ge.predix.mobile.core.authenticationInterface;

/**
 * Only success promises a payload; the other outcomes may carry an empty or null one.
 */
public enum AuthenticationStatus {
	/**
	 * The request was successful and the key payload will be present
	 */
    success, 
    /**
     * The authenticator was not configured properly
     */
    configurationError,
    /**
     * The authentication failed for other reasons
     */
    failure,
    /**
     * The user canceled the authentication process
     */
    canceled;
}
