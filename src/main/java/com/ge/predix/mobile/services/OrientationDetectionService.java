/*
 * Serves the "orientation" endpoint. GET returns the current orientation from the injected manager
 * as JSON. POST registers the body's script as a subscriber for orientation notifications and then
 * answers with the current orientation. DELETE removes that subscriber and answers 200 with no
 * body. The manager is set by the injection adapter after construction, so a request handled
 * before injection would dereference null.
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

@RequestMapping("orientation")
public class OrientationDetectionService extends BaseService {

    /**
     * Assigned by OrientationDetectionService$$InjectAdapter.injectMembers, not by any
     * constructor.
     */
    @Inject OrientationChangeManager manager;
    public static final String ORIENTATION_NOTIFICATION_NAME = "OrientationChanged";

    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void getOrientation(ServiceSession serviceSession) {
        serviceSession.respondWithStatusCodeAndJSON(PredixConstants.HTTP.OK, manager.getOrientation());
    }

    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void subscribeOrientationChange(ServiceSession serviceSession) {
        PredixSDKLogger.debug(this, "Trying to add a subscription for Orientation change notification event...");
        JSONObject requestBody = serviceSession.request().bodyAsJsonObject();
        // If this returns null, the session has already been answered with 400, so nothing else is
        // sent.
        String jsFunc = getScriptFromBodyAndHandleErrors(requestBody, serviceSession);
        if (null != jsFunc) {
            NotifyServiceManager.defaultInstance().registerSubscriber(ORIENTATION_NOTIFICATION_NAME, jsFunc);
            PredixSDKLogger.trace(this, "Added a subscription for Orientation change notification event: " + ORIENTATION_NOTIFICATION_NAME);
            // Reuses the GET handler, so a successful subscribe replies 200 with the current
            // orientation rather than an empty body.
            getOrientation(serviceSession);
        }
    }

    @RequestMapping(value = "/", method = RequestMethod.DELETE)
    public void unsubscribeOrientationChange(ServiceSession serviceSession) {
        // Removes by notification name alone; the request body is not read.
        NotifyServiceManager.defaultInstance().unregisterSubscriber(ORIENTATION_NOTIFICATION_NAME);
        PredixSDKLogger.trace(this, "Removed subscription for Proximity sensor notification event: " + ORIENTATION_NOTIFICATION_NAME);
        sendResponse(serviceSession, PredixConstants.HTTP.OK, null);
    }
}
