package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.OfflineCredentialsAuthenticationDelegate;

/**
 * An offline authenticator that leaves all user interaction to its delegate.
 */
public class OfflineCredentialsAuthenticator extends OfflineAuthenticator implements OfflineCredentialReceiver {

    /**
     * Never null after construction; the constructor rejects null.
     */
    private OfflineCredentialsAuthenticationDelegate delegate;

    /**
     * Create an offline authenticator without any prebuilt UI elements to prompt the user.
     *  The delegate provides all the necessary functionality for such user interaction via its callbacks.
     *
     * @param delegate containing logic and native UI to prompt for a password/username
     *                 combination or set a new password/token for use offline.
     * @throws java.lang.NullPointerException
     */
    public OfflineCredentialsAuthenticator(OfflineCredentialsAuthenticationDelegate delegate) {
        if(delegate == null) {
            throw new NullPointerException("Delegate can not be null!");
        }
        this.delegate = delegate;
    }


    public OfflineCredentialsAuthenticationDelegate getDelegate() {
        return delegate;
    }

    /**
     * allows the user to set up a new password.
     */
    @Override
    void setupCredential() {
        // All prompting is left to the delegate, which answers through the
        // OfflineCredentialReceiver methods on this object.
        delegate.showSetupUI(this);
    }

    /**
     * Authenticates the user offline.
     */
    @Override
    void authenticate() {
        delegate.showAuthenticationUI(this);
    }

    /**
     * prompts the user to update their password offline.
     */
    @Override
    void changeCredential() {
        delegate.showChangeCredentialsUI(this);
    }

    @Override
    void authenticationComplete(OfflineAuthenticationResponse authenticationResponse) {
        // Called synchronously from within verifyCredential, so the delegate hears the result
        // before verifyCredential returns.
        delegate.authenticationComplete(this, authenticationResponse);
        if (responseListener != null) {
            responseListener.receiveAuthenticationResponse(authenticationResponse);
        }
    }

    @Override
    public boolean verifyCredential(String password) {
        // No token check here, unlike the browser authenticator; any holder of this object can
        // submit credentials.
        return super.receiveOfflineCredential(password);
    }

    /**
     * Verification is not done
     * asynchronously and the result is returned immediately to the caller.
     * @see OfflineCredentialReceiver#changeCredential(String, String)
     *
     * @param oldPassword the current password.
     * @param newPassword the new password.
     * @return true if the password was changed, false if not.
     */
    @Override
    public boolean changeCredential(String oldPassword, String newPassword) {
        return super.changeOfflineCredentialForLastUser(oldPassword,newPassword);
    }

    /**
     * Accepts the password for the last user given.   A mechanism for
     * new password prompt would call this method upon completion.
     * Verification is not done
     * asynchronously and the result is returned immediately to the caller.
     *
     * @param password
     *            The password entered.
     * @return true if the password was set, false if not.
     */
    @Override
    public boolean createCredential(String password){
        return super.createOfflineCredentialForLastUser(password);
    }
}
