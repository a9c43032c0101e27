package com.ge.predix.mobile.util;

import java.io.File;

/**
 * What secure storage needs from the device: its id, from which the encryption key is made, and
 * the file the encrypted values are kept in.
 */
public interface SecureStorageRequirements {

	/**
	 * The encryption key is made from this id, so the id should stay the same from run to run.
	 */
	byte[] getDeviceID();

	File getStoragePropertiesFile();
}
