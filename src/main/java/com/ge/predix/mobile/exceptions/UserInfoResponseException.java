/*
 * Exception carrying the HTTP status code of a failed user-data load, set to 403 Forbidden when no
 * code is given. Two instances are equal when their codes match, whatever their message or cause,
 * and hashCode hashes that same single field so the two methods agree.
 */
package com.ge.predix.mobile.exceptions;

import java.net.HttpURLConnection;
import java.util.Arrays;

/**
 * Class for managing any response Android could get from a failed /userinfo call on the UAA server 
 *
 */
public class UserInfoResponseException extends ServiceRequestException {

    private final int statusCode;

    public UserInfoResponseException() {
        this(HttpURLConnection.HTTP_FORBIDDEN);
    }

    public UserInfoResponseException(int statusCode) {
        super("Unable to load user data.");
        this.statusCode = statusCode;
    }

    /**
     * The cause is attached after construction through initCause rather than passed up the
     * constructor chain.
     */
    public UserInfoResponseException(int statusCode, Throwable cause) {
        this(statusCode);
        initCause(cause);
    }

    @Override
    public int statusCode() {
        return this.statusCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserInfoResponseException)) {
            return false;
        }
        UserInfoResponseException other = (UserInfoResponseException) obj;
        return this.statusCode == other.statusCode;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new int[] {this.statusCode});
    }
}
