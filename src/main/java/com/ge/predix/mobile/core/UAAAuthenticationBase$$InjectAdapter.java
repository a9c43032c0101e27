/*
 * Fills the three injected fields of a UAAAuthenticationBase from the Dagger graph. attach looks
 * up bindings for CachedUserManager, SecureStorage and ConnectionFactory, getDependencies reports
 * them, and injectMembers copies each binding's value into the object's fields.
 */
package com.ge.predix.mobile.core;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject a {@code com.ge.predix.mobile.core.UAAAuthenticationBase} instance.
 */
public final class UAAAuthenticationBase$$InjectAdapter extends Binding<UAAAuthenticationBase> implements MembersInjector<UAAAuthenticationBase> {
  private Binding<CachedUserManager> cachedUserManager;
  private Binding<SecureStorage> secureStorage;
  private Binding<ConnectionFactory> connectionFactory;

  public UAAAuthenticationBase$$InjectAdapter() {
    // A null provide key means this binding only injects the fields of an existing instance; it
    // cannot construct the abstract class.
    super(null, "members/com.ge.predix.mobile.core.UAAAuthenticationBase", NOT_SINGLETON, UAAAuthenticationBase.class);
  }

  @Override public void attach(Linker linker) {
    cachedUserManager = (Binding<CachedUserManager>) linker.requestBinding("com.ge.predix.mobile.core.CachedUserManager", UAAAuthenticationBase.class, getClass().getClassLoader());
    secureStorage = (Binding<SecureStorage>) linker.requestBinding("com.ge.predix.mobile.core.SecureStorage", UAAAuthenticationBase.class, getClass().getClassLoader());
    connectionFactory = (Binding<ConnectionFactory>) linker.requestBinding("com.ge.predix.mobile.core.ConnectionFactory", UAAAuthenticationBase.class, getClass().getClassLoader());
  }

  /**
   * All three go to the members set, not the get set, because they are assigned to fields rather
   * than passed to a constructor.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(cachedUserManager);
    injectMembersBindings.add(secureStorage);
    injectMembersBindings.add(connectionFactory);
  }

  /**
   * attach must have run first; each get call returns whatever that binding yields, fresh or
   * shared as the binding itself decides.
   */
  @Override public void injectMembers(UAAAuthenticationBase object) {
    object.cachedUserManager = cachedUserManager.get();
    object.secureStorage = secureStorage.get();
    object.connectionFactory = connectionFactory.get();
  }
}
