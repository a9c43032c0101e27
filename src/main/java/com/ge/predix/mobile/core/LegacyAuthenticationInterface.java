/*
 * Legacy authentication operations, most of which report their outcome asynchronously through a
 * LegacyAuthenticationTaskComplete callback rather than a return value. isAuthenticatedOffline
 * answers directly, and setAuthHandler and authenticationComplete take no callback. Offline
 * credential calls identify the credentials by service name and offline id.
 */
package com.ge.predix.mobile.core;

/**
 * Interface to handle the legacy authentication process.
 */
@Deprecated
interface LegacyAuthenticationInterface {
    public void authenticate(LegacyAuthenticationTaskComplete completedCallback);

    public void validateOfflineCredentials(String serviceName, String offlineId, String password, LegacyAuthenticationTaskComplete completedCallback);

    public void setupOfflineCredentials(String serviceName, String offlineId, String password, LegacyAuthenticationTaskComplete completedCallback);

    /**
     * Takes the old password along with the new one, unlike setup, which takes a single password.
     */
    public void updateOfflineCredentials(String serviceName, String offlineId, String oldPassword, String newPassword, LegacyAuthenticationTaskComplete completedCallback);

    public void cancelAuthentication(LegacyAuthenticationTaskComplete completedCallback);

    public void isAuthenticationInProcess(LegacyAuthenticationTaskComplete completedCallback);

    public void logout(LegacyAuthenticationTaskComplete completedCallback);

    public void setupOfflineAuthentication(LegacyAuthenticationTaskComplete completedCallback);

    public void updateOfflineAuthentication(LegacyAuthenticationTaskComplete completedCallback);

    public Boolean isAuthenticatedOffline();

    public void setAuthHandler(AuthHandler authHandler);
    
    public void authenticationComplete(String completeAuthURL);
}
