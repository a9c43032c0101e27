/*
 * Interface through which the SDK core reaches platform services: page loading and alerts in a
 * window view, the platform context, cookie storage, connectivity, the database, notifications, a
 * URL protocol handler factory and a files directory.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.platform.CookieStorage;
import com.ge.predix.mobile.platform.CustomSchemeHandler;
import com.ge.predix.mobile.platform.NotificationRegistrar;
import com.ge.predix.mobile.platform.NotificationSender;
import com.ge.predix.mobile.platform.PlatformContext;
import com.ge.predix.mobile.platform.WindowView;

import java.io.File;
import java.util.Map;

@Deprecated
public interface Platform {

    /**
     * postData is passed as a raw Map; the implementation below hands it unchanged to the window
     * view, and the one-argument form passes null.
     */
    void loadURL(final String fullpath, final Map postData);

    void loadURL(final String fullpath);

    public void showAlert(final String message, String type, String title);

    public PlatformContext context();

    public WindowView windowView();

    CookieStorage getCookieStorage();

    public PredixConnectionManager connectionManager();

    CustomSchemeHandler getCustomSchemeHandler();

    DBManager getDbManager();

    NotificationRegistrar getNotificationRegistrar();
    
    NotificationSender getNotificationSender();
        
    public PredixLocalNotificationManager LocalNotificationManager();
    
    public URLStreamProtocolHandlerFactory getUrlStreamProtocolHandlerFactory();
    
    File getFilesDirectory();
}
