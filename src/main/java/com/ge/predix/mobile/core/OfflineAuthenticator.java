package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.OfflineMode;

/**
 * The superclass for all offline authenticators.
 *
 */
abstract class OfflineAuthenticator {

    /**
     * Set only by initialize; every credential helper below dereferences it, so initialize must
     * run before any of them.
     */
    private OfflineTokenManager offlineTokenManager;

    /**
     * Hears every result the subclasses pass to the app's delegate; OfflineAuthentication sets it,
     * so the results also reach the AuthenticationManager.
     */
    AuthenticationResponseListener responseListener;

    abstract void setupCredential();

    abstract void authenticate();

    abstract void changeCredential();

    abstract void authenticationComplete(OfflineAuthenticationResponse authenticationResponse);

    void initialize(OfflineTokenManager offlineTokenManager) {
        this.offlineTokenManager = offlineTokenManager;
    }

    /**
     * Any IllegalStateException from the token manager (no online user, or a password already
     * stored) propagates to the caller.
     */
    protected boolean createOfflineCredentialForLastUser(String password) {
        boolean result = offlineTokenManager.createOfflineToken(password);
        // Reported like receiveOfflineCredential's result, so a waiting setup request completes.
        authenticationComplete(new OfflineAuthenticationResponse(result ? AuthenticationStatus.success : AuthenticationStatus.failure,
                result ? "Offline authentication configured" : "Offline authentication configuration failed", OfflineMode.Setup));
        return result;
    }

    protected boolean changeOfflineCredentialForLastUser(String oldPassword, String newPassword) {
        boolean result = offlineTokenManager.changeOfflineToken(oldPassword,newPassword);
        authenticationComplete(new OfflineAuthenticationResponse(result ? AuthenticationStatus.success : AuthenticationStatus.failure,
                result ? "Offline authentication configured update success" : "Offline authentication configuration update failed",
                OfflineMode.Update));
        return result;
    }

    /**
     * Validates against the cached user's stored token and always reports the outcome through
     * authenticationComplete before returning it, tagged with OfflineMode.Authenticate.
     */
    protected boolean receiveOfflineCredential(String password) {
        boolean result = offlineTokenManager.validateOfflineToken(password);

        if(result) {
            authenticationComplete(new OfflineAuthenticationResponse(
                    AuthenticationStatus.success, "User Authenticated offline", OfflineMode.Authenticate));
        } else {
            authenticationComplete(new OfflineAuthenticationResponse(
                    AuthenticationStatus.failure, "User LegacyAuthenticationInterface failed", OfflineMode.Authenticate));
        }
        return result;
    }

    /**
     * Returns a response describing the authentication failure reason and failure code.
     * @param code the failure code for the authentication request.
     * @param statusMessage the failure reason in detail.
     */
    protected void failAuthentication(AuthenticationStatus code, String statusMessage) {
        // Failures raised here carry OfflineMode.None, unlike the success or failure reported by
        // receiveOfflineCredential.
        authenticationComplete(new OfflineAuthenticationResponse(
                code,statusMessage, OfflineMode.None));
    }
/**
 * Returns the username associated with any offline credentials.
 * this method should only be called when there is a user setup.
 */
    protected String getUsername() {
        return offlineTokenManager.getUserName();
    }

    /**
     * Resets the offline credentials of the last user that logged in online.
     * @see OfflineTokenManager#resetOfflineCredentials()
     */
    boolean resetOfflineCredentials() {
        return offlineTokenManager.resetOfflineCredentials();
    }
}
