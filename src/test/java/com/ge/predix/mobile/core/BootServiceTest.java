/*
 * Boots the library once for the whole class through a Host signed in as demo/demo, then checks
 * what the boot loads and how the MobileManager singleton reacts. Tests run in name order against
 * that shared host: the boot test waits for the first load, and the endpoint test, sorted second,
 * waits for the second load in all. The stop test builds its own manager and never touches the
 * shared one. awaitLoads is also used by the sign-in test and polls the host's list of loaded
 * URLs.
 */
package com.ge.predix.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ge.predix.mobile.core.notifications.PreferencesChangedNotification;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import stubs.host.Host;

/** Boot end to end through the host stand-in against the backend stand-in (stubs/server/start). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootServiceTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static Host host;

    @BeforeClass
    public static void startHost() throws Exception {
        // An assumption failing here skips every test in the class.
        assumeTrue("the backend stand-in is not running", Host.backendIsUp());
        // The last loaded endpoint is kept in java.io.tmpdir; this run's is its own.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        host = new Host(folder.newFolder("host"), "demo", "demo", null);
        host.start();
    }

    /**
     * Polls every 100 ms for up to 600 rounds, about 60 seconds, until at least count URLs are
     * loaded. It then asserts exactly count, so an extra load fails as well, e.g. count 2 with
     * three loads.
     */
    static void awaitLoads(Host host, int count) throws InterruptedException {
        for (int i = 0; i < 600 && host.loadedURLs.size() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, host.loadedURLs.size());
    }

    @Test
    public void bootSignsInReplicatesAndOpensTheStarterWebApp() throws Exception {
        // instance() is the singleton that host.start() drove, not the separate manager built in
        // the stop test.
        assertEquals(MobileManager.PMMState.STARTED, MobileManager.instance().getState());
        awaitLoads(host, 1);
        String url = host.loadedURLs.get(0);
        assertTrue(url, url.startsWith("file:") && url.endsWith("/index.html"));
        assertTrue(FileUtils.readFileToString(new File(new URI(url)), StandardCharsets.UTF_8).contains("Sample web app"));
    }

    @Test
    public void stopOfAManagerNeverStartedIsRefusedAsIdle() throws Exception {
        // This manager is built directly and never started, so stop must leave it IDLE.
        MobileManager idle = new MobileManager();
        idle.stop();
        assertEquals(MobileManager.PMMState.IDLE, idle.getState());
    }

    @Test
    public void endpointChangeStopsAndStartsBootAgain() throws Exception {
        // What a server endpoint user setting does, without writing the settings file.
        PredixMobileConfiguration.ConfigurationPreferencesProvider.setPreference(PredixMobileConfiguration.serverEndpointConfigKey, "https://localhost:443");
        // The notification makes boot run again; awaitLoads then expects two loads in all, the
        // first boot's included.
        PlatformImpl.getInstance().getNotificationSender().postNotification(new PreferencesChangedNotification());
        awaitLoads(host, 2);
        assertTrue(host.loadedURLs.get(1), host.loadedURLs.get(1).endsWith("/index.html"));
        assertEquals(MobileManager.PMMState.STARTED, MobileManager.instance().getState());
    }
}
