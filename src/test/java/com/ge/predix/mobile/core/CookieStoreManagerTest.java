/*
 * Checks that CookieStoreManager hands cookies back for the host they were set on, a host name
 * with an underscore included. It also checks that a new manager reading the same file restores
 * both cookies. The persister subclass opens a latch once a write holds two entries, so the file
 * is read only after both cookies have reached it.
 */
package com.ge.predix.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CookieStoreManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cookiesComeBackForTheirHostAndSurviveANewManager() throws Exception {
        File file = new File(folder.getRoot(), "cookies.pm");
        final CountDownLatch bothWritten = new CountDownLatch(1);
        // Calls the real write first, then counts down only for a map of two URIs; earlier writes
        // holding one cookie leave the latch closed.
        CookiePersister persister = new CookiePersister(file) {
            @Override
            void writeCookiesToDisk(Map<URI, List<SerializableHttpCookie>> cookieMap) {
                super.writeCookiesToDisk(cookieMap);
                if (cookieMap != null && cookieMap.size() == 2) {
                    bothWritten.countDown();
                }
            }
        };
        persister.writeDelay = 10;
        URI underscoreHost = new URI("http://my_host.example.com/app");
        URI plainHost = new URI("http://plain.example.com/");
        CookieStoreManager manager = new CookieStoreManager(null, CookiePolicy.ACCEPT_ALL, persister);
        manager.put(underscoreHost, Collections.singletonMap("Set-Cookie", Collections.singletonList("a=1; Max-Age=3600")));
        manager.put(plainHost, Collections.singletonMap("Set-Cookie", Collections.singletonList("b=2; Max-Age=3600")));
        // The expected value is the toString of the Cookie list: a version 1 header with path "/"
        // and the domain of the URI's host.
        assertEquals("[$Version=\"1\", a=\"1\";$Path=\"/\";$Domain=\"my_host.example.com\"]", cookieHeader(manager, underscoreHost));

        // Waits up to 5 seconds; without this wait the restored manager could read a file that
        // still lacks a cookie.
        assertTrue(bothWritten.await(5, TimeUnit.SECONDS));
        // A fresh persister on the same file, so these cookies can only come from disk.
        CookieStoreManager restored = new CookieStoreManager(null, CookiePolicy.ACCEPT_ALL, new CookiePersister(file));
        assertEquals("[$Version=\"1\", a=\"1\";$Path=\"/\";$Domain=\"my_host.example.com\"]", cookieHeader(restored, underscoreHost));
        assertEquals("[$Version=\"1\", b=\"2\";$Path=\"/\";$Domain=\"plain.example.com\"]", cookieHeader(restored, plainHost));
    }

    /**
     * Asks the manager for the headers of a request to uri with no request headers given. It
     * prints the Cookie list, or "null" when there is none.
     */
    private static String cookieHeader(CookieManager manager, URI uri) throws Exception {
        return String.valueOf(manager.get(uri, Collections.<String, List<String>>emptyMap()).get("Cookie"));
    }
}
