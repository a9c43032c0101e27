/*
 * Runs the SDK lifecycle around a boot service reached through the service router. start injects
 * this manager's dependencies through the Dagger graph, compares the configured server endpoint
 * with the one cached from the previous run, registers BootService and posts /boot/start. The
 * response callback moves state to STARTED, or back to IDLE with an error page. stop tears down
 * listeners and services synchronously. While running, a subscribed preferences listener reacts to
 * an endpoint change by posting /boot/stop, then running the injected value-change action, caching
 * the new endpoint, reloading configuration and posting /boot/start again.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.notifications.PreferencesChangedNotification;
import com.ge.predix.mobile.exceptions.InitializationException;
import com.ge.predix.mobile.exceptions.ServiceRouterInternalErrorException;
import com.ge.predix.mobile.logging.DefaultLogger;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.PMAPIResponseHandler;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.network.URLRequest;
import com.ge.predix.mobile.network.URLResponse;
import com.ge.predix.mobile.platform.CookieStorage;
import com.ge.predix.mobile.platform.Logger;
import com.ge.predix.mobile.platform.NotificationRegistrar;
import com.ge.predix.mobile.platform.NotificationSender;
import com.ge.predix.mobile.platform.PredixConstants;
import com.ge.predix.mobile.serviceFoundation.ServiceRouter;
import com.ge.predix.mobile.util.ConfigurationFileManager;
import com.ge.predix.mobile.util.SecureStorageRequirements;
import com.ge.predix.mobile.util.URLUtil;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class controls certain aspects of the PMM environment.
 */
@Singleton
public final class MobileManager{

  @Inject
  ReachabilityManager networkReachabilityManager;

  @Inject
  ConfigurationPreferences configurationPreferences;
  
  /**
   * Starts as the PlatformImpl singleton, so getNotificationSender and getNotificationRegistrar
   * work before injection; injection replaces it with the graph's Platform.
   */
  @Inject
  Platform platform = PlatformImpl.getInstance();

  @Inject
  ServiceRouter serviceRouter;

  @Inject
  Set<Class> coreServicesList;

  @Inject
  PredixConnectionManager predixConnectionManager;
  
  @Inject
  SecureStorageRequirements secureStorageRequirements;

  @Inject
  PredixLocalNotificationManager localNotificationManager;

  @Inject
  CookieStorage cookieStorage;

  @Inject
  SecureStorage secureStorage;

  @Inject
  MemoryUsageCheckManager memoryManager;

  /**
   * Handed to PredixSDKLogger in initialize, so a logger set through setLogger only takes effect
   * on the next initialize.
   */
  Logger logger = new DefaultLogger();

  /**
   * viewInterface and authenticationManager are not injected. The host sets them before start,
   * because initialize passes both to the injector and may derive the authentication manager from
   * the view interface's auth handler.
   */
  ViewInterface viewInterface;

  AuthenticationManager authenticationManager;
  
  @Inject
  ConfigurationFileManager internalConfigCache;

  /**
   * Key under which the endpoint used by the last run is stored in internalConfigCache, for
   * comparison on the next startup.
   */
  private static final String LAST_LOADED_ENDPOINT_KEY = "previous_server_endpoint";


  private static MobileManager instance;

  Map<String, Object> pmAppDocumentCache;

  /**
   * The first call creates the instance, but nothing here injects it; its fields are filled only
   * when start runs initialize. cleanup clears the static, so the next call builds a new manager.
   */
  public static MobileManager instance() {
    if (instance == null) {
      instance = new MobileManager();
    }
    return instance;
  }

  /**
   * Sets the {@link ViewInterface} for the mobile manager
   * @param viewInterface {ViewInterface} The default view interface to set.
   */
  public void setViewInterface(ViewInterface viewInterface) {
    this.viewInterface = viewInterface;
  }
  
  /**
   * Sets the authentication manager to use
   */
  public void setAuthenticationManager(AuthenticationManager authenticationManager){
    this.authenticationManager = authenticationManager;
  }

  /**
   * Used by instance() and by the inject adapter's get, and each call creates its own
   * DaggerGraphManager.
   */
  public MobileManager() {
    this(new DaggerGraphManager()); // default is daggerGraph
  }

  MobileManager(DaggerGraphManager injector) {
    setDaggerGraphManager(injector);
  }

  /**
   * The graph manager is read by initialize, and cleanup sets it to null.
   */
  void setDaggerGraphManager(DaggerGraphManager daggerGraphManager) {
    this.injector = daggerGraphManager;
  }

  void setCookieStorage(CookieStorage cookieStorage) {
    this.cookieStorage = cookieStorage;
  }

  void setLogger(Logger logger) {
    this.logger = logger;
  }

  void initialize() {
    injector.updateViewInterface(viewInterface);
    if(this.authenticationManager == null && this.viewInterface != null && this.viewInterface.getAuthHandler() != null){
      // This allows for the migration of older codebase.
      this.authenticationManager = new AuthenticationManager(injector, new LegacyAuthentication(this.viewInterface.getAuthHandler()));
    }
    
    injector.updateAuthenticationManager(this.authenticationManager);
    injector.injectWithApplicationGraph(this);
    
    
    PlatformImpl.getInstance().setCookieStorage(this.cookieStorage);
    // Registers this manager's @Subscribe method, so PreferencesChangedNotification events reach
    // listenForServerEndpointChangeActivity.
    PlatformImpl.getInstance().getNotificationRegistrar().registerListener(this);
    PredixSDKLogger.setLogger(logger);
    // Published before conditionallyTakeAction(), which loads the configuration and reads
    // preferences through this provider.
    PredixMobileConfiguration.ConfigurationPreferencesProvider = configurationPreferences;
    conditionallyTakeAction();
    PlatformImpl.getInstance().setPredixConnectionManager(predixConnectionManager);
    // A manager the host set on the platform before start is kept, as providesPlatform does.
    if (PlatformImpl.getInstance().getLocalNotificationManager() == null) {
      PlatformImpl.getInstance().setLocalNotificationManager(localNotificationManager);
    }
    // stop undoes this with stopNotificationsCapture.
    NotifyServiceManager.controller.startNotificationsCapture();
  }

  /** IF the application has the configuration endpoint value changed,
   *  take the action based on value
   */
  private void conditionallyTakeAction(){
    // Runs at every startup. Example: the cache holds endpoint A and the configuration now gives
    // B, so the value-change action runs and B is saved. On a first run the cache read returns
    // null, no action runs, and the current endpoint is simply saved. An IOException is logged,
    // and the endpoint is still saved.
    PredixMobileConfiguration.loadConfiguration();
    String currentServerEndpoint = PredixMobileConfiguration.getServerEndpoint();
    try {
      if (!internalConfigCache.exists()) {
        internalConfigCache.create();
      }
      String lastLoadedEndpoint = internalConfigCache.read(LAST_LOADED_ENDPOINT_KEY);
      // Compared with plain equals, while the preferences listener compares with
      // URLUtil.urlsAreEqual.
      if (lastLoadedEndpoint != null && !currentServerEndpoint.equals(lastLoadedEndpoint)) {
        // value has changed to trigger the action
        onValueChangeAction.action();
      }
    } catch (IOException e) {
      PredixSDKLogger.error(getClass().getName(), e.getLocalizedMessage(), e);
    }

    // Save the current value
    setLastLoadedEndpoint(currentServerEndpoint);
  }

  /**
   * Acts only when the endpoint in preferences differs from the loaded configuration and both
   * BootService and DBService are registered. Once stop has unregistered the services, endpoint
   * changes are ignored until start registers BootService again.
   */
  @Subscribe
  public void listenForServerEndpointChangeActivity(PreferencesChangedNotification notification) {
    final String serverEndpointKey = PredixMobileConfiguration.serverEndpointConfigKey;
    final String previousEndpoint = PredixMobileConfiguration.getServerEndpoint();
    final String currentEndpoint = configurationPreferences.getPreference(serverEndpointKey).toString();

    if (!URLUtil.urlsAreEqual(previousEndpoint, currentEndpoint)) {
      if (serviceRouter.serviceIsRegistered(BootService.class) && serviceRouter.serviceIsRegistered(DBService.class)) {

                performEndpointChangedAction(currentEndpoint);
      }
    }
  }

  /**
   * Boot is stopped first, and the Runnable runs only when /boot/stop answers HTTP OK. A failed
   * stop shows the error page and leaves the old endpoint cached. The restart calls
   * startBootService directly rather than start, so state is set only by the boot response
   * callback.
   */
  private void performEndpointChangedAction(final String currentEndpoint){
      Runnable onComplete = new Runnable() {
        @Override
        public void run() {
          onValueChangeAction.action();
          setLastLoadedEndpoint(currentEndpoint);
          // Reads the changed endpoint into the configuration, so boot starts against it.
          PredixMobileConfiguration.loadConfiguration();
          // Restart the application
          try {
            startBootService();
          } catch (MalformedURLException e) {
            PredixSDKLogger.error(this, "Could not restart. URL exception.", e);
          } catch (ServiceRouterInternalErrorException e) {
            PredixSDKLogger.error(this, "Could not restart. Error in Service Router.", e);
          }
        }
      };

      try {
          stopBootService(onComplete);
            
      } catch (MalformedURLException e) {
          PredixSDKLogger.error(this, "Could not restart. URL exception.", e);
      } catch (ServiceRouterInternalErrorException e) {
          PredixSDKLogger.error(this, "Could not restart. Error in Service Router.", e);
      }
  }

  /**
   * Creates the cache if it is missing. A write failure is only logged, so the next startup
   * compares against whatever value was stored before.
   */
  private void setLastLoadedEndpoint(String newEndpoint){
    try {
      if (!internalConfigCache.exists()) {
        internalConfigCache.create();
      }
      internalConfigCache.write(LAST_LOADED_ENDPOINT_KEY, newEndpoint);
    } catch (IOException e) {
      PredixSDKLogger.error(getClass().getName(), e.getLocalizedMessage(), e);
    }
  }

  /**
   * Posts to /boot/stop through the service router and leaves state unchanged. Example: a 500
   * response with body X shows the error page with the message 500 :Error while PM boot: X.
   */
  private void stopBootService(final Runnable onComplete) throws MalformedURLException,
  ServiceRouterInternalErrorException {

    PredixSDKLogger.trace("MobileManager: Calling boot service now.");

    final ServiceSession serviceSession =
        new ServiceSession(new URLRequest(PredixConstants.Services.baseURL() + "/boot/stop",
            "POST"), new URLResponse(), new PMAPIResponseHandler() {
              @SuppressWarnings("synthetic-access")
              @Override
              public void requestComplete(URLResponse urlResponse) {
                if (urlResponse.statusCode() == PredixConstants.HTTP.OK) {
                  // call the callback method
                  PredixSDKLogger.trace("MobileManager: BootService restart completed.");
                  onComplete.run();         
                } else {
                  PredixSDKLogger.error(this, "!!!MobileManager: BootService restart responded with error code: " + urlResponse.statusCode());
                  String errorMessage = urlResponse.statusCode() +" :Error while PM boot: "+ urlResponse.body();
                  showErrorPage(errorMessage);
                }
              }
              
              @Override
              public void responseReturn(URLResponse response){
                  // NOOP
              }
            
            });

    this.serviceRouter.processRequest(serviceSession);
  }
  
  public void wipeDeviceData(WipeDeviceDataCallback callback){
      // The injected action does the actual wiping. This class only supplies its cookie storage
      // and the caller's callback, and first drops the connectivity status cached while the
      // wiped cookies still signed the user in.
      this.predixConnectionManager.clearCache();
      this.onWipeDeviceDataAction.action(this.cookieStorage, callback);
      
  }

  /** Starts the manager and the boot service */
  public void start() throws InitializationException {
    // Only IDLE goes on to start. STOPPING is rejected with an exception, and INITIALIZING or
    // STARTED is a no-op with a warning.
    if (state == PMMState.STOPPING) {
      throw new InitializationException("MobileManager: In the middle of system starting up or shutting down."
          + "  Please check the manager state and try again once idle.");
    }

    if (state == PMMState.INITIALIZING || state == PMMState.STARTED) {
      PredixSDKLogger.warning("Mobile Manger start called while it is already started!");
      return;
    }

    // initialize runs before state becomes INITIALIZING, so an exception thrown from it leaves the
    // state IDLE.
    initialize();
    
    PredixSDKLogger.trace("MobileManager: starting Predix sdk...");
    state = PMMState.INITIALIZING;
    // Registered again on every start because stop unregisters every service.
    registerBootService();

    // Start the system.
    this.networkReachabilityManager.startListening();
    this.memoryManager.startMemChecker(true);
    try {
      // The request is asynchronous: start returns with state INITIALIZING, and the response
      // callback later sets STARTED or IDLE.
      startBootService();
    } catch (MalformedURLException e) {
      // Checked failures from building or routing the boot request are rethrown unchecked, with
      // the state back at IDLE, so start() can be called again.
      state = PMMState.IDLE;
      throw new RuntimeException(
          "Can't start the boot service do to an internal error!",
          e);
    } catch (ServiceRouterInternalErrorException e) {
      state = PMMState.IDLE;
      throw new RuntimeException(
          "Can't start the boot service do to an internal error!",
          e);
    }
  }

  /**
   * On HTTP OK the state becomes STARTED. A body of exactly Authentication was cancelled. sets
   * IDLE without an error page. Any other response sets IDLE and shows the error page with the
   * status code and body.
   */
  private void  startBootService() throws MalformedURLException, ServiceRouterInternalErrorException{
    PredixSDKLogger.trace("MobileManager: Calling boot service now.");

    final ServiceSession serviceSession =
        new ServiceSession(new URLRequest(PredixConstants.Services.baseURL() + "/boot/start",
            "POST"), new URLResponse(), new PMAPIResponseHandler() {
          @SuppressWarnings("synthetic-access")
          @Override
          public void requestComplete(URLResponse urlResponse) {
            if (urlResponse.statusCode() == PredixConstants.HTTP.OK) {
              state = PMMState.STARTED;
              PredixSDKLogger.trace("MobileManager: start completed.");
            } else if (urlResponse.body() != null && urlResponse.body().equals("Authentication was cancelled.")) {
              state = PMMState.IDLE;
              PredixSDKLogger.trace("MobileManager: authentication cancelled... waiting for reboot.");
            } 
            else {
              state = PMMState.IDLE;
              PredixSDKLogger.error(this,"!!!MobileManager: start responded with error code: " + urlResponse.statusCode());
              String errorMessage = urlResponse.statusCode() +" :Error while PM boot: "+ urlResponse.body();
              showErrorPage(errorMessage);
            }
          }
          
          @Override
          public void responseReturn(URLResponse response){
              // NOOP
          }
          
        });


    this.serviceRouter.processRequest(serviceSession);
  }
  
  /**
   * The message is URL-encoded into the query string, spaces as %20, which the router decodes.
   */
  private void showErrorPage(String errorMessage){
    PredixSDKLogger.debug(this, "about to show serious error page now.");
    
    URLRequest urlRequest;
    try {
      // Example: URLEncoder turns 500 :Error into 500+%3AError, and the replace makes it
      // 500%20%3AError. An encoding or URL failure is logged and no page is shown.
      urlRequest = new URLRequest(
          PredixConstants.Services.baseURL() +
          "/window" +
          "/showseriouserrorpage" +
          "?e=" +
          URLEncoder.encode(errorMessage, "UTF-8").replace("+", "%20"),
          "POST");
    } catch (IOException ex) {
      PredixSDKLogger.error(this, "Invalid url, unable to show error page.", ex);
      return;
    }
    
    // Both callbacks ignore the reply, so nothing follows whether or not the page opens.
    ServiceSession serviceSession = new ServiceSession(urlRequest, new URLResponse(),new PMAPIResponseHandler(){
      @Override
      public void responseReturn(URLResponse response){
          // NOOP
      }
      @Override
      public void requestComplete(URLResponse urlResponse) {
          // NOOP
      }
    });
       
    this.serviceRouter.processRequest(serviceSession);
  }

  public ServiceRouter getServiceRouter(){
    return this.serviceRouter;
  }

  public NotificationSender getNotificationSender(){
    return this.platform.getNotificationSender();
  }

  public NotificationRegistrar getNotificationRegistrar(){
    return this.platform.getNotificationRegistrar();
  }

  /** Starts the process of shutting down */
  public void stop() throws InitializationException {
    // stop is rejected while INITIALIZING, which includes the time the boot response is pending,
    // and STOPPING or IDLE is a no-op. From STARTED the teardown runs synchronously and ends in
    // IDLE without posting /boot/stop.
    if (state == PMMState.INITIALIZING) {
      throw new InitializationException("MobileManager: In the middle of system starting up.  "
          + "Please check the manager state and try again once idle.");
    }

    if (state == PMMState.STOPPING || state == PMMState.IDLE) {
      PredixSDKLogger.warning("Mobile Manger stop called while it is already stopping or idle!");
      return;
    }

    state = PMMState.STOPPING;

    // Do the stopping process
    this.networkReachabilityManager.stopListening();
    this.memoryManager.stopMemChecker();
    NotifyServiceManager.controller.stopNotificationsCapture();
    // BootService is removed too, so the endpoint-change listener's registration check fails until
    // the next start registers it again.
    this.serviceRouter.unregisterAllServices();
    state = PMMState.IDLE;
    PredixSDKLogger.trace("MobileManager: PredixMobileManager stopped.");
  }

  private void registerBootService() {
    this.serviceRouter.registerService(BootService.class);
  }

  /**
   * Closes and cleans up the default Couchbase manager and the platform, then drops references and
   * clears the static instance, so instance() builds a new manager next time.
   */
  public void cleanup() {
    PredixSDKLogger.debug(this, "cleanup....");
    PredixCouchbaseManager.defaultInstance().close(null);
    PredixCouchbaseManager.defaultInstance().cleanup();
    PlatformImpl.getInstance().cleanup();
    this.viewInterface = null;
    this.injector = null;
    this.configurationPreferences = null;
    this.cookieStorage = null;
    this.coreServicesList = null;
    this.internalConfigCache = null;
    this.localNotificationManager = null;
    this.networkReachabilityManager = null;
    this.predixConnectionManager = null;
    this.secureStorageRequirements = null;
    this.serviceRouter = null;
    MobileManager.instance = null;
  }

  /**
   * State changes inside asynchronous boot callbacks, so a value read right after start returns
   * may still be INITIALIZING.
   */
  public PMMState getState(){
    return this.state;
  }

  /**
   * Transitions: start moves IDLE to INITIALIZING, the boot response moves it to STARTED or back
   * to IDLE, and stop moves STARTED through STOPPING to IDLE.
   */
  public enum PMMState{
    IDLE,
    INITIALIZING,
    STARTED,
    STOPPING
  }

  //Dagger 
  private DaggerGraphManager injector;
  private PMMState state = PMMState.IDLE;

  
  /**
   * When the configuration value changes in preferences configuration file, take this action.
   */
  public interface OnValueChangeAction {
    /**
     * Invoked at startup when the cached endpoint differs from the configured one, and after a
     * successful /boot/stop when preferences change the endpoint.
     */
    public void action();
  }

  @Inject
  OnValueChangeAction onValueChangeAction;

  /**
   * When you want to wipe out the data on the device.
   */
  public interface OnWipeDeviceDataAction {
    /**
     * Receives this manager's cookie storage and the caller's callback from wipeDeviceData.
     */
    public void action(CookieStorage cookieStorage, WipeDeviceDataCallback callback);
  }

  @Inject
  OnWipeDeviceDataAction onWipeDeviceDataAction;

  /**
   * Only adds a debug log entry when the object is collected.
   */
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    PredixSDKLogger.debug(this, "finalize....");

  }

}
