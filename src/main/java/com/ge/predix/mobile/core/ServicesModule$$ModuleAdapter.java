/*
 * Tells Dagger's runtime graph which keys ServicesModule supplies and how to build them. The
 * constructor passes the module's settings, and getBindings then registers one provider for each
 * @Provides method under its key string, each provider holding the module instance. Calls on a
 * binding follow a fixed order: the linker calls attach to resolve dependencies, getDependencies
 * reports them, and only after that may get be called, which delegates to the matching module
 * method.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.serviceFoundation.ServiceRouter;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link ServicesModule}.
 */
public final class ServicesModule$$ModuleAdapter extends ModuleAdapter<ServicesModule> {
  /**
   * Members-injection keys for the ten classes in the module's injects attribute; the "members/"
   * prefix marks keys that fill fields of an existing object rather than build one.
   */
  private static final String[] INJECTS = { "members/com.ge.predix.mobile.core.DaggerServiceProvider", "members/com.ge.predix.mobile.core.OpenURLService", "members/com.ge.predix.mobile.core.BootService", "members/com.ge.predix.mobile.core.DBServiceHelperImpl", "members/com.ge.predix.mobile.core.UserSettingsService", "members/com.ge.predix.mobile.core.SecureStorageService", "members/com.ge.predix.mobile.core.TouchIDService", "members/com.ge.predix.mobile.services.ProximitySensorService", "members/com.ge.predix.mobile.services.OrientationDetectionService", "members/com.ge.predix.mobile.core.UserAuthService", };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public ServicesModule$$ModuleAdapter() {
    // The arguments after the arrays are overrides false, complete false and library true,
    // matching the annotation on ServicesModule, so unresolved keys such as ServiceRouter may be
    // supplied by another module.
    super(ServicesModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override public ServicesModule newModule() {
    return new ServicesModule();
  }

  /**
   * Keys are fully qualified type names; the helper binding is registered under the
   * DBServiceHelper interface, so injection points asking for that interface receive the
   * implementation the module builds.
   */
  @Override public void getBindings(BindingsGroup map, ServicesModule module) {
    map.contributeProvidesBinding("dagger.Module", new GetDaggerModuleProvidesAdapter(module));
    map.contributeProvidesBinding("dagger.ObjectGraph", new GetGraphProvidesAdapter(module));
    map.contributeProvidesBinding("com.ge.predix.mobile.core.DBServiceHelper", new ProvidesDBServicesHelperProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method's binding from {@link ServicesModule}.
   */
  public static final class GetDaggerModuleProvidesAdapter extends ProvidesBinding<Module> implements Provider<Module> {
    private final ServicesModule module;

    public GetDaggerModuleProvidesAdapter(ServicesModule module) {
      // The false flag makes the binding non-singleton, so each get call invokes the module method
      // again.
      super("dagger.Module", false, "com.ge.predix.mobile.core.ServicesModule", "getDaggerModule");
      this.module = module;
      setLibrary(true);
    }

    @Override public Module get() {
      return module.getDaggerModule();
    }
  }

  /**
   * A {@code @Provides} method's binding from {@link ServicesModule}.
   */
  public static final class GetGraphProvidesAdapter extends ProvidesBinding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ServicesModule module;

    public GetGraphProvidesAdapter(ServicesModule module) {
      super("dagger.ObjectGraph", false, "com.ge.predix.mobile.core.ServicesModule", "getGraph");
      this.module = module;
      setLibrary(true);
    }

    @Override public ObjectGraph get() {
      return module.getGraph();
    }
  }

  /**
   * A {@code @Provides} method's binding from {@link ServicesModule}.
   */
  public static final class ProvidesDBServicesHelperProvidesAdapter extends ProvidesBinding<DBServiceHelper> implements Provider<DBServiceHelper> {
    private final ServicesModule module;
    /**
     * Null until attach runs; get dereferences it, so calling get before linking throws a
     * NullPointerException.
     */
    private Binding<ServiceRouter> serviceRouter;

    public ProvidesDBServicesHelperProvidesAdapter(ServicesModule module) {
      super("com.ge.predix.mobile.core.DBServiceHelper", false, "com.ge.predix.mobile.core.ServicesModule", "providesDBServicesHelper");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      serviceRouter = (Binding<ServiceRouter>) linker.requestBinding("com.ge.predix.mobile.serviceFoundation.ServiceRouter", ServicesModule.class, getClass().getClassLoader());
    }

    /**
     * Listing the router among the get bindings lets the graph check that ServiceRouter is bound
     * before this provider is used.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(serviceRouter);
    }

    @Override public DBServiceHelper get() {
      return module.providesDBServicesHelper(serviceRouter.get());
    }
  }
}
