/*
 * Dagger module that builds and wires the SDK's core objects: notification bus, platform, database
 * manager, connection managers, service router, preferences, secure storage, and stub defaults for
 * local notifications, assets and memory checks. Many providers combine injected arguments with
 * state held on this module (view interface, authentication manager, parent graph, reachability
 * and connection managers) and with the PlatformImpl singleton. Several platform fields are filled
 * only while still null, so values set earlier are kept. setViewInterface,
 * setAuthenticationManager and setGraph feed the providers that read those fields, which otherwise
 * return null or, for the service router, register no services. Configuration preferences collect
 * in the static PredixMobileConfiguration.ConfigurationPreferencesProvider, which is created on
 * first use and then merged into from view defaults and user settings.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.notifications.PreferencesChangedNotification;
import com.ge.predix.mobile.enums.NotificationError;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.CookieStorage;
import com.ge.predix.mobile.platform.MapConfigurationPreferences;
import com.ge.predix.mobile.platform.PMAssetsManager;
import com.ge.predix.mobile.platform.PlatformContext;
import com.ge.predix.mobile.platform.UserSettingsPreferenceManager;
import com.ge.predix.mobile.platform.WindowView;
import com.ge.predix.mobile.serviceFoundation.ServiceRouter;
import com.ge.predix.mobile.util.ConfigurationFileManager;
import com.ge.predix.mobile.util.FileUtil;
import com.ge.predix.mobile.util.SecureStorageRequirements;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.CookiePolicy;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.json.JSONObject;

/**
 * @Exclude
 * Register providers for use with dependency injector.
 * Add any providers and mobileManager must declare that it injects the object for it to be available.
 * Will auto create a constructor for a provider w/ no explicit constructor
 * So you don't need a provider to be declared here unless you either need a specific provider instance (i.e. Singleton) or
 * are going to set using a dependant injector.
 *
 */
@Module(library = true, complete = false,
		injects = {
				MobileManager.class,
				UAACredentialsAuthentication.class,
				UAABrowserAuthentication.class,
				AuthenticationManager.class,
				CachedUserManager.class,
				PredixCouchbaseManager.class }
)

public class MobileManagerModule {
	// Created lazily by providesNetworkReachabilityManager. providesConnectionTypeProvider reuses
	// it only if that provider has already run.
	private ReachabilityManager networkReachabilityManager;
	// Parent graph that providesServiceRouter extends with ServicesModule. It is set through
	// setGraph, and while it is null the router gets no service provider.
	private ObjectGraph graph;
	// Fixed file in the JVM temp directory. Every ConfigurationFileManager from
	// providesConfigCacheFile points at this same file.
	final static File cacheFile = new File(System.getProperty("java.io.tmpdir"), "cacheFile.properties");
	// Source of the window view, context and default preferences. It stays null until
	// setViewInterface receives a non-null value.
	ViewInterface                   viewInterface;
	// Returned as-is by providesAuthenticationManager, so injection yields null until
	// setAuthenticationManager has been called.
	AuthenticationManager           authenticationManager;
	private I18nHandler             i18nHandler;
	private HTTPCookieStorage       httpCookieStorage;
	// Built once by providesPredixConnectionManager and kept here so that setAuthenticationManager
	// can update it later.
	private PredixConnectionManager predixConnectionManager;

	@Provides @Singleton NotificationBus providesNotificationBus() {
		// Hands out the bus's shared default instance instead of building a new one.
		return NotificationBus.defaultInstance();
	}
    
	@Provides public AuthenticationManager providesAuthenticationManager() {
		return authenticationManager;
	}

	@Provides
    CachedUserManager providesCachedUserManager() {
    // The files directory is read from PlatformImpl on each call rather than injected.
    return new CachedUserManager(PlatformImpl.getInstance().getFilesDirectory());
}

	@Provides public AuthenticationFactory providesAuthenticationFactory() {
		return new AuthenticationFactory();
	}

	//Singleton just so doesn't get multiple instances created.
	@Provides @Singleton
	public Platform providesPlatform(
			PlatformContext context,
			WindowView windowView,
			PredixConnectionManager connectionManager,
			DBManager predixCouchbaseManager,
			AuthenticationManager authenticationManager,
			CookieStorage cookieStorage,
			URLStreamProtocolHandlerFactory urlStreamProtocolHandlerFactory
	) {
		// The platform object is process-wide. Context, URL handler factory, cookie storage and
		// local notification manager are set only when absent, so earlier values survive. Window
		// view, DB manager, authentication manager and connection manager are overwritten on every
		// call.
		PlatformImpl platform = PlatformImpl.getInstance();
		if (platform.context() == null) {
			platform.setContext(context);
		}
		platform.setWindowView(windowView);
		platform.setDbManager(predixCouchbaseManager);
		platform.setAuthenticationManager(authenticationManager);
		platform.setPredixConnectionManager(connectionManager);
		if (platform.getUrlStreamProtocolHandlerFactory() == null) {
			platform.setUrlStreamProtocolHandlerFactory(urlStreamProtocolHandlerFactory);
		}

		if (platform.getCookieStorage() == null) {
			platform.setCookieStorage(cookieStorage);
		}

		if (platform.getLocalNotificationManager() == null) {
			// for now this is just a default implementation that reports not-implemented errors.
			platform.setLocalNotificationManager(providesLocalNotificationManager());
		}

		return platform;
	}

	@Provides @Singleton
			public DBManager providersPredixCouchbaseManager(PMAssetsManager assetsManager, UserSettingsPreference preference) {
		// Assumes the shared default instance is a PredixCouchbaseManager; any other type throws
		// ClassCastException. Its fields are assigned directly, so each provision replaces the
		// shared instance's assets manager and preferences.
		PredixCouchbaseManager predixCouchbaseManager = (PredixCouchbaseManager) PredixCouchbaseManager.defaultInstance();
		predixCouchbaseManager.assetsManager = assetsManager;
		predixCouchbaseManager.preferences = preference;
		return predixCouchbaseManager;
	}

    @Provides @Singleton
    public URLStreamProtocolHandlerFactory providesURLStreamProtocolHandlerFactory(final ServiceRouter serviceRouter) {
        // Reuses a factory already set on the platform, so schemes registered elsewhere are kept.
        URLStreamProtocolHandlerFactory urlStreamProtocolHandlerFactory = PlatformImpl.getInstance().getUrlStreamProtocolHandlerFactory();
        if (urlStreamProtocolHandlerFactory == null) {
            urlStreamProtocolHandlerFactory = new URLStreamProtocolHandlerFactory();
        }
        final Map<String, SDKStreamHandler> schemes = new HashMap<String, SDKStreamHandler>(){{
            put("http", new HTTPURLStreamHandler(serviceRouter));
            put("https", new HTTPSURLStreamHandler(serviceRouter));
        }};

        for (final Map.Entry<String, SDKStreamHandler> scheme: schemes.entrySet()) {
            // Registers only schemes the factory cannot yet handle, so an existing handler is
            // never replaced. For example, if "https" is already handled, only "http" gets the
            // router-backed handler.
            if (!urlStreamProtocolHandlerFactory.canHandleScheme(scheme.getKey())) {
                urlStreamProtocolHandlerFactory.registerScheme(scheme.getKey(), new URLSchemeAllocator() {
                    @Override
                    public URLStreamHandler createStreamHandler() {
                        // Returns the handler captured from the map entry, so every call yields
                        // that same instance rather than a new handler.
                        return scheme.getValue();
                    }
                });
            }
        }
        // clear map as cleanup
        schemes.clear();
        // and return
        return urlStreamProtocolHandlerFactory;
    }


	@Provides
	public MobileManager.OnValueChangeAction providesOnValueChangeAction(PlatformContext context) {
		// Uses the context's files directory. A null context, which providesCBContext returns when
		// no view interface is set, throws NullPointerException here.
		return new ServerEndpointChangedAction(context.getFilesDir());
	}
	
	@Provides
	public MobileManager.OnWipeDeviceDataAction providesOnWipeUserDataAction(PlatformContext context) {
		// Same files-directory source as above, with the same failure on a null context.
		return new WipeDeviceDataAction(context.getFilesDir());
	}

	@Provides @Singleton
	public CookieStorage providesCookieStorage() {
		// Cookies are accepted from all servers under CookiePolicy.ACCEPT_ALL and handed to a
		// CookiePersister.
		return new HTTPCookieStorage(new CookieStoreManager(null, CookiePolicy.ACCEPT_ALL, new CookiePersister()));
	}

	@Provides
	public ConnectionFactory providesConnectionFactory() {
		return new ConnectionFactory();
	}

	@Provides @Singleton
	public ServiceRouter providesServiceRouter() {
		ServiceRouterImpl serviceRouter = new ServiceRouterImpl();
		// Without a parent graph the router is returned with no service provider attached.
		if (graph != null) {

			ServicesModule servicesModule = new ServicesModule();
			ObjectGraph newGraph = graph.plus(servicesModule);
			// The child graph gives ServicesModule a reference to itself, so services can be
			// resolved from the graph that includes the module.
			servicesModule.setObjectGraph(newGraph);
			DaggerServiceProvider daggerServiceProvider = new DaggerServiceProvider();
			// DaggerServiceProvider gets its dependencies from the child graph before being
			// registered as the router's provider.
			newGraph.inject(daggerServiceProvider);

			serviceRouter.addServiceProvider(daggerServiceProvider);
		}
		return serviceRouter;
	}

	@Provides @Singleton
	public PredixConnectionManager providesPredixConnectionManager(AuthenticationManager authenticationManager, ConnectionTypeProvider connectionTypeProvider) {
		// The manager is created once per module instance and kept across calls. Only the
		// connection type provider is replaced on each call.
		if(null == predixConnectionManager) {
			predixConnectionManager = new PredixConnectionManager();
			predixConnectionManager.authenticationManager = authenticationManager;
		}
		predixConnectionManager.setConnectionTypeProvider(connectionTypeProvider);

		return predixConnectionManager;
	}

	@Provides
	public ConnectionManager providesConnectionManager(PredixConnectionManager predixConnectionManager) {
		// Exposes the same PredixConnectionManager under the ConnectionManager interface.
		return predixConnectionManager;
	}

	@Provides @Singleton
	public ConnectionTypeProvider providesConnectionTypeProvider() {
		// Shares the reachability instance when it already exists. Otherwise it returns a fresh
		// instance that is not stored, so a later providesNetworkReachabilityManager call builds a
		// separate one.
		if(networkReachabilityManager instanceof JavaNetworkConnectivity) {
			return (JavaNetworkConnectivity) networkReachabilityManager;
		}
		else {
			return createJavaNetworkConnectivity();
		}
	}

	@Provides @Singleton
	public ReachabilityManager providesNetworkReachabilityManager() {
		// Built on first request and then reused for every later call on this module.
		if (networkReachabilityManager == null) {
			networkReachabilityManager = createJavaNetworkConnectivity();
		}
		return networkReachabilityManager;
	}

	// Both connectivity providers build through here, so the 45-second check interval is set in
	// one place.
	private JavaNetworkConnectivity createJavaNetworkConnectivity() {
		// default to every 45 seconds.
		return new JavaNetworkConnectivity(45, TimeUnit.SECONDS);
	}

	/**
	 * Provide one user session manager for the life of the app.
	 * Want only one session manager at a time.
	 */
	@Provides @Singleton public UserSessionManager providesUserSessionManager() {
		return UserSessionManager.sharedInstance();
	}

	@Provides public Set<Class> providesCoreServices() {
		// A new set is built on each call and holds the fourteen core service classes. Changes
		// made by one caller do not reach others.
		HashSet<Class> hashSet = new HashSet<Class>();
		hashSet.add(CDBService.class);
		hashSet.add(DBService.class);
		hashSet.add(LogService.class);
		hashSet.add(UserAuthService.class);
		hashSet.add(WindowService.class);
		hashSet.add(ConnectivityService.class);
		hashSet.add(NotifyService.class);
		hashSet.add(UserService.class);
		hashSet.add(VersionService.class);
		hashSet.add(SecureStorageService.class);
		hashSet.add(UserSettingsService.class);
		hashSet.add(TouchIDService.class);
		hashSet.add(OpenURLService.class);
		hashSet.add(CommandService.class);
		return hashSet;
	}
	

	@Provides public ConfigurationPreferences providesConfigurationPreferences(UserSettingsPreference userSettingsPreference) {
        PredixSDKLogger.trace(this, "providing configuration preferences");

		// Makes sure the static provider exists and holds the view defaults before user settings
		// are merged in afterwards.
		addDefaultPropertiesToConfigurationProperties(viewInterface);
		if (userSettingsPreference != null) {
            PredixMobileConfiguration.ConfigurationPreferencesProvider.putAll(userSettingsPreference.getAllPreferences());
        }
		// Returns the shared static object, so every injection point sees the same preferences,
		// including later merges.
		return PredixMobileConfiguration.ConfigurationPreferencesProvider;
	}

	@Provides
	public WindowView providesWindowView() {
		// Stays null when no view interface has been set.
		WindowView windowView = null;
		if (viewInterface != null) {
			windowView = viewInterface.getWindowView();
		}
		PredixSDKLogger.trace(this, "providing window view: " + windowView);
		return windowView;
	}


	@Provides public PlatformContext providesCBContext() {
        // Stays null when no view interface has been set; the file-based providers that take this
        // context then fail.
        PlatformContext context = null;
        if (viewInterface != null) {
            context = viewInterface.getContext();
        }
        PredixSDKLogger.trace(this, "providing context: " + context);
		return context;
	}

	@Provides public ConfigurationFileManager providesConfigCacheFile() {
		// Each call creates a new manager, but all of them point at the same cacheFile.
		return new ConfigurationFileManager(cacheFile);
	}

	@Provides
	ViewInterface providesViewInterface() {
		// Returns the field as-is, which is null before setViewInterface.
		return viewInterface;
	}

	@Provides public SecureStorageRequirements providesDeviceInfo(PlatformContext context) {
		FileUtil fileUtil = new FileUtil();
		// FileUtil resolves a writable File for the secure storage properties name using the
		// context. That file is paired with the platform files directory.
		File writableCopy = fileUtil.getWriteTableCopy(PredixMobileConfiguration.secureStoragePropertiesFilename, context);
		return new DefaultSecureStorageRequirements(writableCopy, PlatformImpl.getInstance().getFilesDirectory());
	}

	@Provides public UserSettingsPreference providesUserSettingsPreference(PlatformContext context) {
		FileUtil fileUtil = new FileUtil();
		File filePath = fileUtil.getWriteTableCopy(PredixMobileConfiguration.configurationPropertiesFilename, context);
		final ConfigurationFileManager configurationFileManager = new ConfigurationFileManager(filePath);
		// Anonymous subclass whose setPreference writes to the file-backed store, mirrors the
		// value into the static provider, and then posts PreferencesChangedNotification, so
		// listeners are notified only after both stores hold the new value.
		return new UserSettingsPreferenceManager(configurationFileManager) {
			@Override
			public void setPreference(String key, Object value) {
				super.setPreference(key,value);
				PredixMobileConfiguration.ConfigurationPreferencesProvider.setPreference(key,value);
				PlatformImpl.getInstance().getNotificationSender().postNotification(new PreferencesChangedNotification());
			}
		};
	}
    
	private File getFilesDir(File file) {
        while (!file.getName().endsWith("files")) {
            file = file.getParentFile();
        }
        return file;
    }

    @Provides @Singleton public SecureStorage providesSecureStorage(SecureStorageRequirements secureStorageRequirements, TouchID touchID) {
		// Singleton, so one manager wraps the first requirements and TouchID instances it
		// receives.
		return new SecureStorageManager(secureStorageRequirements, touchID);
	}

	@Provides public I18nHandler providesI18n() {
		return new I18nManager(PredixMobileConfiguration.configurationBundleName);
	}  
	
    @Provides public TouchID providesTouchID() {
        return new TouchIDManager();
    }

	@Provides @Singleton
	public PredixLocalNotificationManager providesLocalNotificationManager() {
		// Default stub in which every operation fails at once through its callback.
		return new  PredixLocalNotificationManager() {

			// Reports failure through the callback with NOT_IMPLEMENTED and no payload. A null
			// callback would fail here with NullPointerException.
			private void reportNotImplemented(PredixNotificationCallback notificationCallback) {
				// Reports failure through the callback with NOT_IMPLEMENTED and no payload. A null
				// callback fails here with NullPointerException.
				notificationCallback.onComplete(false, NotificationError.NOT_IMPLEMENTED, null);
			}

			@Override
			public void scheduleNotification(JSONObject notification, PredixNotificationCallback notificationCallback) {
				reportNotImplemented(notificationCallback);
			}

			@Override
			public void cancelNotification(JSONObject notification, PredixNotificationCallback notificationCallback) {
				reportNotImplemented(notificationCallback);
			}

			@Override
			public void cancelAllNotifications(PredixNotificationCallback notificationCallback) {
				reportNotImplemented(notificationCallback);
			}

			@Override
			public void getNotifications(PredixNotificationCallback notificationCallback) {
				reportNotImplemented(notificationCallback);
			}
		};
	}

	@Provides @Singleton
	public PMAssetsManager providesPMAssetsManager() {
		// Stub that reports no assets. isFilePresent is always false, and copy and remove call
		// back with a FileNotFoundException failure; a null callback throws NullPointerException.
		return new PMAssetsManager() {
			@Override
			public boolean isFilePresent(String assetName) {
				return false;
			}

			@Override
			public void copyAssets(String assetName, String toPath, AssetsCallback callback) {
				callback.onComplete(false, new FileNotFoundException("File not found."));
			}

			@Override
			public void removeAssets(String path, AssetsCallback assetsCallback) {
				assetsCallback.onComplete(false, new FileNotFoundException("File not found."));
			}
		};
	}
	@Provides @Singleton
	public MemoryUsageCheckManager providesMemoryUsageCheckManager(MemoryUsageChecker usageChecker) {
		// Singleton wrapper around whichever checker the graph supplies, which here is the
		// empty-map stub.
		return new MemoryUsageCheckManager(usageChecker);
	}

	public void setGraph(ObjectGraph graph) {
		// Must run before the service router is first provided. Because that provider is a
		// singleton, a graph set later does not change the router already built.
		this.graph = graph;
	}

	@Provides
	public MemoryUsageChecker providesMemoryUsageChecker() {
		return new MemoryUsageChecker() {
			// Builds a new empty map on each call, so no usage figures are ever reported.
			public Map<String, Object> getCurrentUsage() {
				return new HashMap<String, Object>();
			}
		};
	}

	public void setViewInterface(ViewInterface viewInterface) {

		PredixSDKLogger.trace(this, "Setting viewInterface: " + viewInterface);

			// Null input is ignored and leaves any previous view interface in place.
			if (viewInterface == null) {
			return;
		}
			this.viewInterface = viewInterface;

			// Context and window view are copied onto the platform only if still unset, so values
			// provided earlier take precedence.
			if (PlatformImpl.getInstance().context() == null) {
			PlatformImpl.getInstance().setContext(viewInterface.getContext());
		}
			if (PlatformImpl.getInstance().windowView() == null) {
			PlatformImpl.getInstance().setWindowView(viewInterface.getWindowView());
		}

			// Merges this view's default preferences into the static provider immediately, not
			// only when preferences are next injected.
			addDefaultPropertiesToConfigurationProperties(viewInterface);
		}

	/**
	 * Sets the authentication manager and passes it on to the connection manager if one exists.
	 */
	public void setAuthenticationManager(AuthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
		// Updates a connection manager that is already built. If none exists yet,
		// providesPredixConnectionManager later receives this same manager through
		// providesAuthenticationManager.
		if(predixConnectionManager != null) {
			predixConnectionManager.authenticationManager = authenticationManager;
		}
	}
	private void addDefaultPropertiesToConfigurationProperties(ViewInterface viewInterface) {
		// Creates the static provider on first use, so the merges below and in
		// providesConfigurationPreferences always have a target.
		if (PredixMobileConfiguration.ConfigurationPreferencesProvider == null) {
			PredixMobileConfiguration.ConfigurationPreferencesProvider = new MapConfigurationPreferences(null);
		}

		if (null != viewInterface) {
			// Merged on every call, so the defaults are reapplied each time preferences are
			// provided.
			PredixMobileConfiguration.ConfigurationPreferencesProvider.putAll(viewInterface.getDefaultPreferences());
		}
	}

}
