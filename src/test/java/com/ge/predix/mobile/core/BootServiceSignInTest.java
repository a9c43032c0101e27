/*
 * Signs in through Host with a wrong password and checks that the manager stays IDLE and that the
 * one page loaded is the serious-error page, whose URL carries the error after e=. The test is
 * skipped when no backend answers.
 */
package com.ge.predix.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.host.Host;

/** A refused sign-in against the backend stand-in (stubs/server/start). */
public class BootServiceSignInTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void wrongPasswordLeavesTheManagerIdleWithTheSeriousErrorPage() throws Exception {
        // assumeTrue marks the test skipped rather than failed when the backend is down.
        assumeTrue("the backend stand-in is not running", Host.backendIsUp());
        Host host = new Host(folder.getRoot(), "demo", "wrong", null);
        assertEquals(MobileManager.PMMState.IDLE, host.start());
        BootServiceTest.awaitLoads(host, 1);
        assertTrue(host.loadedURLs.get(0), host.loadedURLs.get(0).contains("/www/seriousError.html?e="));
    }
}
