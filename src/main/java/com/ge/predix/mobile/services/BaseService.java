/*
 * Gives request-handling services two shared steps: pulling a usable JavaScript snippet from the
 * "script" key of a JSON request body, and ending a session with a status code and optional text.
 * On any invalid script, getScriptFromBodyAndHandleErrors answers the session itself with 400
 * through sendResponse and returns null. Callers must therefore act only on a non-null result and
 * must not respond again after a null.
 */
package com.ge.predix.mobile.services;

import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.platform.PredixConstants;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseService {
    /**
     * requestBody must be non-null, since has() is called on it directly. Each of the four
     * outcomes below either returns a non-blank script or has already closed the session.
     */
    protected String getScriptFromBodyAndHandleErrors(JSONObject requestBody, ServiceSession serviceSession) {
        String jsFunc = null;
        if (!requestBody.has("script")) {
            sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "Missing script element from body.");
            PredixSDKLogger.error(this, "Script key missing from body.");
            return null;
        }
        try {
            // A non-string value such as {"script": 5} fails this cast with ClassCastException and
            // takes the "Invalid script value" path.
            jsFunc = (String) requestBody.get("script");
        } catch (JSONException je) {
            sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "Invalid script value");
            PredixSDKLogger.error(this, "No script key provided in request: " + je.getLocalizedMessage(), je);
            return null;
        } catch (ClassCastException ce) {
            sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "Invalid script value");
            PredixSDKLogger.error(this, "cast error on getting script value: "+  ce.getLocalizedMessage(), ce);
            return null;
        }

        // Blank text is also refused: {"script": "   "} passes the key and cast checks, but trims
        // to length 0, so the reply is "Invalid script".
        if (null == jsFunc || jsFunc.trim().length() < 1) {
            sendResponse(serviceSession, PredixConstants.HTTP.BAD_REQUEST, "Invalid script");
            PredixSDKLogger.error(this, "Invalid script value: " + jsFunc);
            return null;
        }

        return jsFunc;
    }

    /**
     * The steps run in a fixed order: set the status, return the response head, write the body if
     * present, then complete the session. A null or empty message sends the status with no body.
     */
    protected void sendResponse(ServiceSession serviceSession, int statusCode, String message) {
        PredixSDKLogger.trace(this, "Sending final response as: " + statusCode);

        // Build the response
        serviceSession.response().setStatusCode(statusCode);
        // Send the response
        serviceSession.responseReturn(serviceSession.response());
        // Send the message, if any
        if (null != message && message.length() > 0) {
            // The bytes use the platform default charset.
            serviceSession.dataReturn(message.getBytes());
        }
        // Close the response
        serviceSession.completeSession();
    }
}
