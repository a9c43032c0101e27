/*
 * Writes log entries as text to a PrintStream, System.out unless another is given. Each entry is
 * one line of upper-cased level name, optional class name and message. When a Throwable is passed,
 * its toString and then each stack frame follow, each preceded by a blank line and prefixed with
 * the level.
 */
package com.ge.predix.mobile.logging;

import com.ge.predix.mobile.platform.Logger;

import java.io.PrintStream;

/**
 * A default Predix implementation of the platform specific logger used for platform specific logging outputs.
 *
 */
public class DefaultLogger implements Logger {

	private PrintStream printStream;

	public DefaultLogger() {
		printStream = System.out;
	}

	public DefaultLogger(PrintStream ps) {
		printStream = ps;
	}

	public void log(LoggingLevel level, String className, String message, Throwable t) {
		printStreamMessage(level, className, message);

		if (null != t) {
			printStreamThrowableMessage(level, t);
			printStreamStackTrace(level, t);
		}
	}

	public void log(LoggingLevel level, String className, String message) {
		log(level, className, message, null);
	}

	private void printStreamStackTrace(LoggingLevel level, Throwable t) {
		if (t != null && t.getStackTrace() != null) {
			for (StackTraceElement frame : t.getStackTrace())
				printStream.println("\n" + level.name().toUpperCase() + ": " + frame.toString());
		}
	}

	private void printStreamThrowableMessage(LoggingLevel level, Throwable t) {
		if (t != null)
			printStream.println("\n" + level.name().toUpperCase() + ": " + t.toString());
	}

	private void printStreamMessage(LoggingLevel level, String className, String message) {
		String separator = ": ";
		// With className Foo the separator becomes ": Foo: ", giving LEVEL: Foo: message; with
		// null it stays ": ", giving LEVEL: message.
		separator += (null == className ? "" : (className + separator));
		printStream.println(level.name().toUpperCase() + separator + message);
	}

	/**
	 * Package-private, so only code in this package can see which stream is in use.
	 */
	PrintStream getPrintStream() {
		return printStream;
	}
}
