package com.ge.predix.mobile.core;

/**
 * Encrypted key/value storage; a value saved with a prompt is read back only after a TouchID check.
 */
public interface SecureStorage {

    void saveData(String key, String value);

    void saveDataWithPrompt(String key, String value, String prompt) throws IllegalArgumentException;

    /**
     * Reading is asynchronous. The value arrives in the callback, not as a return value.
     */
    void retrieveData(String key, SecureStorageTaskComplete callback);

    void retrieveDataWithPrompt(String key, String prompt, SecureStorageTaskComplete callback);

    boolean deleteData(String key);
}
