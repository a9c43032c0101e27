/*
 * Exposes command documents over REST: it lists them with an optional status filter, creates them
 * by POST or PUT, and deletes them by id. Each handler works through the default database in
 * PredixCouchbaseManager and answers from that call's asynchronous callback. A new command stores
 * its type, owning user, a pending status, its channels, and a copy of the request body with uri
 * and method. Both sendResponse overloads set the status, return the response, write any body
 * bytes and complete the session, in that order. sendFailureResponse maps database failures to
 * HTTP codes.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.PathVariable;
import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.annotations.RequestParam;
import com.ge.predix.mobile.enums.ParamLocation;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.platform.PredixConstants;
import com.ge.predix.mobile.util.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RequestMapping("/command")
class CommandService {

		
	@RequestMapping(value = "/", method = RequestMethod.GET)
	public void getCommands(final ServiceSession session, @RequestParam(value = "status", location = ParamLocation.QUERY, required = false) String status) {
		
		PredixSDKLogger.debug(this, "Fetching commands ...");

		List<String> statusList = null;
		if(status != null && status.length() > 0)
		{
			// Splits on commas and trims whitespace around them, so "pending, done" gives
			// ["pending", "done"]; an absent or empty parameter leaves the list null, which means
			// no filtering.
			statusList = Arrays.asList(status.split("\\s*,\\s*"));
			PredixSDKLogger.trace(this, "Received a request to fetch commands with status as: "+status);
		}
		
		List<Object> commandTypeList = new ArrayList<Object>();
		commandTypeList.add("command");
		// A final copy is needed so the anonymous callback can capture the list.
		final List<String> finalStatusList = statusList;
		
		PredixCouchbaseManager.defaultInstance().getDocumentsByType(PredixMobileConfiguration.defaultDatabaseName, commandTypeList, new DBTaskCompleteMapListCallback() {

			@Override
			public void onComplete(Boolean success, List<Map<String, Object>> mapList, DBTaskFailure taskFailure) {
				if(success)
				{
					// A null or empty result from the database is answered with 404, not with an
					// empty array.
					if(mapList != null && mapList.size() > 0)
					{
						PredixSDKLogger.debug(this, "Found commands, count: "+mapList.size());
						if(finalStatusList != null && finalStatusList.size() > 0)
						{
							Iterator<Map<String,Object>> it = mapList.iterator();
							while(it.hasNext())
							{
								Map<String,Object> doc = it.next();
								// A document without "~status" yields null, which the split list
								// cannot contain, so such documents are dropped whenever a filter
								// is given.
								String cmdStatus = (String) doc.get("~status");
								if(!finalStatusList.contains(cmdStatus))
								{
									// Removing through the iterator edits mapList in place without
									// a ConcurrentModificationException; the filtered list is what
									// gets sent.
									it.remove();
								}
							}

							int size = mapList.size();
							PredixSDKLogger.debug(this, "Filtered commands, count: "+size);
							// If every document was filtered out, the answer is 404 with a hint to
							// change the status criteria.
							if(size > 0)
								sendResponse(session, PredixConstants.HTTP.OK, mapList);
							else
							{
								PredixSDKLogger.trace(this, "Unable to find commands matching status criteria: "+status);
								sendResponse(session, PredixConstants.HTTP.NOT_FOUND, "No commands found! Try updating status criteria.");
							}
						}
						else
							sendResponse(session, PredixConstants.HTTP.OK, mapList);
					}
					else
					{
						PredixSDKLogger.trace(this, "Unable to find commands by status: "+status);
						sendResponse(session, PredixConstants.HTTP.NOT_FOUND, "No commands found!");
					}
						
				}
				else
				{
					DBTaskFailure.FailureReason  failureReason = taskFailure.getFailureReason();
					PredixSDKLogger.debug(this, "Unable to fetch document by type, reason: "+taskFailure.toString());
					sendFailureResponse(taskFailure, failureReason, session);
				}
			}
		});
		
		
	}
	
	@RequestMapping(value = "/", method = RequestMethod.POST)
	public void createCommand(final ServiceSession session) {

		PredixSDKLogger.debug(this, "Creating a new command...");
		// Requires a current user session: the user name is read from it without a null check and
		// is embedded in the id as "cmd_<user>_<milliseconds>".
		String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();
		final String commandDocID = "cmd_"+userName+"_"+System.currentTimeMillis();
		
		createNewCommand(session, commandDocID, userName);
	}
	
	@RequestMapping(value = "/{cmd_id}", method = RequestMethod.PUT)
	public void createCommandPUT(final ServiceSession session, final @PathVariable String cmdId) {

		PredixSDKLogger.debug(this, "Creating a new command...");
		// A null or empty id is rejected with 400 before any user lookup or database call.
		if(cmdId != null && cmdId.length() >= 1)
		{
			String userName = UserSessionManager.sharedInstance().getUserSession().getUserName();
			createNewCommand(session, cmdId, userName);
			
		}
		else
		{
			PredixSDKLogger.debug(this, "Invalid command id provided!");
			sendResponse(session, PredixConstants.HTTP.BAD_REQUEST, "Invalid command id!");
		}
	}
	
	@RequestMapping(value = "/{cmd_id}", method = RequestMethod.DELETE)
	public void deleteExistingCommand(final ServiceSession session, final @PathVariable String cmdId) {

		PredixSDKLogger.debug(this, "Deleting an existing command...");
		if(cmdId != null && cmdId.length() >= 1)
		{
			PredixCouchbaseManager.defaultInstance().deleteDocument(PredixMobileConfiguration.defaultDatabaseName, cmdId, new DBTaskCompleteCallback() {
				
				@Override
				public void onComplete(Boolean success, DBTaskFailure taskFailure) {
					if(success)
					{
						sendResponse(session, PredixConstants.HTTP.OK, "");
					}
					else
					{
						DBTaskFailure.FailureReason  failureReason = taskFailure.getFailureReason();
						PredixSDKLogger.debug(this, "Unable to delete document, reason: "+taskFailure.toString());
						sendFailureResponse(taskFailure, failureReason, session);
					}
					
				}
			});
		}
		else
		{
			PredixSDKLogger.debug(this, "Invalid command id provided!");
			sendResponse(session, PredixConstants.HTTP.BAD_REQUEST, "Invalid command id!");
		}
	}

	private void sendFailureResponse(DBTaskFailure taskFailure, DBTaskFailure.FailureReason failureReason, final ServiceSession session){
		
		// Only NOT_FOUND and BAD_REQUEST keep their meaning; every other failure reason becomes a
		// server error, and the failure's text is the body.
		switch(failureReason){
		case NOT_FOUND:
			sendResponse(session,PredixConstants.HTTP.NOT_FOUND,taskFailure.toString());
			break;
		case BAD_REQUEST:
			sendResponse(session,PredixConstants.HTTP.BAD_REQUEST,taskFailure.toString());
			break;
		default:
			sendResponse(session,PredixConstants.HTTP.SERVER_ERROR,taskFailure.toString());
			break;
		}
	}
	
	private void createNewCommand(final ServiceSession session, final String commandDocID, String userName)
	{
		JSONObject requestBody = session.request().bodyAsJsonObject();
		
		try {
			
			// uri and method are mandatory; a request missing either one is answered with 400, and
			// nothing is written.
			if(!requestBody.has("uri") || !requestBody.has("method"))
			{
				PredixSDKLogger.error(this, "Missing mandatory key/s: uri/method");
				sendResponse(session, PredixConstants.HTTP.BAD_REQUEST, "Missing mandatory key/s: \"uri\"/\"method\"");
				return;
			}
			
			String uri = requestBody.getString("uri");
			String method = requestBody.getString("method");
			PredixSDKLogger.trace(this, "Creating a command for uri: "+uri+", and method: "+method);
			
			Map<String, Object> documentMap = new HashMap<String, Object>();
			documentMap.put("type", "command");
			documentMap.put("~userid", userName);
			documentMap.put("~status", "pending");
			// This default channel is used when the request has no channels or they are not a JSON
			// array.
			String[] channels = {"entity_"+userName}; 
			if(requestBody.has("channels"))
				try
				{
					documentMap.put("channels", JSONUtil.jsonArrayToList(requestBody.getJSONArray("channels")));
				}
				catch(org.json.JSONException ex)
				{
					PredixSDKLogger.error(this, "Unable to add channels specified in request! Fallback to default.", ex);
					documentMap.put("channels",channels);
				}
			else
				documentMap.put("channels", channels);

			// The stored request starts as the whole raw body converted to a map. uri and method
			// are then set from the parsed strings, and headers and body are replaced by their
			// JSON text when they are objects.
			Map<String, Object> requestMap = JSONUtil.jsonToMap(session.request().rawBody());
			requestMap.put("uri", uri);
			requestMap.put("method", method);
			
	        try
	        {
				if(requestBody.has("headers")){	
					// If headers is present but not a JSON object, the error is only logged and
					// the raw-body value stays in the map.
					requestMap.put("headers", requestBody.getJSONObject("headers").toString());
				}
	        }
	        catch (org.json.JSONException ex)
	        {
	            PredixSDKLogger.error(this, "Error while getting headers from request!", ex);
	        }
	        
	        try
	        {
				if(requestBody.has("body")){	
					// Same rule as headers: a body that is not an object is logged and left as it
					// came from the raw body.
					requestMap.put("body", requestBody.getJSONObject("body").toString());
				}
	        }
	        catch(org.json.JSONException ex)
	        {
	            PredixSDKLogger.error(this, "Error while getting body from request!", ex);
	        }
			
			documentMap.put("request", requestMap);
			
			PredixCouchbaseManager.defaultInstance().createDocument(PredixMobileConfiguration.defaultDatabaseName, commandDocID, documentMap, new DBTaskCompleteMapCallback() {
				
				@Override
				public void onComplete(Boolean success, Map<String, Object> map, DBTaskFailure taskFailure) {
					if(success){
						// On success the new document id is the response body, so the caller can
						// later DELETE by it.
						sendResponse(session, PredixConstants.HTTP.OK, commandDocID);
					}
					else{
                        PredixSDKLogger.error(this, taskFailure.toString());
						sendResponse(session, PredixConstants.HTTP.SERVER_ERROR, taskFailure.toString());
					}
				}
			});
		}
		catch(org.json.JSONException ex)
		{
            // JSON errors from reading uri or method, or from converting the raw body, are
            // reported as 400 with the parser's message.
            PredixSDKLogger.error(this, "Invalid JSON", ex);
			sendResponse(session, PredixConstants.HTTP.BAD_REQUEST, ex.getLocalizedMessage());
		}
		catch (IOException ex) {
            // An IOException while reading or converting the raw body is also treated as a client
            // error, 400.
            PredixSDKLogger.error(this, "IOException!", ex);
			sendResponse(session, PredixConstants.HTTP.BAD_REQUEST, ex.getLocalizedMessage());
		}
	}

	
	private void sendResponse(final ServiceSession serviceSession, int statusCode, String message) {
        PredixSDKLogger.trace(this, "returning final response as: " + statusCode);
        serviceSession.response().setStatusCode(statusCode);
        serviceSession.responseReturn(serviceSession.response());
        // An empty message writes no body bytes, but the session is still completed; getBytes uses
        // the platform default charset.
        if (null != message && message.length() > 0) {
        	serviceSession.dataReturn(message.getBytes());
        }
        serviceSession.completeSession();
    }
	
	private void sendResponse(final ServiceSession serviceSession, int statusCode, List<Map<String,Object>> body) {
        PredixSDKLogger.trace("CommandService: final response: " + statusCode);
        serviceSession.response().setStatusCode(statusCode);
        serviceSession.responseReturn(serviceSession.response());
        if (null != body) {
        	// Each map becomes one element of a JSON array; a null list sends the status with no
        	// body.
        	serviceSession.dataReturn(new JSONArray(body).toString().getBytes());
        }
        serviceSession.completeSession();
    }
	
}
