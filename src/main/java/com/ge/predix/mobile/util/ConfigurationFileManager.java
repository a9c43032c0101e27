package com.ge.predix.mobile.util;

import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Interacts with file to manage properties.
 */
public class ConfigurationFileManager {

    /**
     * One Properties object serves every call, and load() adds the file's entries to it without
     * clearing it first. Keys read earlier therefore stay in memory until deleteFile or
     * deleteAllValues clears them, and every save writes the whole set back.
     */
    private final String PROMPT_DELIMITER = ";;";
    private File configurationFile;
    private Properties props;

    public ConfigurationFileManager(File configurationFile) {
        this.configurationFile = configurationFile;
        props = new Properties();
    }

    /**
     * Store payload in memory and file.
     *
     * @param dataKey
     *            dataKey for the data, will be used as the Key for properties file
     * @param data
     *            data to be stored
     */
    public void write(String dataKey, String data) throws IOException {
        // The key is stored exactly as given. The hashing overloads would turn "a" into "97", so
        // values written here are not found by lookups that hash the key.
        store(dataKey, data, null);
    }

    /**
     * Store payload in memory and file.
     *
     * @param dataKey
     *            dataKey for the data, will be used as the Key for properties file
     * @param hashkey
     *            true to hash the key
     * @param data
     *            data to be stored
     */
    public void write(String dataKey, boolean hashkey, Object data) throws IOException {
        if (hashkey) {
            // String.hashCode is fixed by the language, so the same name always maps to the same
            // entry. For example, "ab" becomes 97*31+98 = 3105, and the file key is "3105". Hashes
            // can be negative.
            dataKey = String.valueOf(dataKey.hashCode());
        }

        store(dataKey, data, null);
    }

    /**
     * Store payload in memory and file.
     *
     * @param dataKey
     *            key for the data, will be used as the Key for properties file
     * @param hashKey
     *            true to hash the key
     * @param data
     *            data to be stored
     * @param prompt
     *            special note to the value stored
     */
    public void writeWithPrompt(String dataKey, boolean hashKey, String data, String prompt) throws IOException {
        if (hashKey) {
            dataKey = String.valueOf(dataKey.hashCode());
        }
        store(dataKey, data, prompt);
    }

    /**
     * Save encrypted data to file.
     *
     * @param key
     *            key for the data, will be used as the Key for properties file
     * @param data
     *            data to be stored
     * @param prompt
     *            comment/prompt to be saved
     * @throws IOException
     */
    private void store(String key, Object data, String prompt) throws IOException {

        // Writes one entry and then rewrites the whole file from the shared Properties. A missing
        // file and its parent directories are created first.
        File propertiesFile = configurationFile;
        // create the file if it doesn't exist
        if (!propertiesFile.exists()) {
            create();
        }
        FileInputStream fileIn = null;
        FileOutputStream fileOut = null;
        try {
            if (propertiesFile.exists()) {
                fileIn = new FileInputStream(propertiesFile);
                // The file is loaded before the new value is set, so the new value wins over an
                // older one with the same key.
                props.load(fileIn);
                if (prompt != null) {
                    // The value and prompt are joined as "value;;prompt". For example, "abc" with
                    // "Enter PIN" is stored as "abc;;Enter PIN". read and readPrompt split on the
                    // first ";;".
                    props.setProperty(key, data + PROMPT_DELIMITER + prompt);
                } else {
                    // Without a prompt, a null data object is stored as the text "null".
                    props.setProperty(key, String.valueOf(data));
                }
            }
            fileOut = new FileOutputStream(propertiesFile);
            props.store(fileOut, "Predix Mobile Configuration");
            fileOut.flush();
        } catch (IOException e) {
            String errorMsg = "Unable to open or write " + configurationFile + ". " + e.getLocalizedMessage();
            PredixSDKLogger.error(this.getClass().getName(), errorMsg);
            // The cause is kept, and the message names the file.
            throw new IOException(errorMsg, e);
        } finally {
            try {
                if (fileIn != null) {
                    fileIn.close();
                }
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (IOException e) {
                String errorMsg = "Unable to close " + configurationFile + ". " + e.getLocalizedMessage();
                PredixSDKLogger.error(this.getClass().getName(), errorMsg);
                throw new IOException(errorMsg, e);
            }
        }
    }

    /**
     * Read data from memory.
     *
     * @param dataKey
     *            data key
     *
     * @return data
     *
     */
    public String read(String dataKey) throws IOException {
        // Returns null when the file or key is missing. Otherwise returns only the part before
        // ";;", so "abc;;Enter PIN" gives "abc".
        String data;
        if (contains(dataKey)) {
            // loadFile returns the same shared Properties instance, so this assignment does not
            // replace it.
            props = loadFile(configurationFile);
            data = props.getProperty(dataKey);
            if (data.contains(PROMPT_DELIMITER)) { // filter out the prompt
                data = data.split(PROMPT_DELIMITER)[0];
            }
            return data;
        } else {
            return null;
        }
    }

    /**
     * Remove data from the file.
     *
     * @param dataKey
     *            data key
     * @return the removed value, or null if the key is not present
     */
    public Object remove(String dataKey) throws IOException {
        // The returned value is the raw stored text, including any ";;prompt" suffix.
        Object removedValue = null;
        if (contains(dataKey)) {
            props = loadFile(configurationFile);
            removedValue = props.remove(dataKey);
            savePropertiesToDisk(configurationFile);
        }
        return removedValue;
    }

    /**
     * Read the prompt stored with the data.
     *
     * @param key
     *            key
     * @param hashKey
     *            true to hash the key
     * @return prompt, or null if none is stored
     */
    public String readPrompt(String key, boolean hashKey) throws IOException {
        // Returns the part after ";;", or null when the key is missing or the value has no prompt.
        String prompt = null;
        if (hashKey) {
            key = String.valueOf(key.hashCode());
        }
        if (contains(key)) {
            props = loadFile(configurationFile);

            String data = props.getProperty(key);
            if (data.contains(PROMPT_DELIMITER)) {
                prompt = data.split(PROMPT_DELIMITER)[1];
            }
        }
        return prompt;
    }

    /**
     * replace the hint text with the new text
     *
     * @param key
     *            key
     * @param hashKey
     *            true to hash the key
     * @param prompt
     *            value of data
     * @return
     *         true in case of successful replace
     *         false in case of replace failure
     */
    public boolean replacePrompt(String key, boolean hashKey, String prompt) throws IOException {

        if (hashKey) {
            key = String.valueOf(key.hashCode());
        }

        // A value that was stored without a prompt is left unchanged, and false is returned.
        boolean isReplace = false;
        if (contains(key)) {
            props = loadFile(configurationFile);

            String value = props.getProperty(key);
            if (value.contains(PROMPT_DELIMITER)) {
                String storedValue = value.split(PROMPT_DELIMITER)[0];
                // The key was already hashed above, so it is passed with false to avoid hashing it
                // twice.
                writeWithPrompt(key, false, storedValue, prompt);
                isReplace = true;
            }

        }
        return isReplace;
    }

    /**
     * Deletes the storage file-including all the keys stored there
     *
     * Do not call this method unless the intention is to delete all the credentials
     *
     */
    public boolean deleteFile() {
        // Returns false when the file did not exist or could not be deleted.
        boolean isDeleted = false;
        File file = configurationFile;
        if (file.exists()) {
            isDeleted = file.delete();
        }
        // The keys read before go too, so a later write does not store them back.
        props.clear();
        return isDeleted;
    }

    /**
     * Delete the key
     *
     * @param key name to be deleted from the storage file
     */
    public boolean delete(String key) {
        // Returns true whether or not the key was present, as long as the file could be written.
        boolean isDeleted = false;
        FileOutputStream fileOut = null;
        try {
            // The other keys are read first, so they are written back with the file.
            if (configurationFile.exists()) {
                loadFile(configurationFile);
            }
            props.remove(key);
            fileOut = new FileOutputStream(configurationFile);
            props.store(fileOut, null);
            isDeleted = true;
        } catch (FileNotFoundException e) {
            PredixSDKLogger.error(this, "Error while deleting for key: " + key, e);
        } catch (IOException e) {
            PredixSDKLogger.error(this, "Error while deleting for key: " + key, e);
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    PredixSDKLogger.error(this, e.getLocalizedMessage(), e);
                }
            }
        }
        return isDeleted;
    }

    /**
     * Deletes all the values in the storage file
     */
    public void deleteAllValues() {
        FileOutputStream fileOut = null;
        try {
            // Opening the stream truncates the file, or creates it when the parent exists. Errors
            // are printed, not thrown.
            fileOut = new FileOutputStream(configurationFile);
            props.clear();
            props.store(fileOut, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    PredixSDKLogger.error(this, e.getLocalizedMessage(), e);
                }
            }
        }
    }

    /**
     * Create a new properties file that stores the property information
     *
     * @return
     *            true - a new file has been created
     *            false - a new file has not been created
     * @throws IOException
     */
    public boolean create() throws IOException {
        // Returns false if the parent directories cannot be made, or if the file already exists.
        File file = configurationFile;
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                if (!parent.exists()) {
                    if (!parent.mkdirs()) {
                        return false;
                    }
                }
            }

            return file.createNewFile();
        } catch (IOException e) {
            String errorMsg = "Unable to create " + configurationFile + ". " + e.getLocalizedMessage();
            PredixSDKLogger.error(this.getClass().getName(), errorMsg);
            throw new IOException(errorMsg, e);
        }
    }

    /**
     * Generate a Map of all the key/value pair
     *
     * @return
     *         Returns all the keys mapped with their values
     * @throws IOException
     */
    public Map<String, Object> getAllKeysValues() throws IOException {
        // Values go through read(), so prompts are stripped. Each key reloads the file.
        Map<String, Object> map = new HashMap<String, Object>();
        for (Object k: getAllKeys()) {
            String key = (String) k;
            map.put(key, read(key));
        }
        return map;
    }

    /**
     * Get a set of all the Keys
     *
     * @return
     * @throws IOException
     */
    public Set<Object> getAllKeys() throws IOException {
        // A missing file throws FileNotFoundException. The returned set is the live key view of
        // the shared Properties, so later loads and removals show up in it.
        FileInputStream inStream = new FileInputStream(configurationFile);
        props.load(inStream);
        Set<Object> keys = props.keySet();
        inStream.close();
        return keys;
    }

    /**
     * Test to determine whether the storage file exists
     *
     * @return
     *         true - in case of file exists
     *         false - in case of file does not exist
     */
    public boolean exists() {
        return configurationFile.exists();
    }

    /**
     * Test to determine whether property exists
     *
     * @param key property identifier
     * @return
     *         true - in case property exists in the configuration file
     *         false if property does not exist
     * @throws IOException
     */
    public boolean contains(String key) throws IOException {
        // A null or missing file counts as not containing the key, and no exception is thrown.
        File file = configurationFile;
        // check is file exists before calling load
        if (file != null && file.exists()) {
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(configurationFile);
                props.load(inStream);
                return props.containsKey(key);
            } catch (IOException e) {
                String errorMsg = "Unable to open " + configurationFile + ". " + e.getLocalizedMessage();
                PredixSDKLogger.error(this.getClass().getName(), errorMsg);
                throw new IOException(errorMsg, e);
            } finally {
                if (inStream != null) {
                    inStream.close();
                }
            }
        }
        return false;
    }

    /**
     * Loads a properties file from disk and returns a properties object
     *
     * @param configurationFile properties file to be loaded
     * @return Properties object from the loaded file
     * @throws IOException
     */
    private Properties loadFile(File configurationFile) throws IOException {
        // The parameter shadows the field. Entries are merged into the shared Properties, which is
        // returned.
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(configurationFile);
            props.load(inStream);

        } catch (IOException e) {
            String errorMsg = e.getLocalizedMessage();
            PredixSDKLogger.error(getClass().getName(), errorMsg);
            throw new IOException(errorMsg, e);
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
        return props;
    }

    private void savePropertiesToDisk(File configurationFile) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(configurationFile);
            props.store(fileOutputStream, "Predix Mobile Configuration");
        } catch (IOException e) {
            String errorMsg = "Could not save config file, reason:" + e.getLocalizedMessage();
            PredixSDKLogger.error(this, errorMsg);
            throw new IOException(errorMsg, e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    // A failure while flushing or closing is only logged as a warning, so the
                    // caller sees success.
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    PredixSDKLogger.warning(this, "Could not flush and close output stream!");
                }
            }
        }
    }
}
