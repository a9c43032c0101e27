/*
 * Drives the log, version, user settings, open-URL, proximity, orientation, connectivity and wipe
 * routes of the booted library through Host.call, checking answers, console lines and loaded URLs.
 * Class setup keeps the bytes of the configuration properties file found on the classpath and
 * writes them back once all tests are done. Every test shares one boot and the MobileManager
 * singleton, and they run in name order. Some tests build ConfigurationFileManager, FileUtil and
 * MemoryUsageCheckManager directly, apart from the boot.
 */
package com.ge.predix.mobile.core;

import static com.ge.predix.mobile.core.WindowAndNotifyJobsTest.awaitConsole;
import static com.ge.predix.mobile.core.WindowAndNotifyJobsTest.lastLoadedURL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.predix.mobile.logging.DefaultLogger;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.WindowView;
import com.ge.predix.mobile.services.OrientationChangeManager;
import com.ge.predix.mobile.services.OrientationChangeNotification;
import com.ge.predix.mobile.util.ConfigurationFileManager;
import com.ge.predix.mobile.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import stubs.host.Host;

/** Log, version, user settings, open-URL, proximity, orientation, disk check and wipe jobs on the booted library. */
// Name order: the wipe, which removes the user's database, runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceAndSettingsJobsTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static Host host;
    // User settings write the configuration file on the classpath itself; it is put back after.
    private static File settingsFile;
    private static byte[] settings;

    @BeforeClass
    public static void startHost() throws Exception {
        // new File(URI) needs a file: URI, so this holds only while the resource is a plain file
        // on disk.
        settingsFile = new File(DeviceAndSettingsJobsTest.class.getClassLoader().getResource(PredixMobileConfiguration.configurationPropertiesFilename).toURI());
        settings = FileUtils.readFileToByteArray(settingsFile);
        // Booting comes after the copy is taken, so the saved bytes are the file as it was before
        // any test ran.
        host = WindowAndNotifyJobsTest.boot(folder);
    }

    @AfterClass
    public static void restoreSettings() throws Exception {
        // settings stays null when setup failed before the read, and then nothing is written back.
        if (settings != null) {
            FileUtils.writeByteArrayToFile(settingsFile, settings);
        }
    }

    @Test
    public void logWritesAtTheGivenLevel() throws Exception {
        // The level name warning is logged with the WARNING prefix; %20 is the space in the
        // message.
        assertEquals("201 ", Host.call("PUT", "/log?log=window%20job%20line&level=warning", null));
        awaitConsole("WARNING: window job line");
    }

    @Test
    public void openUrlHandsTheUrlToTheHostsSchemeHandler() throws Exception {
        // The host, being the window view, handles the demo: URL and prints the open line.
        assertEquals("200 ", Host.call("POST", "/openurl", "{\"url\":\"demo:hello\"}"));
        awaitConsole("open: demo:hello");
        // A WindowView proxy whose every method answers null; with it, the same call answers 501.
        WindowView noHandler = (WindowView) Proxy.newProxyInstance(WindowView.class.getClassLoader(), new Class[] {WindowView.class}, (proxy, method, args) -> null);
        PlatformImpl.getInstance().setWindowView(noHandler);
        try {
            assertTrue(Host.call("POST", "/openurl", "{\"url\":\"demo:hello\"}").startsWith("501 "));
        } finally {
            // The host is put back as window view even when the assertion fails.
            PlatformImpl.getInstance().setWindowView(host);
        }
    }

    @Test
    public void orientationAnswersTheScreenAndSubscribes() throws Exception {
        // The expected answer is built from the same manager. When it gives null, the body is
        // empty.
        JSONObject screen = new OrientationChangeManager().getOrientation();
        String answer = "200 " + (screen == null ? "" : screen.toString());
        assertEquals(answer, Host.call("GET", "/orientation", null));
        assertEquals(answer, Host.call("POST", "/orientation", "{\"script\":\"onTurn\"}"));
        // Posting the notification directly calls the subscribed onTurn with its JSON.
        NotificationBus.defaultInstance().postNotification(new OrientationChangeNotification(new JSONObject().put("orientation", "landscape")));
        awaitConsole("window: script onTurn({\"orientation\":\"landscape\"});");
        assertEquals("200 ", Host.call("DELETE", "/orientation", null));
        // After DELETE, the OrientationChanged event has no subscriber left and answers 404.
        assertTrue(Host.call("GET", "/notify/events/OrientationChanged", null).startsWith("404 "));
    }

    @Test
    public void proximityAnswersTheSensorAndSubscribes() throws Exception {
        assertEquals("500 Proximity sensor not supported", Host.call("GET", "/proximity", null));
        // The subscription stands although the reading that answers it fails.
        assertEquals("500 Proximity sensor not supported", Host.call("POST", "/proximity", "{\"script\":\"onNear\"}"));
        // The subscription made by the POST shows up as 200.
        assertEquals("200 ", Host.call("GET", "/notify/events/ProximityNotification", null));
        // DELETE also answers the failed reading, yet the check below shows the subscription is
        // gone.
        assertEquals("500 Proximity sensor not supported", Host.call("DELETE", "/proximity", null));
        assertTrue(Host.call("GET", "/notify/events/ProximityNotification", null).startsWith("404 "));
    }

    @Test
    public void serverEndpointSettingRestartsBootAgainstIt() throws Exception {
        // A connectivity status stays cached for a second; each boot here must check the endpoint it is given.
        PlatformImpl.getInstance().connectionManager().clearCache();
        // Counts the loads so far; one more load marks the end of the restarted boot.
        int loads = host.loadedURLs.size();
        // Boot against this endpoint ends on the serious-error page, its message carried in the
        // URL.
        assertEquals("201 ", Host.call("PUT", "/usersettings/server_endpoint", "https://127.0.0.1:1"));
        // Waits up to 30 seconds for one more load.
        for (int i = 0; i < 300 && host.loadedURLs.size() == loads; i++) {
            Thread.sleep(100);
        }
        assertTrue(lastLoadedURL(host), lastLoadedURL(host).contains("seriousError.html?e=") && lastLoadedURL(host).contains("Error%20while%20PM%20boot"));
        String connectivity = Host.call("GET", "/connectivity", null);
        // The connectivity route still answers 200, but without Online.
        assertTrue(connectivity, connectivity.startsWith("200 ") && !connectivity.contains("Online"));

        PlatformImpl.getInstance().connectionManager().clearCache();
        loads = host.loadedURLs.size();
        assertEquals("201 ", Host.call("PUT", "/usersettings/server_endpoint", Host.SERVER));
        // Waits up to 60 seconds for the boot against the working server.
        for (int i = 0; i < 600 && host.loadedURLs.size() == loads; i++) {
            Thread.sleep(100);
        }
        assertTrue(lastLoadedURL(host), lastLoadedURL(host).endsWith("/index.html"));
        assertTrue(Host.call("GET", "/connectivity", null).contains("Online"));
    }

    @Test
    public void userSettingsSetReadListAndDelete() throws Exception {
        assertEquals("201 ", Host.call("PUT", "/usersettings/window_job_color", "blue"));
        // The value comes back as a quoted JSON string.
        assertEquals("200 \"blue\"", Host.call("GET", "/usersettings/window_job_color", null));
        // The listing answers one JSON object that holds every setting.
        assertEquals("blue", new JSONObject(Host.call("GET", "/usersettings", null).substring(4)).get("window_job_color"));
        assertEquals("200 ", Host.call("DELETE", "/usersettings/window_job_color", null));
        assertTrue(Host.call("GET", "/usersettings/window_job_color", null).startsWith("404 "));
    }

    @Test
    public void settingsFileKeepsOtherKeysOnDeleteAndLosesAllWithTheFile() throws Exception {
        File file = folder.newFile("settings.properties");
        FileUtils.writeStringToFile(file, "a=1\nb=2\n", StandardCharsets.UTF_8);
        // Deleting through one manager and reading through a new one shows that the delete reached
        // the file.
        new ConfigurationFileManager(file).delete("a");
        ConfigurationFileManager settings = new ConfigurationFileManager(file);
        assertEquals(null, settings.read("a"));
        assertEquals("2", settings.read("b"));
        // After deleteFile, a write creates the file anew, holding only c.
        assertTrue(settings.deleteFile());
        settings.write("c", "3");
        assertEquals(Collections.singleton("c"), new ConfigurationFileManager(file).getAllKeys());
    }

    @Test
    public void aCopyFromTheJarThatFailsPartwayIsNotKept() throws Exception {
        File dir = folder.newFolder("copies");
        // A jar: URL with its own handler. Its stream gives the line a=1 and then fails on the
        // next read, so the copy breaks partway.
        URL resource = new URL(null, "jar:file:/app.jar!/settings.properties", new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() {
                        return new SequenceInputStream(new ByteArrayInputStream("a=1\n".getBytes()), new InputStream() {
                            @Override
                            public int read() throws IOException {
                                throw new IOException("read failed");
                            }
                        });
                    }
                };
            }
        });
        try {
            // createWritableCopy must throw, and no settings.properties may remain in dir.
            new FileUtil(dir.getPath()).createWritableCopy(resource);
            fail("the failed copy was taken as complete");
        } catch (IOException expected) {
        }
        assertFalse(new File(dir, "settings.properties").exists());
    }

    @Test
    public void versionAnswersWithTheServerHostName() throws Exception {
        JSONObject versions = new JSONObject(Host.call("GET", "/version", null).substring(4));
        // Runs after the endpoint test has set Host.SERVER again; the expected host name is
        // localhost.
        assertEquals("localhost", versions.get("server_hostname"));
        assertEquals(Version.Version, versions.get("predix_mobile_sdk_version"));
    }

    @Test
    public void diskCheckerSchedulesItsChecksAgainAfterAStop() throws Exception {
        // The checker is given a supplier of an empty map.
        MemoryUsageCheckManager checker = new MemoryUsageCheckManager(() -> new HashMap<String, Object>());
        // Start then stop, so the start below is a restart after a stop.
        checker.startMemChecker(true);
        checker.stopMemChecker();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Swaps in a logger that writes to a buffer, to catch a failure line from the restart.
        PredixSDKLogger.setLogger(new DefaultLogger(new PrintStream(log, true)));
        try {
            checker.startMemChecker(true);
        } finally {
            // Restores the manager's logger and stops the checker even when the start throws.
            PredixSDKLogger.setLogger(MobileManager.instance().logger);
            checker.stopMemChecker();
        }
        assertFalse(log.toString(), log.toString().contains("Could not start memory checker"));
    }

    @Test
    public void wipeDeviceDataRemovesTheStoredUserData() throws Exception {
        File filesDir = PlatformImpl.getInstance().getFilesDirectory();
        // The database folder of user demo exists before the wipe.
        assertTrue(new File(filesDir, "demo/pm.cblite2").exists());
        assertTrue(Host.call("GET", "/connectivity", null).contains("Authenticated"));
        final BlockingQueue<Boolean> answer = new ArrayBlockingQueue<Boolean>(1);
        // The callback's result goes into a one-slot queue. poll waits up to 10 seconds and gives
        // null when no answer came.
        MobileManager.instance().wipeDeviceData(success -> answer.add(success));
        assertEquals(Boolean.TRUE, answer.poll(10, TimeUnit.SECONDS));
        assertFalse(new File(filesDir, "demo/pm.cblite2").exists());
        // The wiped cookies signed the user in; a status cached with them is not given again.
        assertFalse(Host.call("GET", "/connectivity", null).contains("Authenticated"));
    }
}
