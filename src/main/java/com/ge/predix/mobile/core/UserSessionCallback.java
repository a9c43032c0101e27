package com.ge.predix.mobile.core;

import com.ge.predix.mobile.exceptions.UserInfoResponseException;

/**
 * Receives the result of a user session request.
 */
public interface UserSessionCallback {

    void onUserSessionSuccess(UserSession userSession);

    /**
     * A failure arrives here as an argument, not as a thrown exception.
     */
    void onUserSessionFailure(UserInfoResponseException error);
}
