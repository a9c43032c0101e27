/*
 * Signs a user in to a configured server through a web UI shown by an AuthHandler, and falls back
 * to a locally stored offline password when the device is not online. The public entry points
 * (authenticate, setupCredential, changeCredential, cancelAuthentication) wrap package-level
 * methods that report a CompletionResult to a callback; the wrappers map that result to an
 * AuthenticationStatus and pass it to every registered listener. Only one UI flow runs at a time.
 * showAuthenticationUI sets isAuthenticationUIShowing and stores a one-shot completion callback,
 * and dismissAuthenticationUI clears the flag and runs that callback on a separate thread. Offline
 * pages get a fresh random token and an expected command, and verifyCredential, createCredential
 * and changeCredential succeed only while that pair matches, until resetStateElements clears it.
 * On an online sign-in the user-session JSON is fetched, cached to a file and reused by later
 * offline logins.
 */
package com.ge.predix.mobile.core;

import com.couchbase.lite.Context;
import com.ge.predix.mobile.core.LegacyAuthenticationTaskComplete.CompletionResult;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.OfflineMode;
import com.ge.predix.mobile.core.notifications.AuthenticatedNotification;
import com.ge.predix.mobile.enums.ReachabilityStatus;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.CookieStorage;
import com.ge.predix.mobile.platform.NotificationSender;
import com.ge.predix.mobile.platform.PredixConstants;
import com.ge.predix.mobile.util.FileUtil;
import com.ge.predix.mobile.util.PWDEncryption;
import com.google.common.net.UrlEscapers;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class LegacyAuthentication extends OfflineAuthenticator implements PMOnlineAuthentication, OfflineAuthenticationInterface, SecureOfflineCredentialReceiver, BrowserAuthentication {

    /**
     * Query parameter name for the random per-page token that showOfflineAuthenticationPage
     * appends to the offline page URL; the page must send the same value back to the credential
     * methods.
     */
    static final String OfflineAuthTokenQueryKey = "t";
    /**
     * Query parameter name carrying the form-escaped user name on the offline page URL.
     */
    static final String OfflineAuthUserQueryKey = "u";
    static final String OfflineAuthPassQueryKey = "p";
    static final String OfflineAuthOriginalPassQueryKey = "o";
	/**
	 * File under the app's files directory holding the last user-session JSON from the server;
	 * loginOffline reads it back to rebuild the session without a network.
	 */
	private static final String LAST_AUTH_USER_CACHE = "lastAuthUserCache.json";
	/**
	 * Both timeouts are in milliseconds (20 seconds) and are applied to the logout client and the
	 * user-session client.
	 */
	private static final long CONNECTION_TIMEOUT = 20000;
	private static final long READ_TIMEOUT = 20000;

    /**
     * Page keys passed to downloadApp and recorded as the expected command;
     * showOfflineAuthenticationPage_CheckRequiresPassword decides from them whether a page may be
     * shown.
     */
    static final class AuthCommand {
        static final String OfflineAuthenticate = "authenticate";
        static final String OfflineSetup = "setup";
        static final String OfflineUpdate = "update";
    }

    /**
     * True from showAuthenticationUI until dismissAuthenticationUI. It blocks a second flow from
     * starting and decides whether a cancel is queued or answered at once.
     */
    private Boolean isAuthenticationUIShowing = false;
    /**
     * Random UUID set each time an offline page is shown and cleared by resetStateElements; while
     * it is null, tokenAndCommandAreValid rejects every call.
     */
    private String offlineAuthenticationToken;
    /**
     * Command recorded alongside the token. The credential methods pass this same field back as
     * the command, so the check passes whenever the token matches and this field is non-null.
     */
    private String offlineAuthenticationExpectedCommand;
    /**
     * Cancel callbacks waiting for completeDeletes; each one is completed once and then removed.
     */
    private List<LegacyAuthenticationTaskComplete> deletionRequests = new ArrayList<LegacyAuthenticationTaskComplete>();
    /**
     * One-shot handler for the current UI session. showAuthenticationUI sets it, and
     * callPostAuthenticationCallback takes it and nulls it, so each showing completes at most
     * once.
     */
    private AuthenticationCompleteCallback postAuthenticationCallback;
    /**
     * Set by a successful offline password check and by the offline page result in loginOffline;
     * logout clears it only when the connection status reports OfflineAuthenticated.
     */
    private Boolean isOfflineAuthenticated = false;
    /**
     * Plain list that allows duplicates, so a listener added twice is notified twice; removal
     * drops the first match only.
     */
    private List<AuthenticationResponseListener> responseListeners = new ArrayList<AuthenticationResponseListener>();
    /**
     * When this field and the two after it are null, the private getters fetch the platform's
     * instance on every call.
     */
    private PredixConnectionManager connectionManager;
    private Context context;
    private CookieStorage cookieStorage;
    private AuthHandler authHandler;
	/**
	 * Initialized from the platform singleton. The field initializer runs before any constructor
	 * body, which lets the single-handler constructor read the notification sender from it.
	 */
	@Inject
	Platform platform = PlatformImpl.getInstance();
    private NotificationSender notificationSender;
	
    /**
     * Leaves the handler null. setAuthHandler must be called before any flow shows or dismisses
     * the UI, because both call the handler directly.
     */
    LegacyAuthentication() {
        this(null);
    }
    
    /**
     * Only the handler and notification sender are set here; the connection manager, context and
     * cookie storage fall back to the platform through their getters.
     */
    public LegacyAuthentication(AuthHandler authHandler) {

		setAuthHandler(authHandler);
		notificationSender = platform.getNotificationSender();
    }
    
    /**
     * Every collaborator is given directly, so the getters use these values and never consult the
     * platform for them.
     */
    public LegacyAuthentication(AuthHandler authHandler, PredixConnectionManager predixConnectionManager, Context context, CookieStorage cookieStorage, NotificationSender notificationSender) {

		this.authHandler = authHandler;
		this.connectionManager = predixConnectionManager;
		this.context = context;
		this.cookieStorage = cookieStorage;
		this.notificationSender = notificationSender;
		// Replaces the list already created by the field initializer with a fresh empty one.
		deletionRequests = new ArrayList<LegacyAuthenticationTaskComplete>();
    }

	/**
	 * Drops all references. The connection manager, context and cookie storage getters fall back
	 * to the platform afterwards, but the handler and notification sender have no fallback, so
	 * flows that show UI or post notifications need them set again.
	 */
	public void cleanup() {
    	authHandler = null;
    	connectionManager = null;
    	context = null;
    	cookieStorage = null;
    	notificationSender = null;
    	postAuthenticationCallback = null;
	}

    void setAuthHandler(AuthHandler authHandler) {
    	this.authHandler = authHandler;
    }
    
    AuthHandler getAuthHandler() {
    	return authHandler;
    }
    
    public Boolean isAuthenticatedOffline() {
        return isOfflineAuthenticated;
    }
    
    /**
     * Picks the flow from one connectivity snapshot. For example, a status set of {Online} leads
     * to loginOnline, a set containing Authenticated completes with Success without showing
     * anything, and any other set, including an empty one, goes to loginOffline.
     */
    void authenticate(LegacyAuthenticationTaskComplete callback) {
        
    	// A second request while the UI is up is refused with InvalidState rather than queued.
    	if (isAuthenticationUIShowing) {
    		String msg = "LegacyAuthenticationInterface is already in progress";
    		PredixSDKLogger.trace(getClass().getName(), msg);
            callback.onComplete(CompletionResult.InvalidState, msg);
    	}
    	else {

    		getConnectionManager().getConnectionStatus(new ConnectivityCallBack() {
    			@Override
				public void connectivityStatus(Set<ReachabilityStatus> connectivityStatus) {

    				PredixSDKLogger.trace(this, "Authenticating: Connectivity Status: " + connectivityStatus.toString());
    				if (connectivityStatus.contains(ReachabilityStatus.Authenticated)) {

    					String msg = "Request to authenticate when already authenticated.";
    					PredixSDKLogger.trace("UserAuthService: " + msg);
    					callback.onComplete(CompletionResult.Success, msg);
    				}
    				else if (connectivityStatus.contains(ReachabilityStatus.Online)) {

    					PredixSDKLogger.trace(getClass().getName(), "Authenticating online");
    					loginOnline(callback);
    				}
    				else {

    					PredixSDKLogger.trace(getClass().getName(), "Authenticating offline");
    					loginOffline(callback);
    				}
    			}
			});
    	}
    }
    
	@Override
	public boolean isAuthenticationInProgress() {
		
		return isAuthenticationUIShowing;
	}

	@Override
	public boolean isOfflineUserSetup() {
    	// A null user name reaches hasStoredPassword, which answers false without opening the
    	// password file.
    	String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();
        return hasStoredPassword(userName);
	}
     
	@Override
	public boolean receiveRedirect(URL url) {
		
		// Returns true and completes the current flow only for URLs that begin with the configured
		// grant prefix; the caller can use the result to tell whether the redirect was consumed.
		String urlString = url.toString();
        Boolean isGrantUrl = authHandlerUrlIsAuthenticateRedirect(urlString);

        if(isGrantUrl) {

        	authenticationComplete(urlString);
        }
        
		return isGrantUrl;
	}
	
    @Override
	public void authenticate() {
        // Adapts the callback flow for listeners. The response type is chosen when the flow
        // completes, so an offline-authenticated state at that moment produces an
        // OfflineAuthenticationResponse in Authenticate mode.
        authenticate(new LegacyAuthenticationTaskComplete() {
            @Override
            public void onComplete(LegacyAuthenticationTaskComplete.CompletionResult result, String msg) {
            	
            	// The mapping reads the HTTP-style status code carried by the CompletionResult,
            	// not the enum constant itself.
            	AuthenticationStatus authStatus = statusCodeToAuthStatus(result);
                AuthenticationResponse authenticationResponse = isAuthenticatedOffline() ? new OfflineAuthenticationResponse(authStatus, msg, OfflineMode.Authenticate) :
                																		new AuthenticationResponse(authStatus, msg);
                notifyListeners(authenticationResponse);
            }
        });
	}

	@Override
	public void setupCredential() {

        // Reports to listeners with OfflineMode.Setup, including the early SetupRequestedNotNeeded
        // answer when a password already exists.
        setupOfflineAuthentication(new LegacyAuthenticationTaskComplete() {
            @Override
            public void onComplete(LegacyAuthenticationTaskComplete.CompletionResult result, String msg) {
            	
            	AuthenticationStatus authStatus = statusCodeToAuthStatus(result);
            	OfflineAuthenticationResponse response = new OfflineAuthenticationResponse(authStatus, msg, OfflineMode.Setup);
            	notifyListeners(response);
            }
        });
	}
	
	@Override
	public void changeCredential() {
        updateOfflineAuthentication(new LegacyAuthenticationTaskComplete() {
            @Override
            public void onComplete(LegacyAuthenticationTaskComplete.CompletionResult result, String msg) {
                
            	AuthenticationStatus authStatus = statusCodeToAuthStatus(result);
            	OfflineAuthenticationResponse response = new OfflineAuthenticationResponse(authStatus, msg, OfflineMode.Setup);
            	notifyListeners(response);
            }
        });
    }
	
	/**
	 * The body is empty, so responses passed here have no effect in this class.
	 */
	@Override
	void authenticationComplete(OfflineAuthenticationResponse authenticationResponse) {
	}

	@Override
	public OfflineAuthenticator getOfflineAuthenticator() {

		return this;
	}
	
	@Override
	public void cancelAuthentication() {
		
		// Listeners always receive canceled status, since both cancel paths complete with Success
		// and the result is not inspected.
		cancelAuthentication(new LegacyAuthenticationTaskComplete() {
            @Override
            public void onComplete(LegacyAuthenticationTaskComplete.CompletionResult result, String msg) {
            	
            	notifyListeners(new AuthenticationResponse(AuthenticationStatus.canceled, msg));
            }
        });
	}
	
	@Override
	public void addAuthenticationResponseListener(AuthenticationResponseListener responseListener) {

		responseListeners.add(responseListener);
	}

	@Override
	public void removeAuthenticationResponseListener(AuthenticationResponseListener responseListener) {

		responseListeners.remove(responseListener);
	}

	@Override
	public boolean verifyCredential(String token, String credential) {

    	// Blocks the caller for at most one second. validateOfflineCredentials completes
    	// synchronously on every shown path, so the latch is normally released before waiting
    	// starts.
    	SynchronousLegacyAuthenticationTaskComplete taskComplete = new SynchronousLegacyAuthenticationTaskComplete();
    	// The token comes from the page; the expected command is passed as the command, so the
    	// outcome depends on the token and on a page being pending.
    	validateOfflineCredentials(credential, token, offlineAuthenticationExpectedCommand, taskComplete);
    	
		// A timeout or interruption leaves a null or non-Success result, which becomes false here.
		return taskComplete.waitForResult() == CompletionResult.Success;
	}

	@Override
	public boolean changeCredential(String token, String oldCredential, String newCredential) {
		
    	SynchronousLegacyAuthenticationTaskComplete taskComplete = new SynchronousLegacyAuthenticationTaskComplete();
    	// Old and new credentials are passed in that order here, and updateOfflineCredentials
    	// reverses them for updatePassword.
    	updateOfflineCredentials(oldCredential, newCredential, token, offlineAuthenticationExpectedCommand, taskComplete);
    	
		return taskComplete.waitForResult() == CompletionResult.Success;
	}

	@Override
	public boolean createCredential(String token, String credential) {

    	SynchronousLegacyAuthenticationTaskComplete taskComplete = new SynchronousLegacyAuthenticationTaskComplete();
    	setupOfflineCredentials(credential, token, offlineAuthenticationExpectedCommand, taskComplete);
    	
		return taskComplete.waitForResult() == CompletionResult.Success;
	}

	/**
	 * Maps the result's status code to the listener status. For example, OK and CREATED give
	 * success, BAD_REQUEST gives configurationError, NOT_FOUND gives canceled, and every other
	 * code gives failure.
	 */
	private AuthenticationStatus statusCodeToAuthStatus(CompletionResult result) {

		AuthenticationStatus authStatus;
    	int statusCode = result.getStatusCode();
    	
    	switch (statusCode) {
    	case PredixConstants.HTTP.OK:
    	case PredixConstants.HTTP.CREATED:
    		authStatus = AuthenticationStatus.success;
    		break;
    	case PredixConstants.HTTP.BAD_REQUEST:
    		authStatus = AuthenticationStatus.configurationError;
    		break;
    	case PredixConstants.HTTP.NOT_FOUND:
    		authStatus = AuthenticationStatus.canceled;
    		break;
    	default:
    		authStatus = AuthenticationStatus.failure;
    		break;
    	}
    	
		return authStatus;
	}
	
	/**
	 * Refuses setup when a password is already stored for the session user. With no session the
	 * early check is skipped, and the page-level rule in
	 * showOfflineAuthenticationPage_CheckRequiresPassword applies instead.
	 */
	void setupOfflineAuthentication(LegacyAuthenticationTaskComplete callback) {

		UserSession session = UserSessionManager.sharedInstance().getUserSession();
		if (session != null) {
			String userName = session.getUserName();
			if (hasStoredPassword(userName)) {

				String msg = "Offline authentication already configured.";
		        callback.onComplete(CompletionResult.SetupRequestedNotNeeded, msg);
		        return;
			}
		}
		
		setupOrUpdateOfflineAuthentication(AuthCommand.OfflineSetup, callback);
	}

	void updateOfflineAuthentication(LegacyAuthenticationTaskComplete callback) {

		setupOrUpdateOfflineAuthentication(AuthCommand.OfflineUpdate, callback);
	}
	
	/**
	 * Each call builds a new PWDEncryption over offline.properties in the files directory;
	 * hasStoredPassword builds the same path separately.
	 */
	PWDEncryption getPasswordManager() {
		
		return new PWDEncryption(new File(getContext().getFilesDir(), "offline.properties"));
	}
	
	/**
	 * A token mismatch is reported before the password file is touched. A wrong password leaves
	 * the UI showing so the user can retry.
	 */
	void validateOfflineCredentials(String credentials, String token, String command, LegacyAuthenticationTaskComplete callback) {

		if(tokenAndCommandAreValid(token, command)) {
        	
			// Assumes a session has already been set; loginOffline sets one from the cache before
			// it shows the page.
			String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();

			PWDEncryption pwd = getPasswordManager();
			if (pwd.validatePassword(userName, credentials)) {

				// Set before the callback runs, so the caller already sees offline authentication
				// when it is notified.
				isOfflineAuthenticated = true;
				String msg = "User Authenticated offline";

				callback.onComplete(CompletionResult.Success, msg);
				// Dismissing after the callback schedules the page's completion handler, which in
				// loginOffline sets the offline flag again from success and queries connectivity.
				dismissAuthenticationUI(true);
			}
			else {

				String msg = "User LegacyAuthenticationInterface failed";
				callback.onComplete(CompletionResult.OfflineAuthenticationFailure, msg);
			}
		}
		else {
			
			String msg = "Mismatch offline security state";
			callback.onComplete(CompletionResult.TokenOrCommandMismatch, msg);
		}
	}

	/**
	 * Only the session user's password is stored. A storage failure reports InvalidState and keeps
	 * the UI up.
	 */
	void setupOfflineCredentials(String credentials, String token, String command, LegacyAuthenticationTaskComplete callback) {
    	
    	if(tokenAndCommandAreValid(token, command)) {
    		
            String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();

            PWDEncryption pwd = getPasswordManager();
			if (pwd.storePassword(userName, credentials)) {

				// Here the UI is dismissed before the caller's callback, so the completion handler
				// is already queued on its own thread when the caller is told.
				dismissAuthenticationUI(true);
				String msg = "Offline authentication configured";
	            callback.onComplete(CompletionResult.Success, msg);
			}
			else {

				String msg = "Offline authentication configuration failed";
	            callback.onComplete(CompletionResult.InvalidState, msg);
			}
    	}
    	else {
    		String msg = "Mismatch offline security state";
            callback.onComplete(CompletionResult.TokenOrCommandMismatch, msg);
    	}
	}

	/**
	 * A failed update, such as a wrong old credential, reports OfflineAuthenticationFailure and
	 * keeps the page open.
	 */
	void updateOfflineCredentials(String oldCredentials, String newCredentials, String token, String command, LegacyAuthenticationTaskComplete callback) {

		if(tokenAndCommandAreValid(token, command)) {

			String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();
    		
            PWDEncryption pwd = getPasswordManager();
			// The new credential is passed before the old one in this call.
			if (pwd.updatePassword(userName, newCredentials, oldCredentials)) {

				dismissAuthenticationUI(true);
				String msg = "Offline authentication configured update success";
	            callback.onComplete(CompletionResult.Success, msg);
			}
			else {

				String msg = "Offline authentication configuration update failed";
	            callback.onComplete(CompletionResult.OfflineAuthenticationFailure, msg);
			}
    	}
    	else {
    		String msg = "Mismatch offline security state";
            callback.onComplete(CompletionResult.TokenOrCommandMismatch, msg);
    	}
    }

    /**
     * When the UI is showing, the callback is queued and completed once by completeDeletes, which
     * drains the queue at once. When no UI is showing, it is just reported as Success.
     */
    void cancelAuthentication(LegacyAuthenticationTaskComplete callback) {
        
    	if (isAuthenticationUIShowing) {
    		
    		deletionRequests.add(callback);
            // Dismissing with false schedules the pending flow's completion handler with failure;
            // for an online login this becomes AuthenticationCancelled, and for setup or update
            // the handler's failure path applies.
            dismissAuthenticationUI(false);
            // the callback is called from completeDeletes
            completeDeletes();
    	}
    	else {
            callback.onComplete(CompletionResult.Success, "");
    	}
    }
    
    /**
     * Reports the UI flag as one of two results and never returns Success.
     */
    void isAuthenticationInProcess(LegacyAuthenticationTaskComplete callback) {
    	
        if (isAuthenticationUIShowing) {
        	
            callback.onComplete(CompletionResult.AuthenticationInProgress, "");
        }
        else {
        	
            callback.onComplete(CompletionResult.AuthenticationNotInProgress, "");
        }
    }
    
    /**
     * Clears session cookies first and then decides from connectivity. Only an Authenticated
     * status contacts the server; otherwise the logout is local and reports Success.
     */
    void logout(final LegacyAuthenticationTaskComplete callback) {
        
    	clearCookies();

        final PredixConnectionManager predixConnectionManager = getConnectionManager();
	    predixConnectionManager.getConnectionStatus(new ConnectivityCallBack() {
			@Override
			public void connectivityStatus(Set<ReachabilityStatus> connectivityStatus) {

	        	String endpoint = PredixMobileConfiguration.getServerEndpoint();
	        	
	        	// The offline flag is cleared only when the status reports it; with any other
	        	// status it keeps its value.
	        	if (connectivityStatus.contains(ReachabilityStatus.OfflineAuthenticated)) {
	        	    isOfflineAuthenticated = false;
	        	}
	            // Posts an empty JSON body to endpoint plus logout path; the two strings are
	            // joined with nothing inserted between them.
	            if (connectivityStatus.contains(ReachabilityStatus.Authenticated)) {
	            	

		        	final String logoutURLPath = PredixMobileConfiguration.logoutURLPath;
		            String logoutURL = endpoint + logoutURLPath;

		            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		            final OkHttpClient client = getOkHttpClient();
		            client.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
		            client.setReadTimeout(READ_TIMEOUT , TimeUnit.MILLISECONDS);
		            Request request = new Request.Builder()
		                    .url(logoutURL)
		                    .post(RequestBody.create(JSON, ""))
		                    .addHeader("Cache-Control", "no-cache")
		                    .build();

		            Call call = client.newCall(request);
		            // The request is asynchronous, so the callback runs on the HTTP client's
		            // thread after logout() has returned.
		            call.enqueue(new Callback() {

		            	public void onFailure(Request request, IOException e) {
		                	clearCookies();

		                    String msg = "Error received logging out";
		                    PredixSDKLogger.error(LegacyAuthentication.this, msg, e);
		                    callback.onComplete(CompletionResult.LogoutFailure, msg);
		                }

		            	// Any server response counts as a successful logout, because the status
		            	// code is not checked.
		            	public void onResponse(Response response) throws IOException {
		                	clearCookies();
		                    
		                    String msg = "Logout successful response.toString(): " + response.toString();
		                    PredixSDKLogger.debug(LegacyAuthentication.this, msg);
		                    PredixSDKLogger.debug(LegacyAuthentication.this, "Clearing the cache");
		                    // The connection status cache is cleared only on this path, so the
		                    // next status query reflects the ended session.
		                    predixConnectionManager.clearCache();
		                    callback.onComplete(CompletionResult.Success, msg);
		                }
		            });        	
	            }
	            else {

	            	clearCookies();
	            	callback.onComplete(CompletionResult.Success, "Logged out locally");
	            }
			}
	    });
    }
           
    /**
     * Order matters: the flag is cleared before the completion handler runs, so that handler may
     * start a new flow. The handler must be non-null here.
     */
    void dismissAuthenticationUI(boolean success) {
    	
    	isAuthenticationUIShowing = false;
    	authHandler.hideAuthenticationUI();
    	callPostAuthenticationCallback(success);
    }
    
    interface AuthenticationCompleteCallback {
    	
        void onComplete(boolean success);
    }
    
    interface BooleanTaskComplete {
        void onComplete(Boolean success);
    }
    
    /**
     * Joins the file's lines without separators and parses the result as JSON. A missing file,
     * unreadable file or invalid JSON is logged and returns null, which loginOffline reports as
     * NoCachedUser.
     */
    JSONObject getCachedUserInfo() {

        File userInfoCache = new File(getContext().getFilesDir(), LAST_AUTH_USER_CACHE);
        // try, catch json parse and log an error.
        BufferedReader reader = null;
        
        try {
        	
            StringBuilder jsonData = new StringBuilder();
	    	reader = new BufferedReader(new FileReader(userInfoCache));
            String line;
            while ((line = reader.readLine()) != null) {
                jsonData.append(line);
            }
            // The reader is closed here and again in finally; closing an already closed reader has
            // no effect.
            reader.close();

            return new JSONObject(jsonData.toString());
        } catch (JSONException e) {
            PredixSDKLogger.error(this, "Invalid JSON, unable to read user cache.", e);
        } catch (FileNotFoundException e) {
            PredixSDKLogger.error(this, "User cache file not found, unable to read user cache.", e);
        } catch (IOException e) {
            PredixSDKLogger.error(this, "Unable to read user cache.", e);
        }
        finally {
        	
        	if (reader != null) {

        		try {
					reader.close();
				} catch (IOException e) {
					PredixSDKLogger.error(this, "Error closing user cache file.", e);
				}
        	}
        }
        return null;
    }
    
    /**
     * Package-level factory that builds a new helper on each call; a subclass can override it.
     */
    DBServiceHelper getDBServiceHelper() {
    	
        return new DBServiceHelperImpl(); // TODO inject this dependency
    }
    
    /**
     * A new client per request, so the timeouts set on it by callers do not leak between calls.
     */
    OkHttpClient getOkHttpClient() {
    	
        return new OkHttpClient();
    }
    
    /**
     * Answers false when the endpoint or session path is null or empty, or when the request fails
     * at the network level; otherwise processUserSessionResponse decides the result from the body.
     */
    void getUserInfo(final BooleanTaskComplete callback) {

    	String endpoint = PredixMobileConfiguration.getServerEndpoint();
        String userSessionPath = PredixMobileConfiguration.userSessionURLPath;

        if (endpoint == null || endpoint.isEmpty() || userSessionPath == null
                || userSessionPath.isEmpty()) {
            
        	String msg = "Server endpoint or UserSession url not configured.";
            PredixSDKLogger.error(this, msg);
            callback.onComplete(false);
        }
        else {

            String userSessionURL = endpoint + userSessionPath;
            
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            OkHttpClient client = getOkHttpClient();
            client.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
            client.setReadTimeout(READ_TIMEOUT , TimeUnit.MILLISECONDS);
            Request request = new Request.Builder()
                    .url(userSessionURL)
                    .post(RequestBody.create(JSON, ""))
                    .addHeader("Cache-Control", "no-cache")
                    .build();

            Call call = client.newCall(request);
            call.enqueue(new Callback() {

            	public void onFailure(Request request, IOException e) {

                    String msg = "Error received retrieving user session";
                    PredixSDKLogger.error(LegacyAuthentication.this, msg, e);
                    callback.onComplete(false);
                }

            	public void onResponse(Response response) throws IOException {
            		processUserSessionResponse(response, callback);
                }
            });
        }    	
    }
    
    void loginOffline(final LegacyAuthenticationTaskComplete callback) {
    	
    	// Restores state from the cache in this order: the default database name, then the
    	// session, then the page for that user.
    	JSONObject userSessionData = getCachedUserInfo();
        if (userSessionData != null) {
            
        	updateDefaultDatabaseFromUserData(userSessionData);
            UserSession userSession = new UserSession(userSessionData);
            UserSessionManager.sharedInstance().setUserSession(userSession);
            
        	// The user name is taken from the session that was just built from the cache.
        	String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();
            showOfflineAuthenticationPage(AuthCommand.OfflineAuthenticate, userName, callback, new AuthenticationCompleteCallback() {
                
            	@Override
                public void onComplete(boolean success) {
                	// Clears the token first, so credential calls made with the old page's token
                	// fail from here on.
                	resetStateElements();
                	
                	// The offline flag is set from the page result before connectivity is queried.
                	// The connection manager derives OfflineAuthenticated from it, through
                	// AuthenticationManager.isAuthenticatedOffline().
                	LegacyAuthentication.this.isOfflineAuthenticated = success;
                	getConnectionManager().getConnectionStatus(new ConnectivityCallBack(){
						@Override
						public void connectivityStatus(Set<ReachabilityStatus> connectivityStatus) {
		                	if (connectivityStatus.contains(ReachabilityStatus.OfflineAuthenticated)) {

		                		String msg = "Offline authentication completed successfully";
		                        PredixSDKLogger.info(LegacyAuthentication.this, msg);
		                        callback.onComplete(CompletionResult.Success, msg);
		                        // Posted only after the caller has been told of the success.
		                        notificationSender.postNotification(new AuthenticatedNotification(AuthStatus.AUTHENTICATED_OFFLINE));
		                	}
		                    else {

		                    	String msg = "Not authenticated after showing offline authentication completed";
		                        PredixSDKLogger.debug(LegacyAuthentication.this, msg);
		                        callback.onComplete(CompletionResult.AuthenticationEndedUnauthenticated, msg);
		                    }
		                    // Runs on both outcomes and answers any cancels queued while the
		                    // offline page was up.
		                    completeDeletes();
						}});
                }
            });
        }
        else {

        	String msg = "Unable to authenticate offline: User data not stored.";
            PredixSDKLogger.debug(this, msg);
            callback.onComplete(CompletionResult.NoCachedUser, msg);
        }
    }
    
    /**
     * Needs both the endpoint and the login path. For example, an endpoint "E" and path "/login"
     * give "E/login", since the two strings are concatenated directly.
     */
    void loginOnline(final LegacyAuthenticationTaskComplete callback) {

    	String endpoint = PredixMobileConfiguration.getServerEndpoint();
        String loginPath = PredixMobileConfiguration.loginURLPath;

        if (endpoint == null || endpoint.isEmpty() || loginPath == null
                || loginPath.isEmpty()) {

        	String msg = "Server endpoint or login URL not configured";
            PredixSDKLogger.error(getClass().getName(), msg);
            callback.onComplete(CompletionResult.ConfigurationError, msg);
        }
        else {

            String loginURL = endpoint + loginPath;
            showAuthenticationUI(loginURL, new AuthenticationCompleteCallback() {
                
            	@Override
                public void onComplete(boolean success) {
                    // success is true only after a grant redirect dismissed the UI; an error or a
                    // cancel gives false.
                    if (success) {
                        performAuthenticationCompleteWorkflow(callback);
                    }
                    else {

                        callback.onComplete(CompletionResult.AuthenticationCancelled, "Not authenticated after authentication completed.");
                    }
                }
            });
        }
    }
        
    void performAuthenticationCompleteWorkflow(final LegacyAuthenticationTaskComplete callback) {
        
        // Complete login process
    	getConnectionManager().clearCache(); // a status cached before the sign-in would not show its session
    	// A fresh status must report Authenticated before the user session is fetched. Without it
    	// the flow ends unauthenticated even though the UI reported a grant.
    	getConnectionManager().getConnectionStatus(new ConnectivityCallBack() {
			@Override
			public void connectivityStatus(Set<ReachabilityStatus> connectivityStatus) {

				if (connectivityStatus.contains(ReachabilityStatus.Authenticated)) {

					PredixSDKLogger.info(LegacyAuthentication.this, "Online authentication completed successfully");
					// Fetching the user info also caches it and removes other users' databases, so
					// a successful sign-in here changes local storage.
					getUserInfo(new BooleanTaskComplete(){

						@Override
						public void onComplete(Boolean success) {
			                if (success) {

			                	String msg = "LegacyAuthenticationInterface successful";
			                    callback.onComplete(CompletionResult.Success, msg);
			                    notificationSender.postNotification(new AuthenticatedNotification(AuthStatus.AUTHENTICATED_ONLINE));
			                }
			                else {

			                	String msg = "Unable to get user data after showing online authentication completed";
			                    PredixSDKLogger.debug(LegacyAuthentication.this, msg);
			                    callback.onComplete(CompletionResult.AuthenticationEndedUnauthenticated, msg);
			                }
						}});
				}
				else {

					String msg = "Not authenticated after authentication completed.";
					PredixSDKLogger.debug(getClass().getName(), msg);
					callback.onComplete(CompletionResult.AuthenticationEndedUnauthenticated, msg);
	            }
            }
        });
    }

	/**
	 * Invalidates the pending offline page; after this, tokenAndCommandAreValid fails for every
	 * input.
	 */
	void resetStateElements() {

    	this.offlineAuthenticationToken = null;
    	this.offlineAuthenticationExpectedCommand = null;
	}
	
	/**
	 * Resolves the offline app from the PM app document. The package name is read under the
	 * offline-app key; if dependencies has an entry for that package with an "id", that id is
	 * downloaded, and otherwise the package name itself is used. For example, package "off" with
	 * dependency {"id":"X"} downloads "X", while a missing entry logs an error and downloads
	 * "off".
	 */
	void showOfflineAuthenticationPage(final String pageKey, final String userName,
	                                   final LegacyAuthenticationTaskComplete failureCallback, final AuthenticationCompleteCallback successCallback) {
		
	    DBServiceHelper dbServiceHelper = getDBServiceHelper();
	    // Failures are reported as OfflineUnavailable or NoCachedUser for authenticate pages, and
	    // as InvalidState or SetupRequestedNotNeeded for setup and update pages.
	    final Boolean isAuthentication = pageKey.equals(AuthCommand.OfflineAuthenticate);
	
	    if (userName != null && !userName.isEmpty()) {
	
	        dbServiceHelper.getPMAppDocument(new DBTaskCompleteMapCallback() {
	
	            @Override
	            public void onComplete(Boolean success, Map<String, Object> pmAppDocument,
						DBTaskFailure taskFailure) {
	                // A failed lookup or a null document ends the flow with "no boot document";
	                // taskFailure is not read.
	                if (success && pmAppDocument != null) {
	
	                    String offlinePackageName = (String)pmAppDocument.get(PredixMobileConfiguration.pmAppDocumentOfflineAppNameKey);
	
	                    if (offlinePackageName != null) {
	
	                        String offlineAppId = offlinePackageName;
	
	                        @SuppressWarnings("unchecked")
	                        Map<String,Object> dependencies = (Map<String, Object>) pmAppDocument.get(PredixMobileConfiguration.pmAppDocumentDependenciesKey);
	
	                        if (dependencies != null) {
	
	                            @SuppressWarnings("unchecked")
	                            Map<String, String> offlineAppDetails = (Map<String, String>) dependencies.get(offlinePackageName);
	
	                            if (offlineAppDetails != null && offlineAppDetails.get("id") != null) {
	
	                                offlineAppId = offlineAppDetails.get("id");
	                            }
	                            else {
	
	                                PredixSDKLogger.error(this, "Offline app id was not configured correctly in PM app document");
	                            }
	                        }
	                        else {
	
	                            PredixSDKLogger.error(this, "Offline app id was not configured correctly in PM app document");
	                        }
	
	                        // The password check uses the user name passed in, not the session, so
	                        // the caller decides which user's entry counts.
	                        Boolean hasPassword = hasStoredPassword(userName);
	
	                        if (showOfflineAuthenticationPage_CheckRequiresPassword(pageKey, hasPassword)) {

	                            // Download the offline package and give the resulting url to authHandler for display.
	                            // A fresh token ("t" query param) marks this page request.
	                            dbServiceHelper.downloadApp(offlineAppId, pageKey, new DBDocumentCallback() {
	                                @Override
	                                public void documentResponse(boolean success, String webAppUrl, JSONObject document, String errorMessage) {
	                                    if (success && webAppUrl != null) {
	                                    	
	                                        // Each successful download replaces the token, so only
	                                        // the most recently shown page can complete a
	                                        // credential call.
	                                        offlineAuthenticationToken = UUID.randomUUID().toString();
	                                        // Both branches end up storing a value equal to
	                                        // pageKey, since isAuthentication means pageKey is
	                                        // OfflineAuthenticate.
	                                        if (isAuthentication) {
	                                        	
	                                        	offlineAuthenticationExpectedCommand = AuthCommand.OfflineAuthenticate;
	                                        }
	                                        else {
	                                        	
	                                        	offlineAuthenticationExpectedCommand = pageKey;
	                                        }
	                                        // Builds "url?t=<uuid>&u=<user>" and assumes webAppUrl
	                                        // has no query of its own. The user name is
	                                        // form-escaped, so "a b" becomes "a+b".
	                                        String offlineRequestUrl = String.format("%s?%s=%s&%s=%s", webAppUrl,
	                                        		OfflineAuthTokenQueryKey, offlineAuthenticationToken, OfflineAuthUserQueryKey, UrlEscapers.urlFormParameterEscaper().escape(userName));

	                                        // The token and command are set before the UI appears,
	                                        // so the page cannot call back before they exist.
	                                        showAuthenticationUI(offlineRequestUrl, successCallback);
	                                    }
	                                    else {

	                                    	String msg = "Unable to authenticate offline: Offline authentication app could not be retrieved.";
	                                        PredixSDKLogger.debug(LegacyAuthentication.this, msg);
	                                        failureCallback.onComplete(isAuthentication ? CompletionResult.OfflineUnavailable
	                                        																							 : CompletionResult.InvalidState, msg);
	                                    }
	                                }
	                            });
	                        }
	                        else {

	                            // Chooses the message and result for a rejected page. Setup with a
	                            // stored password gives SetupRequestedNotNeeded; update without
	                            // one gives InvalidState; authenticate without one gives
	                            // OfflineUnavailable.
	                            CompletionResult result = isAuthentication ? CompletionResult.OfflineUnavailable
	                            																									: CompletionResult.InvalidState;
	                            String msg = "Unable to authenticate offline: Offline authentication not configured.";
	                            if (pageKey.equals(AuthCommand.OfflineSetup)) {

	                            	msg = "Unable to update offline authentication: Offline authentication already configured.";
	                                result = CompletionResult.SetupRequestedNotNeeded;
	                            }
	                            else if (pageKey.equals(AuthCommand.OfflineUpdate)) {

	                            	msg = "Unable to update offline authentication: Offline authentication not configured.";
	                            }

	                            PredixSDKLogger.debug(LegacyAuthentication.this, msg);
	                            failureCallback.onComplete(result, msg);
	                        }
	                    }
	                    else {

	                    	String msg = "Unable to authenticate offline: Offline authentication not supported.";
	                        PredixSDKLogger.debug(LegacyAuthentication.this, msg);
	                        failureCallback.onComplete(isAuthentication ? CompletionResult.OfflineUnavailable : CompletionResult.InvalidState, msg);
	                    }
	                }
	                else {

	                	String msg = "Unable to authenticate offline: no boot document found.";
	                    PredixSDKLogger.debug(LegacyAuthentication.this, msg);
	                    failureCallback.onComplete(isAuthentication ? CompletionResult.OfflineUnavailable : CompletionResult.InvalidState, msg);
	                }
	            }
	        });
	    }
	    else {
	
	    	// With no user name nothing is downloaded; an authenticate page reports NoCachedUser
	    	// and other pages report InvalidState with the page key in the message.
	    	String msg = "Unable to authenticate offline: User data not found.";
	    	if (!isAuthentication) {

	    		msg = "Unable to " + pageKey + " offline authentication: User data not found.";
	    	}
	    	
	        PredixSDKLogger.debug(this, msg);
	        failureCallback.onComplete(isAuthentication ? CompletionResult.NoCachedUser : CompletionResult.InvalidState, msg);
	    }
	}
	
    /** Determines whether the current offline auth page request requires a password, based on the desired page and whether or not user credentials have been stored */
	Boolean showOfflineAuthenticationPage_CheckRequiresPassword(String pageKey, Boolean hasPassword) {

	    // Authenticate and update need a stored password, and setup needs none. For example,
	    // ("setup", true) gives false and ("update", true) gives true. Any other key always gives
	    // false.
	    return (hasPassword && (pageKey.equals(AuthCommand.OfflineAuthenticate) || pageKey.equals(AuthCommand.OfflineUpdate)))
                || (!hasPassword && pageKey.equals(AuthCommand.OfflineSetup));
	}
	
	/**
	 * Both values must be non-null and equal to the recorded pair. After resetStateElements the
	 * recorded values are null, so every call fails.
	 */
	Boolean tokenAndCommandAreValid(String token, String command) {

	    return ((token != null)
	            && (command != null)
	            && (token.equals(offlineAuthenticationToken))
	            && (command.equals(offlineAuthenticationExpectedCommand)));
	}
	
	void updateDefaultDatabaseFromUserData(JSONObject json) {
	    // optString returns an empty string for a missing key, so a session without a database
	    // name keeps the current default.
	    String dbName = json.optString(PredixMobileConfiguration.userSessionDatabaseNameKey);
	
	    if (!dbName.isEmpty()) {
	
	        PredixMobileConfiguration.defaultDatabaseName = dbName;
	    }
	}
	
	/**
	 * URLs that do not start with the grant prefix are ignored, leaving the UI and its pending
	 * callback untouched.
	 */
	public void authenticationComplete(String url) {

		if (authHandlerUrlIsAuthenticateRedirect(url)) {
			
			// dismissing runs the callback that was passed to showAuthenticationUI()
			dismissAuthenticationUI(true);
		}
	}
	
	/**
	 * The fallback is not stored, so each call asks the platform again while the field is null.
	 */
	private Context getContext() {
		
		if (context == null) {
			
			return platform.context();
		}
		else {
			
			return context;
		}
	}
	
	private CookieStorage getCookieStorage() {
		
		if (cookieStorage == null) {
			
			return platform.getCookieStorage();
		}
		else {
			
			return cookieStorage;
		}
	}

	private PredixConnectionManager getConnectionManager() {
		
		if (connectionManager == null) {
			
			return platform.connectionManager();
		}
		else {
			
			return connectionManager;
		}
	}
	
    private void notifyListeners(AuthenticationResponse authenticationResponse) {

    	// Iterates over a copy, so a listener can add or remove listeners while it is being
    	// notified.
    	List<AuthenticationResponseListener> listeners = new ArrayList<AuthenticationResponseListener>(responseListeners);
    	
    	for(AuthenticationResponseListener listener : listeners){
    		
    		listener.receiveAuthenticationResponse(authenticationResponse);
        }
    }
	
    private Boolean authHandlerUrlIsAuthenticateRedirect(String redirectURL) {
        String expectedAuthRedirect = String.format("%s://%s",
                PredixMobileConfiguration.authenticationScheme,
                PredixMobileConfiguration.authenticationGrantIndicator);
        
        if (redirectURL != null && redirectURL.startsWith(expectedAuthRedirect)) {
            PredixSDKLogger.trace(getClass().getName(), "Detected authentication grant.");
            return true;
        }
        return false;
    }
    
    /**
     * Overwrites the cache with the JSON text in UTF-8. A failure to create the directory is only
     * logged, and the write then fails and is logged as an IOException; no error reaches the
     * caller.
     */
    private void cacheUserInfo(JSONObject userInfo) {
        File userInfoCache = new File(getContext().getFilesDir(), LAST_AUTH_USER_CACHE);
        
        PrintWriter writer = null;

        try {
        	
            File parentFile = userInfoCache.getParentFile();
            if (parentFile != null) {
            	
            	if (!parentFile.exists() && !parentFile.mkdirs()) {
            		
            		PredixSDKLogger.error(this, "Unable to create dir " + parentFile + " under parentFile!");
            	}
	            writer = new PrintWriter(userInfoCache, "UTF-8");
	            writer.write(userInfo.toString());
            }
            else {
            	
            	PredixSDKLogger.error(this, "parent file is null!");
            }
        } catch (IOException e) {
        	
            PredixSDKLogger.error(this, "Unable to save user cache.", e);
        }
        finally {
        	
        	if (writer!= null) {
        		
        		writer.close();
        	}
        }
    }
    
    private void callPostAuthenticationCallback(final boolean success) {
    	
        if (postAuthenticationCallback != null) {
        	
        	final AuthenticationCompleteCallback authCallback = postAuthenticationCallback;
        	
        	// Cleared before the handler is dispatched, so a second dismiss from the same showing
        	// finds nothing to run.
        	postAuthenticationCallback = null;
        	
        	// The callback runs on a new single-thread executor that is created per call and shut
        	// down once the callback has run. As a result, the callback always runs off the thread
        	// that dismissed the UI.
        	ExecutorService executorService = Executors.newSingleThreadExecutor();
        	executorService.execute(new Runnable() {
				
				@Override
				public void run() {
					
					authCallback.onComplete(success);
				}
			});
        	// shutdown still lets the one submitted task finish; it only stops the executor from
        	// accepting more.
        	executorService.shutdown();
        }
    }
    
    /**
     * Deletes the database directories of users other than the current one.
     * 
     * Database files live in directories named after the username, e.g. files/<username>/...
     * Any directory containing "pm.cblite2" whose name is not the current user is removed.
     */
    protected void cleanPreviousUserData(String currentUser) {
    	
    	PredixSDKLogger.error("!!SeriousError!! begin cleanPreviousUserData()");
    	// Matches only directories whose listing includes an entry named "pm.cblite2"; files and
    	// unlistable directories are skipped.
    	File[] allDbDirs = getContext().getFilesDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {

                return pathname.isDirectory() &&
                        pathname.list() != null && Arrays.asList(pathname.list()).contains("pm.cblite2");
            }
        });
    	// listFiles returns null when the files directory cannot be listed, and the cleanup then
    	// does nothing.
    	if (allDbDirs == null) {
    		
    		return;
    	}
        for(File eachDir : allDbDirs) {
        	
        	// The comparison is exact and case-sensitive. A null currentUser matches no directory,
        	// so every database directory found is deleted.
        	if(!eachDir.getName().equals(currentUser)) {
        		
        		PredixSDKLogger.error(getClass().getName(), "Will delete " + eachDir);
        		FileUtil.deleteDirectory(eachDir);
        	}
        	else {
        		
        		PredixSDKLogger.error(getClass().getName(), "Will not delete db for current user " + eachDir);
        	}
        }
    	PredixSDKLogger.error("!!SeriousError!! end cleanPreviousUserData()");
    }

    private void clearCookies() {
    	
        getCookieStorage().clearSessionCookies();
    }
    
    /**
     * This drains queued cancellation callbacks in last-in, first-out order, reporting Success for
     * each. It runs at a cancel and at the end of the offline login flow.
     */
    private synchronized void completeDeletes() {
    	
        while(deletionRequests.size() > 0) {
        	
            // Removes from the end of the list, so callbacks complete in reverse order of
            // queueing; the method is synchronized, so concurrent callers do not drain the same
            // entry twice.
            LegacyAuthenticationTaskComplete callback = deletionRequests.remove(deletionRequests.size() - 1);
            callback.onComplete(CompletionResult.Success, "");
        }
    }
    
    private boolean hasStoredPassword(String userName) {
    	
    	// A null user name returns false without opening the password file.
    	if (userName != null) {

    		PWDEncryption pwd = new PWDEncryption(new File(getContext().getFilesDir(), "offline.properties"));
    		
    		return pwd.contains(userName);
    	}
    	else {
    		return false;
    	}
    }

    /**
     * Reads the body once. An empty body or a read error gives false. Otherwise the session,
     * default database name and cache file are all updated before the user name is looked up.
     */
    private void processUserSessionResponse(Response response, BooleanTaskComplete callback) {

    	String responseString = "";

    	try {
    		
			responseString = response.body().string();
		} catch (IOException e) {
            String msg = "Error retrieving user session";
            PredixSDKLogger.error(this, msg, e);
            callback.onComplete(false);
			
			return;
		}
    	
        if (!responseString.isEmpty()) {
        	
        	try {
				JSONObject json = new JSONObject(responseString);
				UserSessionManager.sharedInstance().setUserSession(new UserSession(json));
				updateDefaultDatabaseFromUserData(json);
				cacheUserInfo(json);
				
				String username;
				// Prefers "name" over "username". If neither key exists, getString throws, and the
				// result is false even though the session and cache were already replaced.
				if (json.has("name")) {
					
					username = json.getString("name");
				}
				else {
					username = json.getString("username");
				}
				// Runs only after a parsed session, so other users' databases are removed only
				// once the new user is known.
				cleanPreviousUserData(username);
				callback.onComplete(true);
			} catch (JSONException e) {
	            String msg = "Error parsing JSON response from retrieving user session";
	            PredixSDKLogger.error(this, msg, e);
	            callback.onComplete(false);
			}	
        }
        else {
        	
            String msg = "Error retrieving user session, response body was empty";
            PredixSDKLogger.error(this, msg);
            callback.onComplete(false);
        }
    }

    /**
     * Shares the in-progress guard with authenticate. It also requires an online Authenticated
     * status, because the session user name is read without a null check.
     */
    private void setupOrUpdateOfflineAuthentication(final String commandType, final LegacyAuthenticationTaskComplete callback) {
        
    	if (isAuthenticationUIShowing) {
    		
    		String msg = "LegacyAuthenticationInterface is already in progress";
    		PredixSDKLogger.trace(getClass().getName(), msg);
            callback.onComplete(CompletionResult.InvalidState, msg);
    	}
    	else {
	        getConnectionManager().getConnectionStatus(new ConnectivityCallBack() {
				@Override
				public void connectivityStatus(Set<ReachabilityStatus> connectivityStatus) {
					
		        	if (connectivityStatus.contains(ReachabilityStatus.Authenticated)) {
		                
		        		String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();
		                showOfflineAuthenticationPage(commandType, userName, callback, new AuthenticationCompleteCallback() {
		                    
		                	@Override
		                    public void onComplete(boolean success) {
		                        // A page dismissed by an error or a cancel reports AuthenticationCancelled.
		                        resetStateElements();

		                        // For example, command "setup" with success gives the message
		                        // "setup successful".
		                        String msg = commandType + (success ? " successful" : " not completed");
		                        callback.onComplete(success ? CompletionResult.Success : CompletionResult.AuthenticationCancelled, msg);
		                    }
		                });
		            }
		            else {
		            	
		                String msg = "Cannot " + commandType + " offline authentication when not authenticated online.";
		                PredixSDKLogger.debug(LegacyAuthentication.this, msg);
		                callback.onComplete(CompletionResult.InvalidState, msg);
		            }
				}
	        });
    	}
    }

    /**
     * The flag and handler are stored before the UI is asked to show, so a redirect delivered
     * during that call already finds them.
     */
    private void showAuthenticationUI(String loginURL, final AuthenticationCompleteCallback authCompleteCallback) {

    	isAuthenticationUIShowing = true;
    	postAuthenticationCallback = authCompleteCallback;
    	authHandler.showAuthenticationUI(loginURL, new AuthHandlerCallback() {
            
    		@Override
            public Boolean urlIsAuthenticateRedirect(String redirectURL) {
                Boolean grantDetected = authHandlerUrlIsAuthenticateRedirect(redirectURL);
                // A grant detected with a null handler is still reported as a grant but does not
                // dismiss the UI.
                if (grantDetected) {
                    if (authCompleteCallback != null) {
                        dismissAuthenticationUI(true);
                    }
                }
                return grantDetected;
            }
            
    		@Override
    		public void authenticationEncounteredError(String msg) {

    			PredixSDKLogger.error(getClass().getName(), "Error encountered during authentication:" + msg);
    			// Errors dismiss with false, so the pending flow's completion handler runs with
    			// failure.
    			dismissAuthenticationUI(false);
    		}
        });
    }
    
    /**
     * Turns the callback API into a blocking one with a one-shot latch. Results are read only
     * after waiting, and the latch ensures visibility when it was released.
     */
    static class SynchronousLegacyAuthenticationTaskComplete implements LegacyAuthenticationTaskComplete {
    	
    	private final CountDownLatch latch = new CountDownLatch(1);
    	private CompletionResult result;
    	private String message;
    	
        @Override
        public void onComplete(LegacyAuthenticationTaskComplete.CompletionResult result, String message) {
        	
            this.result = result;
            this.message = message;
            latch.countDown();
        }

        public CompletionResult getResult() {
        	
			return result;
		}

		public String getMessage() {
			
			return message;
		}
		
		/**
		 * Waits at most one second. After a timeout the result is whatever was set, which is null
		 * if the callback never ran. An interruption records a null result with the exception
		 * message and does not restore the thread's interrupt flag.
		 */
		public CompletionResult waitForResult() {
			
			try {
				
	            latch.await(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				
				onComplete(null, e.getMessage());
			}
			
			return getResult();
		}
    }
}
