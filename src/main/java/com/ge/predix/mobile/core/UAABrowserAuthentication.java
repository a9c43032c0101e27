package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OAuthResponseType;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.URLQueryParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class UAABrowserAuthentication extends UAAAuthenticationBase implements BrowserAuthentication {
	private BrowserAuthenticationDelegate delegate;
	final String authenticationScheme;
	final String authenticationGrantIndicator;

	/* Defaults */
	private static final String defaultScheme = "gepredixgo";
	private static final String defaultGrantIndicator = "authorization_grant";

	/**
	 * @param configuration Configuration settings for UAA.  
	 * NOTE: If authenticationScheme or authenticationGrantIndicator are not set, "gepredixgo" and "authorization_grant" are used.
	 * @param delegate Delegate object used for displaying the browser authentication UI.
	 */
	public UAABrowserAuthentication(UAAConfiguration configuration, BrowserAuthenticationDelegate delegate) {
		super(configuration);
		if (delegate == null) {
			throw new NullPointerException("Delegate can not be null!");
		}
		this.delegate = delegate;
		this.authenticationScheme = configuration.authenticationScheme != null ? configuration.authenticationScheme : defaultScheme;
		this.authenticationGrantIndicator = configuration.authenticationGrantIndicator != null ? configuration.authenticationGrantIndicator : defaultGrantIndicator;
	}

	/**
	 * @return The current authentication delegate.
	 */
	public BrowserAuthenticationDelegate getDelegate() {
		return delegate;
	}

	/**
	 * Call this function with each redirect url received by the authentication UI.
	 * 
	 * @param url The redirect url.
	 * @return Returns true if the redirect was the authentication grant and it was handled successfully.
	 */
	@Override
	public boolean receiveRedirect(URL url) {
		/* Make sure we are valid. */
		if (url == null) {
			return false;
		}

		/* lowercase the url for a case-insensitive comparison. */
		String urlString = url.toString().toLowerCase();

		/* Look for the success url scheme.  If we found the success scheme, this is an authentication grant.  
		 * Either exchange the grant code for a token or read the token from the redirect. */
		if (urlString.startsWith(getSuccessFullURLString())) {
			PredixSDKLogger.trace(this.getClass().getName(), "Detected authentication grant.");
			try {
				UAAConfiguration config = getConfiguration();
				// With the code response type the grant carries a code that still has to be
				// exchanged. Other response types carry the token directly in the redirect.
				if (config.responseType == OAuthResponseType.code) {
					URLQueryParser parser = new URLQueryParser(url);
					String authCode = parser.getValueForParameter("code");
					// A grant without a code is the server's error redirect, e.g. access denied.
					if (authCode == null) {
						completeAuthentication(AuthenticationStatus.failure, "Authorization failed.  Reason: " + parser.getValueForParameter("error"), null);
						return false;
					}
					return exchangeAuthorizationCodeForToken(authCode);
				} else {
					// On success this redirect carries the token response.
					// Convert the query parameters to JSON to be consistent with the return types of the other delegates.
					URLQueryParser parser = new URLQueryParser(url.toString().replace("#", "?"));
					JSONObject json = new JSONObject(parser.queryParametersAsMap());
					// A redirect without a token is the server's error redirect, e.g. access denied.
					if (!json.has("access_token")) {
						completeAuthentication(AuthenticationStatus.failure, "Authorization failed.  Reason: " + json.optString("error"), null);
						return false;
					}
					// The refresh token lookup is best effort. On any failure the response is
					// still completed as success without a refresh_token.
					if (json.has("refresh_token") == false) {
						// try to retrieve the refresh token using the user_token grant with the accessToken.
						json = attemptToRetrieveRefreshToken(json);
					}
					completeAuthentication(AuthenticationStatus.success, "success", json.toString());
					return true;
				}
			} catch (URISyntaxException e) {
				completeAuthentication(AuthenticationStatus.failure, "could not parse response.  Reason: " + e.getLocalizedMessage(), null);
				return false;
			}
		}
		// URLs that are not the success redirect return false and leave the authentication
		// pending.
		return false;
	}

	@Override
	protected void processAuthentication() {
		// verifyHost runs before the UI is shown, so a missing host fails before any browser UI
		// appears.
		verifyHost();
		UAAConfiguration config = getConfiguration();
		/* The UI needs to be shown before the authorization page is loaded. */
		delegate.showAuthenticationUI(this);
		/* load the uri into the host UI. */
		try {
			URLQueryParser parser = new URLQueryParser(getAuthorizationURL());
			parser.addQueryParameter("response_type", config.responseType.queryValue());
			parser.addQueryParameter("client_id", config.clientId);
			// redirect_uri here must match the one sent with the code exchange. Both come from
			// getSuccessFullURLString.
			parser.addQueryParameter("redirect_uri", getSuccessFullURLString());
			if (config.loginHint != null) {
				parser.addQueryParameter("login_hint", config.loginHint);
			}
			delegate.loadURI(this, parser.uri());
		} catch (Exception e) {
			// Any failure while building or loading the authorization URL ends the authentication
			// as a failure instead of propagating.
			completeAuthentication(AuthenticationStatus.failure, e.getLocalizedMessage(), null);
		}
	}

	@Override
	protected void authenticationComplete(AuthenticationResponse authenticationResponse) {
		delegate.authenticationComplete(this, authenticationResponse);
	}

	/* generate the success url scheme. */
	private String getSuccessFullURLString() {
		return getFullURLString(authenticationScheme, authenticationGrantIndicator);
	}

	/* Combine the passed in URL parts into one native url scheme. */
	private String getFullURLString(String scheme, String grantIndicator) {
		if (scheme != null) {
			scheme = scheme.toLowerCase();
		}
		if (grantIndicator != null) {
			grantIndicator = grantIndicator.toLowerCase();
		}
		// A null part would be formatted as the text "null". The constructor keeps both parts
		// non-null.
		return String.format("%s://%s", scheme, grantIndicator);
	}

	/**
	 * Returns true only on HTTP 200. Other statuses and IO errors complete the authentication as a
	 * failure.
	 */
	private boolean exchangeAuthorizationCodeForToken(String code) {
		try {
			Map<String, String> body = createUaaTokenPostBodyTemplate("authorization_code");
			body.put("code", code);
			body.put("redirect_uri", getSuccessFullURLString());
			HttpURLConnection connection = createUaaTokenPOSTConnection(serializeBodyMapIntoBytes(body), null);

			int statusCode = connection.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				completeAuthentication(AuthenticationStatus.success, "success", convertConnectionResponseToString(connection));
				return true;
			}
			completeAuthentication(AuthenticationStatus.failure, "Error exchanging authentication code for token.  Status Code: " + statusCode + " Reason: "
			        + connection.getResponseMessage(), null);
		} catch (IOException e) {
			PredixSDKLogger.warning(this, "Error attempting to get refresh token", e);
			completeAuthentication(AuthenticationStatus.failure, "Error exchanging authentication code for token.  Reason: " + e.getLocalizedMessage(), null);
		}
		return false;
	}

	/* use the response to get the refresh token.
	 * we need to use the user_token grant type to get the refresh token. */
	private JSONObject attemptToRetrieveRefreshToken(JSONObject tokenResponseJson) {
		try {
			Map<String, String> body = createUaaTokenPostBodyTemplate("user_token");
			// The Authorization header is "<token_type> <access_token>". A missing field becomes
			// an empty string.
			String headerValue = tokenResponseJson.optString("token_type") + " " + tokenResponseJson.optString("access_token");
			Map<String, String> headers = Collections.singletonMap("Authorization", headerValue);
			HttpURLConnection connection = createUaaTokenPOSTConnection(serializeBodyMapIntoBytes(body), headers);
			int statusCode = connection.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				JSONObject jsonObject = new JSONObject(convertConnectionResponseToString(connection));
				// putOpt skips a null value, so the key stays absent when the response has no
				// refresh_token. Non-200 responses and IO errors leave the input unchanged.
				tokenResponseJson.putOpt("refresh_token", jsonObject.opt("refresh_token"));
			}
		} catch (IOException e) {
			PredixSDKLogger.warning(this, "Error attempting to get refresh token", e);
		}
		return tokenResponseJson;
	}
}
