/*
 * Builds the authentication objects the SDK uses: online credential or browser sign-in, offline
 * sign-in, UAA variants and token authentication. The paired createOnlineAuthentication and
 * createOfflineAuthentication overloads pick the implementation from the delegate's type, so a
 * credentials delegate yields a credential-based object and a browser delegate a browser-based
 * one. Both offline variants return the same OfflineAuthentication type, differing only in the
 * authenticator wrapped inside. The factory keeps no state and each call returns a new object, and
 * its constructor is marked for injection.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.CredentialAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.CredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineBrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineCredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.PMAuthenticationConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

class AuthenticationFactory {

    @Inject
    public AuthenticationFactory() { }

    /**
     * Overloads are resolved at compile time, so the declared type of the delegate argument, not
     * its runtime class, decides which implementation is built.
     */
    PMBaseAuthentication createOnlineAuthentication(PMAuthenticationConfiguration configuration,
            CredentialsAuthenticationDelegate delegate) {
        return createPMExplicitAuthentication(configuration, delegate);
    }

    PMBaseAuthentication createOnlineAuthentication(PMAuthenticationConfiguration configuration,
            BrowserAuthenticationDelegate delegate) {
        return createPMBrowserAuthentication(configuration, delegate);
    }

    OfflineAuthentication createOfflineAuthentication(OfflineCredentialsAuthenticationDelegate delegate) {
        return createOfflineExplicitAuthentication(delegate);
    }

    OfflineAuthentication createOfflineAuthentication(OfflineBrowserAuthenticationDelegate delegate) {
        return createOfflineBrowserAuthentication(delegate);
    }

    UAABrowserAuthentication createUAABrowserAuthentication(UAAConfiguration uaaConfiguration,
            BrowserAuthenticationDelegate delegate) {
        return new UAABrowserAuthentication(uaaConfiguration, delegate);
    }

    CredentialAuthentication createUAACredentialsAuthentication(UAAConfiguration uaaConfiguration,
            CredentialsAuthenticationDelegate uaaDelegate) {
        return new UAACredentialsAuthentication(uaaConfiguration, uaaDelegate);
    }

    private PMCredentialsAuthentication createPMExplicitAuthentication(
            PMAuthenticationConfiguration configuration, CredentialsAuthenticationDelegate delegate) {
        return new PMCredentialsAuthentication(configuration, delegate);
    }

    private PMBrowserAuthentication createPMBrowserAuthentication(PMAuthenticationConfiguration configuration,
            BrowserAuthenticationDelegate delegate) {
        return new PMBrowserAuthentication(configuration, delegate);
    }

    /**
     * The credentials delegate is wrapped in an OfflineCredentialsAuthenticator before being
     * handed to OfflineAuthentication, which does the sign-in through that authenticator.
     */
    private OfflineAuthentication createOfflineExplicitAuthentication(OfflineCredentialsAuthenticationDelegate
            delegate) {
        return new OfflineAuthentication(new OfflineCredentialsAuthenticator(delegate));
    }
    private OfflineAuthentication createOfflineBrowserAuthentication(OfflineBrowserAuthenticationDelegate delegate) {
        return new OfflineAuthentication(new OfflineBrowserAuthenticator(delegate));
    }

    /**
     * A URISyntaxException from building the default configuration is rethrown unchecked with the
     * original as its cause. Callers need no try block, but a bad configuration fails at this call
     * instead of being returned.
     */
    PMAuthenticationConfiguration defaultConfiguration() {
        try {
            return PMAuthenticationConfiguration.defaultConfiguration();
        } catch (URISyntaxException e) {
            throw new RuntimeException("Host is not yet configured!  " +
                    "You must set a valid host before you can create a manager", e);
        }
    }

    /**
     * The host, token type and token are passed unchanged to PMTokenAuthentication, with no
     * checking here.
     */
    PMTokenAuthentication createTokenAuthentication(URI predixHost, String tokenType, String token) {
        return new PMTokenAuthentication(predixHost, tokenType, token);
    }
}
