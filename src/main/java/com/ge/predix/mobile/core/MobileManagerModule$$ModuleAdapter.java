/*
 * Registers every object that MobileManagerModule can supply with Dagger 1's runtime graph, giving
 * each module method its own binding keyed by the full name of the type it returns. getBindings
 * hands one adapter per key to the BindingsGroup. The Linker then calls attach on each adapter so
 * it can look up the bindings for its arguments, and getDependencies reports those bindings to
 * graph validation. Finally get calls the matching module method with the resolved values. Keys
 * such as Platform, PredixConnectionManager or SecureStorage pull in further keys, so building one
 * object can walk a chain down to leaves like PlatformContext that take no inputs. Adapters
 * created with the singleton flag set are cached by the graph after their first get, while the
 * rest call their module method on every request.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.platform.CookieStorage;
import com.ge.predix.mobile.platform.PMAssetsManager;
import com.ge.predix.mobile.platform.PlatformContext;
import com.ge.predix.mobile.platform.WindowView;
import com.ge.predix.mobile.serviceFoundation.ServiceRouter;
import com.ge.predix.mobile.util.ConfigurationFileManager;
import com.ge.predix.mobile.util.SecureStorageRequirements;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * Describes MobileManagerModule to the graph: which classes it may member-inject, that it has no
 * static injections or included modules, and how to turn one module instance into bindings.
 */
public final class MobileManagerModule$$ModuleAdapter extends ModuleAdapter<MobileManagerModule> {
  /**
   * Member-injection keys, each the prefix "members/" followed by a class name; the graph rejects
   * an inject call on any class not listed here or in another module of the same graph.
   */
  private static final String[] INJECTS = {
      "members/com.ge.predix.mobile.core.MobileManager",
      "members/com.ge.predix.mobile.core.UAACredentialsAuthentication",
      "members/com.ge.predix.mobile.core.UAABrowserAuthentication",
      "members/com.ge.predix.mobile.core.AuthenticationManager",
      "members/com.ge.predix.mobile.core.CachedUserManager",
      "members/com.ge.predix.mobile.core.PredixCouchbaseManager",
  };

  /**
   * Empty, so no class has its static fields injected through this module.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {
  };

  /**
   * Empty, so this module pulls in no other modules; every key it requests must be bound here or
   * by another module passed to the same graph.
   */
  private static final Class<?>[] INCLUDES = {
  };

  public MobileManagerModule$$ModuleAdapter() {
    // complete is false, so validation accepts keys requested here that this module does not bind
    // itself. library is true, so bindings that no entry point uses are not reported as errors.
    // overrides is false, so a key also bound by another non-overriding module conflicts instead
    // of replacing it.
    super(MobileManagerModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, false /*complete*/, true /*library*/);
  }

  /**
   * Creates the module when the graph receives this module as a class rather than as an instance,
   * which needs a no-argument constructor on MobileManagerModule.
   */
  @Override
  public MobileManagerModule newModule() {
    return new MobileManagerModule();
  }

  /**
   * All adapters share the one module instance passed in, so every get below calls methods on the
   * same MobileManagerModule object. Each key string must equal the key the graph computes for the
   * requested type, or the binding is never found. That includes the $ form for nested types and
   * the full generic form for Set<Class>, so renaming or moving a provided type means editing its
   * string here and in the adapter below.
   */
  @Override
  public void getBindings(BindingsGroup map, MobileManagerModule module) {
    map.contributeProvidesBinding("com.ge.predix.mobile.core.NotificationBus", new  ProvidesNotificationBusProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.AuthenticationManager", new  ProvidesAuthenticationManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.CachedUserManager", new  ProvidesCachedUserManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.AuthenticationFactory", new  ProvidesAuthenticationFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.Platform", new  ProvidesPlatformProvidesAdapter(module));
    // The DBManager key is served by providersPredixCouchbaseManager; the adapter is named after
    // that method, not after the key.
    map.contributeProvidesBinding("com.ge.predix.mobile.core.DBManager", new  ProvidersPredixCouchbaseManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.URLStreamProtocolHandlerFactory", new  ProvidesURLStreamProtocolHandlerFactoryProvidesAdapter(module));
    // Nested interfaces of MobileManager are keyed by their binary name with $; the
    // OnWipeDeviceDataAction key on the next line is served by providesOnWipeUserDataAction.
    map.contributeProvidesBinding("com.ge.predix.mobile.core.MobileManager$OnValueChangeAction", new  ProvidesOnValueChangeActionProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.MobileManager$OnWipeDeviceDataAction", new  ProvidesOnWipeUserDataActionProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.platform.CookieStorage", new  ProvidesCookieStorageProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.ConnectionFactory", new  ProvidesConnectionFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.serviceFoundation.ServiceRouter", new  ProvidesServiceRouterProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.PredixConnectionManager", new  ProvidesPredixConnectionManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.ConnectionManager", new  ProvidesConnectionManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.ConnectionTypeProvider", new  ProvidesConnectionTypeProviderProvidesAdapter(module));
    // The ReachabilityManager key is served by providesNetworkReachabilityManager, so the adapter
    // name differs from the key.
    map.contributeProvidesBinding("com.ge.predix.mobile.core.ReachabilityManager", new  ProvidesNetworkReachabilityManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.UserSessionManager", new  ProvidesUserSessionManagerProvidesAdapter(module));
    // A raw Set of Class objects is keyed by its full generic type string, so only injection sites
    // asking for exactly Set<Class> receive it.
    map.contributeProvidesBinding("java.util.Set<java.lang.Class>", new  ProvidesCoreServicesProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.ConfigurationPreferences", new  ProvidesConfigurationPreferencesProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.platform.WindowView", new  ProvidesWindowViewProvidesAdapter(module));
    // PlatformContext comes from providesCBContext and needs no inputs; several keys below depend
    // on it.
    map.contributeProvidesBinding("com.ge.predix.mobile.platform.PlatformContext", new  ProvidesCBContextProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.util.ConfigurationFileManager", new  ProvidesConfigCacheFileProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.ViewInterface", new  ProvidesViewInterfaceProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.util.SecureStorageRequirements", new  ProvidesDeviceInfoProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.UserSettingsPreference", new  ProvidesUserSettingsPreferenceProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.SecureStorage", new  ProvidesSecureStorageProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.I18nHandler", new  ProvidesI18nProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.TouchID", new  ProvidesTouchIDProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.PredixLocalNotificationManager", new  ProvidesLocalNotificationManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.platform.PMAssetsManager", new  ProvidesPMAssetsManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.MemoryUsageCheckManager", new  ProvidesMemoryUsageCheckManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.MemoryUsageChecker", new  ProvidesMemoryUsageCheckerProvidesAdapter(module));
  }

  /**
   * Singleton NotificationBus with no inputs: the graph calls providesNotificationBus once and
   * hands the cached result to every later request.
   */
  public static final class ProvidesNotificationBusProvidesAdapter extends ProvidesBinding<NotificationBus> implements Provider<NotificationBus> {
    private final MobileManagerModule module;

    public ProvidesNotificationBusProvidesAdapter(MobileManagerModule module) {
      // Arguments are the key served, the singleton flag, and the module class and method name
      // recorded to identify where this binding comes from.
      super("com.ge.predix.mobile.core.NotificationBus", true, "com.ge.predix.mobile.core.MobileManagerModule", "providesNotificationBus");
      this.module = module;
      // Library marking lets this binding go unused by every entry point without failing
      // validation; every adapter in this module sets it.
      setLibrary(true);
    }

    @Override
    public NotificationBus get() {
      return module.providesNotificationBus();
    }
  }

  /**
   * Not a singleton: each dependant, here Platform and PredixConnectionManager, causes its own
   * call to providesAuthenticationManager, as does each direct injection.
   */
  public static final class ProvidesAuthenticationManagerProvidesAdapter extends ProvidesBinding<AuthenticationManager> implements Provider<AuthenticationManager> {
    private final MobileManagerModule module;

    public ProvidesAuthenticationManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.AuthenticationManager", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesAuthenticationManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AuthenticationManager get() {
      return module.providesAuthenticationManager();
    }
  }

  /**
   * Not a singleton and without inputs, so providesCachedUserManager runs on every request for the
   * key.
   */
  public static final class ProvidesCachedUserManagerProvidesAdapter extends ProvidesBinding<CachedUserManager> implements Provider<CachedUserManager> {
    private final MobileManagerModule module;

    public ProvidesCachedUserManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.CachedUserManager", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesCachedUserManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public CachedUserManager get() {
      return module.providesCachedUserManager();
    }
  }

  /**
   * Not a singleton and without inputs; every request for AuthenticationFactory calls
   * providesAuthenticationFactory again.
   */
  public static final class ProvidesAuthenticationFactoryProvidesAdapter extends ProvidesBinding<AuthenticationFactory> implements Provider<AuthenticationFactory> {
    private final MobileManagerModule module;

    public ProvidesAuthenticationFactoryProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.AuthenticationFactory", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesAuthenticationFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AuthenticationFactory get() {
      return module.providesAuthenticationFactory();
    }
  }

  /**
   * Singleton Platform, the widest consumer in this module, needing seven other keys. Those keys
   * pull in more: PredixConnectionManager needs AuthenticationManager and ConnectionTypeProvider,
   * and DBManager needs PMAssetsManager and UserSettingsPreference, which needs PlatformContext.
   */
  public static final class ProvidesPlatformProvidesAdapter extends ProvidesBinding<Platform> implements Provider<Platform> {
    private final MobileManagerModule module;
    /**
     * Each Binding field below stays null until attach runs, so get is only valid after the linker
     * has attached this adapter.
     */
    private Binding<PlatformContext> context;
    private Binding<WindowView> windowView;
    private Binding<PredixConnectionManager> connectionManager;
    private Binding<DBManager> predixCouchbaseManager;
    private Binding<AuthenticationManager> authenticationManager;
    private Binding<CookieStorage> cookieStorage;
    private Binding<URLStreamProtocolHandlerFactory> urlStreamProtocolHandlerFactory;

    public ProvidesPlatformProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.Platform", true, "com.ge.predix.mobile.core.MobileManagerModule", "providesPlatform");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Each lookup names MobileManagerModule as the requester and uses this class's loader to
      // resolve the key; the unchecked casts hold only while each key is bound to the type named
      // in the field.
      context = (Binding<PlatformContext>) linker.requestBinding("com.ge.predix.mobile.platform.PlatformContext", MobileManagerModule.class, getClass().getClassLoader());
      windowView = (Binding<WindowView>) linker.requestBinding("com.ge.predix.mobile.platform.WindowView", MobileManagerModule.class, getClass().getClassLoader());
      connectionManager = (Binding<PredixConnectionManager>) linker.requestBinding("com.ge.predix.mobile.core.PredixConnectionManager", MobileManagerModule.class, getClass().getClassLoader());
      predixCouchbaseManager = (Binding<DBManager>) linker.requestBinding("com.ge.predix.mobile.core.DBManager", MobileManagerModule.class, getClass().getClassLoader());
      authenticationManager = (Binding<AuthenticationManager>) linker.requestBinding("com.ge.predix.mobile.core.AuthenticationManager", MobileManagerModule.class, getClass().getClassLoader());
      cookieStorage = (Binding<CookieStorage>) linker.requestBinding("com.ge.predix.mobile.platform.CookieStorage", MobileManagerModule.class, getClass().getClassLoader());
      urlStreamProtocolHandlerFactory = (Binding<URLStreamProtocolHandlerFactory>) linker.requestBinding("com.ge.predix.mobile.core.URLStreamProtocolHandlerFactory", MobileManagerModule.class, getClass().getClassLoader());
    }

    /**
     * All seven inputs go into getBindings so validation can check each one is bound;
     * injectMembersBindings is left untouched because providesPlatform builds the Platform itself
     * and nothing here injects its fields.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      getBindings.add(windowView);
      getBindings.add(connectionManager);
      getBindings.add(predixCouchbaseManager);
      getBindings.add(authenticationManager);
      getBindings.add(cookieStorage);
      getBindings.add(urlStreamProtocolHandlerFactory);
    }

    @Override
    public Platform get() {
      // Inputs are fetched in argument order at the moment the singleton is first built. Singleton
      // inputs such as DBManager, CookieStorage and PredixConnectionManager yield their cached
      // instances, while non-singleton ones such as WindowView and PlatformContext cause fresh
      // module calls, whose results this Platform keeps.
      return module.providesPlatform(context.get(), windowView.get(), connectionManager.get(), predixCouchbaseManager.get(), authenticationManager.get(), cookieStorage.get(), urlStreamProtocolHandlerFactory.get());
    }
  }

  /**
   * Singleton DBManager built from PMAssetsManager, also a singleton, and UserSettingsPreference,
   * which is not; the DBManager therefore keeps whichever UserSettingsPreference was produced for
   * its one creation.
   */
  public static final class ProvidersPredixCouchbaseManagerProvidesAdapter extends ProvidesBinding<DBManager> implements Provider<DBManager> {
    private final MobileManagerModule module;
    private Binding<PMAssetsManager> assetsManager;
    private Binding<UserSettingsPreference> preference;

    public ProvidersPredixCouchbaseManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.DBManager", true, "com.ge.predix.mobile.core.MobileManagerModule", "providersPredixCouchbaseManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // PMAssetsManager and UserSettingsPreference are looked up in the same way as Platform's
      // inputs; if either key is unbound, linking fails with this module named as the requester.
      assetsManager = (Binding<PMAssetsManager>) linker.requestBinding("com.ge.predix.mobile.platform.PMAssetsManager", MobileManagerModule.class, getClass().getClassLoader());
      preference = (Binding<UserSettingsPreference>) linker.requestBinding("com.ge.predix.mobile.core.UserSettingsPreference", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(assetsManager);
      getBindings.add(preference);
    }

    @Override
    public DBManager get() {
      // Reaching this call triggers providesUserSettingsPreference and, through it,
      // providesCBContext, before providersPredixCouchbaseManager runs.
      return module.providersPredixCouchbaseManager(assetsManager.get(), preference.get());
    }
  }

  /**
   * Singleton factory built from the ServiceRouter binding; since ServiceRouter is also a
   * singleton, the one factory is always wired to the one router.
   */
  public static final class ProvidesURLStreamProtocolHandlerFactoryProvidesAdapter extends ProvidesBinding<URLStreamProtocolHandlerFactory> implements Provider<URLStreamProtocolHandlerFactory> {
    private final MobileManagerModule module;
    private Binding<ServiceRouter> serviceRouter;

    public ProvidesURLStreamProtocolHandlerFactoryProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.URLStreamProtocolHandlerFactory", true, "com.ge.predix.mobile.core.MobileManagerModule", "providesURLStreamProtocolHandlerFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      serviceRouter = (Binding<ServiceRouter>) linker.requestBinding("com.ge.predix.mobile.serviceFoundation.ServiceRouter", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(serviceRouter);
    }

    @Override
    public URLStreamProtocolHandlerFactory get() {
      // The router is resolved only when the factory is first built, which happens at the latest
      // when Platform is created, because Platform lists this key as an input.
      return module.providesURLStreamProtocolHandlerFactory(serviceRouter.get());
    }
  }

  /**
   * Not a singleton: each request calls providesOnValueChangeAction with a PlatformContext
   * obtained for that call.
   */
  public static final class ProvidesOnValueChangeActionProvidesAdapter extends ProvidesBinding<MobileManager.OnValueChangeAction> implements Provider<MobileManager.OnValueChangeAction> {
    private final MobileManagerModule module;
    private Binding<PlatformContext> context;

    public ProvidesOnValueChangeActionProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.MobileManager$OnValueChangeAction", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesOnValueChangeAction");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<PlatformContext>) linker.requestBinding("com.ge.predix.mobile.platform.PlatformContext", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public MobileManager.OnValueChangeAction get() {
      // Two injections of OnValueChangeAction, for example, lead to two providesCBContext calls
      // and two providesOnValueChangeAction calls.
      return module.providesOnValueChangeAction(context.get());
    }
  }

  /**
   * Not a singleton; it mirrors the value-change action, passing a fresh PlatformContext lookup to
   * providesOnWipeUserDataAction on each request.
   */
  public static final class ProvidesOnWipeUserDataActionProvidesAdapter extends ProvidesBinding<MobileManager.OnWipeDeviceDataAction> implements Provider<MobileManager.OnWipeDeviceDataAction> {
    private final MobileManagerModule module;
    private Binding<PlatformContext> context;

    public ProvidesOnWipeUserDataActionProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.MobileManager$OnWipeDeviceDataAction", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesOnWipeUserDataAction");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<PlatformContext>) linker.requestBinding("com.ge.predix.mobile.platform.PlatformContext", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public MobileManager.OnWipeDeviceDataAction get() {
      // The module method name differs from the key's type name; keep the key string and this call
      // in step if either is renamed.
      return module.providesOnWipeUserDataAction(context.get());
    }
  }

  /**
   * Singleton with no inputs, so Platform and any direct injection site share one CookieStorage.
   */
  public static final class ProvidesCookieStorageProvidesAdapter extends ProvidesBinding<CookieStorage> implements Provider<CookieStorage> {
    private final MobileManagerModule module;

    public ProvidesCookieStorageProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.platform.CookieStorage", true, "com.ge.predix.mobile.core.MobileManagerModule", "providesCookieStorage");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public CookieStorage get() {
      return module.providesCookieStorage();
    }
  }

  /**
   * Not a singleton and without inputs; providesConnectionFactory runs on every request.
   */
  public static final class ProvidesConnectionFactoryProvidesAdapter extends ProvidesBinding<ConnectionFactory> implements Provider<ConnectionFactory> {
    private final MobileManagerModule module;

    public ProvidesConnectionFactoryProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.ConnectionFactory", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesConnectionFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ConnectionFactory get() {
      return module.providesConnectionFactory();
    }
  }

  /**
   * Singleton ServiceRouter with no inputs; it is the router that URLStreamProtocolHandlerFactory
   * receives.
   */
  public static final class ProvidesServiceRouterProvidesAdapter extends ProvidesBinding<ServiceRouter> implements Provider<ServiceRouter> {
    private final MobileManagerModule module;

    public ProvidesServiceRouterProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.serviceFoundation.ServiceRouter", true, "com.ge.predix.mobile.core.MobileManagerModule", "providesServiceRouter");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ServiceRouter get() {
      return module.providesServiceRouter();
    }
  }

  /**
   * Singleton built from AuthenticationManager and ConnectionTypeProvider; Platform and
   * ConnectionManager both receive this same instance.
   */
  public static final class ProvidesPredixConnectionManagerProvidesAdapter extends ProvidesBinding<PredixConnectionManager> implements Provider<PredixConnectionManager> {
    private final MobileManagerModule module;
    private Binding<AuthenticationManager> authenticationManager;
    private Binding<ConnectionTypeProvider> connectionTypeProvider;

    public ProvidesPredixConnectionManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.PredixConnectionManager", true, "com.ge.predix.mobile.core.MobileManagerModule", "providesPredixConnectionManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      authenticationManager = (Binding<AuthenticationManager>) linker.requestBinding("com.ge.predix.mobile.core.AuthenticationManager", MobileManagerModule.class, getClass().getClassLoader());
      connectionTypeProvider = (Binding<ConnectionTypeProvider>) linker.requestBinding("com.ge.predix.mobile.core.ConnectionTypeProvider", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(authenticationManager);
      getBindings.add(connectionTypeProvider);
    }

    @Override
    public PredixConnectionManager get() {
      // AuthenticationManager is a fresh module call here, separate from the one made for
      // Platform, while ConnectionTypeProvider is the cached singleton.
      return module.providesPredixConnectionManager(authenticationManager.get(), connectionTypeProvider.get());
    }
  }

  /**
   * Not a singleton itself, but its only input is, so every ConnectionManager produced here wraps
   * the same PredixConnectionManager.
   */
  public static final class ProvidesConnectionManagerProvidesAdapter extends ProvidesBinding<ConnectionManager> implements Provider<ConnectionManager> {
    private final MobileManagerModule module;
    private Binding<PredixConnectionManager> predixConnectionManager;

    public ProvidesConnectionManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.ConnectionManager", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesConnectionManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      predixConnectionManager = (Binding<PredixConnectionManager>) linker.requestBinding("com.ge.predix.mobile.core.PredixConnectionManager", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(predixConnectionManager);
    }

    @Override
    public ConnectionManager get() {
      // Three requests for ConnectionManager mean three providesConnectionManager calls but, after
      // the first, no new providesPredixConnectionManager call.
      return module.providesConnectionManager(predixConnectionManager.get());
    }
  }

  /**
   * Singleton with no inputs, shared by PredixConnectionManager and any direct injection site.
   */
  public static final class ProvidesConnectionTypeProviderProvidesAdapter extends ProvidesBinding<ConnectionTypeProvider> implements Provider<ConnectionTypeProvider> {
    private final MobileManagerModule module;

    public ProvidesConnectionTypeProviderProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.ConnectionTypeProvider", true, "com.ge.predix.mobile.core.MobileManagerModule", "providesConnectionTypeProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ConnectionTypeProvider get() {
      return module.providesConnectionTypeProvider();
    }
  }

  /**
   * Singleton ReachabilityManager with no inputs.
   */
  public static final class ProvidesNetworkReachabilityManagerProvidesAdapter extends ProvidesBinding<ReachabilityManager> implements Provider<ReachabilityManager> {
    private final MobileManagerModule module;

    public ProvidesNetworkReachabilityManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.ReachabilityManager", true, "com.ge.predix.mobile.core.MobileManagerModule", "providesNetworkReachabilityManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ReachabilityManager get() {
      return module.providesNetworkReachabilityManager();
    }
  }

  /**
   * Singleton UserSessionManager with no inputs; the graph calls providesUserSessionManager at
   * most once.
   */
  public static final class ProvidesUserSessionManagerProvidesAdapter extends ProvidesBinding<UserSessionManager> implements Provider<UserSessionManager> {
    private final MobileManagerModule module;

    public ProvidesUserSessionManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.UserSessionManager", true, "com.ge.predix.mobile.core.MobileManagerModule", "providesUserSessionManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public UserSessionManager get() {
      return module.providesUserSessionManager();
    }
  }

  /**
   * Not a singleton: every request for Set<Class> calls providesCoreServices again rather than
   * reusing an earlier set.
   */
  public static final class ProvidesCoreServicesProvidesAdapter extends ProvidesBinding<Set<Class>> implements Provider<Set<Class>> {
    private final MobileManagerModule module;

    public ProvidesCoreServicesProvidesAdapter(MobileManagerModule module) {
      super("java.util.Set<java.lang.Class>", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesCoreServices");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Set<Class> get() {
      return module.providesCoreServices();
    }
  }

  /**
   * Neither this binding nor its UserSettingsPreference input is a singleton, so each request
   * calls both module methods.
   */
  public static final class ProvidesConfigurationPreferencesProvidesAdapter extends ProvidesBinding<ConfigurationPreferences> implements Provider<ConfigurationPreferences> {
    private final MobileManagerModule module;
    private Binding<UserSettingsPreference> userSettingsPreference;

    public ProvidesConfigurationPreferencesProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.ConfigurationPreferences", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesConfigurationPreferences");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      userSettingsPreference = (Binding<UserSettingsPreference>) linker.requestBinding("com.ge.predix.mobile.core.UserSettingsPreference", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(userSettingsPreference);
    }

    @Override
    public ConfigurationPreferences get() {
      // For example, two requests for ConfigurationPreferences cause two providesCBContext calls,
      // two providesUserSettingsPreference calls and two providesConfigurationPreferences calls.
      return module.providesConfigurationPreferences(userSettingsPreference.get());
    }
  }

  /**
   * Not a singleton and without inputs; Platform keeps the WindowView produced when it was built,
   * while other injection sites get a new call each.
   */
  public static final class ProvidesWindowViewProvidesAdapter extends ProvidesBinding<WindowView> implements Provider<WindowView> {
    private final MobileManagerModule module;

    public ProvidesWindowViewProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.platform.WindowView", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesWindowView");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public WindowView get() {
      return module.providesWindowView();
    }
  }

  /**
   * Leaf binding for PlatformContext: no inputs and not a singleton. Each of its five dependants
   * here, namely Platform, both MobileManager actions, SecureStorageRequirements and
   * UserSettingsPreference, triggers its own providesCBContext call.
   */
  public static final class ProvidesCBContextProvidesAdapter extends ProvidesBinding<PlatformContext> implements Provider<PlatformContext> {
    private final MobileManagerModule module;

    public ProvidesCBContextProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.platform.PlatformContext", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesCBContext");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public PlatformContext get() {
      return module.providesCBContext();
    }
  }

  /**
   * Not a singleton and without inputs; the ConfigurationFileManager key is served by
   * providesConfigCacheFile.
   */
  public static final class ProvidesConfigCacheFileProvidesAdapter extends ProvidesBinding<ConfigurationFileManager> implements Provider<ConfigurationFileManager> {
    private final MobileManagerModule module;

    public ProvidesConfigCacheFileProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.util.ConfigurationFileManager", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesConfigCacheFile");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ConfigurationFileManager get() {
      return module.providesConfigCacheFile();
    }
  }

  /**
   * Not a singleton and without inputs; providesViewInterface runs on every request.
   */
  public static final class ProvidesViewInterfaceProvidesAdapter extends ProvidesBinding<ViewInterface> implements Provider<ViewInterface> {
    private final MobileManagerModule module;

    public ProvidesViewInterfaceProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.ViewInterface", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesViewInterface");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ViewInterface get() {
      return module.providesViewInterface();
    }
  }

  /**
   * Not a singleton; the SecureStorageRequirements key is served by providesDeviceInfo, which
   * receives a PlatformContext.
   */
  public static final class ProvidesDeviceInfoProvidesAdapter extends ProvidesBinding<SecureStorageRequirements> implements Provider<SecureStorageRequirements> {
    private final MobileManagerModule module;
    private Binding<PlatformContext> context;

    public ProvidesDeviceInfoProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.util.SecureStorageRequirements", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesDeviceInfo");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<PlatformContext>) linker.requestBinding("com.ge.predix.mobile.platform.PlatformContext", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public SecureStorageRequirements get() {
      // SecureStorage is this binding's only dependant within the module, and because
      // SecureStorage is cached, that path calls providesDeviceInfo only once.
      return module.providesDeviceInfo(context.get());
    }
  }

  /**
   * Not a singleton; DBManager and ConfigurationPreferences both depend on it, each getting its
   * own providesUserSettingsPreference call with its own PlatformContext lookup.
   */
  public static final class ProvidesUserSettingsPreferenceProvidesAdapter extends ProvidesBinding<UserSettingsPreference> implements Provider<UserSettingsPreference> {
    private final MobileManagerModule module;
    private Binding<PlatformContext> context;

    public ProvidesUserSettingsPreferenceProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.UserSettingsPreference", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesUserSettingsPreference");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<PlatformContext>) linker.requestBinding("com.ge.predix.mobile.platform.PlatformContext", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public UserSettingsPreference get() {
      return module.providesUserSettingsPreference(context.get());
    }
  }

  /**
   * Singleton SecureStorage built from SecureStorageRequirements and TouchID, neither of which is
   * a singleton, so the instances it receives at its one creation are the ones it keeps.
   */
  public static final class ProvidesSecureStorageProvidesAdapter extends ProvidesBinding<SecureStorage> implements Provider<SecureStorage> {
    private final MobileManagerModule module;
    private Binding<SecureStorageRequirements> secureStorageRequirements;
    private Binding<TouchID> touchID;

    public ProvidesSecureStorageProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.SecureStorage", true, "com.ge.predix.mobile.core.MobileManagerModule", "providesSecureStorage");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // If either key were unbound, linking would fail here with MobileManagerModule named as the
      // requester.
      secureStorageRequirements = (Binding<SecureStorageRequirements>) linker.requestBinding("com.ge.predix.mobile.util.SecureStorageRequirements", MobileManagerModule.class, getClass().getClassLoader());
      touchID = (Binding<TouchID>) linker.requestBinding("com.ge.predix.mobile.core.TouchID", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(secureStorageRequirements);
      getBindings.add(touchID);
    }

    @Override
    public SecureStorage get() {
      // The first request runs providesCBContext, providesDeviceInfo, providesTouchID and then
      // providesSecureStorage; later requests return the cached result without calling any of
      // them.
      return module.providesSecureStorage(secureStorageRequirements.get(), touchID.get());
    }
  }

  /**
   * Not a singleton and without inputs; providesI18n runs on every request for I18nHandler.
   */
  public static final class ProvidesI18nProvidesAdapter extends ProvidesBinding<I18nHandler> implements Provider<I18nHandler> {
    private final MobileManagerModule module;

    public ProvidesI18nProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.I18nHandler", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesI18n");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public I18nHandler get() {
      return module.providesI18n();
    }
  }

  /**
   * Not a singleton and without inputs; SecureStorage is its only dependant within this module.
   */
  public static final class ProvidesTouchIDProvidesAdapter extends ProvidesBinding<TouchID> implements Provider<TouchID> {
    private final MobileManagerModule module;

    public ProvidesTouchIDProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.TouchID", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesTouchID");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public TouchID get() {
      return module.providesTouchID();
    }
  }

  /**
   * Singleton PredixLocalNotificationManager with no inputs.
   */
  public static final class ProvidesLocalNotificationManagerProvidesAdapter extends ProvidesBinding<PredixLocalNotificationManager> implements Provider<PredixLocalNotificationManager> {
    private final MobileManagerModule module;

    public ProvidesLocalNotificationManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.PredixLocalNotificationManager", true, "com.ge.predix.mobile.core.MobileManagerModule", "providesLocalNotificationManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public PredixLocalNotificationManager get() {
      return module.providesLocalNotificationManager();
    }
  }

  /**
   * Singleton with no inputs, so DBManager and any direct injection site share one
   * PMAssetsManager.
   */
  public static final class ProvidesPMAssetsManagerProvidesAdapter extends ProvidesBinding<PMAssetsManager> implements Provider<PMAssetsManager> {
    private final MobileManagerModule module;

    public ProvidesPMAssetsManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.platform.PMAssetsManager", true, "com.ge.predix.mobile.core.MobileManagerModule", "providesPMAssetsManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public PMAssetsManager get() {
      return module.providesPMAssetsManager();
    }
  }

  /**
   * Singleton built from the MemoryUsageChecker binding; it holds the checker produced for its one
   * creation.
   */
  public static final class ProvidesMemoryUsageCheckManagerProvidesAdapter extends ProvidesBinding<MemoryUsageCheckManager> implements Provider<MemoryUsageCheckManager> {
    private final MobileManagerModule module;
    private Binding<MemoryUsageChecker> usageChecker;

    public ProvidesMemoryUsageCheckManagerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.MemoryUsageCheckManager", true, "com.ge.predix.mobile.core.MobileManagerModule", "providesMemoryUsageCheckManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      usageChecker = (Binding<MemoryUsageChecker>) linker.requestBinding("com.ge.predix.mobile.core.MemoryUsageChecker", MobileManagerModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(usageChecker);
    }

    @Override
    public MemoryUsageCheckManager get() {
      // Only the first request reaches this call; after that the graph returns the cached manager
      // without calling providesMemoryUsageChecker again.
      return module.providesMemoryUsageCheckManager(usageChecker.get());
    }
  }

  /**
   * Not a singleton and without inputs: the cached MemoryUsageCheckManager consumes one result,
   * and every direct injection of MemoryUsageChecker calls providesMemoryUsageChecker again.
   */
  public static final class ProvidesMemoryUsageCheckerProvidesAdapter extends ProvidesBinding<MemoryUsageChecker> implements Provider<MemoryUsageChecker> {
    private final MobileManagerModule module;

    public ProvidesMemoryUsageCheckerProvidesAdapter(MobileManagerModule module) {
      super("com.ge.predix.mobile.core.MemoryUsageChecker", false, "com.ge.predix.mobile.core.MobileManagerModule", "providesMemoryUsageChecker");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MemoryUsageChecker get() {
      return module.providesMemoryUsageChecker();
    }
  }
}
