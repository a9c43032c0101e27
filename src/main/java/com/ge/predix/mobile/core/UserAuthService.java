/*
 * Exposes user authentication as request handlers under the whitelisted "auth" path, each
 * forwarding to the injected AuthenticationManager. Online login, offline setup and offline update
 * are asynchronous: the handler registers a listener that answers the ServiceSession once the
 * manager reports a result, then starts the operation. The token routes check or store offline
 * credentials in the same call and answer at once, turning an IllegalStateException into
 * BAD_REQUEST with its message. Logout and cancel take no ServiceSession and are marked
 * RequestCompleteOnReturn.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.PathVariable;
import com.ge.predix.mobile.annotations.RequestCompleteOnReturn;
import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.annotations.RequestParam;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.enums.ParamLocation;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.exceptions.ServiceRequestException;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.platform.PredixConstants;

import javax.inject.Inject;

@RequestMapping(value = "auth", whitelisted=true)
class UserAuthService {

    /**
     * Filled by field injection after construction; every handler reads it, so a handler must not
     * run before injection.
     */
    @Inject AuthenticationManager authenticationManager;

    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void authorize(final ServiceSession serviceSession) {
        PredixSDKLogger.trace(this, "Authenticating");
        // The listener is added before authenticate() starts, so a result the manager reports
        // during that call still reaches this session.
        addAuthenticationListener(authenticationManager, serviceSession);
        authenticationManager.authenticate();
    }

    @RequestMapping(value = "/setup", method = RequestMethod.POST)
    public void setupOffline(final ServiceSession serviceSession) {
        PredixSDKLogger.trace(this, "UserAuthService: starting offline setup.");
        // Checks run in order: no offline support gives BAD_REQUEST, an already set up offline
        // user gives FOUND, and only otherwise is a listener added and setup started. The first
        // two cases answer at once without waiting for the manager.
        if (!authenticationManager.isOfflineLoginSupported()) {
            serviceSession.respondWithStatusCodeAndCompleteSession(PredixConstants.HTTP.BAD_REQUEST);
        } else if (authenticationManager.isOfflineUserSetup()) {
            serviceSession.respondWithStatusCodeAndCompleteSession(PredixConstants.HTTP.FOUND);
        } else {
            addAuthenticationListener(authenticationManager, serviceSession);
            authenticationManager.setupOfflineAuthentication();
        }
    }

    @RequestMapping(value = "/update", method = RequestMethod.POST)
    public void update(final ServiceSession serviceSession) {
        PredixSDKLogger.trace(this, "UserAuthService: starting offline update credentials.");
        addAuthenticationListener(authenticationManager, serviceSession);
        authenticationManager.updateOfflineAuthentication();
    }

    /* performs offline authentication */
    @RequestMapping(value = "/{token}/authenticate", method = RequestMethod.PUT)
    public void offlineAuthenticate(final ServiceSession serviceSession,
            final @PathVariable String token,
            final @RequestParam(value = "p", location = ParamLocation.QUERY) String password) {
        PredixSDKLogger.trace(this, "Starting offline password authentication");
        try {
            // A true result answers OK with "success"; false answers UNAUTHORIZED with "token not
            // valid!". The password comes from the query parameter "p".
            boolean success = authenticationManager.verifyOfflineCredential(token, password);
            int status = success ? PredixConstants.HTTP.OK : PredixConstants.HTTP.UNAUTHORIZED;
            String message = success ?  "success" : "token not valid!";
            serviceSession.respondWithStatusCodeAndBody(status, message);
        } catch(IllegalStateException e) {
            serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.BAD_REQUEST, e.getLocalizedMessage());
        }
    }

    /* sets up the credentials for offline login */
    @RequestMapping(value = "/{token}/setup", method = RequestMethod.PUT)
    public void offlineSetup(final ServiceSession serviceSession,
            final @PathVariable String token,
            final @RequestParam(value = "p", location = ParamLocation.QUERY) String password) {
        PredixSDKLogger.trace(this, "Starting offline password setup");
        // Passes null as the old password because creation has nothing to replace; create=true
        // selects createOfflineCredential.
        createUpdateCredential(serviceSession, token, null, password, true);

    }

    /* updates the credentials for offline login */
    @RequestMapping(value = "/{token}/update", method = RequestMethod.PUT)
    public void offlineUpdate(final ServiceSession serviceSession,
            final @PathVariable String token,
            final @RequestParam(value = "p", location = ParamLocation.QUERY) String newPassword,
            final @RequestParam(value = "o", location = ParamLocation.QUERY) String oldPassword) {
        PredixSDKLogger.trace(this, "Starting offline password update");
        // The helper takes the old password before the new one, while the query names are "p" for
        // new and "o" for old.
        createUpdateCredential(serviceSession, token, oldPassword, newPassword, false);
    }



    @RequestMapping(value = "/logout", method = RequestMethod.POST)
    @RequestCompleteOnReturn
    public void logout() {
        PredixSDKLogger.trace(this, "Performing log out");
        authenticationManager.logout();
    }

    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void get(final ServiceSession serviceSession) {
        PredixSDKLogger.trace(this, "Determining authentication proccess state");
        boolean inProcess = authenticationManager.isAuthenticationInProcess();
        // Answers FOUND while an authentication is running and NOT_FOUND otherwise, with no body
        // in either case.
        serviceSession.respondWithStatusCodeAndCompleteSession(inProcess ? PredixConstants.HTTP.FOUND : PredixConstants.HTTP.NOT_FOUND);
    }

    @RequestMapping(value = "/", method = RequestMethod.DELETE)
    @RequestCompleteOnReturn
    public void delete() throws ServiceRequestException {
        PredixSDKLogger.trace(this, "Canceling any in-process authentication");
        authenticationManager.cancel();
    }

    /**
     * Maps success to OK, failure and configurationError both to BAD_REQUEST, and canceled to
     * FORBIDDEN; a status with no case falls through to SERVER_ERROR.
     */
    private int authenticationResponseToSessionStatus(AuthenticationResponse authenticationResponse) {
        switch (authenticationResponse.getStatus()) {
        case success:
            return PredixConstants.HTTP.OK;
        case failure:
            return PredixConstants.HTTP.BAD_REQUEST;
        case canceled:
            return PredixConstants.HTTP.FORBIDDEN;
        case configurationError:
            return PredixConstants.HTTP.BAD_REQUEST;
        }
        return PredixConstants.HTTP.SERVER_ERROR;
    }

    /**
     * Shared by offlineSetup and offlineUpdate: create selects the manager call, a true result
     * answers OK with "success", and false answers BAD_REQUEST asking the caller to retry.
     */
    private void createUpdateCredential(final ServiceSession serviceSession,
            final String token, final String oldPassword, final String newPassword, final boolean create) {
        try {
            final boolean success;
            if (create) {
                success = authenticationManager.createOfflineCredential(token, newPassword);
            } else {
                success = authenticationManager.changeOfflineCredential(token, oldPassword, newPassword);
            }
            int status = success ? PredixConstants.HTTP.OK : PredixConstants.HTTP.BAD_REQUEST;
            String message = success ?  "success" : "Error saving token, please try again";
            serviceSession.respondWithStatusCodeAndBody(status, message);
        } catch(IllegalStateException e) {
            serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.BAD_REQUEST, e.getLocalizedMessage());
        }
    }

    /**
     * Each listener is bound to one session and removes itself on its first response, so a later
     * result from the manager is not sent to a session that has already been answered.
     */
    private void addAuthenticationListener(AuthenticationManager authenticationManager,
            final ServiceSession serviceSession) {
        AuthenticationResponseListener authenticationResponseListener = new AuthenticationResponseListener() {
            @Override
            public void receiveAuthenticationResponse(AuthenticationResponse authenticationResponse) {
                authenticationManager.removeAuthenticationResponseListener(this);
                serviceSession.respondWithStatusCodeAndBody(
                        authenticationResponseToSessionStatus(authenticationResponse), authenticationResponse.getStatusMessage());
            }
        };
        authenticationManager.addAuthenticationResponseListener(authenticationResponseListener);
    }
}
