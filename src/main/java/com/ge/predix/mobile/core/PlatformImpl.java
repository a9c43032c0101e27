/*
 * Holds the platform services named in Platform in a single process-wide object, built lazily by
 * getInstance and filled in through setters by whatever code sets up the SDK. Most getters just
 * return what was set, so they return null until then; the notification registrar and sender come
 * from the default NotificationBus instead. cleanup tears the services down and drops the
 * instance, so the next getInstance call starts empty.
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
public class PlatformImpl implements Platform {

    /**
     * volatile lets the unsynchronized first check in getInstance see a fully built object;
     * cleanup sets this back to null.
     */
    private volatile static PlatformImpl instance = null;

    private PlatformContext context;

    private WindowView windowView;

    private CookieStorage cookieStorage;

    private PredixConnectionManager predixConnectionManager;

    private DBManager dbManager;

    private PredixLocalNotificationManager localNotificationManager;

    private AuthenticationManager authenticationManager;
    
    private URLStreamProtocolHandlerFactory urlStreamProtocolHandlerFactory;

    private PlatformImpl() {
    }

    /**
     * Double-checked locking: the lock is taken only while instance is null, and the second check
     * stops two threads that both saw null from each building an object.
     */
    public static PlatformImpl getInstance() {

        if (instance == null) {
            synchronized (PlatformImpl.class) {
                if (instance == null) {
                    instance = new PlatformImpl();
                }
            }
        }
        return instance;
    }

    public void loadURL(final String fullpath, final Map postData) {
        // Without a window view the load is silently dropped; nothing is kept for a view set
        // later.
        if (windowView == null) {
            return;
        }
        windowView.loadURL(fullpath, postData);
    }

    @Override
    public PlatformContext context() {
        return context;
    }

    @Override
    public WindowView windowView() {
        return windowView;
    }

    public void setContext(PlatformContext context) {
        this.context = context;
    }

    public void setWindowView(WindowView windowView) {
        this.windowView = windowView;
    }

    void setCookieStorage(CookieStorage cookieStorage) {
        this.cookieStorage = cookieStorage;
    }

    @Override
    public CookieStorage getCookieStorage() {
        return cookieStorage;
    }

    @Override
    public PredixConnectionManager connectionManager() {
        return predixConnectionManager;
    }

    public void setPredixConnectionManager(PredixConnectionManager predixConnectionManager) {
        this.predixConnectionManager = predixConnectionManager;
    }

    @Override
    public void loadURL(final String fullpath) {
        loadURL(fullpath, null);
    }

    @Override
    public void showAlert(final String message, String type, String title) {
        if (windowView == null) {
            return;
        }
        windowView.showDialog(message, type, title);
    }

    @Override
    public CustomSchemeHandler getCustomSchemeHandler() {
        // Unlike loadURL and showAlert, this does not check windowView, so it needs setWindowView
        // to have been called with a non-null view first.
        return windowView.customSchemeHandler();
    }

    @Override
    public DBManager getDbManager() {
        return dbManager;
    }

    public void setDbManager(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    @Override
    public NotificationRegistrar getNotificationRegistrar() {
        // Registrar and sender both return the same default NotificationBus object.
        return NotificationBus.defaultInstance();
    }

    @Override
    public NotificationSender getNotificationSender() {
        return NotificationBus.defaultInstance();
    }

    @Override
    public PredixLocalNotificationManager LocalNotificationManager() {
        return localNotificationManager;
    }

    public void setLocalNotificationManager(PredixLocalNotificationManager localNotificationManager) {
        this.localNotificationManager = localNotificationManager;
    }

    PredixLocalNotificationManager getLocalNotificationManager() {
        return localNotificationManager;
    }

    AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }
    
    public void setUrlStreamProtocolHandlerFactory(URLStreamProtocolHandlerFactory urlStreamProtocolHandlerFactory) {
        this.urlStreamProtocolHandlerFactory = urlStreamProtocolHandlerFactory;
        // Every call also hands the factory to URLProtocolHandler.registerSelf, including the null
        // that cleanup passes.
        URLProtocolHandler.registerSelf(urlStreamProtocolHandlerFactory);
    }
    
    @Override
    public URLStreamProtocolHandlerFactory getUrlStreamProtocolHandlerFactory() {
    	return urlStreamProtocolHandlerFactory;
    }
    
    @Override
    public File getFilesDirectory() {
    	// The context's own files directory is preferred; the fixed relative path below is used
    	// only while no context is set, such as after cleanup.
    	PlatformContext context = context();
    	if (context != null) {
    		return context.getFilesDir();
    	}
    	
    	return new File("data/data/com.couchbase.lite/files");
    }

    public void cleanup() {
        // Only the authentication manager gets its own cleanup call; every other service is just
        // dereferenced by the setters below.
        if (null != authenticationManager) {
            authenticationManager.cleanup();
        }
        setAuthenticationManager(null);
        setContext(null);
        setCookieStorage(null);
        setDbManager(null);
        setLocalNotificationManager(null);
        setPredixConnectionManager(null);
        setUrlStreamProtocolHandlerFactory(null);
        setWindowView(null);
        // Clearing instance last means a getInstance call after cleanup builds a fresh, empty
        // PlatformImpl, while code still holding the old reference sees every field null.
        instance = null;
    }
}
