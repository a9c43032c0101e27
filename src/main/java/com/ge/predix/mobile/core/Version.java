/*
 * Holds build identification constants; BuildVersion joins version and build number with a dot,
 * giving "DEV_VERSION.DEV_BUILD".
 */
package com.ge.predix.mobile.core;

public final class Version {
	private static final String version = "DEV_VERSION";
	private static final String buildnumber = "DEV_BUILD";
	private static final String commit = "DEV_COMMIT";

	public static final String Version = version;
	public static final String BuildVersion = version + "." + buildnumber;
	public static final String Commit = commit;
}
