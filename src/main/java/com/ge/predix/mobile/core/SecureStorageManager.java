package com.ge.predix.mobile.core;

import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.util.DataEncryption;
import com.ge.predix.mobile.util.SecureStorageRequirements;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Manages secure storage of key value pair
 *
 */
public class SecureStorageManager implements SecureStorage {

    private static final String TOUCH_ID_NOT_SUPPORTED = "TouchID is not supported. ";
    /**
     * Composed from TOUCH_ID_NOT_SUPPORTED, so the logged and thrown text always begins with the
     * prompt-argument wording.
     */
    private static final String PROMPT_ARGUMENT_ILLEGAL = "Illegal Prompt argument: " + TOUCH_ID_NOT_SUPPORTED;
    private static final String INCORRECT_OWNER = "Incorrect Owner. ";
    private static final String DATA_DECRYPTION_ERROR = "Unable to decrypt data. ";
    private static final String PROMPT_RETRIEVE_ERROR = "Error Retrieving prompt. ";

    private DataEncryption dataEncryption;
    private TouchID touchID;

    @Inject
    public SecureStorageManager(SecureStorageRequirements secureStorageRequirements, TouchID touchID) {
        // DataEncryption is built here from the requirements rather than injected, so only the
        // requirements and TouchID come through the binding.
        dataEncryption = new DataEncryption(secureStorageRequirements);
        this.touchID = touchID;
    }

    /**
     * Store a key-value pair without touchid prompt
     */
    @Override
    public void saveData(String key, String value) {
        dataEncryption.encryptData(key, value);
    }

    /**
     * Store a key-value pair with touchid prompt
     *
     * @throws IllegalArgumentException If Prompt argument is passed and TouchID is not supported
     */
    @Override
    public void saveDataWithPrompt(String key, String value, String prompt) throws IllegalArgumentException {
        // A prompt needs TouchID at read time, so saving one without support is refused here;
        // nothing is stored in that case.
        if (touchID.isSupported()) {
            dataEncryption.encryptData(key, value, prompt);
        } else {
            PredixSDKLogger.error(this, PROMPT_ARGUMENT_ILLEGAL);
            throw new IllegalArgumentException(PROMPT_ARGUMENT_ILLEGAL);
        }
    }

    /**
     * Retrieve the value of the given key
     *
     * @param key entered by the user to find the corresponding value
     */
    @Override
    public void retrieveData(String key, SecureStorageTaskComplete callback) {

        try {
            // A stored prompt marks the key as TouchID-protected; a null prompt means the value is
            // decrypted and returned without validation.
            String prompt = dataEncryption.readPrompt(key);
            if (prompt != null) {
                doTouchIDValidation(prompt, key, callback);
            } else {
                callbackWithDecryptedData(key, callback);
            }
        } catch (IOException e) {
            PredixSDKLogger.error(this, PROMPT_RETRIEVE_ERROR, e);
            // Read failures are reported through the callback, never thrown, so callers always get
            // exactly one onComplete.
            callback.onComplete(false, PROMPT_RETRIEVE_ERROR, null);
        }
    }

    /**
     *
     * @param key entered by the user to find the corresponding value
     * @param prompt replace the existing prompt with this temporary prompt
     */
    @Override
    public void retrieveDataWithPrompt(String key, String prompt, SecureStorageTaskComplete callBack) {
        try {
            String oldPrompt = dataEncryption.readPrompt(key);
            if (oldPrompt != null) {
                //We replace the stored prompt with the given prompt for this read only
                dataEncryption.replacePrompt(key, prompt);
                try {
                    doTouchIDValidation(prompt, key, callBack);
                } finally {
                    dataEncryption.replacePrompt(key, oldPrompt);
                }
            } else {
                // Keys saved without a prompt ignore the requested prompt and are returned
                // directly.
                callbackWithDecryptedData(key, callBack);
            }
        } catch (IOException e) {
            PredixSDKLogger.error(this, "Unable to replace prompt", e);
            callBack.onComplete(false, "Error when replacing prompt. ", null);
        }
    }

    /**
     * @param key entered by the user to delete the corresponding key-value pair
     */
    @Override
    public boolean deleteData(String key) {
        try {
            dataEncryption.deleteKey(key);
            // True means deleteKey did not throw; it does not confirm the key existed.
            return true;
        } catch (IOException e) {
            PredixSDKLogger.error(this, "Unable to delete key", e);
            return false;
        }
    }

    private void callbackWithDecryptedData(String key, SecureStorageTaskComplete callback) {
        try {
            String data = dataEncryption.decryptData(key);
            // Success with null data is passed through unchanged; callers treat it as a missing
            // key.
            callback.onComplete(true, null, data);
        } catch (IOException e) {
            PredixSDKLogger.error(this, DATA_DECRYPTION_ERROR, e);
            callback.onComplete(false, DATA_DECRYPTION_ERROR, null);
        }
    }

    private void doTouchIDValidation(String prompt, final String key, final SecureStorageTaskComplete callback) {
        // A prompt-protected key cannot be read on a device without TouchID; the callback gets a
        // failure instead of the data.
        if (!touchID.isSupported()) {
            callback.onComplete(false, TOUCH_ID_NOT_SUPPORTED, null);
            return;
        }
        touchID.validate(prompt, new TouchIDCallback() {
            @Override
            public void onComplete(boolean supported, boolean isOwner, String message) {
                // Only isOwner decides the outcome; supported and message from TouchID are
                // ignored.
                if (!isOwner) {
                    PredixSDKLogger.error(this, INCORRECT_OWNER);
                    callback.onComplete(false, INCORRECT_OWNER, null);
                } else {
                    // Decryption runs only after the owner check passes, inside the TouchID
                    // callback.
                    callbackWithDecryptedData(key, callback);
                }
            }
        });
    }
}
