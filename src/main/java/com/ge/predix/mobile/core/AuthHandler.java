package com.ge.predix.mobile.core;

/**
 * Supplied by the host application: shows the login page (or the offline page) and reports each
 * page it navigates to through the callback.
 */
public interface AuthHandler {

    /**
     * The callback hears of each page the UI navigates to, starting with url.
     */
    void showAuthenticationUI(String url, AuthHandlerCallback callback);

    void hideAuthenticationUI();
}
