/*
 * Supplies UserSettingsService to the Dagger object graph by field injection. attach() must run
 * first to obtain the UserSettingsPreference binding from the linker. get() then builds the
 * service with its no-argument constructor, and injectMembers() assigns the preferences field.
 * getDependencies() lists the binding as a members dependency because it is injected into a field.
 */
package com.ge.predix.mobile.core;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UserSettingsService$$InjectAdapter extends Binding<UserSettingsService> implements Provider<UserSettingsService>, MembersInjector<UserSettingsService> {
  private Binding<UserSettingsPreference> preferences;

  public UserSettingsService$$InjectAdapter() {
    super("com.ge.predix.mobile.core.UserSettingsService", "members/com.ge.predix.mobile.core.UserSettingsService", false, UserSettingsService.class);
  }

  @Override
  public void attach(Linker linker) {
    preferences = (Binding<UserSettingsPreference>) linker.requestBinding("com.ge.predix.mobile.core.UserSettingsPreference", UserSettingsService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(preferences);
  }

  @Override
  public UserSettingsService get() {
    UserSettingsService result = new UserSettingsService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UserSettingsService object) {
    object.preferences = preferences.get();
  }

}
