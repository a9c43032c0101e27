package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationTaskComplete;
import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Help out with Predix token authentication
 *
 */
public class PMTokenAuthentication implements PMOnlineAuthentication {
    
    private final URI predixMobileHost;
    private final String tokenType;
    private final String token;
    private final List<AuthenticationResponseListener> responseListeners = new ArrayList<AuthenticationResponseListener>();
    private boolean inProgress = false;
    
    /**
     * Package-visible so another connection factory can be substituted before authenticate runs.
     */
    ConnectionFactory connectionFactory = new ConnectionFactory();
    
    private static final String authorizationHeaderKey = "Authorization";



    /**
     * Constructor.
     *
     * @param predixMobileHost  URI of the Predix Mobile Service
     * @param tokenType Token type, for example 'Bearer'
     * @param token Text of the token as given by the auth provider
     */
    public PMTokenAuthentication(URI predixMobileHost, String tokenType, String token) {
        super();
        this.predixMobileHost = predixMobileHost;
        this.tokenType = tokenType;
        this.token = token;
    }

    /**
     * Check if authentication is in progress
     *
     * @return  Boolean with authentication in progress
     */
    public boolean isAuthenticationInProgress() {
        return inProgress;
    }

    /**
     * Perform authentication.  Does not return any value.
     */
    public void authenticate() {
        authenticate(null);
    }

    /**
     * (internal use)
     */
    void authenticate(final AuthenticationTaskComplete completeCallback) {
        inProgress = true;

        // Forms the Authorization header value, for example "Bearer abc123" for type "Bearer" and
        // token "abc123".
        final String authHeader = tokenType + " " + token;

        try {
            // Request a session from the create_by_token endpoint
            int statusCode = sendCreateSessionRequest(predixMobileHost.toString(), authHeader);
            
            // Determine result
            AuthenticationStatus responseStatus = AuthenticationStatus.failure;
            // Defaults to "Server error" for any code other than 404; the checks below override it
            // for 200 and for the -1 redirect sentinel.
            String responseMessage = statusCode == HttpURLConnection.HTTP_NOT_FOUND?"Not Found!":"Server error";
            
            if (statusCode == HttpURLConnection.HTTP_OK) {
            	responseStatus = AuthenticationStatus.success;
            	responseMessage = "Success";
            } else if (statusCode == -1) {
            	responseMessage = "Too many redirects";
            } 
            			
            notifyCallback(completeCallback, new AuthenticationResponse(responseStatus, responseMessage));
            
        } catch (Exception e) {
        	
        	// Failure to authenticate
        	PredixSDKLogger.error(this, "Failed to authenticate with token", e);
        	notifyCallback(completeCallback, new AuthenticationResponse(AuthenticationStatus.failure, e.getLocalizedMessage()));
        	// Runtime exceptions are rethrown after listeners have been told of the failure;
        	// checked IO and URI errors end with the callback only.
        	if (e instanceof RuntimeException) {
        		throw (RuntimeException) e;
        	}
        } finally {            
            // Cleared on every path, including a rethrown exception, so a failed attempt never
            // leaves the flag set.
            inProgress = false;
        }
    }
    
    /**
     * Cancel authentication. The registered response listeners
     * will be notified with "Cancelled".
     */
    public void cancelAuthentication() {
        // Only clears the flag and notifies; a request already sent by authenticate keeps running
        // and still reports its own result.
        inProgress = false;
        notifyCallback(null, new AuthenticationResponse(AuthenticationStatus.canceled, "Cancelled"));
    }

    
    /**
     * Register a listener for authentication responses.
     *
     * @param responseListener  AuthenticationResponseListener that will get called on any authentication
     * event. 
     */
    public void addAuthenticationResponseListener(AuthenticationResponseListener responseListener) {
        if (responseListener == null) {
            // Null is rejected here so that notifyCallback never has to skip a null listener.
            throw new NullPointerException("The response listener can not be null!");
        }

        responseListeners.add(responseListener);
    }

    /**
     * Unregister a listener for authentication responses.
     *
     * @param responseListener  The AuthenticationResponseListener to unregister.
     */
    public void removeAuthenticationResponseListener(AuthenticationResponseListener responseListener) {
        responseListeners.remove(responseListener);
    }    
    
    /**
     * The completion callback, if any, is told first, then every registered listener receives the
     * same response.
     */
    private void notifyCallback(AuthenticationTaskComplete completeCallback, AuthenticationResponse authenticationResponse) {
        if (completeCallback != null) {
            completeCallback.authenticationComplete(authenticationResponse);
        }

        // Make a shallow copy of the responseListeners array list in order to avoid concurrent modification exceptions
        // if individual responseListeners modify responseListeners in the receiveAuthenticationResponse method
        List<AuthenticationResponseListener> listeners = new ArrayList<AuthenticationResponseListener>(responseListeners);
        for (AuthenticationResponseListener listener : listeners) {
            listener.receiveAuthenticationResponse(authenticationResponse);
        }
    }    

    private int sendCreateSessionRequest(String serviceHost, String authHeader) throws IOException, URISyntaxException {
    	
    	// Create connection
    	HttpURLConnection connection = connectionFactory.createHttpUrlConnection(serviceHost + "/pg/session/create_by_token");
    	connection.setRequestProperty(authorizationHeaderKey, authHeader);
    	connection.setInstanceFollowRedirects(true);
    	int code = connection.getResponseCode();
    	
    	// Deal with redirects
    	int redirectCount = 0;
    	// The loop below runs while redirectCount++ is at most 20, so up to 21 redirects are
    	// followed before giving up.
    	int redirectLimit = 20;
    	if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_MOVED_TEMP) {
    		PredixSDKLogger.error(this, "Error received while doing token authentication to the Predix Mobile Service, code: " + code);
    	}
    	
    	// Only 302 is followed here; other 3xx codes fall through and are returned as the final
    	// status.
    	while (code == HttpURLConnection.HTTP_MOVED_TEMP) {
    		if (redirectCount++ > redirectLimit) {
    			break;
    		}

    		String locationURL = connection.getHeaderField("location");
    		connection.disconnect();
    		// A Location in the app's authentication scheme cannot be fetched over HTTP, so it is
    		// taken as proof that the session was created.
    		if (locationURL != null && locationURL.toLowerCase().startsWith(PredixMobileConfiguration.authenticationScheme)) {
    			// redirect to the app's authentication scheme means the session was created
    			return HttpURLConnection.HTTP_OK;
    		} else if (locationURL == null) {
    			// A 302 with no Location header cannot be followed and is reported as a server
    			// error.
    			return HttpURLConnection.HTTP_INTERNAL_ERROR;
    		}
    		
    		connection = connectionFactory.createHttpUrlConnection(locationURL);
	    	code = connection.getResponseCode();
	    }
    	connection.disconnect();

    	// Reached only by the break above; -1 is the sentinel that authenticate maps to "Too many
    	// redirects".
    	if (redirectCount > redirectLimit) {
    		// too many redirects
    		return -1;
    	}
    	
    	return code;
    }
}
