package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.OAuthResponseType;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.util.URLConnectionUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * This is the base class for all client side authentication implementations in Predix Mobile
 * This class implements the behavior which is common to all client side authentication strategies.
 *
 */
public abstract class UAAAuthenticationBase {
    // Constants
    protected static final String responseTypeKey = "response_type";
    protected static final String grantTypeKey = "grant_type";
    protected static final String loginHitKey = "login_hint";
    protected static final String clientIdKey = "client_id";
    protected static final String clientSecretKey = "client_secret";
    protected static final String passwordGrantType = "password";

    protected static final String oauthTokenEndpointURI = "/oauth/token";
    protected static final String oauthAuthorizeEndpointURI = "/oauth/authorize";

    // State
    private final UAAConfiguration configuration;
    /**
     * Guards against overlapping attempts; it is cleared only in completeAuthentication.
     */
    private boolean authenticationInProgress = false;

    // Injected dependencies
    @Inject CachedUserManager cachedUserManager;
    @Inject SecureStorage secureStorage;
    @Inject ConnectionFactory connectionFactory;

    protected UAAAuthenticationBase(UAAConfiguration configuration){
        this(configuration, new DaggerGraphManager());
    }

    /**
     * Injection happens before the configuration is set, so injected fields cannot depend on it.
     */
    protected UAAAuthenticationBase(UAAConfiguration configuration, DaggerGraphManager daggerGraphManager){
        // Inject our app level dependencies
        daggerGraphManager.injectWithApplicationGraph(this);

        this.configuration = configuration;
    }

    /**
     * Will be true if a client authentication attempt is in progress
     * @return true if authentication is in progress
     */
    public boolean isAuthenticationInProgress(){
        return authenticationInProgress;
    }

    /**
     * A public method called to initiate client side authentication
     */
    public void authenticate(){
        // A second call before completion or cancel throws instead of queueing.
        if (authenticationInProgress){
            throw new RuntimeException("LegacyAuthenticationInterface already in progress.  Please cancel the previous attempt or wait for it to complete.");
        }
        authenticationInProgress = true;
        // When biometrics are allowed, a stored refresh token is tried first; otherwise the
        // subclass flow runs straight away.
        if(configuration.allowBiometricAuthentication && secureStorage != null){
            String prompt = "Predix Moible Would like to access your authentication token";
            secureStorage.retrieveDataWithPrompt("refresh_token", prompt, createSecureStorageCallback());
        }else{
            processAuthentication();
        }
    }

    /**
     * Cancel the current authentication attempt
     */
    public void cancelAuthentication(){
        // Calls the subclass's authenticationComplete with a canceled status and resets the
        // in-progress flag.
        completeAuthentication(AuthenticationStatus.canceled, "Cancelled", null);
    }


    public UAAConfiguration getConfiguration(){
        return this.configuration;
    }

    protected URL getAuthorizationURL() throws MalformedURLException{
        // Always HTTPS; only the host is taken from the configured URI, so any port or path there
        // is dropped.
        return new URL("https://" + this.configuration.getAuthenticationHost().getHost() + oauthAuthorizeEndpointURI);
    }

    protected URL getTokenURL() throws MalformedURLException{
        return new URL("https://" + this.configuration.getAuthenticationHost().getHost() + oauthTokenEndpointURI);
    }

    /**
     * Complete authentication.
     * Incorporate saving information into secure storage and saving cached user information based on the payload.
     * @param authenticationStatus
     * @param statusMessage
     * @param payload
     */
    protected void completeAuthentication(AuthenticationStatus authenticationStatus, String statusMessage, String payload){
        try{
            AuthenticationResponse authenticationResponse = new AuthenticationResponse(authenticationStatus, statusMessage, payload);
            // Every status, including canceled, runs through this; a null payload must still yield
            // a token model.
            String unameFromToken = authenticationResponse.getTokenModel().getUsername();
            // Incorporate saving a Cached User
            if(this.configuration.saveUserForOfflineLogin && authenticationResponse.getStatus() == AuthenticationStatus.success && unameFromToken != null){
                JSONObject userSessionPayloadJSON = new JSONObject();
                userSessionPayloadJSON.putOpt("username", unameFromToken);
                cachedUserManager.saveUserSessionToCache(new UserSession(userSessionPayloadJSON));
            }else{
                cachedUserManager.removeStoredUserSessionFromCache();
            }

            // Incorporate saving some secure storage
            if(secureStorage != null){
                String refreshToken = authenticationResponse.getTokenModel().getRefreshToken();
                // Failure or a missing refresh token deletes the stored one, so a stale token is
                // not retried next time.
                if(this.configuration.allowBiometricAuthentication && refreshToken != null){
                    secureStorage.saveData("refresh_token", refreshToken);
                }else{
                    this.secureStorage.deleteData("refresh_token");
                }
            }

            // Send the final response;
            this.authenticationComplete(authenticationResponse);
        }finally{
            // Always mark authentication completed, even if there is an error while processing our response
            this.authenticationInProgress = false;
        }

    }

    protected HttpURLConnection createUaaTokenPOSTConnection(byte[] postBodyBytes) throws IOException {
        return createUaaTokenPOSTConnection(postBodyBytes, null);
    }

    /**
     * Create a url connection to the UAA Token endpoint for a POST request.
     * @param postBodyBytes A byte[] containing the body to be sent as a post request
     * @param headers A map containing headers to be added to the connection
     * @return
     */
    protected HttpURLConnection createUaaTokenPOSTConnection(byte[] postBodyBytes, Map<String, String> headers) throws IOException{
        HttpURLConnection connection = this.connectionFactory.createHttpUrlConnection(this.getTokenURL());
        // The length must equal the bytes written below, or the stream write fails.
        connection.setFixedLengthStreamingMode(postBodyBytes.length);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        connection.setRequestProperty("charset", "UTF-8");
        connection.setRequestProperty("Accept", "application/json");

        if(headers != null){
            for(Map.Entry<String, String> header : headers.entrySet()){
                // Added after the defaults, so a caller header with the same name replaces them.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        // Must be set before getOutputStream, which starts the request.
        connection.setDoOutput(true);

        try (OutputStream os = connection.getOutputStream()) {
            os.write(postBodyBytes);
            os.flush();
        }

        return connection;
    }

    /**
     * Create a new token endpoint template with the appropriate grant type and values from the configuration
     * @param grantType
     * @return
     */
    protected Map<String, String> createUaaTokenPostBodyTemplate(String grantType){
        Map<String, String> body = new HashMap<>();
        UAAConfiguration configuration = getConfiguration();
        // A fixed response type is sent with every grant type; client id and secret are left out
        // when null.
        body.put(responseTypeKey, OAuthResponseType.token.queryValue());
        body.put(grantTypeKey, grantType);
        if(configuration.clientId != null)
            body.put(clientIdKey, configuration.clientId);
        if(configuration.clientSecret != null)
            body.put(clientSecretKey, configuration.clientSecret);
        return body;
    }

    /**
     * Convert a body map into an array of bytes.
     * Encode the key and value utf-8 for url transmission
     * @param bodyMap The map to be serialized
     * @return The resulting byte array
     * @throws UnsupportedEncodingException
     */
    protected byte[] serializeBodyMapIntoBytes(Map<String, String> bodyMap) throws UnsupportedEncodingException{
        StringBuilder stringBuilder = new StringBuilder();
        for(Map.Entry<String, String> item : bodyMap.entrySet()) {
            stringBuilder.append(URLEncoder.encode(item.getKey(), "UTF-8"));
            stringBuilder.append("=");
            // URLEncoder.encode throws on a null value, so every map entry needs a value.
            stringBuilder.append(URLEncoder.encode(item.getValue(), "UTF-8"));
            stringBuilder.append("&");
        }
        // Remove the last ampersand, as there won't be anything after it as we walk through the map
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.toString().getBytes("UTF-8");
    }

    protected String convertConnectionResponseToString(HttpURLConnection connection) throws IOException {
        return URLConnectionUtil.connectionResponseToString(connection);
    }

    /**
     * Verify that the uaa host is present.  Defer to the service bindings your app is going to server from
     */
    protected void verifyHost(){
        try {
            // A configured host is never replaced; only a missing one is discovered.
            if(this.configuration.getAuthenticationHost() == null){
                // Configuration always takes preference.  If no configuration is provided then try the service bindings.
                this.configuration.extractURIHostFromPredixMobileService(new URI(PredixMobileConfiguration.getServerEndpoint()));
            }
        } catch (URISyntaxException e) {
            PredixSDKLogger.error(this, "UAA Host could not be verified, aborting authentication", e);
            // Thrown unchecked so callers abort authentication, not continue without a host.
            throw new IllegalStateException("There is no UAA host configured or discoverable.  Please configure your UAA host in either the client configuration.  If you are using the Predix Mobile Service you can alternatively configure your service bindings");
        }
    }

    // Private Helpers
    private SecureStorageTaskComplete createSecureStorageCallback(){
        return new SecureStorageTaskComplete() {
            @Override
            public void onComplete(boolean success, String errorMessage, String data) {
                // A failed read or an empty token falls back to the subclass flow; the user sees
                // one flow, not an error.
                if(success && data != null && !data.isEmpty()){
                    attemptToAuthenticateWithRefreshToken(data);
                }else{
                    processAuthentication();
                }
            }
        };
    }

    private void attemptToAuthenticateWithRefreshToken(String refreshToken){
        Map<String,String> body = createUaaTokenPostBodyTemplate("refresh_token");
        body.put("refresh_token", refreshToken);
        try {
            HttpURLConnection connection = createUaaTokenPOSTConnection(serializeBodyMapIntoBytes(body));
            int statusCode = connection.getResponseCode();
            // Only 200 counts as success; any other status or an IO error falls through to
            // processAuthentication.
            if(statusCode == HttpURLConnection.HTTP_OK){
                completeAuthentication(AuthenticationStatus.success, "success", convertConnectionResponseToString(connection));
                return;
            }
            connection.disconnect();
        } catch (IOException e) {
            PredixSDKLogger.warning(this, "Failed to authenticate with refresh token do to an error", e);
        }
        processAuthentication();
    }




    // Abstract Methods
    abstract protected void processAuthentication();
    abstract protected void authenticationComplete(AuthenticationResponse result);
}
