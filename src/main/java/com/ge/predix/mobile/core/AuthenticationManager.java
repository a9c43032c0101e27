package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.OfflineMode;
import com.ge.predix.mobile.enums.ReachabilityStatus;
import com.ge.predix.mobile.exceptions.UserInfoResponseException;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.CookieStorage;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Coordinates online and offline authentication
 * <p>
 * This manager interfaces both online and offline authentication delegates to provide a single interface to the SDK to provide the required
 * authentication functionality.
 * <p>
 * <b>This is the preferred interface</b> to use for all online/offline authentication requirements.
 */
public class AuthenticationManager {
	@Inject
	PredixConnectionManager	connectionManager;

	@Inject
	ConnectionFactory connectionFactory;

	@Inject
	UserManager userManager;

	@Inject
	CachedUserManager cachedUserManager;

    @Inject
    CookieStorage cookieStorage;

	@Inject
	URLStreamProtocolHandlerFactory urlStreamProtocolHandlerFactory;

	/**
	 * Set when authentication starts and cleared only by completeAuthentication.
	 */
	private boolean authenticationInProgress;
	/**
	 * Set only by a successful offline response and cleared by any other completion or by logout.
	 */
	private boolean authenticatedOffline;

	/**
	 * Holds the manager weakly, so the online authentication's listener list does not keep the
	 * manager alive; responses that arrive after collection are dropped.
	 */
	static class AuthenticationListener implements AuthenticationResponseListener {
		final WeakReference<AuthenticationManager> weakAuthenticationManager;

		AuthenticationListener(AuthenticationManager authenticationManager) {
			this.weakAuthenticationManager = new WeakReference<>(authenticationManager);
		}

		@Override
		public void receiveAuthenticationResponse(AuthenticationResponse response) {
            AuthenticationManager manager = weakAuthenticationManager.get();
            if (null != manager) {
                manager.handleOnlineAuthenticationResponse(response);
            }
        }
	}

	private AuthenticationListener responseListener;
	private List<AuthenticationResponseListener> listeners = new ArrayList<AuthenticationResponseListener>();

	private PMOnlineAuthentication onlineAuthentication;
	private OfflineAuthenticationInterface offlineAuthentication;
	/**
	 * The online result of a sign-in that waits for the offline setup it started.
	 */
	private AuthenticationResponse responseAwaitingOfflineSetup;

    /**
     * Nulls fields whose objects point back at this manager, breaking the cycle with the
     * connection manager.
     */
    void cleanup() {
        // release any objects that have a back reference to this
        // object (circular references and/or singletons can cause problems)
        this.connectionManager = null;
        this.cookieStorage = null;
    }

	/**
	 * Creates an authentication manager with no online or offline authentication.
	 * <p>
	 * This will only be usable if authenticating via the SDK directly, and' not via components of authenticationInterface.
	 * <p>
	 * If you leverage this method you must authenticate by {@link AuthenticationManager#doAuthentication(PMOnlineAuthentication,
	 * OfflineAuthenticationInterface)} by passing in an online authentication delegate from the authenticationInterface class
	 */
	AuthenticationManager() {
		// The cast picks the DaggerGraphManager overload over the other single-argument
		// constructors.
		this((DaggerGraphManager) null);
	}

	AuthenticationManager(DaggerGraphManager daggerGraphManager) {
		super();
		if(daggerGraphManager == null) {
			daggerGraphManager = new DaggerGraphManager();
		}
		// Injection must happen before the back reference is set, because connectionManager is
		// filled in here.
		daggerGraphManager.injectWithApplicationGraph(this);
		if(null != connectionManager) {
			connectionManager.authenticationManager = this;
		}
	}

	/**
	 * Creates an authentication manager that uses the legacy authentication for both online and offline authentication.
	 * <p>
	 */
	@Deprecated
	public AuthenticationManager(LegacyAuthentication legacyAuthentication) {
		this((DaggerGraphManager) null, legacyAuthentication);
	}

	@Deprecated
	AuthenticationManager(DaggerGraphManager daggerGraphManager, final LegacyAuthentication legacyAuthentication) {
		// The legacy object serves as both the online and the offline authentication.
		this(daggerGraphManager, legacyAuthentication, legacyAuthentication);
		if (urlStreamProtocolHandlerFactory != null) {
			// The scheme is registered only once, so a handler installed by an earlier manager is
			// kept.
			if (!urlStreamProtocolHandlerFactory.canHandleScheme(PredixMobileConfiguration.authenticationScheme)) {
				urlStreamProtocolHandlerFactory.registerScheme(PredixMobileConfiguration.authenticationScheme,
						new URLSchemeAllocator() {
							public URLStreamHandler createStreamHandler() {
								return new AuthGrantStreamHandler(legacyAuthentication);
							}

						});
			}
		}
	}

    /**
     * Creates an authentication manager with only online authentication.
     * <p>
     *
     * @param onlineAuthentication delegate to use for online authentication
     */
    public AuthenticationManager(PMOnlineAuthentication onlineAuthentication) {
        this(onlineAuthentication, null);
    }

	/**
	 * Creates an authentication manager with only online and offline authentication.
	 * <p>
	 *
	 * @param onlineAuthentication delegate to use for online authentication
	 * @param offlineAuthentication delegate to use for offline authentication
	 */
	public AuthenticationManager(PMOnlineAuthentication onlineAuthentication, OfflineAuthenticationInterface offlineAuthentication) {
		this(null, onlineAuthentication, offlineAuthentication);
	}

	AuthenticationManager(DaggerGraphManager daggerGraphManager, PMOnlineAuthentication onlineAuthentication, OfflineAuthenticationInterface offlineAuthentication){
		this(daggerGraphManager);
		this.responseListener = new AuthenticationListener(this);
		this.onlineAuthentication = onlineAuthentication;
		this.offlineAuthentication = offlineAuthentication;
		// The results of a non-legacy offline authentication reach the manager through this
		// listener; legacy reports through the online listener.
		if (offlineAuthentication instanceof OfflineAuthentication) {
			((OfflineAuthentication) offlineAuthentication).responseListener = new AuthenticationResponseListener() {
				@Override
				public void receiveAuthenticationResponse(AuthenticationResponse response) {
					handleOfflineAuthenticationResponse((OfflineAuthenticationResponse) response);
				}
			};
		}
	}

	/**
	 * Starts the authentication process.
	 * <p>
	 * Note: Make sure you have registered a listener {@link AuthenticationResponseListener} to receive the response or nothing will happen!
	 *
	 * @see AuthenticationResponseListener
	 *
	 */
	public void authenticate() {
		// Removing before adding keeps the listener from being registered twice when authenticate
		// is called again.
		this.onlineAuthentication.removeAuthenticationResponseListener(responseListener);
		this.onlineAuthentication.addAuthenticationResponseListener(responseListener);
		doAuthentication(this.onlineAuthentication, this.offlineAuthentication);
	}

	/**
	 * Check to see if the user is setup for offline login.  If the user is setup for offline login they can make use of the
	 * {@link OfflineAuthenticationInterface} to authenticate offline.
	 *
	 * @return true if the user is setup for offline authentication; otherwise false
	 */
	public boolean isOfflineUserSetup() {
		// Short-circuits on a missing offline delegate, so this never dereferences null.
		return isOfflineLoginSupported() && offlineAuthentication.isOfflineUserSetup();
	}

	/**
	 * Check to see if offline authentication is supported.
	 *
	 * @return true if offline authentication has been setup; otherwise false
	 */
	public boolean isOfflineLoginSupported() {
		return null != offlineAuthentication;
	}

	/**
	 * Initiate the setup of offline authentication.  This will usually result in a dialog being shown to receive the offline username and
	 * password from the user.
	 * <p>
	 * Note: {@link AuthenticationResponseListener} will be notified of any errors with this process via an {@link AuthenticationResponse}
	 * <p>
	 * To verify the status of the user setup for offline authentication, use {@link AuthenticationManager#isOfflineUserSetup()} or listen for
	 * an {@link AuthenticationResponse#getStatus()} of {@link AuthenticationStatus#offlineSetupComplete}
	 *
	 * @throws IllegalStateException if the user is authenticated offline, no offline authentication is configured, or the user has already
	 * setup offline credentials.
	 */
	public void setupOfflineAuthentication() {
		validateOfflineManipulationIsAllowed();

		if (offlineAuthentication.isOfflineUserSetup()) {
			throw new IllegalStateException(
					"User has an offline password setup already.  Please use the change offline authentication API to change the users password.");
		}

		// Only legacy authentication reports offline setup results through the online listener, so
		// only it is subscribed here.
		if(onlineAuthentication instanceof LegacyAuthentication) {
			this.onlineAuthentication.removeAuthenticationResponseListener(this.responseListener);
			this.onlineAuthentication.addAuthenticationResponseListener(this.responseListener);
		}

		offlineAuthentication.setupCredential();
	}

	/**
	 * Initiate the updating of offline credential.  This will usually result in a dialog being shown to receive the offline username and password
	 * from the user.
	 * <p>
	 * Note: {@link AuthenticationResponseListener} will be notified of any errors with this process via an {@link AuthenticationResponse}
	 * <p>
	 * To verify the status of the user setup for offline authentication, use {@link AuthenticationManager#isOfflineUserSetup()} or listen for an
	 * {@link AuthenticationResponse#getStatus()} of {@link AuthenticationStatus#offlineSetupComplete}
	 *
	 * @throws IllegalStateException if the user is authenticated offline, no offline authentication is configured, or the user has not setup
	 * offline credentials
	 */
	public void updateOfflineAuthentication() {
		validateOfflineManipulationIsAllowed();

		if (!offlineAuthentication.isOfflineUserSetup()) {
			throw new IllegalStateException("User must first setup an offline password before it can be changed.");
		}

		// Re-subscribes so the change-credential result reaches the manager; the remove first
		// avoids a duplicate.
		this.onlineAuthentication.removeAuthenticationResponseListener(this.responseListener);
		this.onlineAuthentication.addAuthenticationResponseListener(this.responseListener);
		offlineAuthentication.changeCredential();
	}

	/**
	 * Logout the current user.
	 */
	public void logout() {
		// A failed logout call is only logged; local state below is cleared regardless.
		try {
			String logoutUrl = PredixMobileConfiguration.getServerEndpoint() + PredixMobileConfiguration.logoutURLPath;
			HttpURLConnection connection = this.connectionFactory.createHttpUrlConnection(logoutUrl);
			// 20000 ms connect and read timeouts bound how long logout can block.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			int statusCode = connection.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
                PredixSDKLogger.error(this, "Logout service responded with status code: " + statusCode
                        + " message: " + connection.getResponseMessage());
			}
			connection.disconnect();
		} catch (Exception e) {
            PredixSDKLogger.error(this, "error attempting to logout with service call", e);
		}

		authenticatedOffline = false;
		// The signed-out user's session is dropped, so the next sign-in fetches its own user.
		UserSessionManager.sharedInstance().clearUserSession();
		if (cookieStorage != null) {
			cookieStorage.clearSessionCookies();
		}
		if (this.connectionManager != null) {
			this.connectionManager.clearCache();
		}
	}

	/**
	 * Check to see if the manager is currently authenticated offline.  To follow authentication results please register a listener with the
	 * {@link AuthenticationManager#addAuthenticationResponseListener(AuthenticationResponseListener)}.
	 *
	 * @return true if the manager is authenticated offline; otherwise false
	 */
	public Boolean isAuthenticatedOffline() {
		 // Legacy authentication tracks its own offline state, so the local flag applies only to
		 // other implementations.
		 if(this.offlineAuthentication instanceof LegacyAuthentication) {
			 return ((LegacyAuthentication)this.offlineAuthentication).isAuthenticatedOffline();
		 }
		 return authenticatedOffline;
	}

	/**
	 * Check to see if authentication activity is in process.
	 *
	 * @return true if authentication is in process; otherwise false
	 */
	public Boolean isAuthenticationInProcess() {
		return authenticationInProgress;
	}

	/**
	 * Create the offline credentials with the specified password.
	 *
	 * @param credential to use for authentication
	 * @return true if the offline credentials were created; otherwise false
	 */
	public boolean createOfflineCredential(String credential) {
		return createOfflineCredential(null, credential);
	}

	/**
	 * Change the offline credentials by providing the old valid password, and a new password.
	 *
	 * @param oldCredential the current password the user knows (and is currently set as the credential)
	 * @param newCredential the new credential / password
	 * @return true if the offline credentials were changed; otherwise false
	 */
	public boolean changeOfflineCredential(String oldCredential, String newCredential) {
		return changeOfflineCredential(null, oldCredential, newCredential);
	}

	/**
	 * Verify the offline credential by checking the entered password against the one stored during the offline setup.
	 *
	 * @param credential used for authentication
	 * @return true if the offline credentials were verified; otherwise false
	 */
	public boolean verifyOfflineCredential(String credential) {
		return verifyOfflineCredential(null, credential);
	}

	/**
	 * Register a listener to receive authentication response notifications.
	 *
	 * @param listener to register
	 */
	public void addAuthenticationResponseListener(AuthenticationResponseListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Remove a listener from the list of authentication response notifications.
	 *
	 * @param listener to remove
	 */
	public void removeAuthenticationResponseListener(AuthenticationResponseListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Retrieve the configured implementation for online authentication.
	 * <p>
	 * Note: You may need to cast the result to a different type in order to access that implementations API
	 *
	 * @return {@link PMOnlineAuthentication}
	 *
	 * @see PMBrowserAuthentication
	 * @see UAABrowserAuthentication
	 * @see PMCredentialsAuthentication
	 * @see UAACredentialsAuthentication
	 */
	public PMOnlineAuthentication getOnlineAuthentication() {
		return this.onlineAuthentication;
	}

	/**
	 * Retrieve the configured implementation for offline authentication.
	 *
	 * @return {@link OfflineAuthenticationInterface}
	 */
	public OfflineAuthenticationInterface getOfflineAuthentication() {
		return this.offlineAuthentication;
	}

	/**
	 * Cancel any pending authentication activity.
	 */
	public void cancel() {
		// The listener is detached first, so a late online response cannot complete authentication
		// a second time after cancel.
		this.onlineAuthentication.removeAuthenticationResponseListener(this.responseListener);
		this.onlineAuthentication.cancelAuthentication();
		if (offlineAuthentication != null) {
			this.offlineAuthentication.cancelAuthentication();
		}
		// Listeners always receive a canceled response, even when nothing was pending.
		completeAuthentication(new AuthenticationResponse(AuthenticationStatus.canceled, "Canceled"));
	}

	/**
	 * A null token routes to the token-aware receiver when the authenticator supports one; returns
	 * false if it supports neither receiver type.
	 */
	boolean createOfflineCredential(String token, String credential) {
		OfflineAuthenticator offlineAuthenticator = this.offlineAuthentication.getOfflineAuthenticator();
		// SecureOfflineCredentialReceiver is checked before OfflineCredentialReceiver, so an
		// authenticator implementing both takes the token path.
		if (offlineAuthenticator instanceof SecureOfflineCredentialReceiver) {
			return ((SecureOfflineCredentialReceiver) offlineAuthenticator).createCredential(token, credential);
		}
		if (offlineAuthenticator instanceof OfflineCredentialReceiver) {
			return ((OfflineCredentialReceiver) offlineAuthenticator).createCredential(credential);
		}
		return false;
	}

	boolean changeOfflineCredential(String token, String oldCredential, String newCredential) {
		OfflineAuthenticator offlineAuthenticator = this.offlineAuthentication.getOfflineAuthenticator();
		if (offlineAuthenticator instanceof SecureOfflineCredentialReceiver) {
			return ((SecureOfflineCredentialReceiver) offlineAuthenticator).changeCredential(token, oldCredential, newCredential);
		}
		if (offlineAuthenticator instanceof OfflineCredentialReceiver) {
			return ((OfflineCredentialReceiver) offlineAuthenticator).changeCredential(oldCredential, newCredential);
		}
		return false;
	}

	boolean verifyOfflineCredential(String token, String credential) {
		OfflineAuthenticator offlineAuthenticator = this.offlineAuthentication.getOfflineAuthenticator();
		if (offlineAuthenticator instanceof SecureOfflineCredentialReceiver) {
			return ((SecureOfflineCredentialReceiver) offlineAuthenticator).verifyCredential(token, credential);
		}
		if (offlineAuthenticator instanceof OfflineCredentialReceiver) {
			return ((OfflineCredentialReceiver) offlineAuthenticator).verifyCredential(credential);
		}
		return false;
	}

	AuthenticationListener getAuthenticationListener() {
		return responseListener;
	}

	/**
	 * Only a successful OfflineAuthenticationResponse marks the session offline; every other
	 * outcome clears the flag.
	 */
	void completeAuthentication(AuthenticationResponse authenticationResponse) {
		if ((authenticationResponse instanceof OfflineAuthenticationResponse) && (authenticationResponse.getStatus() ==
				AuthenticationStatus.success)) {
			authenticatedOffline = true;
		} else {
			authenticatedOffline = false;
		}
		authenticationInProgress = false;
		// Listeners receive a plain copy carrying only status and message, never the original
		// subclass.
		notifyListenersOfAuthenticationResponse(new AuthenticationResponse(authenticationResponse.getStatus(), authenticationResponse
				.getStatusMessage()));
	}

	private void notifyListenersOfAuthenticationResponse(AuthenticationResponse authenticationResponse) {

		// Iterates over a snapshot so listeners may add or remove themselves during notification
		// without a ConcurrentModificationException.
		List<AuthenticationResponseListener> currentListeners = new ArrayList<AuthenticationResponseListener>(this.listeners);
		for (AuthenticationResponseListener listener : currentListeners) {
			listener.receiveAuthenticationResponse(authenticationResponse);
		}
	}

	private void validateOfflineManipulationIsAllowed() {
		// Offline authentication is checked first, so while offline this error is reported even if
		// no delegate exists.
		if (isAuthenticatedOffline()) {
			throw new IllegalStateException("Offline can only be setup when authenticated online.");
		}

		if (offlineAuthentication == null) {
			throw new IllegalStateException("No offline authentication delegate specified, Offline can not be setup at this time.");
		}
	}

	private void processConnectionStatus(Set<ReachabilityStatus> connectivityStatus, PMOnlineAuthentication authentication,
			OfflineAuthenticationInterface offlineAuthentication) {

        PredixSDKLogger.trace(this, "Authenticating: Connectivity Status: " + connectivityStatus.toString());

		// When already authenticated, nothing else runs and the request is answered as a success,
		// as LegacyAuthentication does.
		if (connectivityStatus.contains(ReachabilityStatus.Authenticated)) {
			String msg = "Request to authenticate when already authenticated.";
            PredixSDKLogger.trace(this, "UserAuthService: " + msg);
			completeAuthentication(new AuthenticationResponse(AuthenticationStatus.success, msg));
		} else {
			// Any status without Online, including an empty set, falls back to offline
			// authentication.
			if (connectivityStatus.contains(ReachabilityStatus.Online)) {
				authenticateOnline(authentication);
			} else {
				authenticateOffline(authentication, offlineAuthentication);
			}
		}
	}

	private void authenticateOffline(PMOnlineAuthentication authentication, OfflineAuthenticationInterface offlineAuthentication) {
		PredixSDKLogger.trace(this, "Authenticating offline");
		if (offlineAuthentication == null) {
            PredixSDKLogger.fatal(this, "There is no connection to the remote server and no Offline login delegate " +
                    "provided.  Authentication will be cancelled.");
			// Without an offline delegate, cancelling the online authentication is the only
			// outcome offered.
			authentication.cancelAuthentication();
		} else {
			// The session cached at the last online sign-in tells the offline page and boot whose
			// data to open, as LegacyAuthentication.loginOffline does.
			UserSessionManager.sharedInstance().setUserSession(cachedUserManager.getUserSession());
			offlineAuthentication.authenticate();
		}
	}

	private void authenticateOnline(PMOnlineAuthentication authentication) {
		PredixSDKLogger.trace(this, "Authenticating online");
		authentication.authenticate();
	}

	/**
	 * The flag is set before the status callback, which may run asynchronously.
	 */
	private void doAuthentication(final PMOnlineAuthentication authentication, final OfflineAuthenticationInterface offlineAuthentication) {
		authenticationInProgress = true;
		connectionManager.getConnectionStatus(new ConnectivityCallBack() {
			@Override
			public void connectivityStatus(Set<ReachabilityStatus> connectivityStatus) {
				processConnectionStatus(connectivityStatus, authentication, offlineAuthentication);
			}
		});
	}

	private void setupOfflineAuthenticationIfNeeded(final AuthenticationResponse authenticationResponse, OfflineAuthenticationInterface
			offlineAuthentication) {
		/**
		 * If we need to setup offline login, then go ahead and kick that off now.
		 */
		if((offlineAuthentication != null) && !offlineAuthentication.isOfflineUserSetup()) {
			// The setup's result, whatever it is, ends the sign-in with this online result.
			responseAwaitingOfflineSetup = authenticationResponse;
			offlineAuthentication.setupCredential();
		}
		else {
			/** Done processing! - will either be success or something went wrong getting the user session.  User will still have
			 *  online login at this point, just no offline capabilities (yet)
			 */
			completeAuthentication(authenticationResponse);
		}
	}

	/**
	 * A sign-in waiting for its offline setup ends with its online result. Setup and update results
	 * answer the setup or update request without changing the sign-in state. An offline sign-in
	 * ends with the offline result, except that a refused password leaves it waiting for the next
	 * try, as in LegacyAuthentication.
	 */
	private void handleOfflineAuthenticationResponse(OfflineAuthenticationResponse response) {
		AuthenticationResponse signInResponse = responseAwaitingOfflineSetup;
		responseAwaitingOfflineSetup = null;
		if (signInResponse != null) {
			completeAuthentication(signInResponse);
		} else if (response.getOfflineMode() == OfflineMode.Setup || response.getOfflineMode() == OfflineMode.Update) {
			notifyListenersOfAuthenticationResponse(new AuthenticationResponse(response.getStatus(), response.getStatusMessage()));
		} else if (response.getOfflineMode() != OfflineMode.Authenticate || response.getStatus() == AuthenticationStatus.success) {
			completeAuthentication(response);
		}
	}

	private void handleOnlineAuthenticationResponse(final AuthenticationResponse authenticationResponse) {
		// The listener is one-shot per attempt; authenticate adds it again.
		this.onlineAuthentication.removeAuthenticationResponseListener(responseListener);
		if(authenticationResponse.getStatus() == AuthenticationStatus.success) {
			/**
			 * Legacy authentication bypasses fetching the user session.
			 */
			if (!(this.onlineAuthentication instanceof LegacyAuthentication)) {
				// Success waits for the user session fetch, and a fetch failure still continues to
				// offline setup rather than failing the login.
				this.userManager.fetchUserSession(new UserSessionCallback() {
					@Override
					public void onUserSessionSuccess(UserSession userSession) {
						cachedUserManager.saveUserSessionToCache(userSession);
						setupOfflineAuthenticationIfNeeded(authenticationResponse, offlineAuthentication);
					}

					@Override
					public void onUserSessionFailure(UserInfoResponseException error) {
						PredixSDKLogger.error(this, "error requesting user info", error);
						setupOfflineAuthenticationIfNeeded(authenticationResponse, offlineAuthentication);
					}
				});
				// The return keeps completeAuthentication from running before the asynchronous
				// session callback.
				return;
			}
		}

		completeAuthentication(authenticationResponse);
	}
}
