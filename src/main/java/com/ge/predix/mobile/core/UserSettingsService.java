package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.PathVariable;
import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.platform.PredixConstants;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.json.JSONObject;

@RequestMapping("/usersettings")
public class UserSettingsService {
    /** Regular expression to match a number **/
    public static final String NUMBERS_REGEX = "^(?=.)([+-]?([0-9]*)(\\.([0-9]+))?)$";

    @Inject UserSettingsPreference preferences;

    /** Processes a GET request for a specific userdefined key.  The value associated with the key will be retrieved and returned in the body.
     * @param serviceSession  The http Service Session object
     * @param key The key value coming from the path
     */
    @RequestMapping(value = "/{key}", method = RequestMethod.GET)
    public void getUserSettings(ServiceSession serviceSession, @PathVariable String key) {
        Object preference = preferences.getPreference(key);
        if (preference != null) {
            // Values already containing quotes or matching a number are returned as is; others are quoted to make them valid JSON
            if (preference.toString().contains("\"")) {
                sendResponse(serviceSession, PredixConstants.HTTP.OK, preference.toString());
            } else if (Pattern.matches(NUMBERS_REGEX, preference.toString())) {
                sendResponse(serviceSession, PredixConstants.HTTP.OK, preference.toString());
            } else {
                sendResponse(serviceSession, PredixConstants.HTTP.OK, "\"" + preference.toString() + "\"");
            }
        } else {
            PredixSDKLogger.error(this,String.format("UserSettings Service GET key: %s not found",key));
            sendResponse(serviceSession, PredixConstants.HTTP.NOT_FOUND,"unable to find data for " + key);
        }
    }

    /** Processes a GET request to retrieve all the user preferences defined by the application
     * @param serviceSession  The http Service Session object
     */
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void getUserSettings(ServiceSession serviceSession) {
        Map<String, Object> preferences = this.preferences.getAllPreferences();
        // A null or empty map answers 404 instead of an empty object.
        if (preferences != null && preferences.size() > 0) {
            sendResponse(serviceSession, PredixConstants.HTTP.OK, new JSONObject(preferences).toString());
        } else {
            PredixSDKLogger.error("UserSettings Service found no stored preferences");
            sendResponse(serviceSession, PredixConstants.HTTP.NOT_FOUND,"No preferences found");
        }
    }

    /** Processes a POST or PUT request to add a new key/value set of data to the user preferences
     * @param serviceSession  The http Service Session object
     * @param key gathered from the path of the URI
     */
    @RequestMapping(value = "/{key}", method = { RequestMethod.POST, RequestMethod.PUT})
    public void addAUserSetting(ServiceSession serviceSession, @PathVariable String key) {

        String rawBody = serviceSession.request().rawBody();
        // Only a null body is rejected; an empty string is stored as a value.
        if (rawBody != null) {
            // Stored as the raw String and never parsed, whatever the body's content type.
            preferences.setPreference(key, rawBody);
            sendResponse(serviceSession, PredixConstants.HTTP.CREATED,null);
        } else {
            PredixSDKLogger.error("UserSettings Service PUT/POST HTTP Body contained no HTTP Body");
            sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST,"No body in request");
        }
    }

    /** Deletes the user setting preference for this key value
     * @param serviceSession  The http Service Session object
     * @param key gathered from the path of the URI
     */
    @RequestMapping(value = "/{key}", method = RequestMethod.DELETE)
    public void deleteAUserSetting(ServiceSession serviceSession, @PathVariable String key) {
        // Checked first so that a missing key answers 404 instead of a silent 200.
        if (preferences.getPreference(key) != null) {
            preferences.deletePreference(key);
            sendResponse(serviceSession,PredixConstants.HTTP.OK, null);
        } else {
            PredixSDKLogger.error(this,String.format("UserSettings Service DELETE key: %s not found",key));
            sendResponse(serviceSession,PredixConstants.HTTP.NOT_FOUND,"Key: " + key + " not found");
        }
    }

    /** Processes a POST or PUT request to add a body of multiple key/value sets of data.
     * @param serviceSession  The http Service Session object
     */
    @RequestMapping(value = "/", method = { RequestMethod.POST, RequestMethod.PUT})
    public void addUserSettings(ServiceSession serviceSession) {
        JSONObject jsonObject = serviceSession.request().bodyAsJsonObject();
        if (jsonObject != null && jsonObject.length() > 0) {
            Set<String> keys = jsonObject.keySet();
            // Each top-level key becomes its own preference and keeps its parsed JSON value, e.g.
            // a nested object stays a JSONObject.
            for (String key : keys) {
                Object value = jsonObject.get(key);
                preferences.setPreference(key, value);
            }
            sendResponse(serviceSession, PredixConstants.HTTP.CREATED,null);
        } else {
            sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "No body in request");
        }
    }

    /** Delete all the user preferences data
     * @param serviceSession  The http Service Session object
     */
    @RequestMapping(value = "/", method = RequestMethod.DELETE)
    public void deleteAllUserSettings(ServiceSession serviceSession) {
        // Always answers 200, even when nothing was stored.
        preferences.deleteAllPreferences();
        sendResponse(serviceSession, PredixConstants.HTTP.OK,null);
    }

    /**
     * Order matters: the status is set before the response is returned, the body follows, and the
     * session is completed last.
     */
    private void sendResponse(ServiceSession serviceSession, int statusCode, String responseBody) {
        PredixSDKLogger.trace("UserSettingService: returning final response as: " + statusCode);

        serviceSession.response().setStatusCode(statusCode);
        serviceSession.responseReturn(serviceSession.response());
        // A null body sends the status only.
        if (null != responseBody) {
            // getBytes() uses the platform default charset.
            serviceSession.dataReturn(responseBody.getBytes());
        }
        serviceSession.completeSession();
    }
}
