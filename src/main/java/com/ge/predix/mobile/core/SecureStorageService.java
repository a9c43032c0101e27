/*
 * Exposes secure key-value storage over local request routes. A POST to the service root saves a
 * key and value taken from a JSON body, and a non-empty promptToRead makes later reads ask for
 * TouchID. A GET on a key reads the value back, and a prompt= query can override the stored
 * prompt. Every reply goes through sendResponse, which writes a status code and a JSON body to the
 * session. On the read path that happens inside a callback, so the reply goes out whenever the
 * storage backend reports completion. secureStorage is injected after construction and must be set
 * before either route runs.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.PathVariable;
import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Used to store the key-value pairs passed to it along with the desired TouchID prompt into the
 * device vault using the provided SecureStorage class. Will return errors and auth failures in the
 * response body as a JSONObject
 */
@RequestMapping(value = "/secstorage", whitelisted = true)
public class SecureStorageService {

    private final String SUPPORTED_KEY = "supported";
    private final String KEY = "key";
    private final String VALUE = "value";
    private final String PROMPT_TO_READ = "promptToRead";
    private final String RESPONSE_MESSAGE = "message";

    @Inject
    SecureStorage secureStorage;

    @RequestMapping(value = "/", method = RequestMethod.POST)
    @SuppressWarnings("unused, unchecked")
    public void saveData(final ServiceSession serviceSession) {
        PredixSDKLogger.trace(this, "Saving Data");

        JSONObject requestJSON = serviceSession.request().bodyAsJsonObject();

        // Both "key" and "value" are required; if either is missing the client gets 400 with a
        // message and nothing is stored.
        if(!requestJSON.has(KEY) || !requestJSON.has(VALUE)) {
            String errorMsg = "Invalid request, incorrect JSON";
            PredixSDKLogger.error(this.getClass().getName(), errorMsg);
            sendResponse(serviceSession, HttpsURLConnection.HTTP_BAD_REQUEST,
                                         new JSONObject().put(RESPONSE_MESSAGE, errorMsg).toString());
            return;
        }

        // Because get is followed by toString, non-string JSON values are stored as their text
        // form; for example, a value of 5 is saved as "5".
        String storageKey = requestJSON.get(KEY).toString();
        String storageValue = requestJSON.get(VALUE).toString();

        try {
            // A missing promptToRead and an empty one both fall back to a plain save; only a
            // non-empty prompt is passed on.
            if (requestJSON.has(PROMPT_TO_READ)) {
                String storagePromptValue = requestJSON.get(PROMPT_TO_READ).toString();
                if (!storagePromptValue.isEmpty()) {
                    secureStorage.saveDataWithPrompt(storageKey, storageValue, storagePromptValue);
                    sendResponse(serviceSession, HttpsURLConnection.HTTP_CREATED,
                                                 new JSONObject().put(RESPONSE_MESSAGE, "Storage successful").toString());
                } else {
                    secureStorage.saveData(storageKey, storageValue);
                    sendResponse(serviceSession, HttpsURLConnection.HTTP_CREATED,
                                                 new JSONObject().put(RESPONSE_MESSAGE, "Storage successful").toString());
                }
            } else {
                secureStorage.saveData(storageKey, storageValue);
                sendResponse(serviceSession, HttpsURLConnection.HTTP_CREATED,
                                             new JSONObject().put(RESPONSE_MESSAGE, "Storage successful").toString());
            }
        } catch(IllegalArgumentException e) {
            // Any IllegalArgumentException from a save, such as the one raised when TouchID is
            // unsupported, is reported the same way.
            sendTouchIDNotSupportedResponse(serviceSession, new JSONObject());
        }
    }

    @RequestMapping(value = "/{key}", method = RequestMethod.GET)
    @SuppressWarnings("unused")
    public void retrieveData(final ServiceSession serviceSession, @PathVariable String key) {
        PredixSDKLogger.trace(this, "Retrieving Data");

        final String query = serviceSession.request().url().getQuery();

        // A failure and a success with null data both map to 404; only a success with data gives
        // 200 with a JSON body of the form {"value": data}.
        SecureStorageTaskComplete callback = new SecureStorageTaskComplete() {
            @Override
            public void onComplete(boolean success, String errorMessage, String data) {
                if(!success) {
                    sendResponse(serviceSession, HttpsURLConnection.HTTP_NOT_FOUND,
                                                 new JSONObject().put(RESPONSE_MESSAGE, errorMessage).toString());
                } else if (data == null) {
                    sendResponse(serviceSession, HttpsURLConnection.HTTP_NOT_FOUND,
                                                 new JSONObject().put(RESPONSE_MESSAGE, "Key is not found.").toString());
                }  else {
                    sendResponse(serviceSession, HttpsURLConnection.HTTP_OK,
                                                 new JSONObject().put(VALUE, data).toString());
                }
            }
        };

        //The QueryString looks like this: prompt=Prompt
        if (query != null && query.contains("prompt=")) {
            // Only the first "prompt=" is removed and the rest of the query is kept; for example,
            // "prompt=Scan%20finger" becomes "Scan%20finger", which decodes to "Scan finger".
            String overridePrompt = query.replaceFirst("prompt=", "");
            try {
                overridePrompt = URLDecoder.decode(overridePrompt, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                PredixSDKLogger.error(this, e.getMessage());
            } finally {
                // This call sits in finally, so if decoding fails the still-encoded text is used
                // as the prompt.
                secureStorage.retrieveDataWithPrompt(key, overridePrompt, callback);
            }
        } else {
            // Without a prompt query, the prompt stored with the key, if any, decides whether
            // TouchID is asked for.
            secureStorage.retrieveData(key, callback);
        }
    }

    private void sendTouchIDNotSupportedResponse(ServiceSession serviceSession, JSONObject responseJSON) {
        // "supported" is set to the string "false", not a boolean, and the reply is sent with
        // status 500.
        responseJSON.put(SUPPORTED_KEY, "false");
        sendResponse(serviceSession, HttpsURLConnection.HTTP_INTERNAL_ERROR, responseJSON.toString());
    }

    /**
     * Every reply leaves through here, and its status code is logged before the body is sent.
     */
    private void sendResponse(ServiceSession serviceSession, int statusCode, String jsonString) {
        PredixSDKLogger
                .trace("SecureStorageService: returning final response as: " + statusCode);
        serviceSession.respondWithStatusCodeAndBody(statusCode, jsonString);
    }
}
