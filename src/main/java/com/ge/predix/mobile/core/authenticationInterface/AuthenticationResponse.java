package com.ge.predix.mobile.core.authenticationInterface;

import com.google.common.base.Objects;

import org.json.JSONObject;

public class AuthenticationResponse {

	private final AuthenticationStatus status;
	private final String statusMessage;
	private final AuthenticationTokenModel payloadModel;
	
	
	/**
	 * Defaults to an empty JSONObject, so the token model holds a non-null payload whose getters
	 * return empty strings rather than null.
	 */
	public AuthenticationResponse(AuthenticationStatus status, String statusMessage) {
		this(status, statusMessage, new JSONObject());
	}

	public AuthenticationResponse(AuthenticationStatus status, String statusMessage, String payload) {
		// A null payload string is passed on as a null JSONObject; the token getters then return
		// null. A malformed string throws from the JSONObject constructor.
		this(status, statusMessage, (payload == null) ? null : new JSONObject(payload));
	}
		
	/**
	 * Create a new AuthenticationResponse with a status, message and payload to deliver to the calling task
	 * @param status - the AuthenticationStatus
	 * @param statusMessage - additional details
	 * @param payload - for successful outcome, the json response returned from the machine client token request
	 */
	public AuthenticationResponse(AuthenticationStatus status, String statusMessage, 
			JSONObject payload) {
		this.statusMessage = statusMessage;
		this.status = status;
		// The payload is wrapped without copying, so later changes to the caller's JSONObject show
		// through the model.
		this.payloadModel = new AuthenticationTokenModel(payload);
	}
	
	/**
	 * Returns a fresh copy from the model, or null when the model holds no payload.
	 */
	public JSONObject getPayload() {
		return payloadModel.getPayload();
	}

	/** 
	 * This method allows the task to check for the success or failure of the request
	 * @return the AuthenticaionStatus of the platform response
	 */
	public AuthenticationStatus getStatus() {
		return status;
	}
	
	/**
	 * This method will get the statusMessage for details of a request status
	 * @return the status message
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * This method will return the authentication token model
	 * @return AuthenticationTokenModel that wraps the raw json response 
	 */
	public AuthenticationTokenModel getTokenModel() {
		return payloadModel;
	}

	@Override
	public String toString() {
		return "Status: "+status+" message: "+statusMessage;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Also accepts subclasses, so an OfflineAuthenticationResponse can equal a plain response
		// with the same status, message and payload; offline mode is not compared.
		if (!(obj instanceof AuthenticationResponse)) {
			return false;
		} else {
			AuthenticationResponse other = (AuthenticationResponse) obj;
			return Objects.equal(getStatusMessage(), other.getStatusMessage()) &&
					Objects.equal(getStatus(), other.getStatus()) &&
					Objects.equal(getTokenModel(), other.getTokenModel());
		}
	}
	
	@Override
	public int hashCode() {
	    // Hashes the same three fields that equals compares, keeping the two consistent.
	    return Objects.hashCode(getStatusMessage(), getStatus(), getTokenModel());
	}
}
