/*
 * Contract for online authentication: starting and canceling an attempt, checking whether one is
 * in progress, and registering result listeners.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;

interface PMOnlineAuthentication {

	boolean isAuthenticationInProgress();
	void authenticate();
	void cancelAuthentication();

	void addAuthenticationResponseListener(AuthenticationResponseListener responseListener);
	void removeAuthenticationResponseListener(AuthenticationResponseListener responseListener);
}
