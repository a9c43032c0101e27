package com.ge.predix.mobile.core;

import com.ge.predix.mobile.util.PWDEncryption;

import java.io.File;

/**
 * Updates the stored / offline passwords.  This class also keeps track of
 * the last user that logged on online in order to support offline
 * scenarios and their respective passwords.
 *
 * @see CachedUserManager
 * @see PWDEncryption
 */
class OfflineTokenManager {
    static final String OFFLINE_AUTHENTICATION_FILE = "offline.properties";
    final PWDEncryption passwordManager;
    final CachedUserManager cachedUserManager;

    /**
     * Returns an offline token updater that stores passwords in a separate file from the on line credentials and introspects on a user session
     * to determine what the last user that logged into the app online is for the purpose of setting latest password
     * for offline usage.
     *
     * @param filesDirectoryPath the directory to store the file used to store files.
     */
    OfflineTokenManager(File filesDirectoryPath) {
        this(new PWDEncryption(new File(filesDirectoryPath, OFFLINE_AUTHENTICATION_FILE)), new CachedUserManager());
    }

    /**
     *
     * @param fileManager the file manager used to house passwords for offline usage.
     */
    OfflineTokenManager(PWDEncryption fileManager, CachedUserManager cachedUserManager) {
        passwordManager = fileManager;
        this.cachedUserManager = cachedUserManager;
    }

    /**
     * Determines if an offline password exists for use.
     *
     * @return true if a password has been setup offline, false if not.
     */
    boolean isUserSetupForOffline() {
        String userName = getUserName();
        // Requires both a non-empty cached user and a stored password for that user; either one
        // missing means not set up.
        return userName != null && !userName.isEmpty() && hasStoredPassword(userName);
    }

    /**
     * Associates the password with the last user to log in online.  This creates a password for the current user
     * setup for offline authentication.  Calling this method more than once will result in an exception
     * as only a single password is used per user.
     * @param token the password to associate.
     * @return true if the password is added, false if it can not.
     */
    boolean createOfflineToken(String token) {
        String username = getUserName();
        // Null and empty names are both treated as no online login.
        if(username != null && !username.isEmpty()) {
            // Only one password is kept per user; a second create throws instead of overwriting,
            // so changes go through changeOfflineToken.
            if(!hasStoredPassword(username)) {
                return passwordManager.storePassword(
                                        username,
                                        token);
            } else {
                throw new IllegalStateException("An offline password for the given user has already been created.  " +
                        "Please use update password to change the password.");
            }
        } else {
            throw new IllegalStateException("No user has been authenticated online.  Offline credentials can " +
                    "only be stored with the current user that has successfully authenticated online!");
        }
    }

    /**
     * Changes the offline token with the new one.
     * @param oldToken the token that expires.
     * @param newToken the new token to use in future oauthLogins.
     * @return true if the token change was successful, false if not.
     */
    boolean changeOfflineToken(String oldToken, String newToken) {
        String username = getUserName();
        if(username != null && !username.isEmpty()) {
            // Arguments are passed new-then-old, the reverse of this method's own parameters.
            return passwordManager.updatePassword(
                               username,
                            newToken, oldToken);
        } else {
            throw new NullPointerException("No user has been logged in online");
        }
    }

    /**
     * Removes the associated user password from file as well as clear the user that has gone online recently.  This
     * effectively resets offline authentication.
     * @return true if the password was removed from the associated password file, false if not.
     */
    boolean resetOfflineCredentials() {
        String username = getUserName();
        if(username != null && !username.isEmpty()) {
            // The cached user is removed first; if that fails the stored password is kept and an
            // exception aborts the reset.
            if(deleteCachedUser()) {
                return passwordManager.deletePassword(username);
            }else {
                throw new RuntimeException("could not clear the last user to successfully login online!  Aborting offline password reset.");
            }
        }else {
            throw new NullPointerException("No user has been logged in online");
        }


    }

    /**
     * Validates the token against the stored user's token.  This may
     * used to detect the token stored for the given user.
     * @param token the token to determine if it is a match or not.
     * @return true if the tokens match, false if not.
     */
    boolean validateOfflineToken(String token) {
        // Uses the current cached user, which may be null when no one has logged in online.
        return passwordManager.validatePassword(getUserName(), token);
    }

    /**
     * @return the associated user name with the offline authentication file.
     */
    String getUserName() {
      return cachedUserManager.getUserName();
    }
    /**
     * Validates the token against the given user's token.  This may
     * used to detect the token stored for the given user.
     * @param user the user to get any stored tokens.
     * @param token the token to determine if it is a match or not.
     * @return true if the tokens match, false if not.
     */
    boolean validateOfflineToken(String user, String token) {
        return passwordManager.validatePassword(user, token);
    }

    /**
     * Checks against the configured password/token set to see if the user has a token stored.
     * @param userName the user to check for
     * @return true if the user exists, false if not or the user name was null.
     */
    boolean hasStoredPassword(String userName) {
        // A null name returns false without asking the password store.
        return userName != null && passwordManager.contains(userName);
    }

    private boolean deleteCachedUser() {
        return cachedUserManager.removeStoredUserSessionFromCache();
    }
}
