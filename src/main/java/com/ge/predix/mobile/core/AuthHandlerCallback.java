package com.ge.predix.mobile.core;

/**
 * Told by the AuthHandler of every URL its UI navigates to and of errors while showing it.
 */
public interface AuthHandlerCallback {

    /**
     * Receives each URL the UI navigates to; the answer says whether it is the authentication
     * redirect.
     */
    Boolean urlIsAuthenticateRedirect(String redirectURL);

    void authenticationEncounteredError(String msg);
}
