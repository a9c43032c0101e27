/*
 * Gives secure storage a device ID and the location of its properties file. The ID is the server
 * endpoint followed by a UUID kept as property "sid" in pmss.pm under the files directory, so it
 * stays stable across runs while that file survives; it is computed once and cached. The
 * properties file falls back to the configured filename when none was given.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.util.SecureStorageRequirements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

/**
 * DefaultSecureStorageRequirements
 * 
 * <p>This class defines how the secure storage resolves
 * device ID and properties filename.
 * 
 * <p>The device ID is built from the server endpoint and a UUID
 * persisted in the files directory.
 * 
 *
 */
class DefaultSecureStorageRequirements implements SecureStorageRequirements {

	/**
	 * Stays null after an IOException, so the next call tries again.
	 */
	private byte[] deviceID = null;
	private File secStorageFile = null;
	private File filesDir = null;

	DefaultSecureStorageRequirements(File secStorageFile, File filesDirectory) {
		this.secStorageFile = secStorageFile;
		this.filesDir = filesDirectory;
	}

	@Override
	public byte[] getDeviceID() {
		if (null == this.deviceID) {
			FileWriter fileWriter = null;
			FileInputStream fileInputStream = null;
			try {

				File uuidFile = new File(this.filesDir, "pmss.pm");

				Properties sid = new Properties();
				// A fresh UUID is made on every attempt but is kept only when the file doesn't
				// exist yet; otherwise load replaces it with the stored value.
				sid.put("sid", UUID.randomUUID().toString());
				if (!uuidFile.exists()) {
					if (this.filesDir.mkdirs() || this.filesDir.exists()) {
						// If the file can't be created, the fresh UUID still forms this run's ID
						// but is not written, so the next run gets a different one.
						if (uuidFile.createNewFile()) {
							fileWriter = new FileWriter(uuidFile);
							sid.store(fileWriter, "");
						}
						else {
							PredixSDKLogger.error(this, "Unable to create UUID file!");
						}
					}
					else {
						PredixSDKLogger.error(this, "Unable to create UUID dir!");
					}
				}
				else {
					fileInputStream = new FileInputStream(uuidFile);
					sid.load(fileInputStream);
				}

				// For example, endpoint E and sid U give the default-charset bytes of E+U, so
				// changing the endpoint changes the ID even when the file stays the same.
				this.deviceID = (PredixMobileConfiguration.getServerEndpoint() + sid.getProperty("sid")).getBytes();

			} catch (IOException e) {
				PredixSDKLogger.error(this, e.getLocalizedMessage(), e);
			} finally {
				if (fileWriter != null) {
					try {
						fileWriter.close();
					} catch (IOException e) {
						PredixSDKLogger.error(this, e.getMessage(), e);
					}
				}
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						PredixSDKLogger.error(this, e.getMessage(), e);
					}
				}
			}
		}

		return this.deviceID;
	}

	@Override
	public File getStoragePropertiesFile() {
		if (null == this.secStorageFile)
			this.secStorageFile = new File(PredixMobileConfiguration.secureStoragePropertiesFilename);
		return this.secStorageFile;
	}

}
