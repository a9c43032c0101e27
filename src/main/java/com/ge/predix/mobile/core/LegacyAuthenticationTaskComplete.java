package com.ge.predix.mobile.core;

/**
 * Interface for callback methods for the legacy authentication process.
 */
interface LegacyAuthenticationTaskComplete {
    public void onComplete(CompletionResult result, String successMsg);

    /**
     * Outcomes with an HTTP-style status code.
     */
    public enum CompletionResult {
        Success(200),
        InvalidState(400),
        /**
         * Several outcomes share a code, such as 500 here and 403 and 404 below, so the code alone
         * does not identify the result.
         */
        ConfigurationError(500),
        ErrorDuringAuthentication(500),
        AuthenticationEndedUnauthenticated(403),
        AuthenticationCancelled(404),
        NoCachedUser(403),
        OfflineUnavailable(403),
        OfflineAuthenticationFailure(403),
        AuthenticationInProgress(302),
        AuthenticationNotInProgress(404),
        TokenOrCommandMismatch(404),
        LogoutFailure(403),
        SetupRequestedNotNeeded(302);

        private final int statusCode;

        private CompletionResult(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
