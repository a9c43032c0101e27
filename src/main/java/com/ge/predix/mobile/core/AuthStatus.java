package com.ge.predix.mobile.core;

/**
 * Authentication status.
 */
public enum AuthStatus {

    /**
     * User has not authenticated yet
     */
    NOT_AUTHENTICATED(0),
    /**
     * Authentication in process
     */
    AUTHENTICATED_PROCESSING(1),
    /**
     * User has offline authentication
     */
    AUTHENTICATED_OFFLINE(2),
    /**
     * User is authenticated with the remote server.
     */
    AUTHENTICATED_ONLINE(3);

    /**
     * Numeric form of the status, ordered from not authenticated (0) to authenticated online (3).
     */
    private final int value;

    AuthStatus(int val) {
        this.value = val;
    }

    public int getValue() {
        return value;
    }
}
