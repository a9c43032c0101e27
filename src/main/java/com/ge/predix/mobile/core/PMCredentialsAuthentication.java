/*
 * Credential-based login around an inner CredentialAuthentication, which the constructor builds
 * through the factory unless one is injected, and which is reused for every attempt. authenticate
 * starts the inner authentication, UI requests go to the outer delegate, and the username and
 * password arrive through receiveCredentials. Inner completion goes to the base class's
 * mobile-service step, and the final outcome reaches the delegate's authenticationComplete.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.CredentialAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.CredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.PMAuthenticationConfiguration;

public class PMCredentialsAuthentication extends PMBaseAuthentication implements
		CredentialAuthentication {

	private final CredentialsAuthenticationDelegate delegate;

	/**
	 * Set once in the constructor and kept across attempts, unlike the browser variant.
	 */
	private CredentialAuthentication credentialAuthentication;

	public PMCredentialsAuthentication(PMAuthenticationConfiguration configuration, CredentialsAuthenticationDelegate delegate) {
		this(configuration, delegate, null);
	}

	public PMCredentialsAuthentication(PMAuthenticationConfiguration configuration,
                                       CredentialsAuthenticationDelegate delegate,
                                       CredentialAuthentication uaaCredentialAuthentication) {
        this(null, configuration, delegate, uaaCredentialAuthentication);
    }

    /**
     * The factory is replaced before the inner authentication is built, so a supplied factory is
     * the one that creates it.
     */
    PMCredentialsAuthentication(AuthenticationFactory factory, PMAuthenticationConfiguration configuration,
                                       CredentialsAuthenticationDelegate delegate,
                                       CredentialAuthentication uaaCredentialAuthentication) {
		super(configuration);

		if(delegate == null) throw new NullPointerException("The delegate can not be null!");
		if(factory != null) {
            super.authenticationFactory = factory;
        }

		if(uaaCredentialAuthentication == null){
			// The adapting delegate only reads the outer delegate when a callback fires, so
			// building it before that field is assigned is harmless.
			this.credentialAuthentication = super.authenticationFactory.createUAACredentialsAuthentication(this.getUAAConfiguration(), createUAADelegate());
		} else {
			this.credentialAuthentication = uaaCredentialAuthentication;
		}

		this.delegate = delegate;
	}

	public CredentialsAuthenticationDelegate getDelegate() {
		return this.delegate;
	}

	@Override
	public void receiveCredentials(String username, String password) {
		// Credentials are dropped when no inner authentication exists.
		if(this.credentialAuthentication != null){
			this.credentialAuthentication.receiveCredentials(username, password);
		}
	}

	@Override
	public void cancelAuthentication() {
		// The inner UAA authentication is ended too, so the next attempt does not find it still in
		// progress.
		if (this.credentialAuthentication instanceof UAAAuthenticationBase
				&& ((UAAAuthenticationBase) this.credentialAuthentication).isAuthenticationInProgress()) {
			((UAAAuthenticationBase) this.credentialAuthentication).cancelAuthentication();
		}
		// Only inner authentications of type UAAAuthenticationBase can be checked and canceled
		// here; other injected implementations are left running.
		super.cancelAuthentication();
	}

	@Override
	protected final void executeAuthentication() {
		// Runs the inner authentication's own authenticate, whose completion comes back through
		// the adapting delegate.
		this.credentialAuthentication.authenticate();
	}

	@Override
	protected final void authenticationComplete(
			AuthenticationResponse authenticationResponse) {
		// Receives the outcome after the mobile-service step or a failure.
		this.delegate.authenticationComplete(this, authenticationResponse);
	}

	private CredentialsAuthenticationDelegate createUAADelegate() {
		// Passes this object, not the inner authentication, to the outer delegate's UI callback.
		return new CredentialsAuthenticationDelegate(){

			@Override
			public void showAuthenticationUI(CredentialAuthentication explicitAuthentication) {
				PMCredentialsAuthentication.this.showDelegatesAuthenticationUI();

			}

			@Override
			public void authenticationComplete(
                    CredentialAuthentication explicitAuthentication,
					AuthenticationResponse authenticationResponse) {
				PMCredentialsAuthentication.this.uaaAuthenticationComplete(authenticationResponse);
			}

		};
	}

	private void showDelegatesAuthenticationUI() {
		this.delegate.showAuthenticationUI(this);
	}

	private void uaaAuthenticationComplete(AuthenticationResponse authenticationResponse) {
		// The inner reference is not cleared, so the next attempt reuses it.
		super.doMobileServiceAuthentication(authenticationResponse);
	}

}
