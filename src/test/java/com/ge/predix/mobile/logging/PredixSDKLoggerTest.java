/*
 * Checks the static PredixSDKLogger's level filter and line format by pointing it at a
 * DefaultLogger that writes to an in-memory stream. Each test starts at level "warning". Level and
 * logger are static, so tearDown sets them back to "info" and null so they do not leak into other
 * tests.
 */
package com.ge.predix.mobile.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PredixSDKLoggerTest {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void setUp() {
		PredixSDKLogger.setLogger(new DefaultLogger(new PrintStream(out, true)));
		PredixSDKLogger.setLoggingLevel("warning");
	}

	@After
	public void tearDown() {
		PredixSDKLogger.setLoggingLevel("info");
		PredixSDKLogger.setLogger(null);
	}

	@Test
	public void dropsMessagesBelowTheLevelAndNamesTheSource() {
		PredixSDKLogger.info(this, "hidden");
		PredixSDKLogger.error(this, "shown");
		// The info line is dropped below warning; kept lines read "LEVEL: source class name:
		// message" plus the line separator.
		assertEquals("ERROR: " + getClass().getName() + ": shown" + System.lineSeparator(), out.toString());
	}

	@Test
	public void unknownLevelNamesNeitherThrowNorChangeTheLevel() {
		// An unknown name leaves the level at warning, so the unknown-level message, logged at
		// info, is dropped, while "Fatal" matches FATAL regardless of case.
		PredixSDKLogger.setLoggingLevel("verbose");
		PredixSDKLogger.log("LOUD", "unknown level logs at info");
		PredixSDKLogger.log("Fatal", "known level in another case");
		assertFalse(out.toString().contains("unknown level logs at info"));
		assertTrue(out.toString().endsWith("FATAL: known level in another case" + System.lineSeparator()));
	}
}
