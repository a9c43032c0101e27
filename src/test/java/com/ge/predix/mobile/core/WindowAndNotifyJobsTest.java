package com.ge.predix.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ge.predix.mobile.enums.WaitState;
import com.ge.predix.mobile.platform.PredixConstants;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.output.TeeOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.host.Host;

/** Window, notify and connectivity jobs on the booted library, seen through the host stand-in's window. */
public class WindowAndNotifyJobsTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Holds every line printed since boot and is never cleared, so awaitConsole can also match a
     * line printed by an earlier test.
     */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static Host host;

    /** Boots the host stand-in, its console also kept in {@link #console}. */
    static Host boot(TemporaryFolder folder) throws Exception {
        // assumeTrue turns a missing backend into skipped tests rather than failures.
        assumeTrue("the backend stand-in is not running", Host.backendIsUp());
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        // The tee keeps output visible on the real console while the buffer collects it, and the
        // auto-flushing PrintStream pushes each println into the buffer at once.
        System.setOut(new PrintStream(new TeeOutputStream(System.out, console), true));
        // User and password are given, so credentials() never reads the console, which is null
        // here.
        Host host = new Host(folder.newFolder("host"), "demo", "demo", null);
        assertEquals(MobileManager.PMMState.STARTED, host.start());
        return host;
    }

    /**
     * Polls up to 300 times at 100 ms intervals, about 30 seconds, then fails with the awaited
     * line as the message.
     */
    static void awaitConsole(String line) throws InterruptedException {
        for (int i = 0; i < 300 && !console.toString().contains(line); i++) {
            Thread.sleep(100);
        }
        assertTrue(line, console.toString().contains(line));
    }

    static String lastLoadedURL(Host host) {
        // Throws if nothing has been loaded yet, so call it only after a load is known to have
        // happened.
        return host.loadedURLs.get(host.loadedURLs.size() - 1);
    }

    @BeforeClass
    public static void startHost() throws Exception {
        host = boot(folder);
    }

    @Test
    public void spinnerSetsAndReadsTheWaitState() throws Exception {
        // Host.call answers status, a space, then the body, so "200 " means status 200 with an
        // empty body.
        assertEquals("200 ", Host.call("POST", "/window/spinner?state=on&msg=Loading%20data", null));
        assertEquals(WaitState.Waiting, host.waitState().waitState);
        // substring(4) strips the three-digit status and its space, leaving the JSON body.
        JSONObject spinner = new JSONObject(Host.call("GET", "/window/spinner", null).substring(4));
        assertEquals("on", spinner.get("state"));
        assertEquals("Loading data", spinner.get("msg"));
        // A state other than on or off is refused with status 400.
        assertTrue(Host.call("POST", "/window/spinner?state=maybe", null).startsWith("400 "));
    }

    @Test
    public void paneOpensAWebAppByName() throws Exception {
        // Counted first because earlier tests may already have loaded pages into the shared list.
        int loads = host.loadedURLs.size();
        assertEquals("200 ", Host.call("POST", "/window/pane?webapp=sample", null));
        assertEquals(loads + 1, host.loadedURLs.size());
        assertTrue(lastLoadedURL(host), lastLoadedURL(host).matches("file:.*/index\\.html"));
    }

    @Test
    public void seriousErrorPageGetsMessageRouteAndMethod() throws Exception {
        // The message holds an encoded "&" (%26), so it must stay encoded to avoid being split
        // into another parameter; the check below expects the loaded URL to keep every value
        // percent-encoded.
        assertEquals("200 ", Host.call("POST", "/window/showseriouserrorpage?e=Server%20down%20%26%20out&route=%2Fboot%2Fstart&method=POST", null));
        assertTrue(lastLoadedURL(host), lastLoadedURL(host).endsWith("www/seriousError.html?e=Server%20down%20%26%20out&route=%2Fboot%2Fstart&method=POST"));
    }

    @Test
    public void subscriberScriptGetsThePostedNotification() throws Exception {
        String events = "/notify/events/ReachabilityWatcherNotification";
        assertEquals("201 ", Host.call("POST", events, "{\"script\":\"onReach\"}"));
        assertEquals("200 ", Host.call("GET", events, null));
        // The listing maps each event name to the script subscribed to it.
        assertEquals("onReach", new JSONObject(Host.call("GET", "/notify/events", null).substring(4)).get("ReachabilityWatcherNotification"));
        // Forgets the last status, so this check posts the change.
        PlatformImpl.getInstance().connectionManager().clearCache();
        String connectivity = Host.call("GET", "/connectivity", null);
        assertTrue(connectivity, connectivity.startsWith("200 ") && connectivity.contains("\"Online\"") && connectivity.contains("\"Authenticated\""));
        // The subscriber is called as a window script with an empty JSON object as its argument.
        awaitConsole("window: script onReach({});");
        assertEquals("200 ", Host.call("DELETE", events, null));
        // A second delete finds no subscription left and gets 404.
        assertTrue(Host.call("DELETE", events, null).startsWith("404 "));
        // A subscription body without a script is refused with 400.
        assertTrue(Host.call("POST", events, "{}").startsWith("400 "));
    }

    @Test
    public void connectivityPollingStartsAgainAfterAStop() throws Exception {
        BlockingQueue<ConnectionTypeProvider.ConnectionType> polls = new LinkedBlockingQueue<ConnectionTypeProvider.ConnectionType>();
        // With a one-hour period, no timer tick falls inside the 10-second polls, so each report
        // must come from start itself. The second poll therefore proves that starting again after
        // stop reports again.
        JavaNetworkConnectivity watcher = new JavaNetworkConnectivity(1, TimeUnit.HOURS);
        watcher.listenToConnectionType(polls::add);
        watcher.start();
        assertNotNull(polls.poll(10, TimeUnit.SECONDS));
        watcher.stop();
        watcher.start();
        assertNotNull(polls.poll(10, TimeUnit.SECONDS));
        watcher.stop();
    }

    @Test
    public void atTimeNotificationsGoThroughTheHostsManager() throws Exception {
        // The library's own date pattern is used so that the posted dates parse.
        SimpleDateFormat format = new SimpleDateFormat(PredixConstants.Services.NOTIFICATION_DATE_PATTERN);
        String soon = "{\"date\":\"" + format.format(new Date(System.currentTimeMillis() + 2000)) + "\",\"prompt\":\"Stand up\",\"script\":\"onTime\"}";
        String later = "{\"date\":\"" + format.format(new Date(System.currentTimeMillis() + 3600000)) + "\",\"prompt\":\"Later\"}";
        assertTrue(Host.call("POST", "/notify/attime", soon).startsWith("201 "));
        String scheduled = Host.call("POST", "/notify/attime", later);
        // The answer is a JSON array whose first object carries the id of the notification just
        // scheduled.
        String laterId = new JSONArray(scheduled.substring(4)).getJSONObject(0).getString("notificationId");
        // Two is right only because this test clears all its notifications at the end.
        assertEquals(2, new JSONArray(Host.call("GET", "/notify/attime", null).substring(4)).length());
        assertEquals("200 ", Host.call("DELETE", "/notify/attime/" + laterId, null));
        // The prompt and then the script call appear once the two-second notification fires.
        awaitConsole("notification: Stand up");
        awaitConsole("window: script onTime({");
        assertEquals("200 ", Host.call("DELETE", "/notify/attime", null));

        PredixLocalNotificationManager hosts = PlatformImpl.getInstance().getLocalNotificationManager();
        // Swaps in the module's default manager, which answers 500 for this feature; the finally
        // block restores the host's manager so later tests still use it.
        PlatformImpl.getInstance().setLocalNotificationManager(new MobileManagerModule().providesLocalNotificationManager());
        try {
            assertEquals("500 Feature not implemented.", Host.call("GET", "/notify/attime", null));
        } finally {
            PlatformImpl.getInstance().setLocalNotificationManager(hosts);
        }
    }
}
