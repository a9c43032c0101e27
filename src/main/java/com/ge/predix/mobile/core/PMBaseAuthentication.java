/*
 * Shared flow of online authentication. authenticate marks an attempt as in progress and calls the
 * subclass's executeAuthentication. When the identity step reports back through
 * doMobileServiceAuthentication, a successful response's token is exchanged through a factory-made
 * token authentication for a mobile service session, while a failed or canceled one is completed
 * at once. completeAuthentication runs the subclass hook, notifies the listeners and clears the
 * flag, and it ignores calls when no attempt is in progress, so only the first of competing
 * results is delivered.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationTaskComplete;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationTokenModel;
import com.ge.predix.mobile.core.authenticationInterface.PMAuthenticationConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

abstract class PMBaseAuthentication implements PMOnlineAuthentication {

	private final PMAuthenticationConfiguration configuration;

	/**
	 * Duplicates are allowed, and a removal takes out only the first matching entry.
	 */
	private List<AuthenticationResponseListener> listeners = new ArrayList<>();
	private boolean authenticationInProgress = false;
	/**
	 * Package-visible so subclass constructors can replace it with a supplied factory.
	 */
	AuthenticationFactory authenticationFactory = new AuthenticationFactory();

	protected PMBaseAuthentication(PMAuthenticationConfiguration configuration) {
		if(configuration == null) throw new NullPointerException("The PMAuthenticationConfiguration can not be null!");

		this.configuration = configuration;
	}

	@Override
	public boolean isAuthenticationInProgress() {
		return this.authenticationInProgress;
	}

	protected PMAuthenticationConfiguration getConfiguration() {
		return this.configuration;
	}

	@Override
	public final void authenticate() {
		// Set before executeAuthentication so that a result delivered synchronously inside it is
		// not ignored by completeAuthentication.
		this.authenticationInProgress = true;
		this.executeAuthentication();
	}

	@Override
	public void cancelAuthentication() {
		// Reports a canceled status through the normal completion path; it does nothing when no
		// attempt is in progress.
		this.completeAuthentication(new AuthenticationResponse(AuthenticationStatus.canceled, "Cancelled"));
	}

	@Override
	public void addAuthenticationResponseListener(AuthenticationResponseListener responseListener) {
		this.listeners.add(responseListener);
	}

	@Override
	public void removeAuthenticationResponseListener(AuthenticationResponseListener responseListener) {
		this.listeners.remove(responseListener);
	}

	/**
	 * Checked failures such as IOException or URISyntaxException become a failure response;
	 * runtime failures are reported the same way and then rethrown.
	 */
	protected final void doMobileServiceAuthentication(
			AuthenticationResponse authenticationResponse) {
		try {
			this.authenticateClientMobileService(authenticationResponse);
		} catch( Exception e) {
			//Catch errors and let the responseListener know
			this.completeAuthentication(new AuthenticationResponse(AuthenticationStatus.failure, e.getLocalizedMessage()));

			if(e instanceof RuntimeException){
				//Throw any runtimeException out, these are not recoverable
				throw (RuntimeException) e;
			}
		}
	}

	protected final void completeAuthentication(AuthenticationResponse authenticationResponse){
		if(!this.authenticationInProgress){
			//In case the cancel and the failure from a canceled request both call back to this same call.
			return;
		}

		// The finally block still notifies the listeners and clears the flag if the subclass hook
		// throws, and the exception still propagates.
		try{
			this.authenticationComplete(authenticationResponse);
		}finally{
			this.notifyListeners(authenticationResponse);
			this.authenticationInProgress = false;
		}
	}

	protected UAAConfiguration getUAAConfiguration() {
		return this.configuration.getUAAConfiguration();
	}

	private void authenticateClientMobileService(AuthenticationResponse authenticationResponse) throws IOException, URISyntaxException {
		if(authenticationResponse.getStatus() == AuthenticationStatus.success) {
			this.createPredixMobileSession(authenticationResponse);
		} else {
			//Received a response with failure or canceled as the state.
			//Nothing left to do but to close out the authentication and notify the responseListener
			this.completeAuthentication(authenticationResponse);
		}
	}

	private void notifyListeners(AuthenticationResponse authenticationResponse){
		// Iterates over a copy so listeners can add or remove listeners while being notified
		// without a ConcurrentModificationException.
		List<AuthenticationResponseListener> listeners = new ArrayList<AuthenticationResponseListener>(this.listeners);
		for(AuthenticationResponseListener listener : listeners){
			listener.receiveAuthenticationResponse(authenticationResponse);
		}
	}

	/**
	 * Expects a success response to carry a token model; the token authentication's result reaches
	 * the listeners through completeAuthentication.
	 */
	private void createPredixMobileSession(AuthenticationResponse authenticationResponse) throws IOException, URISyntaxException {
		//Use the authentication token to create the Predix Mobile session.
		AuthenticationTokenModel tokenModel = authenticationResponse.getTokenModel();

		String token = tokenModel.getToken();
		String tokenType = tokenModel.getTokenType();

		URI serviceHost = this.configuration.getPredixMobileHost();

		PMTokenAuthentication tokenAuthentication = this.authenticationFactory.createTokenAuthentication(serviceHost, tokenType, token);
		tokenAuthentication.authenticate(new AuthenticationTaskComplete(){
			@Override
			public void authenticationComplete(AuthenticationResponse response) {
				PMBaseAuthentication.this.completeAuthentication(response);
			}
		});
	}

	/**
	 * Starts the subclass's identity step; the base class has already set the in-progress flag.
	 */
	protected abstract void executeAuthentication();
	protected abstract void authenticationComplete(AuthenticationResponse authenticationResponse);
}
