package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.CredentialAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.CredentialsAuthenticationDelegate;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Username and password login against the UAA token endpoint. The delegate collects the
 * credentials and passes them to receiveCredentials.
 */
public class UAACredentialsAuthentication extends UAAAuthenticationBase implements CredentialAuthentication {

	private CredentialsAuthenticationDelegate delegate;

	/**
	 * @param configuration Configuration settings for UAA.  
	 * NOTE: You must have the following members set: {@link UAAConfiguration#getAuthenticationHost()}
	 */
	public UAACredentialsAuthentication(UAAConfiguration configuration, CredentialsAuthenticationDelegate delegate) {
		super(configuration);
		if (delegate == null) {
			throw new NullPointerException("Delegate can not be null!");
		}
		this.delegate = delegate;
	}

	/**
	 * @return The current authentication delegate.
	 */
	public CredentialsAuthenticationDelegate getDelegate() {
		return delegate;
	}

	/**
	 * Used by the chained delegate implemented to receive the credentials from the UI delegate.
	 * @param userName The user name provided by the view implementing the delegate.
	 * @param password The password provided by the view implementing the delegate.
	 */
	@Override
	public void receiveCredentials(String userName, String password) {
		try {
			/* Each verification call throws an exception that lets us know specifically what is wrong with the call parameters. 
			 * This is useful for chaining errors back to the UI for resolution. */
			verifyHost();
			// verifyHost runs first, so a missing host is reported before any network call.
			HttpURLConnection connection = createUaaTokenPOSTConnection(createRequestBody(userName, password));
			int statusCode = connection.getResponseCode();
			// Any status other than 200 is a failure, reported with the HTTP reason phrase.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				completeAuthentication(AuthenticationStatus.failure, connection.getResponseMessage(), null);
			}else {
				completeAuthentication(AuthenticationStatus.success, "success", convertConnectionResponseToString(connection));
			}
			connection.disconnect();
		}catch (Exception e) {
			// Every exception completes the authentication as a failure first. Runtime exceptions
			// are then rethrown to the caller, while checked ones are absorbed.
			completeAuthentication(AuthenticationStatus.failure, e.getLocalizedMessage(), null);
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}
		}
	}


	/***************************************
	 * Called by the super class to show the credentials UI.
	 **************************************/
	@Override
	protected void processAuthentication() {
		delegate.showAuthenticationUI(this);
	}

	@Override
	protected void authenticationComplete(AuthenticationResponse authenticationResponse) {
		delegate.authenticationComplete(this, authenticationResponse);
	}

	/* Create the formatted post body as described in the OAuth documentation. */
	private byte[] createRequestBody(String userName, String password) throws UnsupportedEncodingException {
		/* Create the Post Body that will be send to the oAuth service. */
		Map<String, String> bodyMap = createUaaTokenPostBodyTemplate("password");
		bodyMap.put("username", userName);
		bodyMap.put("password", password);
		byte[] postBodyBytes = serializeBodyMapIntoBytes(bodyMap);
		// Clearing the map drops the map's references to the credentials once they are serialized
		// into bytes.
		bodyMap.clear();
		return postBodyBytes;
	}
}
