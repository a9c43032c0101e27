package com.ge.predix.mobile.core.authenticationInterface;

import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.google.common.base.CharMatcher;
import com.google.common.io.BaseEncoding;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Reads OAuth fields from a JSON payload; every getter tolerates a null payload by returning null.
 */
public class AuthenticationTokenModel {

	private JSONObject payload;
	
	/**
	 * This class provides convenience methods on top of different authentication payloads from different services
	 * 
	 * @param authenticationPayload - a json string; the payload from an authentication response
	 */
	public AuthenticationTokenModel(String authenticationPayload) {
		// Throws if the string is not valid JSON; a null string also fails here.
		this(new JSONObject(authenticationPayload));
	}
	
	/**
	 * This class provides convenience methods on top the raw payload from a UAA or ACS authentication response
	 * 
	 * @param authenticationPayload - the json payload from an authentication response
	 */
	public AuthenticationTokenModel(JSONObject authenticationPayload) {
		this.payload = authenticationPayload;
	}
	
	/**
	 * Returns the unique name of the user if present in the access token.
	 */
	public String getUsername() {
		return parseUsernameFromToken();
	}
	
	/**
	 * Returns the access token of the authentication payload
	 * @return the access token
	 */
	public String getToken() {
		return getValueFromPayloadForKey("access_token");
	}
	
	/**
	 * Returns the type of token retrieved in the payload; e.g. "Bearer"
	 * @return the token type
	 */
	public String getTokenType() {
		return getValueFromPayloadForKey("token_type");
	}
	
	/**
	 * Returns the refresh token of the authentication payload
	 * @return the refresh token
	 */
	public String getRefreshToken() {
		return getValueFromPayloadForKey("refresh_token");
	}
	
	/**
	 * Get a copy of the raw json payload returned from an authentication request
	 */
	public JSONObject getPayload() {
		// Copies by re-serializing, so callers cannot mutate the stored payload.
		if (payload == null) {
			return null;
		} else {
			return new JSONObject(payload.toString());
		}
	}

	private String getValueFromPayloadForKey(String key) {
		if (payload == null) {
			return null;
		} else {
			// optString yields an empty string, not null, when the key is missing.
			return payload.optString(key);
		}
	}
	
	/**
	 * Reads the middle segment of a dot-separated token, e.g. "a.b.c" gives "b", decodes it as
	 * base64url JSON, as JWTs encode it, and returns user_name; any decode or lookup failure yields null.
	 */
	private String parseUsernameFromToken() {
		String token = getToken();
		if (token == null) {
			return null;  
		} else {
			String[] splitToken = token.split("\\.");  
			// An empty access token from optString splits into one part, so it lands here.
			if (splitToken.length < 2) {
				return null;  
			}
			String body = splitToken[1];
			try {
				String tokenJsonString = new String(BaseEncoding.base64Url().decode(CharMatcher.WHITESPACE.removeFrom(body)),"UTF-8");  
				JSONObject tokenJson = new JSONObject(tokenJsonString);
				return tokenJson.getString("user_name");
			} catch (Exception e) {
				PredixSDKLogger.error("could not decode user info");
				return null;
			}
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AuthenticationTokenModel)) {
			return false;
		} else {
			AuthenticationTokenModel other = (AuthenticationTokenModel) obj;
			// Two null payloads are equal; JSONObject.similar compares content rather than
			// identity.
			return other.payload == this.payload || (this.payload != null && this.payload.similar(other.payload));
		}
	}

	@Override
	public int hashCode() {
		// Hashes the payload's keys, which similar() requires to match, so equal models hash alike.
		return Arrays.hashCode(new Object[] {payload == null ? null : payload.keySet()});
	}
}
