/*
 * Exposes a whitelisted PUT /log/ endpoint that writes a caller-supplied message, at a
 * caller-supplied level, to the SDK logger and answers 201 Created.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.annotations.RequestParam;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;

import java.net.HttpURLConnection;

@RequestMapping(value = "/log", whitelisted = true)
class LogService {

	@RequestMapping(value = "/", method = RequestMethod.PUT)
	public void logMessage(ServiceSession serviceSession, @RequestParam("log") String logMessage,
			@RequestParam("level") String logLevel) {
		PredixSDKLogger.log(logLevel, logMessage);
		// Answers with a status code only and no body.
		serviceSession.respondWithStatusCode(HttpURLConnection.HTTP_CREATED);
	}
}
