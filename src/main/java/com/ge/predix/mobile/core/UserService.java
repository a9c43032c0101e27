/*
 * Serves the stored user session under the "user" path, reading and writing the shared
 * UserSessionManager instance directly instead of an injected one. GET returns either the whole
 * user-info object or one element by name. POST replaces the session with the request body, and
 * DELETE clears it. POST and DELETE on a single element are rejected with NOT_FOUND.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.PathVariable;
import com.ge.predix.mobile.annotations.RequestCompleteOnReturn;
import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.platform.PredixConstants;

import org.json.JSONObject;

@RequestMapping("user")
@RequestCompleteOnReturn
class UserService {
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void getUserJSON(final ServiceSession serviceSession) {

        UserSession session = UserSessionManager.sharedInstance().getUserSession();
        // getUserInfo returns the key-lowercased copy that UserSession builds, so keys come back
        // in lower case whatever case was posted.
        serviceSession.respondWithStatusCodeAndJSON(PredixConstants.HTTP.OK, session.getUserInfo());

    }

    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void storeUserJSON(ServiceSession serviceSession) {
        JSONObject json = serviceSession.request().bodyAsJsonObject();

        // A body with no keys answers BAD_REQUEST and leaves the session unchanged; a non-empty
        // body replaces the whole session and is not merged into it.
        if(json.length()>0) {
            UserSession session = new UserSession(json);
            UserSessionManager.sharedInstance().setUserSession(session);
            serviceSession.respondWithStatusCodeAndCompleteSession(PredixConstants.HTTP.CREATED);
        } else {
            PredixSDKLogger.error("User Service POST request has invalid or missing JSON.");
            serviceSession.respondWithStatusCodeAndCompleteSession(PredixConstants.HTTP.BAD_REQUEST);
        }
    }

    @RequestMapping(value = "/{element}", method = RequestMethod.GET)
    public void getUserElement(ServiceSession serviceSession, @PathVariable String element) {
        UserSession session = UserSessionManager.sharedInstance().getUserSession();

        // The lookup ignores case and maps "name" to the configured username key, as
        // UserSession.getData does. Values are sent through toString(), so a nested object comes
        // back as its JSON text.
        Object data = session.getData(element);
        if(data!=null) {
            serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.OK, data.toString());
        } else {
            serviceSession.respondWithStatusCodeAndCompleteSession(PredixConstants.HTTP.NOT_FOUND);
        }
    }

    @RequestMapping(value = "/", method = RequestMethod.DELETE)
    public void deleteUser(ServiceSession serviceSession) {
        // Answers OK after clearing, whether or not a session was stored.
        UserSessionManager.sharedInstance().clearUserSession();
        serviceSession.respondWithStatusCodeAndCompleteSession(PredixConstants.HTTP.OK);
    }

    @RequestMapping(value = "/{element}", method = RequestMethod.POST)
    public void cannotPostDirectlyToElement(ServiceSession serviceSession) {
        // Elements cannot be changed one by one; a caller must POST the whole session to "/".
        serviceSession.respondWithStatusCodeAndCompleteSession(PredixConstants.HTTP.NOT_FOUND);
    }

    @RequestMapping(value = "/{element}", method = RequestMethod.DELETE)
    public void cannotDeleteSingleElement(ServiceSession serviceSession) {
        serviceSession.respondWithStatusCodeAndCompleteSession(PredixConstants.HTTP.NOT_FOUND);
    }
}
