package com.ge.predix.mobile.util;

import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.io.IOException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts data using data key provided. Data encrypted will be
 * saved in a file on disk.
 *
 */
public class DataEncryption {
    /**
     * Keeps no key material. Each call builds the AES key from the device ID and goes through a
     * fresh ConfigurationFileManager on the storage file.
     */
    private static final int SIXTEEN_BYTES = 16;
    private static final int HEX_RADIX = 16;
    private static final String AES128 = "AES";
    private static final String KEY_NOT_PROVIDED = "Data Key is not provided.";
    private final SecureStorageRequirements secureStorageRequirements;

    public DataEncryption(SecureStorageRequirements secureStorageRequirements) {
        this.secureStorageRequirements = secureStorageRequirements;

        String errorMsg;
        if (secureStorageRequirements == null) {
            errorMsg = "Secure Storage Requirements are not provided.";
            PredixSDKLogger.error(this.getClass().getName(), errorMsg);
            throw new NullPointerException(errorMsg);
        }

        // The device ID is only checked for null here. generateKey reads it again on every call.
        byte[] deviceID = secureStorageRequirements.getDeviceID();
        if (deviceID == null) {
            errorMsg = "Unable to create encryption key. Device Unique ID is empty.";
            PredixSDKLogger.error(this.getClass().getName(), errorMsg);
            throw new NullPointerException(errorMsg);
        }
    }

    /**
     * Generate AES key.
     *
     * @return Key
     */
    private Key generateKey() {
        // 16 bytes
        byte[] sixteenBytesFromDeviceID = Arrays.copyOf(secureStorageRequirements.getDeviceID(), SIXTEEN_BYTES);
        // Arrays.copyOf pads an ID shorter than 16 bytes and cuts a longer one down to its first
        // 16 bytes. AES needs a key of that length.
        return new SecretKeySpec(sixteenBytesFromDeviceID, AES128);
    }

    /**
     * Encrypt and store data.
     * This method does't provide a prompt to the end user.
     * @param dataKey
     *            data key
     * @param data
     *            data value
     */
    public void encryptData(String dataKey, String data) {
        encryptData(dataKey, data, null);
    }

    /**
     * Encrypt and store data with a prompt comment
     * @param dataKey
     *            data key
     * @param data
     *            data value
     * @param promptMessage Message to be passed to the end user
     */
    public void encryptData(String dataKey, String data, String promptMessage) {
        // A null prompt is allowed and only logged. A null key or null data throws before anything
        // is written.
        validateKey(dataKey);

        if (data == null) {
            String errorMsg = "Data is not provided.";
            PredixSDKLogger.error(this.getClass().getName(), errorMsg);
            throw new NullPointerException(errorMsg);
        }

        if (promptMessage == null) {
            PredixSDKLogger.info(this.getClass().getName(), "PromptToRead is not provided.");
        }

        try {
            // generate AES 128 key
            Key key = generateKey();
            // get an AES cipher object
            Cipher cipher = Cipher.getInstance(AES128);

            // encrypt the data with the generated key
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The text is encoded with the platform default charset. decryptData decodes with the
            // same default, so both sides must run under the same charset.
            byte[] encryptedValue = cipher.doFinal(data.getBytes());

            ConfigurationFileManager configurationFileManager = new ConfigurationFileManager(secureStorageRequirements
                    .getStoragePropertiesFile());
            if (promptMessage != null) {
                configurationFileManager.writeWithPrompt(dataKey, true,
                        ByteArrayHexStringConverter.byteArrayToHexString(encryptedValue, HEX_RADIX),
                        promptMessage);
            } else {
                // The ciphertext is stored as hex under the hashed dataKey. decryptData looks up
                // the same String.valueOf(dataKey.hashCode()).
                configurationFileManager.write(dataKey, true,
                        ByteArrayHexStringConverter.byteArrayToHexString(encryptedValue, HEX_RADIX));
            }
        } catch (Exception e) {
            // Any failure is only logged, so a caller cannot tell whether the value was stored.
            PredixSDKLogger.error(this, "Error encrypting data.", e);
        }
    }

    /**
     * Decrypt data. Do not call this method unless you are certain of the
     * content in this data.
     *
     * @param dataKey
     *            data key identifier
     * @return Decrypted data
     */
    public String decryptData(String dataKey) throws IOException {
        if (dataKey == null) {
            PredixSDKLogger.error(this.getClass().getName(), KEY_NOT_PROVIDED);
            throw new NullPointerException(KEY_NOT_PROVIDED);
        }

        ConfigurationFileManager configurationFileManager = new ConfigurationFileManager(secureStorageRequirements
                .getStoragePropertiesFile());
        // Returns null when no entry exists under the hashed key.
        if (!configurationFileManager.contains(String.valueOf(dataKey.hashCode()))) {
            return null;
        }

        try {
            // generate AES 128 key
            Key key = generateKey();
            // get an AES cipher object
            Cipher cipher = Cipher.getInstance(AES128);

            // decrypt data given
            cipher.init(Cipher.DECRYPT_MODE, key);
            // read() strips the prompt, so only the hex ciphertext is decoded.
            String data = configurationFileManager.read(String.valueOf(dataKey.hashCode()));

            byte[] decryptedValue = cipher.doFinal(ByteArrayHexStringConverter.hexStringToByteArray(data,
                    HEX_RADIX));

            return new String(decryptedValue); // NOSONAR - Bytes converting into
            // default OS encoding

        } catch (Exception e) {
            // A decoding or decryption failure is logged and returns null, just like a missing
            // key.
            PredixSDKLogger.error(this.getClass().getName(), "Error decrypting data.", e);
            return null;
        }
    }

    /**
     * Get the prompt of a specific data value
     *
     * @param dataKey
     *            data key
     * @return Prompt of data or null if not available
     */
    public String readPrompt(String dataKey) throws IOException {
        validateKey(dataKey);

        ConfigurationFileManager configurationFileManager = new ConfigurationFileManager(secureStorageRequirements
                .getStoragePropertiesFile());

        // The plain dataKey is passed with true, so the hashing happens inside the file manager.
        return configurationFileManager.readPrompt(dataKey, true);
    }

    /**
     * replace prompt with a replacement comment
     * @param dataKey
     *            data key
     * @param prompt
      *           new prompt text to be replaced
     */
    public void replacePrompt(String dataKey, String prompt) throws IOException {
        validateKey(dataKey);

        ConfigurationFileManager configurationFileManager = new ConfigurationFileManager(secureStorageRequirements
                .getStoragePropertiesFile());

        configurationFileManager.replacePrompt(dataKey, true, prompt);
    }


    public void deleteKey(String key) throws IOException {
        validateKey(key);
        ConfigurationFileManager configurationFileManager = new ConfigurationFileManager(
                secureStorageRequirements.getStoragePropertiesFile());
        // The key is hashed here because remove() takes the stored form as is.
        configurationFileManager.remove(String.valueOf(key.hashCode()));
    }

    /**
     * Test if valid key
     *
     * @param key
     *            key value
     */
    private void validateKey(String key) {
        if (key == null) {
            PredixSDKLogger.error(this.getClass().getName(), KEY_NOT_PROVIDED);
            throw new NullPointerException(KEY_NOT_PROVIDED);
        }
    }

}
