/*
 * Binds BootService for Dagger: attach looks up six bindings by key, get builds a BootService with
 * its no-argument constructor, and injectMembers copies one value from each binding into the
 * matching package-visible field. attach must run before get or injectMembers, because every
 * binding field stays null until then and the get calls would throw NullPointerException.
 * getDependencies lists all six as member dependencies, so the linker resolves them before this
 * binding is used.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.serviceFoundation.ServiceRouter;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BootService$$InjectAdapter extends Binding<BootService> implements Provider<BootService>, MembersInjector<BootService> {
  private Binding<Platform> platform;
  private Binding<ServiceRouter> requestRouter;
  private Binding<DBServiceHelper> dbServiceHelper;
  private Binding<Set<Class>> coreServicesList;
  private Binding<AuthenticationManager> authenticationManager;
  private Binding<I18nHandler> i18nHandler;

  public BootService$$InjectAdapter() {
    // The arguments are the provide key, the members key, a false singleton flag so that each get
    // returns a new BootService, and the class that required the binding.
    super("com.ge.predix.mobile.core.BootService", "members/com.ge.predix.mobile.core.BootService", false, BootService.class);
  }

  @Override
  public void attach(Linker linker) {
    platform = (Binding<Platform>) linker.requestBinding("com.ge.predix.mobile.core.Platform", BootService.class, getClass().getClassLoader());
    requestRouter = (Binding<ServiceRouter>) linker.requestBinding("com.ge.predix.mobile.serviceFoundation.ServiceRouter", BootService.class, getClass().getClassLoader());
    dbServiceHelper = (Binding<DBServiceHelper>) linker.requestBinding("com.ge.predix.mobile.core.DBServiceHelper", BootService.class, getClass().getClassLoader());
    // The key string must match the provider's key for Set<Class> exactly, generics included, or
    // the linker cannot resolve it.
    coreServicesList = (Binding<Set<Class>>) linker.requestBinding("java.util.Set<java.lang.Class>", BootService.class, getClass().getClassLoader());
    authenticationManager = (Binding<AuthenticationManager>) linker.requestBinding("com.ge.predix.mobile.core.AuthenticationManager", BootService.class, getClass().getClassLoader());
    i18nHandler = (Binding<I18nHandler>) linker.requestBinding("com.ge.predix.mobile.core.I18nHandler", BootService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // None go into getBindings because the constructor takes no arguments; all six are field
    // injections.
    injectMembersBindings.add(platform);
    injectMembersBindings.add(requestRouter);
    injectMembersBindings.add(dbServiceHelper);
    injectMembersBindings.add(coreServicesList);
    injectMembersBindings.add(authenticationManager);
    injectMembersBindings.add(i18nHandler);
  }

  @Override
  public BootService get() {
    BootService result = new BootService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BootService object) {
    object.platform = platform.get();
    object.requestRouter = requestRouter.get();
    object.dbServiceHelper = dbServiceHelper.get();
    object.coreServicesList = coreServicesList.get();
    object.authenticationManager = authenticationManager.get();
    object.i18nHandler = i18nHandler.get();
  }
}
