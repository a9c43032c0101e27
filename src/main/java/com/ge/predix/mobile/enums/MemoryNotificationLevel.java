package com.ge.predix.mobile.enums;

/**
 * How low the memory of the device is.
 */
public enum MemoryNotificationLevel {
	/**
	 * Listed from least to most severe.
	 */
	Moderate, Low, Critical
}
