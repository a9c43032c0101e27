/*
 * Supplies UserManager to the Dagger object graph through its injectable two-argument constructor.
 * attach() must run before get(): it requests the ConnectionFactory and UserSessionManager
 * bindings from the linker. getDependencies() lists both as get-dependencies because they are
 * constructor arguments; with no injected fields, the class does not implement MembersInjector.
 */
package com.ge.predix.mobile.core;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UserManager$$InjectAdapter extends Binding<UserManager> implements Provider<UserManager> {
  private Binding<ConnectionFactory> connectionFactory;
  private Binding<UserSessionManager> userSessionManager;

  public UserManager$$InjectAdapter() {
    super("com.ge.predix.mobile.core.UserManager", "members/com.ge.predix.mobile.core.UserManager", false, UserManager.class);
  }

  @Override
  public void attach(Linker linker) {
    connectionFactory = (Binding<ConnectionFactory>) linker.requestBinding("com.ge.predix.mobile.core.ConnectionFactory", UserManager.class, getClass().getClassLoader());
    userSessionManager = (Binding<UserSessionManager>) linker.requestBinding("com.ge.predix.mobile.core.UserSessionManager", UserManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(connectionFactory);
    getBindings.add(userSessionManager);
  }

  @Override
  public UserManager get() {
    // Each call builds a new UserManager from the current values of both bindings.
    UserManager result = new UserManager(connectionFactory.get(), userSessionManager.get());
    return result;
  }

}
