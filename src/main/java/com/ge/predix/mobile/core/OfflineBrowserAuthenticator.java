/*
 * Runs an offline sign-in, setup or password change by having a delegate load a web page. Each of
 * setupCredential, authenticate and changeCredential reads the app document, finds the offline
 * app's id under its dependencies, downloads that app in the requested mode, and gives the
 * delegate a URI that carries a fresh random token and the escaped username. The page then calls
 * verifyCredential, createCredential or changeCredential with that token. A mismatch throws; a
 * match runs the inherited token-manager method, which reports through authenticationComplete.
 * Each of the two database lookups blocks the calling thread for up to ten seconds.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.OfflineBrowserAuthenticationDelegate;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.util.SynchronousTaskObserver;
import com.google.common.net.UrlEscapers;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * OfflineBrowserAuthenticator is an implementation of the offline authenticator
 * that prompts the delegate user view controller for its flow.
 *
 */
public class OfflineBrowserAuthenticator extends OfflineAuthenticator implements SecureOfflineCredentialReceiver {

    /**
     * Mode names passed to downloadApp as the display type of the offline app.
     */
    private static final String offlineSetup= "setup";
    private static final String offlineAuthenticate = "authenticate";
    private static final String offlineUpdate = "update";

    private OfflineBrowserAuthenticationDelegate delegate;
    private DBServiceHelper dbServiceHelper;
    /**
     * Replaced on every URI build, so a token from an earlier page load stops matching once a new
     * page is loaded. It stays null until the first URI is built, and until then every credential
     * call throws.
     */
    private String offlineAuthenticationToken;

    /**
     * Set the first time a URI is loaded and cleared whenever a result is reported, so further
     * loads within one flow reuse the UI already shown.
     */
    private boolean didAskToShowUI = false;


    /**
     * Authenticate the current offline user.
     *
     * @param delegate the delegate that initiates the authentication flow in terms of
     *                 HTML and CSS.
     */
    public OfflineBrowserAuthenticator(OfflineBrowserAuthenticationDelegate delegate) {
        // Uses the default DBServiceHelperImpl for the document lookups and app downloads.
        this(delegate,new DBServiceHelperImpl());
    }

    /**
     * @param delegate the delegate that initiates the authentication flow in terms of
     *                 HTML and CSS.
     * @throws java.lang.NullPointerException
     */
    public OfflineBrowserAuthenticator(OfflineBrowserAuthenticationDelegate delegate, DBServiceHelper dbServiceHelper) {
        // Only the delegate is checked here; the helper is first used when a flow starts.
        if(delegate == null) {
            throw new NullPointerException("Delegate can not be null!");
        }
        this.dbServiceHelper= dbServiceHelper;
        this.delegate = delegate;
    }


    public OfflineBrowserAuthenticationDelegate getDelegate() {
        return delegate;
    }

    @Override
    public boolean verifyCredential(String authenticationToken, String credential) {
        // Throws before the password is examined, so a wrong token never reaches the token manager
        // and no result is reported.
        validateTokenIfNotValidThrowException(authenticationToken);
        return super.receiveOfflineCredential(credential);
    }

    @Override
    public boolean changeCredential(String authenticationToken, String oldCredential, String newCredential) {
        validateTokenIfNotValidThrowException(authenticationToken);
        return super.changeOfflineCredentialForLastUser(oldCredential,newCredential);
    }

    @Override
    public boolean createCredential(String authenticationToken, String password) {
        validateTokenIfNotValidThrowException(authenticationToken);
        return super.createOfflineCredentialForLastUser(password);
    }

    @Override
    void setupCredential() {
        tellDelegateToLoadPageURI(offlineSetup);
    }

    /**
     * Authenticates the user offline.
     */
    @Override
    void authenticate() {
        tellDelegateToLoadPageURI(offlineAuthenticate);
    }

    /**
     * prompts the user to update their password offline.
     */
    @Override
    void changeCredential() {
        tellDelegateToLoadPageURI(offlineUpdate);
    }

    @Override
    void authenticationComplete(OfflineAuthenticationResponse authenticationResponse) {
        // Cleared before the delegate is told, so a new flow started from inside its callback
        // shows the UI again.
        didAskToShowUI = false;
        delegate.authenticationComplete(this,authenticationResponse);
        if (responseListener != null) {
            responseListener.receiveAuthenticationResponse(authenticationResponse);
        }
    }

    DBServiceHelper getDbServiceHelper() {
        return dbServiceHelper;
    }

    private void validateTokenIfNotValidThrowException(String authenticationToken) {
        // A null stored token rejects every argument, including null.
        if(offlineAuthenticationToken == null || !offlineAuthenticationToken.equals(authenticationToken)) {
            throw new RuntimeException("Token does not match the token given to the delegate");
        }
    }

    private void tellDelegateToLoadPageURI(String offlineDisplayType){

        // Blocks for up to ten seconds while the app document is fetched.
        SynchronousTaskObserver<Map<String, Object>> callback= getMainAppDocumentTask();


        Map<String, Object> appDefinitionDocument= callback.getResult();
        // A failed or absent document ends the flow with a plain failure that carries the
        // observer's error message.
        if(callback.isFailure() || appDefinitionDocument == null){
            super.failAuthentication(AuthenticationStatus.failure,callback.getErrorMessage());
            return;
        }

        // The package name is only a key into the document's dependencies; the app id is looked up
        // from it next.
        String offlinePackageName= (String) appDefinitionDocument.get(PredixMobileConfiguration.pmAppDocumentOfflineAppNameKey);

        if (offlinePackageName == null) {

            String msg= "Unable to authenticate offline: Offline authentication not configured.";
            PredixSDKLogger.debug(this, msg);
            super.failAuthentication(AuthenticationStatus.configurationError,msg);

        } else {

            // A null URI covers both a missing app id and a failed download or URI build.
            URI authenticationURI= extractAppURL(offlineDisplayType, appDefinitionDocument,offlinePackageName, super.getUsername());

            if(authenticationURI != null) {
                askDelegateToLoadURI(authenticationURI);
            } else{
                String msg = "Unable to authenticate offline: Offline authentication app could not be retrieved.";
                PredixSDKLogger.debug(this, msg);
                super.failAuthentication(AuthenticationStatus.configurationError, msg);
            }
        }

    }

    private URI extractAppURL(final String offlineDisplayType,Map<String, Object> appDefinitionDocument, String offlinePackageName,String user) {

        String offlineAppId= extractOfflineAppId(appDefinitionDocument, offlinePackageName);
        return getOfflineAppURL(dbServiceHelper, offlineAppId, offlineDisplayType, user);

    }

        private void askDelegateToLoadURI(URI offlineAppURI) {
        // showAuthenticationUI runs once per flow, while loadURI runs on every request.
        if (!didAskToShowUI) {
            didAskToShowUI= true;
            delegate.showAuthenticationUI(this);
        }

        delegate.loadURI(this, offlineAppURI);
    }

    private URI createOfflineURI(String offlineAppURL,String user) {

        // Example: for the url "index.html" and the user "jo doe@x", the result is
        // "index.html?t=<uuid>&u=jo+doe%40x", because the form escaper turns a space into + and @
        // into %40.
        offlineAuthenticationToken = UUID.randomUUID().toString();

        // Add required query params; the username is encoded as a query value.
        String offlineURLString= String.format("%s?%s=%s&%s=%s", offlineAppURL, "t", offlineAuthenticationToken, "u",
                user == null ? null : UrlEscapers.urlFormParameterEscaper().escape(user));

        try {
            return new URI(offlineURLString);
        } catch (URISyntaxException e) {
            // Returning null makes the caller report a configurationError.
            PredixSDKLogger.debug(this, "Could not create offline URI from url string: " + offlineURLString, e);
            return null;
        }
    }

    private URI getOfflineAppURL(DBServiceHelper dbServiceHelper, String offlineAppId,final String offlineDisplayType,String user) {

        // A missing id skips the download and gives the caller null.
        if(offlineAppId == null){
            PredixSDKLogger.error(this,"The offline app ID was not found!");
            return null;
        }
        final SynchronousTaskObserver<Map<String, Object>> callback= new SynchronousTaskObserver<Map<String, Object>>();
        // The download callback stores its url in a single-entry map under "url", which the URI is
        // built from below.
        dbServiceHelper.downloadApp( offlineAppId, offlineDisplayType, new DBDocumentCallback() {


            @Override
            public void documentResponse(boolean success, String webAppUrl, JSONObject document, String errorMessage) {
                callback.taskComplete(success, Collections.singletonMap("url", webAppUrl), errorMessage);

            }
        });

        try {
            // Waits at most ten seconds for the download callback to finish.
            callback.waitForResult(10, TimeUnit.SECONDS);
        } catch(InterruptedException ex) {

        }

        // A failed or timed-out download has no url to load.
        if (callback.isFailure()) {
            return null;
        }
        // The downloaded app's url becomes the base of the page URI, with the token and user
        // added.
        return createOfflineURI((String)callback.getResult().get("url"),user);

    }

    private String extractOfflineAppId(Map<String, Object> pmAppDocument, String offlinePackageName) {

        // Expected shape: a dependencies map keyed by package name, each value a map holding "id".
        // For example, {"dependencies": {"offline-app": {"id": "abc"}}} with the package
        // "offline-app" gives "abc".
        Map<String, Object> dependencies= (Map<String, Object>) pmAppDocument.get(PredixMobileConfiguration.pmAppDocumentDependenciesKey);
        if (dependencies != null) {
            Map<String, String> offlineAppDefinition= (Map<String, String>) dependencies.get(offlinePackageName);

            if(offlineAppDefinition != null) {
                return offlineAppDefinition.get("id");
            }
        }

        // Reached both when dependencies are missing and when the package has no entry.
        PredixSDKLogger.error(this, "Offline app id was not configured correctly in PM app document");

        return null;
    }

    private SynchronousTaskObserver<Map<String, Object>> getMainAppDocumentTask() {
        final SynchronousTaskObserver<Map<String, Object>> callback= new SynchronousTaskObserver<Map<String, Object>>();

        dbServiceHelper.getPMAppDocument(new DBTaskCompleteMapCallback() {

            @Override
            public void onComplete(Boolean success, Map<String, Object> pmAppDocument,
                                   DBTaskFailure taskFailure) {

                // A failure is passed on as its toString text, and a missing failure as null.
                callback.taskComplete(success, pmAppDocument, (taskFailure == null) ? null : taskFailure.toString());

            }
        });

        try {
            callback.waitForResult(10, TimeUnit.SECONDS);
        } catch(InterruptedException ex) {

        }
        // The observer itself is returned so the caller can read the result, the failure flag and
        // the message.
        return callback;

    }

}
