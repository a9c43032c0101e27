package com.ge.predix.mobile.platform;

import com.ge.predix.mobile.logging.LoggingLevel;

/**
 * The platform specific logger that PredixSDKLogger writes through.
 */
public interface Logger {

	/**
	 * PredixSDKLogger calls this overload only when a throwable is present.
	 */
	void log(LoggingLevel level, String className, String message, Throwable t);

	void log(LoggingLevel level, String className, String message);
}
