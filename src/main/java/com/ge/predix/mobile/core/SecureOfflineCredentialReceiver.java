package com.ge.predix.mobile.core;

/**
 * Receives offline credentials together with the token handed to the offline page, so only the
 * page that was opened for this authentication can verify, create or change them.
 */
public interface SecureOfflineCredentialReceiver {

    /**
     * Each method takes the page's token first and returns true on success.
     */
    boolean verifyCredential(String token, String credential);

    boolean changeCredential(String token, String oldCredential, String newCredential);

    boolean createCredential(String token, String credential);
}
