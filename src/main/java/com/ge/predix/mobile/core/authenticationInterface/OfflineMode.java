package com.ge.predix.mobile.core.authenticationInterface;

/**
 * None indicates that the user is authenticating directly against the UAA server.
 * 
 * Authenticate indicates authenticating a user against the local offline credentials
 * Setup indicates the offline credentials need to be created
 * Update indicates the offline credentials need to be updated
 */
public enum OfflineMode {
	/**
	 * None means direct server authentication with no offline credential handling.
	 */
	None,
	Authenticate,
	Setup,
	Update;
}
