/*
 * Checks the legacy sign-in, where a host-supplied AuthHandler drives authentication. One test
 * boots the host with the legacy flow selected through a system property and expects the manager
 * to reach STARTED. The other test runs that boot first, then swaps in a LegacyAuthentication
 * whose handler always reports an error, and checks how setup and logout are answered. Because the
 * second test starts by calling the first, both are skipped when the backend is not reachable.
 */
package com.ge.predix.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ge.predix.mobile.core.LegacyAuthenticationTaskComplete.CompletionResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
        // The property stays set for the rest of the JVM, so later tests in the same run still see
        // the legacy flow unless they change it.
        System.setProperty("host.auth", "legacy");
        Host host = new Host(folder.getRoot(), "demo", "demo", null);
        assertEquals(MobileManager.PMMState.STARTED, host.start());
    }

    /** An offline setup page that the handler fails to show is not answered as done; a logout once signed out still answers. */
    @Test
    public void failedSetupPageAndLogoutWhenSignedOutAreAnswered() throws Exception {
        // Called as setup: it boots the host before the manager is replaced, or skips this test
        // when the backend is down.
        signInThroughTheAuthHandlerBoots();
        LegacyAuthentication failing = new LegacyAuthentication(new AuthHandler() {
            @Override
            public void showAuthenticationUI(String url, AuthHandlerCallback callback) {
                // Reporting an error straight away leaves the setup request only a failure to
                // answer with, which the web app receives as a 403 status.
                callback.authenticationEncounteredError("page not found");
            }

            @Override
            public void hideAuthenticationUI() {
            }
        });
        // Installs the failing flow in the dependency graph, so requests through the host now
        // reach it instead of the flow the boot used.
        new DaggerGraphManager().updateAuthenticationManager(new AuthenticationManager(failing));
        assertTrue(Host.call("POST", "/auth/setup", null).startsWith("403 "));
        assertEquals("200 ", Host.call("POST", "/auth/logout", null));
        final BlockingQueue<CompletionResult> logout = new LinkedBlockingQueue<CompletionResult>();
        // The result goes through a queue so the test can wait up to 30 seconds, whichever thread
        // completes the logout; a timeout gives null and fails the assertEquals.
        failing.logout((result, message) -> logout.add(result));
        assertEquals(CompletionResult.Success, logout.poll(30, TimeUnit.SECONDS));
    }
}
