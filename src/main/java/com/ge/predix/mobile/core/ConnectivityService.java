/*
 * Serves GET requests under the connectivity route by asking the platform's connection manager for
 * reachability and answering inside its callback. The callback turns the status set into a JSON
 * array of strings and completes the session with status OK. If the array can't be built, it
 * completes the session with a server error carrying the exception message instead.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.enums.ReachabilityStatus;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.platform.PredixConstants;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;

@RequestMapping("/connectivity")
class ConnectivityService {

	@Inject
	PredixConnectionManager predixConnectionManager;

	@RequestMapping(value = "/*", method = RequestMethod.GET)
	public void getConnectivity(final ServiceSession serviceSession) {
		PredixSDKLogger.trace("ConnectivityService: received a new connectivity request and is about to call ConnectionManager().getConnectionStatus()");
		// The response is written only inside the callback, so the session stays open until the
		// connection manager reports.
		PlatformImpl.getInstance().connectionManager().getConnectionStatus(new ConnectivityCallBack() {
			
			@Override
			public void connectivityStatus(Set<ReachabilityStatus> connectivityStatus) {
        try {
            JSONArray toReturn = new JSONArray(convertStatusToStrings(connectivityStatus));
            // In both branches the status code is set before the response is returned, and the
            // body is sent before completeSession.
            serviceSession.response().setStatusCode(PredixConstants.HTTP.OK);                                          // send response headers
            serviceSession.responseReturn(serviceSession.response());
            serviceSession.dataReturn(toReturn.toString().getBytes()) ;
            serviceSession.completeSession();
        } catch (JSONException e) {
            e.printStackTrace();
            serviceSession.response().setStatusCode(PredixConstants.HTTP.SERVER_ERROR);                                          // send response headers
            serviceSession.responseReturn(serviceSession.response());
            serviceSession.dataReturn(e.getLocalizedMessage().getBytes());
            serviceSession.completeSession();
        }
        PredixSDKLogger.trace("ConnectivityService: predixConnectionManager responded with: " + connectivityStatus);
      }
    });
  }
	
	/**
	 * Maps each status to its toString text; because a HashSet is used, the element order, and so
	 * the JSON array order, is unspecified.
	 */
	private Set convertStatusToStrings(Set<ReachabilityStatus> status) {
		Set<String> convertedStatus = new HashSet<String>();
		for (ReachabilityStatus each : status) {
			convertedStatus.add(each.toString());
		}
		return convertedStatus;
	}
}
