/*
 * Boot runs as a chain of callbacks that all carry the one incoming ServiceSession, and each
 * branch shown ends by answering it: with OK once the starter web app opens, or through failWith.
 * start registers the injected core service classes on the router before anything else. It then
 * asks the connection manager whether the user is already authenticated, which decides whether
 * sign-in is skipped. restart reuses start after the database closes, so registration and the
 * connectivity check run again. Nothing is kept between calls besides the injected collaborators.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.enums.ReachabilityStatus;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.PMAPIResponseHandler;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.network.URLRequest;
import com.ge.predix.mobile.network.URLResponse;
import com.ge.predix.mobile.platform.PredixConstants;
import com.ge.predix.mobile.serviceFoundation.ServiceRouter;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Starts and stops the app. POST /boot/start registers the core services, signs the user in, sets
 * up the database and its replication, then opens the starter web app of the pm-app document;
 * each step runs once the previous one has answered, and the session is answered once, 200 when
 * the app is up. POST /boot/stop closes the database; POST /boot/restart does both.
 */
@RequestMapping("boot")
class BootService {

    /**
     * Body of the forbidden response sent when the user cancels sign-in.
     */
    static final String AUTHENTICATION_CANCELLED = "Authentication was cancelled.";

    @Inject Platform platform;
    @Inject ServiceRouter requestRouter;
    @Inject DBServiceHelper dbServiceHelper;
    /**
     * Service classes handed to the router on every call to start, restarts included.
     */
    @Inject Set<Class> coreServicesList;
    @Inject AuthenticationManager authenticationManager;
    @Inject I18nHandler i18nHandler;

    @RequestMapping(value = "/start", method = RequestMethod.POST)
    public void start(final ServiceSession serviceSession) {
        PredixSDKLogger.trace(this, "BootService: registering core services.");
        for (Class service : coreServicesList) {
            requestRouter.registerService(service);
        }

        // Only a status set containing Authenticated skips sign-in; any set without it goes
        // through authenticate first.
        platform.connectionManager().getConnectionStatus(new ConnectivityCallBack() {
            @Override
            public void connectivityStatus(Set<ReachabilityStatus> status) {
                if (status.contains(ReachabilityStatus.Authenticated)) {
                    setupDatabase(serviceSession);
                } else {
                    authenticate(serviceSession);
                }
            }
        });
    }

    @RequestMapping(value = "/stop", method = RequestMethod.POST)
    public void stop(final ServiceSession serviceSession) {
        // Answers OK whatever the close reports; its success flag and failure are not looked at.
        closeDatabase(new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure failure) {
                serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.OK, "");
            }
        });
    }

    @RequestMapping(value = "/restart", method = RequestMethod.POST)
    public void restart(final ServiceSession serviceSession) {
        closeDatabase(new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure failure) {
                // start runs whether or not the close succeeded, and start then answers this same
                // session.
                start(serviceSession);
            }
        });
    }

    private void closeDatabase(DBTaskCompleteCallback callback) {
        PredixSDKLogger.trace(this, "BootService: closing the database.");
        platform.getDbManager().close(callback);
    }

    private void authenticate(final ServiceSession serviceSession) {
        PredixSDKLogger.trace(this, "BootService: signing in.");
        // The listener is added before authenticate() is called, so a response delivered during
        // that call still reaches it.
        authenticationManager.addAuthenticationResponseListener(new AuthenticationResponseListener() {
            @Override
            public void receiveAuthenticationResponse(AuthenticationResponse response) {
                // Removes itself first, so a later authentication response cannot reach this
                // session again.
                authenticationManager.removeAuthenticationResponseListener(this);
                // Success continues to the database, cancel answers forbidden with the fixed
                // message, and any other status answers unauthorized with the response's own
                // status message.
                if (response.getStatus() == AuthenticationStatus.success) {
                    setupDatabase(serviceSession);
                } else if (response.getStatus() == AuthenticationStatus.canceled) {
                    serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.FORBIDDEN, AUTHENTICATION_CANCELLED);
                } else {
                    serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.UNAUTHORIZED, response.getStatusMessage());
                }
            }
        });
        authenticationManager.authenticate();
    }

    private void setupDatabase(final ServiceSession serviceSession) {
        PredixSDKLogger.trace(this, "BootService: setting up the database.");
        // The manager must be set up before any database is created; if it fails, nothing further
        // runs.
        dbServiceHelper.setupManager(new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure failure) {
                if (!success) {
                    failWith(serviceSession, PredixConstants.Messages.DB_ERROR, failure);
                    return;
                }
                // With hybrid UI on, its database is created next, from the app's assets when they
                // hold it, and replication starts once both are there.
                final DBTaskCompleteCallback replicate = new DBTaskCompleteCallback() {
                    @Override
                    public void onComplete(Boolean success, DBTaskFailure failure) {
                        if (!success) {
                            failWith(serviceSession, PredixConstants.Messages.DB_ERROR, failure);
                            return;
                        }
                        dbServiceHelper.setupReplication(new DBTaskCompleteCallback() {
                            @Override
                            public void onComplete(Boolean success, DBTaskFailure failure) {
                                if (!success) {
                                    failWith(serviceSession, PredixConstants.Messages.DB_ERROR, failure);
                                    return;
                                }
                                launchStarterWebApp(serviceSession);
                            }
                        });
                    }
                };
                // The default database comes first. The hybrid UI database is created only after
                // that succeeds and only with the flag on. Otherwise the first outcome goes
                // straight to replicate, so a failure here still ends in failWith. With the flag
                // off and a success, replicate gets true and replication starts.
                platform.getDbManager().createDatabase(PredixMobileConfiguration.defaultDatabaseName, true, new DBTaskCompleteCallback() {
                    @Override
                    public void onComplete(Boolean success, DBTaskFailure failure) {
                        if (success && PredixMobileConfiguration.isHybridUIDBEnabled) {
                            platform.getDbManager().createDatabase(PredixMobileConfiguration.defaultHybridUIDatabaseName, false, replicate);
                        } else {
                            replicate.onComplete(success, failure);
                        }
                    }
                });
            }
        });
    }

    private void launchStarterWebApp(final ServiceSession serviceSession) {
        PredixSDKLogger.trace(this, "BootService: loading the pm-app document.");
        dbServiceHelper.getPMAppDocument(new DBTaskCompleteMapCallback() {
            @Override
            public void onComplete(Boolean success, Map<String, Object> pmAppDocument, DBTaskFailure failure) {
                if (!success) {
                    failWith(serviceSession, PredixConstants.Messages.DB_ERROR, failure);
                    return;
                }
                // The starter entry names the web app to show; a document without it fails with a
                // launch error rather than an exception.
                Object starter = pmAppDocument.get(PredixConstants.PMAPP.APP_STARTER_KEY);
                if (starter == null) {
                    failWith(serviceSession, PredixConstants.Messages.LAUNCH_ERROR, null);
                    return;
                }
                try {
                    // Form-encoding keeps the name as one path segment: a starter of "my app/v2"
                    // becomes "my+app%2Fv2".
                    String path = PredixConstants.Services.WINDOW_SHOW_WEBAPP_PATH + URLEncoder.encode(starter.toString(), "UTF-8");
                    // The web app is shown by routing an internal POST through the same router
                    // with its own response handler; only that request's completion decides this
                    // boot's answer.
                    requestRouter.processRequest(new ServiceSession(new URLRequest(PredixConstants.Services.baseURL() + path, "POST"),
                            new URLResponse(), new PMAPIResponseHandler() {
                        @Override
                        public void responseReturn(URLResponse response) {
                            // unused
                        }

                        @Override
                        public void requestComplete(URLResponse response) {
                            // Only an OK status from the window service completes the boot; any
                            // other status answers with a launch error.
                            if (response.statusCode() == PredixConstants.HTTP.OK) {
                                PredixSDKLogger.trace(BootService.this, "BootService: boot complete.");
                                serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.OK, "");
                            } else {
                                failWith(serviceSession, PredixConstants.Messages.LAUNCH_ERROR, null);
                            }
                        }
                    }));
                } catch (MalformedURLException | UnsupportedEncodingException e) {
                    PredixSDKLogger.error(BootService.this, "BootService: could not open the starter web app", e);
                    failWith(serviceSession, PredixConstants.Messages.BOOT_ERROR, null);
                }
            }
        });
    }

    /**
     * Logs the message with the failure details, which callers may pass as null, and answers with
     * a server-error status and the message as body.
     */
    private void failWith(ServiceSession serviceSession, String message, DBTaskFailure failure) {
        PredixSDKLogger.error(this, "BootService: " + message + " " + DBTaskFailure.toString(failure));
        serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.SERVER_ERROR, message);
    }
}
