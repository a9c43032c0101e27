package com.ge.predix.mobile.network;

import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONObject;

/**
 *  A class to represent a pairing of a network request, a response, and a response handler, 
 *  as well as wrap logic responsible for returning the response to this handler and accessing the backend
 *
 */
public class ServiceSession {

	/**
	 * Once isComplete is set, responseReturn and dataReturn(byte[]) become no-ops, so each handler
	 * sees at most one requestComplete.
	 */
	private URLRequest request;
	private URLResponse response;
	private PMAPIResponseHandler responseHandler;
	
	private boolean isComplete = false;
	private boolean responseReturnCalled = false;

	public ServiceSession() {
		this(null, new URLResponse(), null);
	}

	public String toString() {
		final String url = null != request() ? request().url().toString() : "<null request>";
		return "Service session with request url " + url;
	}

	public ServiceSession(URLRequest request, PMAPIResponseHandler responseHandler) {
		this(request, new URLResponse(), responseHandler);
	}

	public ServiceSession(URLRequest request, URLResponse response, PMAPIResponseHandler responseHandler) {
		this.request = request;
		this.response = response;
		this.responseHandler = responseHandler;
	}

	public URLRequest request() {
		return request;
	}

	public URLResponse response() {
		return this.response;
	}

	public PMAPIResponseHandler responseHandler() {
		return this.responseHandler;
	}

	/**
	 * Sets the response for this particular session and passes it to the response handler.
	 */
	public void responseReturn(URLResponse response) {
		// A null response is ignored, as is any response arriving after completion.
		if (response == null || isComplete) {
			return;
		}
		
		// The flag is set before the handler null check, so later data or completion calls do not
		// try to deliver the response again.
		responseReturnCalled = true;
		this.response = response;
		if (responseHandler == null) {
			return;
		}
		responseHandler.responseReturn(this.response);
	}
	
	
	/**
	 * Returns any returning data from the network back to the response handler.  You will only need to call this if you control the incoming network connection.
	 * @param data {@link byte[]} 
	 */
	public void dataReturn(byte[] data) {
		// Makes sure the handler gets the response before any body bytes, even when the caller
		// skipped responseReturn.
		if (!responseReturnCalled) {
			responseReturn(this.response);
		}
		if (response == null || isComplete) {
			return;
		}
		response.appendBody(data);
		if (responseHandler == null) {
			return;
		}
		// Only data handlers receive each chunk. Other handlers see the body only through the
		// response.
		if (responseHandler instanceof PMAPIResponseDataHandler) {
			((PMAPIResponseDataHandler)responseHandler).dataReturn(data);
		}
	}

	/**
	 * Compiles the response and data back into the response handler to handle the resulting request.
	 */
	public void respondAndCompleteSession() {
		if (!responseReturnCalled) {
			responseReturn(response());
		}
		completeSession();
	}

	/**
	 * Responds to the {@link URLResponse} that the data for this request has ended to the handler and closes this session.
	 */
	public void completeSession() {
		// Completion runs once. The response is closed before requestComplete, so readers of its
		// stream see end of data.
		if (isComplete) {
			return;
		}
		isComplete = true;
		PredixSDKLogger.trace(this, "Sending response complete to handler: " + responseHandler);
		if (response != null) 
			response.close();
		if ( responseHandler == null) {
			return;
		}
		responseHandler.requestComplete(this.response);
	}

	/**
	 * Responds to the {@link URLRequest} with a {@link String}, status code, and closes this session.
	 * @param status {@link Integer}
	 * @param body {@link String}
	 */
	public void respondWithStatusCodeAndBody(int status, String body) {
		respondWithStatusAndData(status, body);
	}

	/**
	 * Responds to the {@link URLRequest} with a {@link JSONObject}, status code, and closes this session.
	 * @param status {@link Integer}
	 * @param jsonObject {@link JSONObject}
	 */
	public void respondWithStatusCodeAndJSON(int status, JSONObject jsonObject) {
		respondWithStatusAndData(status, jsonObject);
	}

	/**
	 * A private helper method responds to the {@link URLRequest} with a JSON object represented as a {@link String}, status code, and closes this session.
	 * @param status {@link Integer}
	 * @param data {@link Object}
	 */
	private void respondWithStatusAndData(int status, Object data) {
		// The status is set before responseReturn so the handler sees the final code. A 304 always
		// gets an empty body.
		URLResponse urlResponse = this.getUrlResponse();
		urlResponse.setStatusCode(status);
		this.responseReturn(urlResponse);
		if (status != HttpURLConnection.HTTP_NOT_MODIFIED){
			// Both calls go to dataReturn(Object), which writes into the response. A null body
			// writes nothing.
			this.dataReturn(data);
		} else {
			this.dataReturn("");
		}
		this.completeSession();
	}

	/**
	 * A private worker method that initializes this session's UrlResponse.  If this response class has not yet been initialized, it attempts to create a new response for you.
	 * @return {@link URLResponse}
	 */
	private URLResponse getUrlResponse() {
		// A new response made here reaches the session only when it is passed to responseReturn.
		URLResponse response = this.response;
		if (response == null) {
			response = new URLResponse();
		}
		return response;
	}

	/**
	 * Responds to the {@link URLRequest} with a status code.
	 * @param statusCode {@link Integer}
	 * @deprecated Use {@link #respondWithStatusCodeAndCompleteSession(int)}
	 */
	@Deprecated
	public void respondWithStatusCode(final int statusCode) {
		respondWithStatusCodeAndBody(statusCode, null);
	}

	/**
	 * Responds to the {@link URLRequest} with a status code.
	 * @param statusCode {@link Integer}
	 */
	public void respondWithStatusCodeAndCompleteSession(final int statusCode) {
		// The null body means the response is completed with a status and no body bytes.
		respondWithStatusCodeAndBody(statusCode, null);
	}

	/**
	 * Compares request, response and handler only. The completion flags are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ServiceSession)) { return false; }
		ServiceSession other = (ServiceSession) obj;
		if ( (   this.request == null    &&    other.request != null   ) || (   this.request != null   &&   !this.request.equals(other.request)   )) { return false; }
		if ( (   this.response  == null  &&  other.response  != null   ) || (   this.response  != null &&  !this.response.equals(other.response)   )) { return false; }
		if ( (   this.responseHandler == null   &&   other.responseHandler != null   ) || (   this.responseHandler != null   &&   !this.responseHandler.equals(other.responseHandler)   )) { return false; }
		return true;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] {this.request, this.response, this.responseHandler});
	}

	/**
	 * Anything other than a JSONObject is cast to String, so other types throw ClassCastException.
	 * Unlike dataReturn(byte[]), this writes into the response without notifying the handler or
	 * checking completion.
	 */
	public void dataReturn(Object data) {
		final URLResponse urlResponse = this.getUrlResponse();
		if (data instanceof JSONObject) {
			urlResponse.setBodyAsJson((JSONObject) data);
		} else {
			urlResponse.setBodyAsString((String) data);
		}	
	}
}
