package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.OAuthResponseType;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.google.common.base.Objects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Settings desribing the configurations available when requesting UAA authentication.<br>
 * 
 * This class is mutable.
 * 
 * <br><b>Any number of instances of this class can be initalized.</b>
 * 
 * <br>
 * <br><b>Extra Considerations:</b>
 * <br>You can bootstrap this configuration by calling the static function {@link #defaultConfiguration()}.  This will return a pre-configured instance that you can set additional properties on and pass 
 * to the constructor of {@link UAAAuthenticationBase}.
 * 
 * <br>
 * <br><b>Note:</b> This class defines the following properties where the following values will be used if not set: <br>
 * {@link #clientId}: "mobileClient" <br>
 * {@link #clientSecret}: "predix"
 * 
 * <ul>
 * 	<li>
 * 		{@link #clientId}: The OAuth client ID (sometimes referred to as the "client Identifier" by OAuth 2.0).  While technically optional, it is recommended that you set this value.
 * 		 If this value is not set, "mobileClient" will be used as this property's value.
 * 	</li><br>
 * 	<li>
 * 		{@link #clientSecret}: The Oauth client secret (sometimes referred to as the "client password" by OAuth 2.0).  While technically optional, it is recommended that you set this value.  
 * 		If this value is not set, "predix" will be used as this property's value.
 * 	</li><br>
 * 	<li>
 * 		{@link #loginHint}: A client hint to the client or server which displays an associated OAuth username or identity provider.
 * 	</li><br>
 * 	<li>
 * 		{@link #responseType}: The response type expected.  These are predefined and mapped to the respective OAuth WG standard.  By default, {@link com.ge.predix.mobile.core.authenticationInterface.OAuthResponseType#code code} 
 * 		is used as the response type.  If you wish to change the response type, you must explicitly do it here.
 * 	</li><br>
 * 	<li>
 * 		{@link #saveUserForOfflineLogin}: Used with the {@link com.ge.predix.mobile.core.authenticationInterface.LocalAuthentication LocalAuthentication} for caching credentials locally.
 * 		By default, this value is set to <i>false</i>, meaning that the user's credentials will not be saved locally after logging into a PredixMobile service.
 * 	</li><br>
 * 	<li>
 * 		{@link #authenticationScheme}: The native url scheme used with the browser based grant.  <b>Default:</b> gepredixgo
 * 	</li><br>
 * 	<li>
 * 		{@link #authenticationGrantIndicator}: The grant indicator that follows the url scheme and precedes the query values.  <b>Default:</b> authorization_grant
 * 	</li><br>
 * </ul>
 *
 */
public class UAAConfiguration {
	/**
	 * Null until set through the constructor or extractURIHostFromPredixMobileService.
	 */
	private URI authenticationHost;
	/**
	 * The relative path where we can find all of our supported service endpoints. 
	 */
	private static final String apiInfoURI = "/pg/api/info";

	/**
	 *  The key used to access this services authorization endoint.
	 */
	private static final String authorizationEndpointKey = "authorization_endpoint";

	/**
	 * Default configuration for UAA.  
	 * This method pulls the authorization endpoint into the configuration.  The {@link #getAuthenticationHost() configurationHost} is set to null if the endpoint is not defined
	 * in the PredixMobileConfiguration.
	 * By default, this configuration specifies that biometric authentication is disabled, credentials are not to be persisted, and the client id and secret
	 * are set to <i>mobileClient</i> and <i>predix</i> respectively.  The response type is set to {@link com.ge.predix.mobile.core.authenticationInterface.OAuthResponseType#code code}. 
	 * @return A new instance of UAAConfiguration.
	 * @throws URISyntaxException Thrown when the configured OAuth endpoint is not a valid URI. 
	 */
	public static UAAConfiguration defaultConfiguration() throws URISyntaxException {
		/* Get the OAuth endpoint from the configuration.  If there is no configuration provided (either on the client or request from the server), this will be null. */
		String configEndPoint = PredixMobileConfiguration.getOAuthEndpoint();
		// A missing configured endpoint gives a null host. A host can be resolved later from the
		// mobile service.
		URI uri = null;
		if (configEndPoint != null) {
			uri = new URI(configEndPoint);
		}
		return new UAAConfiguration(uri);
	}

	/**
	 * Instantiates a UAAConfiguration with the given configuration Host.
	 * @param authenticationHost Sets the configurationHost.
	 */
	public UAAConfiguration(URI authenticationHost) {
		this.authenticationHost = authenticationHost;
	}

	/**
	 * @return The configurationHost if is has been set, null otherwise.
	 */
	public URI getAuthenticationHost() {
		return authenticationHost;
	}

	/**
	 * Set to true if you want the user to be able to authenticate via a biometric device.
	 * By default, this value is set to <i>false</i> which does not allow biometric authentication.
	 * This value only applies to {@link com.ge.predix.mobile.core.authenticationInterface.LocalAuthentication LocalAuthentication}.
	 */
	public boolean allowBiometricAuthentication = false;
	/**
	 * Used with the {@link com.ge.predix.mobile.core.authenticationInterface.LocalAuthentication LocalAuthentication} for caching credentials locally.  
	 * By default, this value is set to <i>false</i> meaning that the user's credentials will not be saved locally after being authenticated.
	 */
	public boolean saveUserForOfflineLogin = false;

	/**
	 * The <b>client identifier</b> defined by OAuth 2.0 (client id in most documentation).  This value will be used when
	 * communicating with the OAuth client.  Default value: "mobileClient"
	 */
	public String clientId = "mobileClient";
	/**
	 * The <b>client secret</b> defined by OAuth 2.0 (client secret in most documentation).  This value will be used when
	 * generating verifying the mobile client with the OAuth client and when refreshing a user's access token.  Default value: "predix"
	 */
	public String clientSecret = "predix";
	/**
	 * The login hint passed into UAA and used for resolving a UI specific to that domain.
	 */
	public String loginHint = null;

	/**
	 * The type of response.  This is defined by OAuth 2.0 and dictates the wire representation of communication between the user agents, client and server
	 * (Data Conduit and Predix Mobile service).  
	 */
	public OAuthResponseType responseType = OAuthResponseType.code;

	/*****************************************
	 * Configuration for the Browser only setup.
	 ****************************************/

	/** The native url scheme used for catching the success redirect from the OAuth service. */
	public String authenticationScheme;

	/** The url indicator for the success redirect.  The grant indicator becomes the first part of the url after the scheme.  <br>
	 * Example: If you set the <i>authenticationScheme</i> to gepredixgo and <i>authenticationGrantIndicator</i> to be authorization_grant, the url will be: <br>
	 * gepredixgo://authorization_grant */
	public String authenticationGrantIndicator;

	/**
	 * Sets and returns the UAA host. The configured endpoint takes priority over the service's
	 * info document. When neither yields a valid URI, the same NullPointerException is thrown.
	 */
	URI extractURIHostFromPredixMobileService(URI predixMobileHostURI) {
		RuntimeException misConfigurationException = new NullPointerException("Could not extract UAA host.  One must be configured by the client and/or server!");
		/* We have to get the OAuth endpoint from the server. Extract it from the "/pg/api/info" directory.
		 * The attribute will be called "authorization_endpoint" */
		try {
			String oauthURI = PredixMobileConfiguration.getOAuthEndpoint();
			if (oauthURI == null) {
				// The info document is resolved against the service host, so "/pg/api/info"
				// replaces any path on that host.
				oauthURI = attemptToExtractUAAHostFromTheMobileService(predixMobileHostURI.toURL());
				if (oauthURI == null) {
					throw misConfigurationException;
				}
			}
			authenticationHost = new URI(oauthURI);
			return authenticationHost;
		} catch (URISyntaxException e) {
			throw misConfigurationException;
		} catch (MalformedURLException e) {
			throw misConfigurationException;
		}
	}

	ConnectionFactory connectionFactory;

	/**
	 * Attempt to locate the Oauth service from the {@link #apiInfoURI}.  The UAA service is listed under the property label "authorization_endpoint".
	 * @return null if the service could not be contacted or response was invalid
	 */

	private String attemptToExtractUAAHostFromTheMobileService(URL predixMobileHostURL) {
		BufferedReader reader = null;
		try {
			// The factory is created lazily, so a preassigned connectionFactory is used when
			// present.
			if (this.connectionFactory == null) {
				this.connectionFactory = new ConnectionFactory();
			}
			HttpURLConnection conn = this.connectionFactory.createHttpUrlConnection(new URL(predixMobileHostURL, apiInfoURI));
			switch (conn.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					break;
				// Any status other than 200 ends the lookup with null, not an exception.
				default:
					PredixSDKLogger.error(this,
					        "could not extract UAA host from Predix Mobile service because the service returned a non-200 response: " + conn.getResponseCode());
					return null;
			}
			StringBuilder jsonStringBuffer = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				jsonStringBuffer.append(line);
			}
			JSONObject jsonResponse = new JSONObject(jsonStringBuffer.toString());

			// getString throws when the key is absent. The catch below turns that into null.
			return jsonResponse.getString(authorizationEndpointKey);
		} catch (Exception e) {
			PredixSDKLogger.error(this, "could not extract UAA host from Predix Mobile service", e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					PredixSDKLogger.error(this, "Unable to close a stream while attempting to extract UAA Host!", e);
				}
			}
		}
	}

	/**************************************
	 * Object Oveloads
	 *************************************/
	@Override
	public boolean equals(Object obj) {
		// authenticationScheme, authenticationGrantIndicator and connectionFactory are not
		// compared. Configurations that differ only in those fields are equal.
		if (!(obj instanceof UAAConfiguration)) {
			return false;
		}
		UAAConfiguration config = (UAAConfiguration) obj;

		return this.allowBiometricAuthentication == config.allowBiometricAuthentication && this.saveUserForOfflineLogin == config.saveUserForOfflineLogin
		        && this.responseType == config.responseType && Objects.equal(this.clientId, config.clientId) && Objects.equal(this.clientSecret, config.clientSecret)
		        && Objects.equal(this.loginHint, config.loginHint) && Objects.equal(this.authenticationHost, config.authenticationHost);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, keeping the equals/hashCode contract.
		return Objects.hashCode(allowBiometricAuthentication, saveUserForOfflineLogin, responseType, clientId, clientSecret, loginHint, authenticationHost);
	}
}
