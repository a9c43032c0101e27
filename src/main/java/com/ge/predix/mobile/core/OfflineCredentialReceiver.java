package com.ge.predix.mobile.core;

/**
 *
 * Receives offline credentials from a user and verifies them, creates new credentials, or changes existing credentials
 * with new ones.
 *
 */
public interface OfflineCredentialReceiver {

    /**
     * Verify the password and report the result to the authentication delegate.
     *
     * @param password the password.
     * @return true if the password is verified, false if it could not be verified or there was an error verifying the credential.
     */
    boolean verifyCredential(String password);

    /**
     * Replaces the existing password/token with  new one.
     * The result is returned immediately to the caller.
     *
     * @param oldPassword the current password/token.
     * @param newPassword the new password/token.
     * @return true if the password was changed, false if it could not be changed.
     */
    boolean changeCredential(String oldPassword, String newPassword);

    /**
     * Accepts the password for the last user given.   A mechanism for
     * new password prompt would call this method upon completion.
     * Verification is not done
     * asynchronously and the result is returned immediately to the caller.
     * @param password
     *            The password/token entered.
     * @return true if the password was set, false if it could not be set.
     */
    boolean createCredential(String password);

}
