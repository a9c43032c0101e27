/*
 * Browser-based login that lazily creates, through the factory, a UAA browser authentication wired
 * to an inner delegate. The inner delegate forwards UI and URI-load requests to the outer
 * delegate, with this object as the source, and passes inner completion to the base class's
 * mobile-service step. URLs loaded by the host browser reach the inner authentication through
 * receiveRedirect. The inner reference is dropped on completion, so the next authenticate creates
 * a new one.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.PMAuthenticationConfiguration;

import java.net.URI;
import java.net.URL;

public class PMBrowserAuthentication extends PMBaseAuthentication implements
		BrowserAuthentication {

	private final BrowserAuthenticationDelegate delegate;

	/**
	 * Null until it is injected or created in executeAuthentication, and set back to null when the
	 * inner authentication completes.
	 */
	private BrowserAuthentication uaaBrowserAuthentication;

	public PMBrowserAuthentication(PMAuthenticationConfiguration configuration, BrowserAuthenticationDelegate delegate) {
		this(configuration, delegate, null);
	}

	PMBrowserAuthentication(PMAuthenticationConfiguration configuration, BrowserAuthenticationDelegate delegate, UAABrowserAuthentication uaaBrowserAuthentication) {
		this(null, configuration, delegate, uaaBrowserAuthentication);
	}

	/**
	 * A null factory keeps the base class's default one.
	 */
	PMBrowserAuthentication(AuthenticationFactory factory, PMAuthenticationConfiguration configuration, BrowserAuthenticationDelegate delegate, UAABrowserAuthentication uaaBrowserAuthentication) {
		super(configuration);

		if(delegate == null) throw new NullPointerException("The delegate can not be null!");
		if(factory != null) {
		    super.authenticationFactory = factory;
        }

		this.delegate = delegate;
		this.uaaBrowserAuthentication = uaaBrowserAuthentication;
	}

	public BrowserAuthenticationDelegate getDelegate() {
		return this.delegate;
	}

	@Override
	public boolean receiveRedirect(URL loadedURL) {
		// Gives false when there is no inner authentication, meaning the URL was not handled here.
		return this.uaaBrowserAuthentication != null && this.uaaBrowserAuthentication.receiveRedirect(loadedURL);
	}

	@Override
	public void cancelAuthentication() {
		// The inner UAA authentication is ended too, so the next attempt does not find it still in
		// progress.
		if (this.uaaBrowserAuthentication != null && this.uaaBrowserAuthentication.isAuthenticationInProgress()) {
			this.uaaBrowserAuthentication.cancelAuthentication();
		}
		super.cancelAuthentication();
	}

	@Override
	public final void executeAuthentication() {
		// An injected instance is used first; otherwise one is built from the UAA configuration
		// with the adapting delegate.
		if(this.uaaBrowserAuthentication == null){
			this.uaaBrowserAuthentication = super.authenticationFactory.createUAABrowserAuthentication(this.getUAAConfiguration(), this.createUAADelegate());
		}
		this.uaaBrowserAuthentication.authenticate();
	}

	@Override
	protected final void authenticationComplete(
			AuthenticationResponse authenticationResponse) {
		// Delivers the final outcome, after the mobile-service step, to the outer delegate.
		this.delegate.authenticationComplete(this, authenticationResponse);
	}

	/**
	 * Each callback ignores the inner BrowserAuthentication argument, and the outer delegate
	 * receives this object instead.
	 */
	private BrowserAuthenticationDelegate createUAADelegate() {
		return new BrowserAuthenticationDelegate(){

			@Override
			public void showAuthenticationUI(BrowserAuthentication browserAuthentication) {
				PMBrowserAuthentication.this.showDelegatesAuthenticationUI();
			}

			@Override
			public void loadURI(BrowserAuthentication browserAuthentication,
					URI uri) {
				PMBrowserAuthentication.this.uaaLoadURI(uri);
			}

			@Override
			public void authenticationComplete(
					BrowserAuthentication browserAuthentication,
					AuthenticationResponse authenticationResponse) {
				PMBrowserAuthentication.this.uaaAuthenticationComplete(authenticationResponse);
			}

		};
	}

	private void uaaLoadURI(URI uri) {
		this.delegate.loadURI(this, uri);
	}

	private void uaaAuthenticationComplete(AuthenticationResponse authenticationResponse) {
		// Cleared before continuing, so later redirects return false and even an injected instance
		// is replaced on the next attempt.
		this.uaaBrowserAuthentication = null;
		super.doMobileServiceAuthentication(authenticationResponse);
	}

	private void showDelegatesAuthenticationUI() {
		this.delegate.showAuthenticationUI(this);
	}

}
