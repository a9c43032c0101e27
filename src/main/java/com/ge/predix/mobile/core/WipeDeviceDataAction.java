package com.ge.predix.mobile.core;

import com.ge.predix.mobile.platform.CookieStorage;

import java.io.File;

/**
 * Wipes what is stored on the device: the data removed on a server change, and the cookies.
 */
class WipeDeviceDataAction implements MobileManager.OnWipeDeviceDataAction {

    private final File filesDir;

    WipeDeviceDataAction(File filesDir) {
        this.filesDir = filesDir;
    }

    @Override
    public void action(CookieStorage cookieStorage, WipeDeviceDataCallback callback) {
        // Stored data is removed first. Only this result reaches the callback, so the cookie wipe
        // does not affect success.
        boolean success = ServerEndpointChangedAction.removeStoredData(filesDir);
        // CookieStorage can only clear session cookies; the persistent ones go through the store.
        if (cookieStorage instanceof HTTPCookieStorage) {
            ((HTTPCookieStorage) cookieStorage).cookieManager.getCookieStore().removeAll();
        } else {
            cookieStorage.clearSessionCookies();
        }
        callback.onComplete(success);
    }
}
