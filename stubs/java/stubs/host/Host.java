// Stands in for the host app that embeds the library: a console window that prints what the library asks of it, the sign-in UI (credentials, browser, token exchange (TokenSignIn) or legacy handler, chosen by -Dhost.auth), a browser for the offline web app's pages and a web app that sends the lines typed on stdin to http://pmapi/.
package stubs.host;

import com.ge.predix.mobile.core.AuthHandler;
import com.ge.predix.mobile.core.AuthHandlerCallback;
import com.ge.predix.mobile.core.AuthenticationManager;
import com.ge.predix.mobile.core.LegacyAuthentication;
import com.ge.predix.mobile.core.MobileManager;
import com.ge.predix.mobile.core.OfflineAuthentication;
import com.ge.predix.mobile.core.OfflineBrowserAuthenticator;
import com.ge.predix.mobile.core.OfflineCredentialsAuthenticator;
import com.ge.predix.mobile.core.PMBrowserAuthentication;
import com.ge.predix.mobile.core.PMCredentialsAuthentication;
import com.ge.predix.mobile.core.PlatformImpl;
import com.ge.predix.mobile.core.PredixMobileConfiguration;
import com.ge.predix.mobile.core.UAAConfiguration;
import com.ge.predix.mobile.core.ViewInterface;
import com.ge.predix.mobile.core.WipeDeviceDataCallback;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.CredentialAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.CredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.OfflineBrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineCredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.PMAuthenticationConfiguration;
import com.ge.predix.mobile.enums.WaitState;
import com.ge.predix.mobile.platform.CustomSchemeHandler;
import com.ge.predix.mobile.platform.PlatformContext;
import com.ge.predix.mobile.platform.WaitStateModel;
import com.ge.predix.mobile.platform.WindowView;
import com.ge.predix.mobile.services.OrientationDetectionService;
import com.ge.predix.mobile.services.ProximitySensorService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;

public class Host implements ViewInterface, WindowView, CustomSchemeHandler {

    public static final String SERVER = "https://localhost";

    /** A java.net.URL of the custom redirect scheme needs a handler; nothing ever opens it. */
    private static final URLStreamHandler NO_HANDLER = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            throw new IOException("not opened: " + url);
        }
    };

    private final HostContext context;
    private final BufferedReader console;
    private final String authMode = System.getProperty("host.auth", "credentials");
    private String user;
    private String password;
    private AuthenticationManager authenticationManager;
    private volatile WaitStateModel waitState = new WaitStateModel(WaitState.NotWaiting, "");
    public final List<String> loadedURLs = new CopyOnWriteArrayList<String>();

    public Host(File baseDir, String user, String password, BufferedReader console) {
        this.context = new HostContext(baseDir);
        this.user = user;
        this.password = password;
        this.console = console;
    }

    /** Starts the library and waits until boot has answered. */
    public MobileManager.PMMState start() throws Exception {
        MobileManager manager = MobileManager.instance();
        manager.setViewInterface(this);
        PlatformImpl.getInstance().setLocalNotificationManager(new HostLocalNotificationManager());
        if (getAuthHandler() == null) {
            // The manager's constructor builds the library's graph, which reads the platform's files folder.
            PlatformImpl.getInstance().setContext(context);
            authenticationManager = createAuthenticationManager(authMode);
            manager.setAuthenticationManager(authenticationManager);
        }
        manager.start();
        manager.getServiceRouter().registerService(ProximitySensorService.class);
        manager.getServiceRouter().registerService(OrientationDetectionService.class);
        while (manager.getState() == MobileManager.PMMState.INITIALIZING) {
            Thread.sleep(200);
        }
        System.out.println("state: " + manager.getState());
        return manager.getState();
    }

    /** A new manager for a sign-in flow (credentials, browser, token or legacy); tests switch flows with it. */
    public AuthenticationManager createAuthenticationManager(String mode) throws Exception {
        UAAConfiguration uaa = UAAConfiguration.defaultConfiguration();
        uaa.saveUserForOfflineLogin = true;
        PMAuthenticationConfiguration configuration = new PMAuthenticationConfiguration(new URI(SERVER), uaa);
        OfflineAuthentication offline = "browser".equals(mode) ? new OfflineAuthentication(offlineBrowserDelegate)
                : new OfflineAuthentication(offlineDelegate);
        if ("browser".equals(mode)) {
            return new AuthenticationManager(new PMBrowserAuthentication(configuration, browserDelegate), offline);
        }
        if ("token".equals(mode)) {
            return new AuthenticationManager(TokenSignIn.authentication(SERVER, credentials()), offline);
        }
        if ("legacy".equals(mode)) {
            return new AuthenticationManager(new LegacyAuthentication(legacyAuthHandler));
        }
        return new AuthenticationManager(new PMCredentialsAuthentication(configuration, credentialsDelegate), offline);
    }

    /** Sends one request of the web app to http://pmapi/ and answers "status body". */
    public static String call(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://pmapi" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream();
        return status + " " + IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    /** Whether the backend stand-in (stubs/server/start) listens on this machine. */
    public static boolean backendIsUp() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        if (!backendIsUp()) {
            System.out.println("the backend stand-in is not running: stubs/server/start");
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Host host = new Host(new File(System.getProperty("host.dir", "host")),
                System.getProperty("host.user"), System.getProperty("host.password"), console);
        // The app's named push filter: documents with a draft property stay on the device.
        PredixMobileConfiguration.pushReplicationFilterDefinitions.put("noDrafts", () -> (revision, params) -> revision.getProperty("draft") == null);
        host.start();
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("quit")) {
            String[] parts = line.trim().split(" ", 3);
            try {
                if (parts[0].equals("wipe")) {
                    // As an app does when its user wipes the data: the database is closed and the manager
                    // stopped first, then started again.
                    System.out.println(call("POST", "/boot/stop", null));
                    MobileManager.instance().stop();
                    MobileManager.instance().wipeDeviceData(new WipeDeviceDataCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            System.out.println("wipe: " + success);
                        }
                    });
                    host.start();
                } else if (parts.length > 1) {
                    System.out.println(call(parts[0].toUpperCase(), parts[1], parts.length > 2 ? parts[2] : null));
                } else if (!parts[0].isEmpty()) {
                    System.out.println("usage: METHOD /path [body] | wipe | quit");
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        MobileManager manager = MobileManager.instance();
        if (manager.getState() != MobileManager.PMMState.INITIALIZING) {
            manager.stop();
        }
        manager.cleanup();
        System.exit(0);
    }

    /** The user's credentials, from the constructor (system properties) or else from the console. */
    private synchronized String[] credentials() throws IOException {
        if (user == null || user.isEmpty()) {
            user = ask("user name: ");
        }
        if (password == null || password.isEmpty()) {
            password = ask("password: ");
        }
        return new String[] {user, password};
    }

    /** One line typed on the console. */
    private String ask(String prompt) throws IOException {
        System.out.print(prompt);
        System.out.flush();
        String line = console.readLine();
        if (line == null) {
            throw new IOException("the console is closed");
        }
        return line;
    }

    /**
     * Does what a browser showing the offline web app's page (setup, authenticate or update.html?t=<token>) does when its
     * form is submitted: sends the password (the one given, else asked) to http://pmapi/auth/<token>/<page>, again while refused.
     */
    private void submitOfflinePage(final String page) {
        System.out.println("window: offline page " + page);
        final String action = page.replaceAll("^.*/|\\.html.*$", "");
        final String token = page.replaceAll("^.*[?&]t=|&.*$", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String given = password;
                    String answer;
                    do {
                        String entered = URLEncoder.encode(given != null && !given.isEmpty() ? given : ask("offline password: "), "UTF-8");
                        String query = action.equals("update")
                                ? "o=" + entered + "&p=" + URLEncoder.encode(ask("new offline password: "), "UTF-8") : "p=" + entered;
                        given = null;
                        answer = call("PUT", "/auth/" + token + "/" + action + "?" + query, null);
                        System.out.println("offline " + action + ": " + answer);
                    } while (answer.startsWith("400 ") || answer.startsWith("401 "));
                } catch (IOException e) {
                    System.out.println("offline " + action + ": " + e);
                }
            }
        }).start();
    }

    /** Does what a browser does with a login form: loads it, submits the credentials, reads the redirect without following it. */
    private String submitLoginForm(String formURL, String fields) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(formURL).openConnection();
        System.out.println("browser: " + page.getResponseCode() + " " + formURL);
        page.getInputStream().close();
        String[] credentials = credentials();
        URI uri = URI.create(formURL);
        HttpURLConnection form = (HttpURLConnection) new URL(uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setRequestMethod("POST");
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        form.setDoOutput(true);
        String body = fields + "username=" + URLEncoder.encode(credentials[0], "UTF-8") + "&password=" + URLEncoder.encode(credentials[1], "UTF-8");
        form.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        System.out.println("browser: " + form.getResponseCode() + " " + form.getHeaderField("Location"));
        return form.getHeaderField("Location");
    }

    private final CredentialsAuthenticationDelegate credentialsDelegate = new CredentialsAuthenticationDelegate() {
        @Override
        public void showAuthenticationUI(final CredentialAuthentication task) {
            System.out.println("sign-in: credentials");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String[] credentials = credentials();
                        task.receiveCredentials(credentials[0], credentials[1]);
                    } catch (IOException e) {
                        authenticationManager.cancel();
                    }
                }
            }).start();
        }

        @Override
        public void authenticationComplete(CredentialAuthentication task, AuthenticationResponse response) {
            System.out.println("sign-in: " + response.getStatus() + " " + response.getStatusMessage());
        }
    };

    private final BrowserAuthenticationDelegate browserDelegate = new BrowserAuthenticationDelegate() {
        @Override
        public void showAuthenticationUI(BrowserAuthentication task) {
            System.out.println("sign-in: browser");
        }

        @Override
        public void loadURI(final BrowserAuthentication task, final URI uri) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String location = submitLoginForm(uri.toString(), uri.getRawQuery() + "&");
                        if (location == null || !task.receiveRedirect(new URL(null, location, NO_HANDLER))) {
                            authenticationManager.cancel(); // the user closes the browser
                        }
                    } catch (IOException e) {
                        System.out.println("browser: " + e);
                        authenticationManager.cancel();
                    }
                }
            }).start();
        }

        @Override
        public void authenticationComplete(BrowserAuthentication task, AuthenticationResponse response) {
            System.out.println("sign-in: " + response.getStatus() + " " + response.getStatusMessage());
        }
    };

    private final AuthHandler legacyAuthHandler = new AuthHandler() {
        @Override
        public void showAuthenticationUI(final String url, final AuthHandlerCallback callback) {
            System.out.println("sign-in: legacy " + url);
            if (url.startsWith("file:")) {
                submitOfflinePage(url);
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String location = submitLoginForm(url, "");
                        if (location == null || !callback.urlIsAuthenticateRedirect(location)) {
                            callback.authenticationEncounteredError("no sign-in redirect");
                        }
                    } catch (IOException e) {
                        callback.authenticationEncounteredError(e.toString());
                    }
                }
            }).start();
        }

        @Override
        public void hideAuthenticationUI() {
            System.out.println("sign-in: hidden");
        }
    };

    private final OfflineCredentialsAuthenticationDelegate offlineDelegate = new OfflineCredentialsAuthenticationDelegate() {
        @Override
        public void showAuthenticationUI(OfflineCredentialsAuthenticator task) {
            System.out.println("offline sign-in");
            try {
                String given = credentials()[1];
                while (!task.verifyCredential(given)) {
                    given = ask("offline password: ");
                }
            } catch (IOException e) {
                authenticationManager.cancel();
            }
        }

        @Override
        public void showSetupUI(OfflineCredentialsAuthenticator task) {
            System.out.println("offline setup: " + task.createCredential(password));
        }

        @Override
        public void showChangeCredentialsUI(final OfflineCredentialsAuthenticator task) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String old = ask("old offline password: ");
                        System.out.println("offline change: " + task.changeCredential(old, ask("new offline password: ")));
                    } catch (IOException e) {
                        System.out.println("offline change: " + e);
                    }
                }
            }).start();
        }

        @Override
        public void authenticationComplete(OfflineCredentialsAuthenticator task, OfflineAuthenticationResponse response) {
            System.out.println("offline: " + response.getStatus() + " " + response.getStatusMessage());
        }
    };

    private final OfflineBrowserAuthenticationDelegate offlineBrowserDelegate = new OfflineBrowserAuthenticationDelegate() {
        @Override
        public void showAuthenticationUI(OfflineBrowserAuthenticator task) {
            System.out.println("offline sign-in: browser");
        }

        @Override
        public void loadURI(OfflineBrowserAuthenticator task, URI uri) {
            submitOfflinePage(uri.toString());
        }

        @Override
        public void authenticationComplete(OfflineBrowserAuthenticator task, OfflineAuthenticationResponse response) {
            System.out.println("offline: " + response.getStatus() + " " + response.getStatusMessage());
        }
    };

    // ViewInterface

    @Override
    public PlatformContext getContext() {
        return context;
    }

    @Override
    public WindowView getWindowView() {
        return this;
    }

    @Override
    public AuthHandler getAuthHandler() {
        return "legacy".equals(authMode) ? legacyAuthHandler : null;
    }

    @Override
    public Map<String, Object> getDefaultPreferences() {
        return Collections.<String, Object>singletonMap("server_endpoint", SERVER);
    }

    // WindowView

    @Override
    public void loadURL(String url, Map postData) {
        System.out.println("window: load " + url + (postData != null ? " " + postData : ""));
        loadedURLs.add(url);
    }

    @Override
    public void showDialog(String message, String type, String title) {
        System.out.println("window: dialog " + title + " (" + type + "): " + message);
    }

    @Override
    public CustomSchemeHandler customSchemeHandler() {
        return this;
    }

    @Override
    public void updateWaitState(WaitStateModel waitStateModel) {
        System.out.println("window: wait state " + waitStateModel.waitState + " " + waitStateModel.message);
        waitState = waitStateModel;
    }

    @Override
    public WaitStateModel waitState() {
        return waitState;
    }

    @Override
    public void receiveAppNotification(String javascript) {
        System.out.println("window: script " + javascript);
    }

    // CustomSchemeHandler

    @Override
    public boolean canHandleURLScheme(URI uri) {
        return true;
    }

    @Override
    public void openURLScheme(URI uri) {
        System.out.println("open: " + uri);
    }
}
