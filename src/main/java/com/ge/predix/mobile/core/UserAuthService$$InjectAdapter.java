/*
 * Supplies UserAuthService instances to the Dagger object graph by field injection. attach() must
 * run first: it asks the linker for the AuthenticationManager binding, which get() and
 * injectMembers() later read. getDependencies() reports that binding as a members dependency
 * because it is set on a field and is not a constructor argument.
 */
package com.ge.predix.mobile.core;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UserAuthService$$InjectAdapter extends Binding<UserAuthService> implements Provider<UserAuthService>, MembersInjector<UserAuthService> {
  private Binding<AuthenticationManager> authenticationManager;

  public UserAuthService$$InjectAdapter() {
    // Registers the plain key and the "members/" key under which this binding answers requests.
    super("com.ge.predix.mobile.core.UserAuthService", "members/com.ge.predix.mobile.core.UserAuthService", false, UserAuthService.class);
  }

  @Override
  public void attach(Linker linker) {
    authenticationManager = (Binding<AuthenticationManager>) linker.requestBinding("com.ge.predix.mobile.core.AuthenticationManager", UserAuthService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(authenticationManager);
  }

  @Override
  public UserAuthService get() {
    UserAuthService result = new UserAuthService();
    // The object is built with the no-argument constructor and only then has its field filled, so
    // the field is still null inside that constructor.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UserAuthService object) {
    object.authenticationManager = authenticationManager.get();
  }

}
