/*
 * Callback for legacy authentication tasks, in which each CompletionResult carries an HTTP status
 * code so an outcome can be answered as an HTTP response.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.platform.PredixConstants;

/**
 * Interface for callback methods for the legacy authentication process.
 */
interface LegacyAuthenticationTaskComplete {
    public void onComplete(CompletionResult result, String successMsg);

    /**
     * Codes are shared across results: five results map to FORBIDDEN, so the status code alone
     * cannot tell which result occurred.
     */
    public enum CompletionResult {
        Success(PredixConstants.HTTP.OK),
        InvalidState(PredixConstants.HTTP.BAD_REQUEST),
        ConfigurationError(PredixConstants.HTTP.SERVER_ERROR),
        ErrorDuringAuthentication(PredixConstants.HTTP.SERVER_ERROR),
        AuthenticationEndedUnauthenticated(PredixConstants.HTTP.FORBIDDEN),
        AuthenticationCancelled(PredixConstants.HTTP.NOT_FOUND),
        NoCachedUser(PredixConstants.HTTP.FORBIDDEN),
        OfflineUnavailable(PredixConstants.HTTP.FORBIDDEN),
        OfflineAuthenticationFailure(PredixConstants.HTTP.FORBIDDEN),
        /**
         * FOUND is used both for an authentication already running and for a setup that is not
         * needed.
         */
        AuthenticationInProgress(PredixConstants.HTTP.FOUND),
        AuthenticationNotInProgress(PredixConstants.HTTP.NOT_FOUND),
        TokenOrCommandMismatch(PredixConstants.HTTP.NOT_FOUND),
        LogoutFailure(PredixConstants.HTTP.FORBIDDEN),
        SetupRequestedNotNeeded(PredixConstants.HTTP.FOUND);

        private final int statusCode;

        private CompletionResult(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
