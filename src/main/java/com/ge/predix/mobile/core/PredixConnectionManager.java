/*
 * Works out the device's reachability as a set of ReachabilityStatus flags and reports it to
 * queued callbacks and, when it changes, as a ReachabilityWatcherNotification. Each check runs on
 * one single-thread executor: the connection type gives a first guess, and if that says Internet,
 * an empty POST to an authorization check URL decides whether the service is Online and
 * Authenticated. Results come back through returnConnectivityStatus, which caches them briefly,
 * drains every queued callback and posts a notification only on change. Checks start from
 * getConnectionStatus, or from connection type changes once setConnectionTypeProvider has
 * subscribed this object.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.notifications.ReachabilityWatcherNotification;
import com.ge.predix.mobile.enums.ReachabilityStatus;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.NotificationBase;
import com.ge.predix.mobile.platform.PredixConstants;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class PredixConnectionManager implements
        ConnectionTypeProvider.ConnectionTypeChanged, ConnectionManager {

    /**
     * Callers waiting for the next result, guarded by lock; whichever result arrives first empties
     * the list, even one from a check started before a callback was queued.
     */
    private List<ConnectivityCallBack> callBacks = new ArrayList<ConnectivityCallBack>();
	
    /**
     * Static, so all instances share this one lock for their callback lists and caches.
     */
    static Object lock = new Object();

    @Inject ConnectionTypeProvider connectionTypeProvider;
    @Inject AuthenticationManager authenticationManager; //checking for Offline Authentication status
    /**
     * One thread runs the checks and the callback invocations in submission order, one at a time.
     */
    private final ExecutorService executorService;

	/**
	 * Last reported status and its expiry; a check before cacheTime reuses the Online and
	 * Authenticated flags from cachedStatus instead of calling the server.
	 */
	private volatile Set<ReachabilityStatus> cachedStatus;
	private volatile Calendar cacheTime;
	
	/** Interface allowing various classes to provide the URL for an authorization test endpoint */
	interface AuthCheckPathURLProvider {
		/** 
		 * Retrieve the URL of the endpoint that should be used to validate authentication cookies.
		 * @return String containing the URL, or null or empty string to indicate failure
		 */
		String url();
	}
	private AuthCheckPathURLProvider authCheckPathURLProvider;

    /**
     * Only the watchdog timer uses this value; the OkHttp connect and read timeouts below always
     * use the constant.
     */
    private int timeout= PredixConstants.PM_BE.CONNECTION_TIMEOUT;
    
	/**
	 * The URL is built at each check, not here, so a server endpoint configured after construction
	 * is still used; with no endpoint it yields null and the check reports without making a
	 * request.
	 */
	public PredixConnectionManager() {
        this(new AuthCheckPathURLProvider() {
        	@Override
        	public String url() {
				return PredixMobileConfiguration.getServerEndpoint() == null? null :
					PredixMobileConfiguration.getServerEndpoint() + PredixMobileConfiguration.authorizationCheckURLPath;
        	}
		});
	}

	public PredixConnectionManager(final String authCheckPathURL) {
        this(new AuthCheckPathURLProvider() {
        	@Override
        	public String url() {
				return authCheckPathURL;
        	}
		});
	}

    public PredixConnectionManager(AuthCheckPathURLProvider urlProvider) {
        executorService = Executors.newSingleThreadExecutor();
		authCheckPathURLProvider = urlProvider;
    }

    /**
     * Field injection assigns connectionTypeProvider directly without subscribing; only this
     * setter registers for typeChanged, and it needs a non-null provider.
     */
    void setConnectionTypeProvider(ConnectionTypeProvider provider){
        this.connectionTypeProvider = provider;
        this.connectionTypeProvider.listenToConnectionType(this);
    }

    /**
     * A null callback still starts a check, so the result can still refresh the cache and post a
     * notification.
     */
    public void getConnectionStatus(ConnectivityCallBack connectivityCallBack) {
        if (connectivityCallBack != null) {
            synchronized (lock) {
                callBacks.add(connectivityCallBack);
            }
        }
        checkConnectivityAsync();
    }

    @Override
    public void typeChanged(ConnectionTypeProvider.ConnectionType connectionType) {
        PredixSDKLogger.trace(this, "Connection type updated: " + connectionType);
        checkConnectivityAsync();
    }

    private void checkConnectivityAsync() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                checkConnectivity();
            }
        });
    }

    private void postNotification(NotificationBase note) {
    	PredixSDKLogger.trace("PredixConnectionManager: about to post a Reachability change notification.");
    	PlatformImpl.getInstance().getNotificationSender().postNotification(note);
	}

    private void returnConnectivityStatus(final Set<ReachabilityStatus> connectivity) {
    	// cache the status for one second
    	Boolean sendPost = false;
    	// Each result, whether from the executor, an HTTP callback thread or the watchdog timer,
    	// renews the expiry to now plus CONNECTIVITY_CACHE milliseconds, so repeated cache hits
    	// keep extending the cache.
    	Calendar now = Calendar.getInstance();
    	now.add(Calendar.MILLISECOND, PredixConstants.PM_BE.CONNECTIVITY_CACHE);
    	PredixSDKLogger.trace(this, "Setting cached status: " + connectivity.toString());
    	// Results come from the executor, HTTP callback and watchdog threads, so they are cached
    	// one at a time.
    	synchronized (lock) {
    		cacheTime = now;
    		// Set equality decides the notification: going from {Online, Wifi, Authenticated} to
    		// {Internet, Wifi} posts one, while a repeat of the same set does not. The first
    		// result always differs from the initial null.
    		if (!connectivity.equals(cachedStatus)) {
    			sendPost = true;
    			PredixSDKLogger.info(this, "Connectivity status updated from: " + cachedStatus + " to: " + connectivity);
    			cachedStatus = connectivity;
    		}
    	}
    	
        // Callbacks are taken one at a time under the lock and run on the executor outside it, so
        // the lock is never held while callback code runs, and callbacks added during the loop are
        // picked up by this same loop.
        ConnectivityCallBack callback = null;
        synchronized (lock) {
            if (callBacks.size() > 0) {
                callback = callBacks.remove(0);
            }
        }

        while ( callback != null) {
            final ConnectivityCallBack finalCallback = callback;
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        finalCallback.connectivityStatus(connectivity);
                    } catch ( Exception e) {
                        PredixSDKLogger.error(PredixConnectionManager.this, "Checking connectivity, callback threw exception", e);
                    }
                }
            });

            synchronized (lock) {
                if (callBacks.size() > 0) {
                    callback = callBacks.remove(0);
                } else {
                    callback = null;
                }
            }
        }

        if (sendPost) {
        	postNotification(new ReachabilityWatcherNotification(connectivity));
        }
    }
    
    /**
     * For example, Wifi becomes {Internet, Wifi} and Cell becomes {Internet, Cell}; Undetermined
     * and unknown types still get Internet so the server check runs, and only Offline skips it.
     */
    private HashSet<ReachabilityStatus> primeReachabilityStatusBasedOnConnectionType(ConnectionTypeProvider.ConnectionType type){
        HashSet<ReachabilityStatus> status = new HashSet<ReachabilityStatus>();
        switch (type) {
            case Offline:
                status.add(ReachabilityStatus.Offline);
                break;
            case Wifi:
                status.add(ReachabilityStatus.Internet);
                status.add(ReachabilityStatus.Wifi);
                break;
            case Cell:
                status.add(ReachabilityStatus.Internet);
                status.add(ReachabilityStatus.Cell);
                break;

            case Undetermined:
                status.add(ReachabilityStatus.Internet);
                break;

            default:
                // this should never happen, unless unexpected type introduced.
                PredixSDKLogger.error(this, "ConnectionType is not among expected values: " + type);
                status.add(ReachabilityStatus.Internet);
                break;
        }

        return status;
    }

    private void checkConnectivity () {
        PredixSDKLogger.trace(this, "Checking Connectivity");

        final Set<ReachabilityStatus> connectivity = new HashSet<ReachabilityStatus>();

        if ( connectionTypeProvider != null){
            // check type connectivity
            try{
                ConnectionTypeProvider.ConnectionType type = connectionTypeProvider.getConnectionType();

                connectivity.addAll(primeReachabilityStatusBasedOnConnectionType(type));

            } catch (Exception e) {
                // If the type cannot be read, Internet is assumed so that the server check
                // decides.
                PredixSDKLogger.error(this, "Retrieving Connection Type caused error: " + e);
                connectivity.add(ReachabilityStatus.Internet);
            }
        } else {
            connectivity.add(ReachabilityStatus.Internet);
        }

        // OfflineAuthenticated does not depend on the network, and every later branch keeps it
        // except the watchdog, which reports a fresh set.
        if (null != authenticationManager && authenticationManager.isAuthenticatedOffline()) {
            connectivity.add(ReachabilityStatus.OfflineAuthenticated);
        }

        if ( connectivity.contains(ReachabilityStatus.Internet)){
            // have Internet connection check if have access to Service.
        	
        	// Check for cached value
        	if (cachedStatus != null && cacheTime != null && Calendar.getInstance().before(cacheTime)) {
        		PredixSDKLogger.trace(this, "Using cached connectivity status: " + cachedStatus.toString());
        		if (cachedStatus.contains(ReachabilityStatus.Online)) {
            		connectivity.remove(ReachabilityStatus.Internet);
        			connectivity.add(ReachabilityStatus.Online);
        		}
        		if (cachedStatus.contains(ReachabilityStatus.Authenticated)) {
        			connectivity.add(ReachabilityStatus.Authenticated);
            	}
        		
        		returnConnectivityStatus(connectivity);
        	}
        	
        	// Check to see if we even have a valid and good authorization check path
        	else {
            	// A null or empty URL means no server check; the primed set, still holding
            	// Internet, is reported as it is.
            	final String authCheckPathURL = authCheckPathURLProvider.url();
        		if (authCheckPathURL != null && !authCheckPathURL.isEmpty()) {        	
		        	
		        	PredixSDKLogger.trace(this, "Checking connectivity to: " + authCheckPathURL);

		            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

		            // A new client is built for each check; getOkHttpClient is package-private, so
		            // a subclass in this package can supply another.
		            OkHttpClient client = getOkHttpClient();
		            client.setConnectTimeout(PredixConstants.PM_BE.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
		            client.setReadTimeout(PredixConstants.PM_BE.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
		            // Redirects are not followed, so a 3xx reply is judged by its own status code
		            // against the valid list.
		            client.setFollowRedirects(false);
		            client.setFollowSslRedirects(false);
		            // An empty JSON POST, with Cache-Control no-cache asking any cache to
		            // revalidate instead of reusing a stored reply.
		            final Request request = new Request.Builder()
		                    .url(authCheckPathURL)
		                    .post(RequestBody.create(JSON, ""))
		                    .addHeader("Cache-Control", "no-cache")
		                    .build();

		            // This watchdog reports Offline after the timeout even though the client has
		            // its own 20 second timeouts; the failure that its cancel brings is not
		            // reported again.
		            final Timer timer = new Timer();


		            final Call call = client.newCall(request);
		            Callback responseCallback = new Callback() {
		                @Override
		                public void onFailure(Request request, IOException e) {

		                    // Stopping the timer keeps the watchdog from also reporting Offline
		                    // after this result, and lets the timer's thread end.
		                    timer.cancel();
		                    // The watchdog cancelled the call and has already reported Offline.
		                    if (call.isCanceled()) {
		                        return;
		                    }
		                    PredixSDKLogger.error(PredixConnectionManager.this, "Error received validating authentication", e);
		                    // On a network failure the primed set is reported unchanged, so it
		                    // keeps Internet but never gains Online.
		                    returnConnectivityStatus(connectivity);
		                    PredixSDKLogger.error(this, request.body().toString());
		                }

		                @Override
		                public void onResponse(Response response) throws IOException {

		                    timer.cancel();

		                    PredixSDKLogger.trace(PredixConnectionManager.this, "authentication check status: " + response.code());

		                    // Any code in the valid list makes the service Online; only the single
		                    // authorized code also adds Authenticated, so a valid code other than
		                    // that one gives Online without Authenticated.
		                    if (PredixMobileConfiguration.authorizationCheckValidStatusCodes.contains(response.code())) {
		                        // if status is one considered valid by server then can connect
		                        connectivity.remove(ReachabilityStatus.Internet);
		                        connectivity.add(ReachabilityStatus.Online);

		                        if (response.code() == PredixMobileConfiguration.authorizationCheckAuthorizedStatusCode.intValue()) {
		                            connectivity.add(ReachabilityStatus.Authenticated);
		                        }
		                    }

		                    // The body is closed on every response to release the connection; it
		                    // is never read.
		                    response.body().close();

		                    returnConnectivityStatus(connectivity);
		                }
		            };

		            System.out.println("Timeout in " + timeout / 1000f + " seconds...");

		            // After timeout milliseconds this reports a fresh {Offline} set, dropping all
		            // primed flags including OfflineAuthenticated, then cancels the call.
		            timer.schedule(new TimerTask() {

		                public void run() {
		                    PredixSDKLogger.error(PredixConnectionManager.this, "Error received validating authentication", new IOException("Request forcefully timed out."));
		                    returnConnectivityStatus(new HashSet<ReachabilityStatus>() {{
		                        add(ReachabilityStatus.Offline);
		                    }});
		                    PredixSDKLogger.error(this, request.body().toString());
		                    call.cancel();
		                }
		            }, timeout);

		            // enqueue returns at once, so the executor thread is free for the next check
		            // while the request runs on OkHttp's own threads.
		            call.enqueue(responseCallback);
		            
	        	} else {
	            	PredixSDKLogger.error(this, "Connectivity cannot be determined, no endpoint set");
	            	returnConnectivityStatus(connectivity);
	        	}
        	}
        } else {
            // An Offline connection type is reported at once, with no request and no cache lookup.
            returnConnectivityStatus(connectivity);
        }
    }

    OkHttpClient getOkHttpClient() {
        return new OkHttpClient();
    }

    /**
     * Only cachedStatus is cleared; the null fails the cache test, so the next check asks the
     * server, and its result always posts a notification.
     */
    void clearCache () {
    	cachedStatus = null;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
