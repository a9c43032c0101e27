package com.ge.predix.mobile.core.authenticationInterface;

import org.json.JSONObject;

/**
 * This is the return type for the offline authentication UI/API
 *
 */
public class OfflineAuthenticationResponse extends AuthenticationResponse {

	/**
	 * Records whether the flow set up, updated or checked offline credentials, or used none.
	 */
	private final OfflineMode offlineMode;
	
	/**
	 * Construct the offline mode authentication response; typically called by a UI task to setup
	 * offline credentials or update existing credentials.
	 * 
	 * @param status - the status flag 
	 * @param statusMessage - the detail message
	 * @param offlineMode - the intention of the task; to set up or update credentials 
	 */
	public OfflineAuthenticationResponse(AuthenticationStatus status, String statusMessage, OfflineMode offlineMode) {
		// Uses the two-argument parent constructor, so the payload is an empty JSONObject, not
		// null.
		super(status, statusMessage);
		this.offlineMode = offlineMode;
	}
	
	/**
	 * Construct the offline mode authentication response; typically called by a UI task to setup
	 * offline credentials or update existing credentials.
	 * 
	 * @param status - the status flag 
	 * @param statusMessage - the detail message
	 * @param payload - the json payload returned from the UAA server
	 * @param offlineMode - the intention of the task; to set up or update credentials 
	 */
	 public OfflineAuthenticationResponse(AuthenticationStatus status, String statusMessage, 
			String payload, OfflineMode offlineMode) {
		// A null payload string leaves the token model with a null payload.
		super(status, statusMessage, payload);
		this.offlineMode = offlineMode;
	}
	 
	 /**
	  * Construct the offline mode authentication response; typically called by a UI task to setup
	  * offline credentials or update existing credentials.
	  * 
	  * @param status - the status flag 
	  * @param statusMessage - the detail message
	  * @param payload - the json payload returned from the UAA server
	  * @param offlineMode - the intention of the task; to set up or update credentials 
	  */
	public OfflineAuthenticationResponse(AuthenticationStatus status, String statusMessage, 
			JSONObject payload, OfflineMode offlineMode) {
		// The JSONObject is kept as given, not copied.
		super(status, statusMessage, payload);
		this.offlineMode = offlineMode;
	}
	
	/**
	 * This method will return the mode of operation
	 */
	public OfflineMode getOfflineMode() {
		return offlineMode;
	}
}
