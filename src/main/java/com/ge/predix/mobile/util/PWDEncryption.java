package com.ge.predix.mobile.util;

import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.io.File;
import java.io.IOException;

import org.jasypt.digest.config.SimpleStringDigesterConfig;
import org.jasypt.util.password.ConfigurablePasswordEncryptor;

/**
 * Handles password encryption and validation using config file.
 *
 */
public class PWDEncryption {

    /**
     * Passwords are kept as one-way SHA-512 digests, keyed by the hash of the username. They can
     * be checked but never read back.
     */
    private final ConfigurablePasswordEncryptor encryptor;
    private final ConfigurationFileManager configurationFileManager;

    /**
     * Constructor
     *
     * @param propertyFileLocation
     *            Specify the storage file location for the passwords
     */
    public PWDEncryption(File propertyFileLocation) {
        configurationFileManager = new ConfigurationFileManager(propertyFileLocation);
        encryptor = new ConfigurablePasswordEncryptor();

        // SHA-512 Algorithm used
        encryptor.setAlgorithm("SHA-512");

        SimpleStringDigesterConfig digesterConfig = new SimpleStringDigesterConfig();
        // Passwords are digested without Unicode normalization, so the same visible text in a
        // different Unicode form does not match.
        digesterConfig.setUnicodeNormalizationIgnored(true);
        encryptor.setConfig(digesterConfig);

        // create the properties file if it doesn't exist
        setupPropertiesFile();
    }

    /**
     * @param username
     * @return
     *         true - if delete is successful.
     *         false - if delete is not successful.
     */
    public boolean deletePassword(String username){
        //if the username is not saved in the storage then there is nothing to delete
        if (!contains(username)) {
            // A user with no stored password counts as deleted.
            return true;
        }
        try {
            configurationFileManager.remove(String.valueOf(username.hashCode()));
            return true;
        }  catch (IOException e) {
            PredixSDKLogger.error(this, "Could not delete password for user.");
            return false;
        }
    }

    /**
     * Encrypt and store password. This method should not be called to replace
     * password for an existing username. Call
     * {@link #updatePassword(String, String, String)} instead.
     *
     * @param username
     *            username
     * @param newPassword
     *            password
     * @return true if success
     */
    public boolean storePassword(String username, String newPassword) {
        return updatePassword(username, newPassword, null);
    }

    /**
     * Update if user exists.
     * Create or encrypt if user does not exist. The input for the {@code
     * previousPassword} does not need to be encrypted. It needs to match the
     * password provided when saved more than once.
     *
     * @param username
     *            username
     * @param newPassword
     *            password
     * @param previousPassword
     *            password is not encrypted. null if no previous password is
     *            provided
     * @return returns true if creation/replace was successful
     */
    public boolean updatePassword(String username, String newPassword, String previousPassword) {

        if (username == null) {
            String errorMsg = "Username is not provided.";
            PredixSDKLogger.error(this.getClass().getName(), errorMsg);
            throw new NullPointerException(errorMsg);
        }

        if (newPassword == null) {
            String errorMsg = "Password is not provided.";
            PredixSDKLogger.error(this.getClass().getName(), errorMsg);
            throw new NullPointerException(errorMsg);
        }

        if (previousPassword == null) {
            if (!contains(username)) {
                return encryptPassword(username, newPassword);
            }
            // Without a previous password, an existing entry is never overwritten, and false is
            // returned.
            return false;
        } else {
            return replacePassword(username, previousPassword, newPassword);
        }

    }

    /**
     * @param username
     * @param password
     * @return
     */

    public boolean validatePassword(String username, String password) {
        if (username != null && password != null) {
            try {
                String encryptedPassword = configurationFileManager.read(String.valueOf(username.hashCode()));
                // checkPassword digests the plain text again and compares it with the stored
                // digest.
                return encryptor.checkPassword(password, encryptedPassword);
            } catch (IOException e) {
                PredixSDKLogger.error(this, "Error validating password", e);
                return false;
            }
        }
        return false;
    }

    public boolean contains(String userName) {
        if (userName == null) {
            return false;
        }
        try {
            return configurationFileManager.contains(String.valueOf(userName.hashCode()));
        } catch (IOException e) {
            PredixSDKLogger.error(this, "properties missing the user!", e);
            return false;
        }
    }

    /**
     * Store username and encrypted password.
     *
     * @param username
     *            username
     * @param password
     *            password
     * @return
     *         true - if successful
     *         false - if not successful
     */
    private boolean encryptPassword(String username, String password) {
        String encryptedPassword = encryptor.encryptPassword(password);

        try {
            configurationFileManager.write(String.valueOf(username.hashCode()), encryptedPassword);
            return true;

        } catch (IOException e) {
            PredixSDKLogger.error(this, "error encrypting password.", e);
            return false;
        }

    }

    private boolean replacePassword(String username, String previousPassword, String newPassword) {
        // The previous password must match the stored digest before the new one replaces it.
        if (validatePassword(username, previousPassword)) {
            return encryptPassword(username, newPassword);
        }
        PredixSDKLogger.error(this.getClass().getName(), "Previous password is incorrect.");
        return false;
    }

    private void setupPropertiesFile() {
        if (!configurationFileManager.exists()) {
            try {
                // A creation failure is only logged. Later reads then find no file and report
                // every user as missing.
                configurationFileManager.create();
            } catch (IOException e) {
                PredixSDKLogger.error(this.getClass().getName(), "initialization error!. ", e);
            }
        }
    }

}
