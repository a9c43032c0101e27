/*
 * Answers two GET routes under /touchid with JSON that describes fingerprint support and the
 * result of a fingerprint check, using the injected TouchID. Each handler builds a fresh
 * JSONObject in a shared field and fills it from TouchID; sendResponse then writes it and
 * completes the session. For validation, the response is sent from the TouchID callback, so the
 * session ends whenever that callback runs.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.inject.Inject;

import org.json.JSONObject;

@RequestMapping(value = "/touchid", whitelisted = true)
public class TouchIDService {

	@Inject
	public TouchID touchID;
	/**
	 * Shared by both handlers and by the validate callback, which fills it after isValidated has
	 * returned if TouchID answers later.
	 */
	private JSONObject jsonObject;
	
	private final String SUPPORTED_KEY = "supported";
	private final String OWNER_KEY = "owner";
	private final String FAIL_REASON_KEY = "fail-reason";
	private final String EMPTY_PROMPT_MESSAGE = "prompt= ";
	
	// SERVICE MAPPING FOR IS_SUPPORTED FUNCTIONALITY
	@RequestMapping(value = "/", method = RequestMethod.GET)
	public void isSupported(final ServiceSession serviceSession) {

		serviceSession.responseReturn(serviceSession.response());
		
		jsonObject = new JSONObject();
		
		// Values are the strings "true" and "false", not JSON booleans; the fail reason is added
		// only when fingerprint checks are unsupported.
		if (touchID.isSupported()) {
			jsonObject.put(SUPPORTED_KEY, "true");
			sendResponse(serviceSession, jsonObject);
		} else {
			jsonObject.put(SUPPORTED_KEY, "false");
			jsonObject.put(FAIL_REASON_KEY, touchID.getSupportedReason());
			sendResponse(serviceSession, jsonObject);
		}
	}
	
	// SERVICE MAPPING FOR VALIDATE FUNCTIONALITY
	@RequestMapping(value = "/validate", method = RequestMethod.GET)
	public void isValidated(final ServiceSession serviceSession) {
		
		serviceSession.responseReturn(serviceSession.response());
		jsonObject = new JSONObject();
		
		// Only the prompt parameter is read, and of it only the part after the first "=" up to the
		// next "="; "prompt=a=b" yields "a".
		String query = serviceSession.request().url().getQuery();
		
		// IF THERE IS NO PROMPT PARAMETER, USE DEFAULT VALUE. 
		String prompt = EMPTY_PROMPT_MESSAGE;
		// A null query means there are no parameters; if several prompt parameters appear, the
		// last one wins.
		for (String parameter : query == null ? new String[0] : query.split("&")) {
			if (parameter.startsWith("prompt=")) {
				prompt = parameter;
			}
		}

		// GETTING THE SPLIT
		prompt = prompt.split("=", -1)[1];
		
		try {
			// Turns percent escapes and "+" into characters; with the default value, the prompt
			// becomes a single space.
			prompt = URLDecoder.decode(prompt, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			PredixSDKLogger.error(this, e.getMessage());
			return;
		} finally{
			touchID.validate(prompt, new TouchIDCallback() {
	
				@Override
				public void onComplete(boolean supported, boolean isOwner, String failReason) {
	
					// fail-reason is included only when the user is not confirmed as the owner.
					if (isOwner) {
						
						jsonObject.put(SUPPORTED_KEY, String.valueOf(supported));
						jsonObject.put(OWNER_KEY, String.valueOf(isOwner));
						sendResponse(serviceSession, jsonObject);
	
					} else {
						
						jsonObject.put(SUPPORTED_KEY, String.valueOf(supported));
						jsonObject.put(OWNER_KEY, String.valueOf(isOwner));
						jsonObject.put(FAIL_REASON_KEY, failReason);
						sendResponse(serviceSession, jsonObject);
	
					}
				}
			});
		}
	}

	/**
	 * Writes the JSON and then completes the session; every route's response ends here.
	 */
	private void sendResponse(final ServiceSession serviceSession, JSONObject message) {
		PredixSDKLogger.trace("TouchID: returning message: " + message.toString());
		serviceSession.dataReturn(message);
		serviceSession.completeSession();
	}
	
	public void setTouchID(TouchID touchID){
		this.touchID = touchID;
	}
}
