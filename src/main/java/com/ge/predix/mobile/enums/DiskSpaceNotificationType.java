package com.ge.predix.mobile.enums;

/**
 * An enum that describes different types of disk space status or notification types
 *
 */
public enum DiskSpaceNotificationType {
	/**
	 * Notify when there is a disk space issue.
	 *
	 */	
	LOW(0),
	/**
	 * Notify when there is NO disk space issue.
	 *
	 */	
	OK(1);

	private final int value;

	/**
	 * Each constant keeps a fixed code: LOW is 0 and OK is 1.
	 */
	DiskSpaceNotificationType(int value) {
		this.value = value;
	}
}
