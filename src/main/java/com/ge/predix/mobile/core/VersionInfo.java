package com.ge.predix.mobile.core;

import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class to return a mapping of common elements that define the current product version and relevant dependencies
 */
public class VersionInfo {

	/**
	 * Shared by every VersionInfo instance and null until the first provider is added. A
	 * LinkedHashSet keeps registration order and ignores a provider that is already registered.
	 */
	private static LinkedHashSet<VersionAddendumProvider> addendumProviders = null;

	/**
	 * Adds an VersionAddendumProvider to be called when creating VersionInfo
	 * @param addendumProvider VersionAddendumProvider to be added
	 */
	public static void addVersionAddendumProvider(VersionAddendumProvider addendumProvider) {
		if (addendumProviders == null) {
			addendumProviders = new LinkedHashSet<VersionAddendumProvider>();
		}
		addendumProviders.add(addendumProvider);
	}

	/**
	 * Removes an VersionAddendumProvider from the list to be called when creating VersionInfo
	 * @param addendumProvider VersionAddendumProvider to be removed
	 */
	public static void removeVersionAddendumProvider(VersionAddendumProvider addendumProvider) {
		if (addendumProviders == null) {
			return;
		}
		addendumProviders.remove(addendumProvider);
	}

	/**
	* Removes all VersionAddendumProviders to be called when creating VersionInfo
	*/
	public static void clearVersionAddendumProviders() {
		// Drops the whole set; the next add starts a new empty one.
		addendumProviders = null;
	}

	/**
	 * Gets the versions for the current platform configuration, including the entries supplied by any
	 * registered VersionAddendumProviders.
	 *
	 * @return map of version keys to their values
	 */
	public Map<String, String> getAllVersions() {

		HashMap<String, String> versionInfo = new HashMap<String, String>();

		//pmobile sdk version
		versionInfo.put("predix_mobile_sdk_version", Version.Version);
		versionInfo.put("predix_mobile_sdk_build_version", Version.BuildVersion);

		//server host
		String pmServerEndpoint = PredixMobileConfiguration.getServerEndpoint();
		// Only the scheme prefix is removed, anywhere in the string, so any port or path stays in
		// the reported hostname.
		pmServerEndpoint = pmServerEndpoint.replace("https://", "");
		pmServerEndpoint = pmServerEndpoint.replace("http://", "");
		versionInfo.put("server_hostname", pmServerEndpoint);

		//database version
		versionInfo.put("database_version", PredixCouchbaseManager.VERSION);

		// locale
		versionInfo.put("locale", Locale.getDefault().toString());

		//mobile device data
		versionInfo.put("device_OS", System.getProperty("os.name"));
		versionInfo.put("device_OS_version", System.getProperty("os.version"));

		//java
		versionInfo.put("java_version", System.getProperty("java.version"));

		// app
		if(addendumProviders != null) {
			// Providers run in registration order, and putAll overwrites existing keys. A later
			// provider can replace an earlier one's entry or a built-in key such as "locale".
			for(VersionAddendumProvider addendumProvider:addendumProviders) {
				try {
					Map<String, String> addedInfo = addendumProvider.getVersionAddendum();
					if(addedInfo != null) {
						versionInfo.putAll(addedInfo);
					}
				} catch(Exception e) {
					// A failing provider is logged and skipped; the remaining providers still
					// contribute.
					PredixSDKLogger.error(getClass().getName(), "Retrieving version info addendum failed.", e);
				}
			}
		}

		return versionInfo;
	}
}
