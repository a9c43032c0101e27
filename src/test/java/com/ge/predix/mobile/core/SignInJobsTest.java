/*
 * Runs sign-in, user, secure storage and fingerprint jobs end to end against a running backend,
 * with one host booted for the whole class. Requests go through Host.call as the web app would
 * send them, and each answer reads as a status, a space and a body. Requests run on a thread pool,
 * so a test can start a sign-in, act on the UI it brings up, and only then collect the answer.
 * Tests share the host, the cookie store, the installed authentication manager and the queues, so
 * each test installs the flow it needs through use().
 */
package com.ge.predix.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.CredentialAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.CredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OAuthResponseType;
import com.ge.predix.mobile.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.OfflineBrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.PMAuthenticationConfiguration;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.host.Host;

/**
 * Sign-in, user, secure storage and fingerprint jobs through the host stand-in against the backend
 * stand-in (stubs/server/start). Tests that need a sign-in to wait use their own sign-in UI.
 */
public class SignInJobsTest {

    /**
     * One folder for the class: the host's data, the redirected temp directory and the output of
     * backend() all live in it.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static Host host;
    private static final ExecutorService requests = Executors.newCachedThreadPool();
    /**
     * Filled by waitingSignIn's delegate each time a credentials sign-in shows its form; a test
     * takes the form and submits credentials to let that sign-in finish.
     */
    private static final BlockingQueue<CredentialAuthentication> signInForms = new LinkedBlockingQueue<CredentialAuthentication>();
    /**
     * Filled with each page the offline flow of
     * offlinePasswordSetUpOnlineLetsTheUserInWhileTheServerIsUnreachable is asked to load;
     * offlineToken reads its token from these.
     */
    private static final BlockingQueue<URI> offlinePages = new LinkedBlockingQueue<URI>();
    /**
     * A credentials sign-in that waits for its form to be answered through signInForms, instead of
     * signing in by itself.
     */
    private static PMCredentialsAuthentication waitingSignIn;

    @BeforeClass
    public static void startHost() throws Exception {
        // When the backend is down, this skips every test in the class.
        assumeTrue("the backend stand-in is not running", Host.backendIsUp());
        // Redirects the JVM temp directory into the class folder, so files created through it are
        // removed along with that folder.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        host = new Host(folder.newFolder("host"), "demo", "demo", null);
        assertEquals(MobileManager.PMMState.STARTED, host.start());
        UAAConfiguration uaa = UAAConfiguration.defaultConfiguration();
        // Keeps the user signed in through waitingSignIn for offline sign-in, which the offline
        // password test builds on.
        uaa.saveUserForOfflineLogin = true;
        waitingSignIn = new PMCredentialsAuthentication(new PMAuthenticationConfiguration(new URI(Host.SERVER), uaa),
                new CredentialsAuthenticationDelegate() {
                    @Override
                    public void showAuthenticationUI(CredentialAuthentication form) {
                        signInForms.add(form);
                    }

                    @Override
                    public void authenticationComplete(CredentialAuthentication form, AuthenticationResponse response) {
                    }
                });
    }

    private static Future<String> send(final String method, final String path) {
        // Returns at once, so the caller can handle the sign-in UI before waiting for the answer.
        return requests.submit(() -> Host.call(method, path, null));
    }

    /** The web app's request, answered within 30 seconds. */
    private static String call(String method, String path, String body) throws Exception {
        return requests.submit(() -> Host.call(method, path, body)).get(30, TimeUnit.SECONDS);
    }

    private static String answer(Future<String> request) throws Exception {
        return request.get(30, TimeUnit.SECONDS);
    }

    /** Signs out and makes the manager the one the web app's requests reach. */
    private static void use(AuthenticationManager manager) throws Exception {
        // Signing out first keeps the old manager's session from carrying over to the new one.
        assertEquals("200 ", call("POST", "/auth/logout", null));
        new DaggerGraphManager().updateAuthenticationManager(manager);
    }

    private static String signInAs(String user) throws Exception {
        Future<String> signIn = send("POST", "/auth");
        // Waits for the form to be shown; if none comes within 30 seconds, poll returns null and
        // the call fails. The user name doubles as the password.
        signInForms.poll(30, TimeUnit.SECONDS).receiveCredentials(user, user);
        return answer(signIn);
    }

    private static JSONObject json(String method, String path) throws Exception {
        String response = call(method, path, null);
        assertTrue(response, response.startsWith("200 "));
        // Drops the four-character "200 " prefix before parsing the body.
        return new JSONObject(response.substring(4));
    }

    private static String sessionCookie() {
        // Looks up the session cookie for the server URL in the default cookie store, which the
        // cast expects to be a CookieManager; null means there is no session.
        for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().get(URI.create(Host.SERVER))) {
            if (cookie.getName().equals("SyncGatewaySession")) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /** The host's flow signs in through POST /auth, sets the session cookie and fills the user. */
    private static void assertHostSignIn(String flow) throws Exception {
        use(host.createAuthenticationManager(flow));
        // use() has just signed out, so no session cookie may remain.
        assertNull(sessionCookie());
        assertTrue(call("POST", "/auth", null).startsWith("200 "));
        assertNotNull(sessionCookie());
        assertEquals("200 demo", call("GET", "/user/username", null));
        // Already signed in, once the connectivity status cached before the sign-in is gone.
        PlatformImpl.getInstance().connectionManager().clearCache();
        assertEquals("200 Request to authenticate when already authenticated.", call("POST", "/auth", null));
    }

    @Test
    public void credentialsSignIn() throws Exception {
        assertHostSignIn("credentials");
    }

    @Test
    public void browserSignInWithTheAuthorizationCode() throws Exception {
        assertHostSignIn("browser");
    }

    /** A denied grant, with either response type, and a code that cannot be exchanged end the sign-in as failures. */
    @Test
    public void browserSignInFailsWhenAccessIsDeniedOrTheTokenServerIsUnreachable() throws Exception {
        final List<String> results = new ArrayList<String>();
        BrowserAuthenticationDelegate delegate = new BrowserAuthenticationDelegate() {
            @Override
            public void showAuthenticationUI(BrowserAuthentication task) {
            }

            @Override
            public void loadURI(BrowserAuthentication task, URI uri) {
            }

            @Override
            public void authenticationComplete(BrowserAuthentication task, AuthenticationResponse response) {
                results.add(response.getStatus().toString());
            }
        };
        // Three cases, matched by index. The implicit flow gets an error in the fragment, the code
        // flow gets an error in the query, and the third gets a code but points at an address
        // where the token exchange cannot connect.
        UAAConfiguration implicit = new UAAConfiguration(new URI(Host.SERVER));
        implicit.responseType = OAuthResponseType.token;
        // Without a handler, new URL rejects the gepredixgo scheme, which has no built-in handler;
        // this one lets the redirect URL be built.
        URLStreamHandler none = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return null;
            }
        };
        String[] redirects = {"#error=access_denied", "?error=access_denied", "?code=abc"};
        UAAConfiguration[] configurations = {implicit, new UAAConfiguration(new URI(Host.SERVER)), new UAAConfiguration(new URI("https://127.0.0.2"))};
        for (int i = 0; i < redirects.length; i++) {
            UAABrowserAuthentication browser = new UAABrowserAuthentication(configurations[i], delegate);
            browser.authenticate();
            // receiveRedirect returns false for each case, and the delegate records one failure
            // status per case.
            assertFalse(browser.receiveRedirect(new URL(null, "gepredixgo://authorization_grant" + redirects[i], none)));
        }
        assertEquals("[failure, failure, failure]", results.toString());
    }

    @Test
    public void tokenExchangeAloneSignsIn() throws Exception {
        assertHostSignIn("token");
    }

    @Test
    public void legacyAuthHandlerSignIn() throws Exception {
        assertHostSignIn("legacy");
    }

    @Test
    public void cancelAnswersTheWaitingSignInAndTheNextOneSucceeds() throws Exception {
        // The null leaves no offline flow; waitingSignIn keeps the first request pending until its
        // form is answered.
        use(new AuthenticationManager(waitingSignIn, null));
        Future<String> waiting = send("POST", "/auth");
        assertNotNull(signInForms.poll(30, TimeUnit.SECONDS));
        // While the sign-in is pending, GET /auth answers 302 and DELETE /auth cancels it, which
        // makes the waiting request answer 403.
        assertEquals("302 ", call("GET", "/auth", null));
        assertEquals("200 ", call("DELETE", "/auth", null));
        assertTrue(answer(waiting).startsWith("403 "));
        // The form taken above is gone, so the next sign-in shows a fresh form and succeeds.
        assertTrue(signInAs("demo").startsWith("200 "));
    }

    @Test
    public void logoutEndsTheServerSessionAndTheNextUserGetsHisOwn() throws Exception {
        use(new AuthenticationManager(waitingSignIn, null));
        assertTrue(signInAs("demo").startsWith("200 "));
        // Kept so that, after logout, the test can show the server no longer accepts it.
        String demoSession = sessionCookie();
        assertEquals("200 ", call("POST", "/auth/logout", null));
        assertNull(sessionCookie());
        // Asks the server directly, outside the router, with the old cookie set by hand; a 401
        // shows the logout ended the session on the server too.
        HttpURLConnection check = (HttpURLConnection) new URL(Host.SERVER + "/pg/session/check").openConnection();
        check.setRequestProperty("Cookie", "SyncGatewaySession=" + demoSession);
        assertEquals(401, check.getResponseCode());
        assertTrue(signInAs("other").startsWith("200 "));
        assertEquals("200 other", call("GET", "/user/username", null));
        // The new user must get a session value of his own.
        assertNotEquals(demoSession, sessionCookie());
    }

    private static String offlineToken() throws InterruptedException {
        String query = offlinePages.poll(30, TimeUnit.SECONDS).getQuery();
        // The token starts after a two-character prefix and runs to the first '&'; a query such as
        // k=abc&x=1 gives abc.
        return query.substring(2, query.indexOf('&'));
    }

    @Test
    public void offlinePasswordSetUpOnlineLetsTheUserInWhileTheServerIsUnreachable() throws Exception {
        use(new AuthenticationManager(waitingSignIn, null));
        assertTrue(signInAs("other").startsWith("200 "));
        // Made after other's sign-in, so it reads him as the last user.
        OfflineAuthentication offline = new OfflineAuthentication(new OfflineBrowserAuthenticationDelegate() {
            @Override
            public void showAuthenticationUI(OfflineBrowserAuthenticator task) {
            }

            @Override
            public void loadURI(OfflineBrowserAuthenticator task, URI page) {
                offlinePages.add(page);
            }

            @Override
            public void authenticationComplete(OfflineBrowserAuthenticator task, OfflineAuthenticationResponse response) {
            }
        });
        // The offline flow now sits beside waitingSignIn, so setup and later offline sign-ins go
        // through it.
        new DaggerGraphManager().updateAuthenticationManager(new AuthenticationManager(waitingSignIn, offline));
        Future<String> setup = send("POST", "/auth/setup");
        String token = offlineToken();
        // A setup without p is refused with 400. With p=one it succeeds, and the pending setup
        // request then completes.
        assertEquals("400 ", call("PUT", "/auth/" + token + "/setup", null).substring(0, 4));
        assertEquals("200 success", call("PUT", "/auth/" + token + "/setup?p=one", null));
        assertTrue(answer(setup).startsWith("200 "));
        // Once the password is set up, a second setup answers 302.
        assertEquals("302 ", call("POST", "/auth/setup", null));

        // Points the server at port 1 so it is unreachable, and clears the cached connectivity so
        // the next sign-in sees the device as offline and shows the offline page.
        PredixMobileConfiguration.setServerEndpoint("https://127.0.0.1:1");
        PlatformImpl.getInstance().connectionManager().clearCache();
        try {
            Future<String> signIn = send("POST", "/auth");
            token = offlineToken();
            // A wrong password gives 401, an unknown token 500, and the right one signs in
            // offline, after which connectivity reports OfflineAuthenticated.
            assertEquals("401 token not valid!", call("PUT", "/auth/" + token + "/authenticate?p=two", null));
            assertTrue(call("PUT", "/auth/unknown/authenticate?p=one", null).startsWith("500 "));
            assertEquals("200 success", call("PUT", "/auth/" + token + "/authenticate?p=one", null));
            assertTrue(answer(signIn).startsWith("200 "));
            assertTrue(call("GET", "/connectivity", null).contains("OfflineAuthenticated"));
            // With o=one and p=two the password changes, so two is the password that authenticates
            // next.
            assertEquals("200 success", call("PUT", "/auth/" + token + "/update?o=one&p=two", null));
            assertEquals("200 success", call("PUT", "/auth/" + token + "/authenticate?p=two", null));
        } finally {
            // Restored in finally so later tests reach the server again.
            PredixMobileConfiguration.setServerEndpoint(Host.SERVER);
        }
    }

    /** An offline page whose app is missing from the database ends as a configuration error; nothing is loaded. */
    @Test
    public void offlinePageOfAMissingAppFailsInsteadOfLoading() throws Exception {
        final List<String> seen = new ArrayList<String>();
        OfflineAuthentication offline = new OfflineAuthentication(new OfflineBrowserAuthenticationDelegate() {
            @Override
            public void showAuthenticationUI(OfflineBrowserAuthenticator task) {
            }

            @Override
            public void loadURI(OfflineBrowserAuthenticator task, URI page) {
                seen.add(page.toString());
            }

            @Override
            public void authenticationComplete(OfflineBrowserAuthenticator task, OfflineAuthenticationResponse response) {
                seen.add(response.getStatus().toString());
            }
        });
        // The app document cache is swapped for one naming an offline app whose dependency id is
        // not in the database, and restored in finally so later tests see the real document.
        Map<String, Object> appDocument = MobileManager.instance().pmAppDocumentCache;
        Map<String, Object> missingOfflineApp = new HashMap<String, Object>();
        missingOfflineApp.put(PredixMobileConfiguration.pmAppDocumentOfflineAppNameKey, "offline");
        missingOfflineApp.put(PredixMobileConfiguration.pmAppDocumentDependenciesKey,
                Collections.singletonMap("offline", Collections.singletonMap("id", "webapp-missing")));
        MobileManager.instance().pmAppDocumentCache = missingOfflineApp;
        try {
            // With the app missing, loadURI is never called, so the only entry recorded is the
            // configurationError status.
            offline.getOfflineAuthenticator().changeCredential();
        } finally {
            MobileManager.instance().pmAppDocumentCache = appDocument;
        }
        assertEquals("[configurationError]", seen.toString());
    }

    @Test
    public void offlineBootOpensTheDataOfTheUserWhoSignedInOnline() throws Exception {
        use(host.createAuthenticationManager("credentials"));
        assertTrue(call("POST", "/auth", null).startsWith("200 "));
        // A note stored while online, so the offline boot can be checked for this user's data.
        assertTrue(call("POST", "/db/pm/document/offline-boot", "{\"type\":\"note\"}").startsWith("201 "));
        assertEquals("200 ", call("POST", "/auth/logout", null));
        // Stops the manager and then the backend; the boot that follows must start without the
        // server and restore demo as the user.
        MobileManager.instance().stop();
        backend("stop");
        try {
            assertEquals(MobileManager.PMMState.STARTED, host.start());
            assertEquals("200 demo", call("GET", "/user/username", null));
            assertTrue(call("GET", "/db/pm/document/offline-boot", null).startsWith("200 "));
        } finally {
            // Restarted in finally so later tests have a backend.
            backend("start");
        }
    }

    private static void backend(String command) throws Exception {
        // Runs stubs/server/ plus the command and waits for it to end. Exit code 0 is required,
        // and its output goes to a new file in the class folder.
        assertEquals(0, new ProcessBuilder("stubs/server/" + command).redirectErrorStream(true)
                .redirectOutput(folder.newFile()).start().waitFor());
    }

    @Test
    public void userSessionCanBeReadReplacedAndCleared() throws Exception {
        // UserName is posted and then read back as username, and role is posted and then read as
        // Role, so these asserts expect keys to match regardless of case.
        assertEquals("201 ", call("POST", "/user", "{\"UserName\":\"x\",\"role\":\"tester\"}"));
        assertEquals("x", json("GET", "/user").getString("username"));
        assertEquals("200 tester", call("GET", "/user/Role", null));
        assertEquals("404 ", call("GET", "/user/missing", null));
        // An empty object is refused with 400, and DELETE clears the user, leaving an empty JSON
        // object.
        assertEquals("400 ", call("POST", "/user", "{}"));
        assertEquals("200 ", call("DELETE", "/user", null));
        assertEquals("200 {}", call("GET", "/user", null));
    }

    @Test
    public void secureStorageReadsBackAStoredValueAndMissesAnUnknownKey() throws Exception {
        // Whole bodies are compared, so the exact message texts are part of what is checked.
        assertEquals("201 {\"message\":\"Storage successful\"}", call("POST", "/secstorage", "{\"key\":\"pin\",\"value\":\"1234\"}"));
        assertEquals("200 {\"value\":\"1234\"}", call("GET", "/secstorage/pin", null));
        assertEquals("404 {\"message\":\"Key is not found.\"}", call("GET", "/secstorage/nothing", null));
        // A store without a value is refused with 400.
        assertTrue(call("POST", "/secstorage", "{\"key\":\"pin\"}").startsWith("400 "));
    }

    @Test
    public void touchIdAnswersThatThereIsNoFingerprintReader() throws Exception {
        // With no fingerprint reader, validation answers owner false with a fail-reason instead of
        // prompting.
        assertEquals("false", json("GET", "/touchid").getString("supported"));
        JSONObject validation = json("GET", "/touchid/validate?prompt=Who%20are%20you");
        assertEquals("false", validation.getString("owner"));
        assertEquals("Fingerprint authentication not supported", validation.getString("fail-reason"));
    }
}
