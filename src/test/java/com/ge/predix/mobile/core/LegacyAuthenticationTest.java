package com.ge.predix.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.host.Host;

/** The legacy sign-in through the host's AuthHandler against the backend stand-in (stubs/server/start). */
public class LegacyAuthenticationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void signInThroughTheAuthHandlerBoots() throws Exception {
        assumeTrue("the backend stand-in is not running", Host.backendIsUp());
        System.setProperty("host.auth", "legacy");
        Host host = new Host(folder.getRoot(), "demo", "demo", null);
        assertEquals(MobileManager.PMMState.STARTED, host.start());
    }
}
