package com.ge.predix.mobile.core;

/**
 * Internal interface describing the offline authentication operations.
 */
interface OfflineAuthenticationInterface {

    /**
     * Determines if the offline authentication has successfully been set up for the current user.
     * @return true if the user has offline authentication set up, false if not.
     */
    boolean isOfflineUserSetup();

    /**
     * Authenticates the current user offline.  The results are returned via calls to the particular callback.
     */
    void authenticate();

    /**
     * Prompts the user to set up the credentials for offline authentication.
     */
    void setupCredential();

    /**
     * Prompts the user to change his/her credentials for offline authentication.
     */
    void changeCredential();

    /**
     * Cancels any outstanding authentication request.
     */
    void cancelAuthentication();

    /**
     * @return the offline authenticator.
     */
    OfflineAuthenticator getOfflineAuthenticator();
}
