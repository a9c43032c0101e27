/*
 * Boots a host, turns on the hybrid UI through the usersettings service, restarts it, and checks
 * that the sample app's document can be read from the hybridui database. The test is skipped when
 * no backend answers.
 */
package com.ge.predix.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ge.predix.mobile.platform.Logger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.host.Host;

/** Hybrid UI turned on through the user settings, against the backend stand-in (stubs/server/start). */
public class BootServiceHybridUITest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startWithHybridUIReplicatesTheAppIntoItsOwnDatabase() throws Exception {
        // The test is skipped rather than failed when no backend answers.
        assumeTrue("the backend stand-in is not running", Host.backendIsUp());
        // Points the java.io.tmpdir property at the test folder before the host starts.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        // The user settings are written to the properties copy of the build; it is put back after.
        Path settings = Paths.get(Logger.class.getClassLoader().getResource(PredixMobileConfiguration.configurationPropertiesFilename).toURI());
        byte[] saved = Files.readAllBytes(settings);
        try {
            Host host = new Host(folder.newFolder("host"), "demo", "demo", null);
            assertEquals(MobileManager.PMMState.STARTED, host.start());
            // The expected text is status 201 followed by an empty body.
            assertEquals("201 ", Host.call("PUT", "/usersettings", "{\"hybrid_ui_enabled\":true,\"hybrid_ui_allow_updates\":true}"));
            // The stop and second start let the boot run again with the stored settings.
            MobileManager.instance().stop();
            assertEquals(MobileManager.PMMState.STARTED, host.start());
            // Only the status is checked, and a 200 shows that the document can be read from the
            // hybridui database.
            assertTrue(Host.call("GET", "/db/hybridui/document/app-sample_1_0", null).startsWith("200 "));
        } finally {
            Files.write(settings, saved);
        }
    }
}
