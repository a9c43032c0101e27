/*
 * Wraps a user-info JSON object and normalizes it at construction so that later lookups can ignore
 * case. Keys are copied in lower case into a new JSONObject, and the standard username and
 * authenticated keys are filled from the keys named in PredixMobileConfiguration when the input
 * lacks them. Equality compares the normalized JSON content with similar().
 */
package com.ge.predix.mobile.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class UserSession {

	public static final String KEY_USERNAME = "username";
	/**
	 * Written in lower case so it matches keys after normalization.
	 */
	static final String  KEY_AUTHENTICATED = "isauthenticated";

    private JSONObject userInfo;

    public UserSession(JSONObject userInfo) {

    	// A fresh object leaves the caller's JSON untouched; a null input yields an empty session,
    	// for which isEmpty() returns true.
    	JSONObject thisUserInfo = new JSONObject();
        if (userInfo != null) {
        	// Make the keys lowercase for consistency.
        	Iterator<String> keys = userInfo.keys();
        	while (keys.hasNext()) {
        		String key = keys.next();
        		String lowerCaseKey = key.toLowerCase(Locale.ROOT);
        		// Keys that differ only by case collide, and the one iterated last wins: for
        		// example, "UserName" and "username" both become "username".
        		thisUserInfo.put(lowerCaseKey, userInfo.get(key));
        	}

            // Fill the standard keys from the configured keys when missing.
        	if((!thisUserInfo.has(KEY_USERNAME)) && thisUserInfo.has(PredixMobileConfiguration.userSessionUsernameKey)) {
        		thisUserInfo.put(KEY_USERNAME,  thisUserInfo.optString(PredixMobileConfiguration.userSessionUsernameKey));
        	}

        	if ((!thisUserInfo.has(KEY_AUTHENTICATED)) && thisUserInfo.has(PredixMobileConfiguration.userSessionAuthenticatedKey)) {
        		// optBoolean yields false for a value that is neither a boolean nor a
        		// "true"/"false" string.
        		thisUserInfo.put(KEY_AUTHENTICATED, thisUserInfo.optBoolean(PredixMobileConfiguration.userSessionAuthenticatedKey));
        	}
        }
        this.userInfo = thisUserInfo;
    }

    public JSONObject getUserInfo() {
        return userInfo;
    }

    // Case-insensitive get of data.
    public Object getData(String dataKey) {
    	// dataKey must not be null, because toLowerCase would throw on null.
    	dataKey = dataKey.toLowerCase(Locale.ROOT);

        // All requests for 'name' use the configured username key.
    	if(dataKey.equals("name")) {
        	// The configured key is used as given and is not lowercased, so it only matches stored
        	// keys if it is configured in lower case.
        	dataKey = PredixMobileConfiguration.userSessionUsernameKey;
        }

    	// A key whose stored value is JSON null returns JSONObject.NULL and not null, so callers
    	// see it as present.
    	return userInfo.has(dataKey) ? userInfo.get(dataKey) : null;
    }

    // Callers should prefer this call to getData(UserSession.KEY_USERNAME).
    public String getUserName() {
    	// Throws ClassCastException if the stored username is not a String.
    	return (String) getData(KEY_USERNAME);
    }

    @Override
    public String toString() {
    	if (userInfo != null) {
        	return this.userInfo.toString();
        } else {
        	return super.toString() + " userInfo: " + this.userInfo;
        }
    }

	public boolean isEmpty() {
    	// True for a session built from null or from an object with no keys.
    	return userInfo == null || userInfo.length() == 0;
	}

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserSession)) {
            return false;
        }
        UserSession userSession = (UserSession) o;

        // Matches the same reference, or content that similar() finds equal: the same keys with
        // equal values, in any order.
        return this.userInfo == userSession.userInfo ||
                (this.userInfo != null && this.userInfo.similar(userSession.userInfo));
    }

    @Override
    public int hashCode() {
        // Hashes the keys, which similar() requires to match, so equal sessions hash alike.
        return Arrays.hashCode(new Object[]{userInfo.keySet()});
    }


}
