package com.ge.predix.mobile.logging;

import com.ge.predix.mobile.platform.Logger;

import java.util.Locale;

/**
 * Static logging front end of the SDK. Messages below the current logging level are dropped; the
 * others go to the platform Logger, a DefaultLogger until one is set.
 */
public final class PredixSDKLogger {

	/**
	 * Kept apart from logger so that setLogger(null) can restore it.
	 */
	private static final Logger defaultLogger = new DefaultLogger();
	private static Logger logger = defaultLogger;
	/**
	 * The level starts at info, so trace and debug are dropped until the level is lowered.
	 */
	private static LoggingLevel loggingLevel = LoggingLevel.info;

	private PredixSDKLogger() {
	}

	/**
	 * A null logger restores the default one.
	 */
	public static void setLogger(Logger newLogger) {
		logger = newLogger == null ? defaultLogger : newLogger;
	}

	/**
	 * Sets the level from its name, in any case. An unknown name keeps the current level.
	 */
	public static void setLoggingLevel(String level) {
		LoggingLevel parsed = parse(level);
		if (parsed == null) {
			// Logged at error, so this notice shows at every level but fatal.
			error("PredixSDKLogger: unknown logging level " + level + ", keeping " + loggingLevel);
			return;
		}
		loggingLevel = parsed;
	}

	public static void log(LoggingLevel level, String message) {
		write(level, null, message, null);
	}

	/**
	 * Logs at the named level; an unknown or missing level name logs at info.
	 */
	public static void log(String level, String message) {
		LoggingLevel parsed = parse(level);
		// An unknown level still logs, at info, rather than dropping the message.
		write(parsed == null ? LoggingLevel.info : parsed, null, message, null);
	}

	public static void trace(String message) {
		write(LoggingLevel.trace, null, message, null);
	}

	public static void trace(Object source, String message) {
		write(LoggingLevel.trace, source, message, null);
	}

	public static void trace(Object source, String message, Throwable t) {
		write(LoggingLevel.trace, source, message, t);
	}

	public static void debug(String message) {
		write(LoggingLevel.debug, null, message, null);
	}

	public static void debug(Object source, String message) {
		write(LoggingLevel.debug, source, message, null);
	}

	public static void debug(Object source, String message, Throwable t) {
		write(LoggingLevel.debug, source, message, t);
	}

	public static void info(String message) {
		write(LoggingLevel.info, null, message, null);
	}

	public static void info(Object source, String message) {
		write(LoggingLevel.info, source, message, null);
	}

	public static void info(Object source, String message, Throwable t) {
		write(LoggingLevel.info, source, message, t);
	}

	public static void warning(String message) {
		write(LoggingLevel.warning, null, message, null);
	}

	public static void warning(Object source, String message) {
		write(LoggingLevel.warning, source, message, null);
	}

	public static void warning(Object source, String message, Throwable t) {
		write(LoggingLevel.warning, source, message, t);
	}

	public static void error(String message) {
		write(LoggingLevel.error, null, message, null);
	}

	public static void error(Object source, String message) {
		write(LoggingLevel.error, source, message, null);
	}

	public static void error(Object source, String message, Throwable t) {
		write(LoggingLevel.error, source, message, t);
	}

	public static void fatal(String message) {
		write(LoggingLevel.fatal, null, message, null);
	}

	public static void fatal(Object source, String message) {
		write(LoggingLevel.fatal, source, message, null);
	}

	public static void fatal(Object source, String message, Throwable t) {
		write(LoggingLevel.fatal, source, message, t);
	}

	private static LoggingLevel parse(String level) {
		if (level == null) {
			return null;
		}
		try {
			// Trimmed and lowercased with the root locale, so " WARNING " matches warning whatever
			// the default locale; a Turkish default would otherwise turn "INFO" into a dotless-i
			// name.
			return LoggingLevel.valueOf(level.trim().toLowerCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * A String source is the class name itself; any other source gives its class name.
	 */
	private static void write(LoggingLevel level, Object source, String message, Throwable t) {
		// Example: at level warning (3), info (2) is dropped and error (4) passes.
		if (level.ordinal() < loggingLevel.ordinal()) {
			return;
		}
		// A null source gives the platform logger a null class name.
		String className = source == null ? null : source instanceof String ? (String) source : source.getClass().getName();
		// The overload without a throwable is used when there is none.
		if (t == null) {
			logger.log(level, className, message);
		} else {
			logger.log(level, className, message, t);
		}
	}
}
