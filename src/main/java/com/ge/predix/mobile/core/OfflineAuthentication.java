/*
 * Runs offline authentication over an OfflineAuthenticator, built from a browser or credentials
 * delegate or given directly. It is backed by an OfflineTokenManager rooted at the platform's
 * files directory. authenticationInProgress is set when authenticate, setupCredential or
 * changeCredential starts a run. Each result the authenticator reports clears it, and so does
 * completeAuthentication. authenticate does nothing while a run is in progress and fails at once
 * when no offline user is set up. Setup and change throw IllegalStateException when the setup
 * state is wrong for them, and results go to responseListener when one is set.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.OfflineBrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineCredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineMode;
import com.ge.predix.mobile.logging.PredixSDKLogger;

public final class OfflineAuthentication implements OfflineAuthenticationInterface {

    /**
     * Tells whether an offline user is set up; authenticate, setupCredential and changeCredential
     * all branch on it.
     */
    private final OfflineTokenManager offlinePasswordManager;
    private final OfflineAuthenticator offlineAuthenticator;

    /**
     * Read by authenticate to ignore repeated calls, and also written from the authenticator's
     * result listener.
     */
    private boolean authenticationInProgress;

    /**
     * Set by the AuthenticationManager; hears every result of the offline authenticator.
     */
    AuthenticationResponseListener responseListener;

    /**
     * Constructor for the “Browser Authentication” flow.
     */
    public OfflineAuthentication(OfflineBrowserAuthenticationDelegate offlineDelegate) {
        // Each public constructor ends in the package-private one that takes a token manager,
        // built from PlatformImpl's shared instance.
        this(new OfflineBrowserAuthenticator(offlineDelegate));
    }

    /**
     * Constructor for the “Username / Password Authentication” flow.
     */
    public OfflineAuthentication(OfflineCredentialsAuthenticationDelegate offlineDelegate) {
        this(new OfflineCredentialsAuthenticator(offlineDelegate));
    }

    /**
     * Constructor taking a given offline authenticator.
     */
    public OfflineAuthentication(OfflineAuthenticator offlineAuthenticator) {
        this(PlatformImpl.getInstance(), offlineAuthenticator);
    }

    /**
     * Constructor for the “Offline Authentication” flow.
     */
    OfflineAuthentication(OfflineTokenManager offlinePasswordManager, OfflineAuthenticator offlineAuthenticator) {
        this.offlinePasswordManager = offlinePasswordManager;
        this.offlineAuthenticator = offlineAuthenticator;
        // Hands the authenticator the same token manager that isOfflineUserSetup queries.
        this.offlineAuthenticator.initialize(this.offlinePasswordManager);
        // Each result of the authenticator ends the run in progress, so a later authenticate is not
        // ignored, and is passed on to the manager, not only to the app's delegate.
        this.offlineAuthenticator.responseListener = new AuthenticationResponseListener() {
            @Override
            public void receiveAuthenticationResponse(AuthenticationResponse authenticationResponse) {
                authenticationInProgress = false;
                if (responseListener != null) {
                    responseListener.receiveAuthenticationResponse(authenticationResponse);
                }
            }
        };
    }

    /**
     * Constructor for the “Offline Authentication” flow.
     */
    OfflineAuthentication(/*NonNull*/Platform platform, OfflineAuthenticator offlineAuthenticator) {
        // The token manager is rooted at the platform's files directory, so platform must not be
        // null.
        this(new OfflineTokenManager(platform.getFilesDirectory()), offlineAuthenticator);
    }

    @Override
    public OfflineAuthenticator getOfflineAuthenticator() {
        return offlineAuthenticator;
    }

    @Override
    public boolean isOfflineUserSetup() {
        return offlinePasswordManager.isUserSetupForOffline();
    }

    @Override
    public void authenticate() {
        // Guard If Authentication is already taking place
        if (authenticationInProgress) {
            return;
        }

        // Set flag
        authenticationInProgress = true;

        // Guard If Not setup
        if (!isOfflineUserSetup()) {
            completeAuthentication(AuthenticationStatus.failure, "offline has not be setup");
            return;
        }

        PredixSDKLogger.trace(this, "Authenticating offline");

        offlineAuthenticator.authenticate();
    }

    @Override
    public void setupCredential() {
        // Allowed only before any offline token exists. Unlike authenticate, it does not check for
        // a run already in progress.
        if (isOfflineUserSetup()) {
            throw new IllegalStateException(
                    "Setup can only be done when the user has not yet created an offline access token.  " +
                            "Please use change token methods.");
        }
        // Set flag
        authenticationInProgress = true;

        // Get things rolling
        offlineAuthenticator.setupCredential();
    }

    @Override
    public void changeCredential() {
        // Allowed only after setup, and it likewise starts a run without checking whether one is
        // already in progress.
        if (!isOfflineUserSetup()) {
            throw new IllegalStateException("User has not yet been setup, please call the setup method(s) before calling the change methods.");
        }

        // Set flag
        authenticationInProgress = true;

        // Get things Rolling
        offlineAuthenticator.changeCredential();
    }

    @Override
    public void cancelAuthentication() {

        // Always reports canceled through the authenticator and clears the flag, whether or not a
        // run was in progress.
        completeAuthentication(AuthenticationStatus.canceled, "Cancelled");
    }

    public boolean isAuthenticationInProgress() {
        return authenticationInProgress;
    }

    OfflineTokenManager getOfflinePasswordManager() {
        return offlinePasswordManager;
    }

    /**
     * Clears the flag and hands the authenticator a response with mode OfflineMode.None. For
     * example, the not-set-up case reports status failure with "offline has not be setup".
     */
    private void completeAuthentication(AuthenticationStatus status, String statusMessage) {
        authenticationInProgress = false;
        offlineAuthenticator.authenticationComplete(
                new OfflineAuthenticationResponse(status, statusMessage, OfflineMode.None));
    }
}
