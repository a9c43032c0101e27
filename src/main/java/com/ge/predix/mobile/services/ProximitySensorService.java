/*
 * Serves the "proximity" endpoint. It answers asynchronously: each handler hands a
 * ProximityCallback to the injected ProximityManager, and the callback writes the reply, 200 with
 * JSON on success or 500 with the error text. POST validates and registers a script subscriber,
 * then reuses GET so the reply carries a current reading. DELETE unregisters the subscriber first,
 * then asks the manager to stop, and replies from the stop callback.
 */
package com.ge.predix.mobile.services;

import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.core.NotifyServiceManager;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.platform.PredixConstants;

import javax.inject.Inject;

import org.json.JSONObject;

@RequestMapping("proximity")
public class ProximitySensorService extends BaseService {

    /**
     * Filled in by ProximitySensorService$$InjectAdapter.injectMembers after the no-argument
     * constructor runs.
     */
    @Inject ProximityManager proximityManager;
    public static final String PROXIMITY_NOTIFICATION_NAME = "ProximityNotification";

    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void getProximity(final ServiceSession serviceSession) {
        PredixSDKLogger.debug(this, "Trying to get Proximity sensor data...");
        // serviceSession is final so this anonymous callback can capture it. The handler returns
        // before the reply, which is sent only when onComplete fires.
        ProximityCallback proximityCallback = new ProximityCallback() {
            @Override
            public void onComplete (boolean success, JSONObject response, String errorMsg) {
                if (success) {
                    serviceSession.respondWithStatusCodeAndJSON(PredixConstants.HTTP.OK, response);
                    PredixSDKLogger.debug (this, "get Proximity data success.");
                } else {
                    serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.SERVER_ERROR, errorMsg);
                    PredixSDKLogger.error (this, "get Proximity data failed: " + errorMsg);
                }
            }
        };

        // Control returns here at once. The session stays open until the manager calls onComplete.
        proximityManager.getProximity(proximityCallback);
    }

    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void subscribeProximityEvent(final ServiceSession serviceSession) {
        PredixSDKLogger.debug(this, "Trying to add a subscription for Proximity sensor notification event...");
        JSONObject requestBody = serviceSession.request().bodyAsJsonObject();
        // A null result means a 400 has already been sent, so neither registration nor the reading
        // below happens.
        String jsFunc = getScriptFromBodyAndHandleErrors(requestBody, serviceSession);
        if (null != jsFunc) {
            NotifyServiceManager.defaultInstance().registerSubscriber(PROXIMITY_NOTIFICATION_NAME, jsFunc);
            PredixSDKLogger.trace(this, "Added a subscription for Proximity sensor notification event: " + PROXIMITY_NOTIFICATION_NAME);
            // Delegates the reply to the asynchronous GET path, so the client gets a reading or a
            // 500, never an empty acknowledgement.
            getProximity (serviceSession);
        }
    }

    @RequestMapping(value = "/", method = RequestMethod.DELETE)
    public void unsubscribeProximityEvent(final ServiceSession serviceSession) {
        ProximityCallback proximityCallback = new ProximityCallback() {
            @Override
            public void onComplete (boolean success, JSONObject response, String errorMsg) {
                if (success) {
                    serviceSession.respondWithStatusCodeAndJSON(PredixConstants.HTTP.OK, response);
                    PredixSDKLogger.debug (this, "unsubscribe Proximity Event success.");
                } else {
                    serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.SERVER_ERROR, errorMsg);
                    PredixSDKLogger.error (this, "unsubscribe Proximity Event failure:" + errorMsg);
                }
            }
        };

        // The subscriber is removed before stopProximity runs. It stays removed even if the stop
        // callback later reports failure and the client receives a 500.
        NotifyServiceManager.defaultInstance().unregisterSubscriber(PROXIMITY_NOTIFICATION_NAME);
        PredixSDKLogger.trace(this, "Removed subscription for Proximity sensor notification event: " + PROXIMITY_NOTIFICATION_NAME);
        proximityManager.stopProximity(proximityCallback);
    }
}
