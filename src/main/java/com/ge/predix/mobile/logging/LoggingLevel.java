package com.ge.predix.mobile.logging;

/**
 * Logging levels, in ascending severity.
 */
public enum LoggingLevel {
	/**
	 * Order matters: the logger drops messages whose ordinal is below the current level's.
	 */
	trace, debug, info, warning, error, fatal
}
