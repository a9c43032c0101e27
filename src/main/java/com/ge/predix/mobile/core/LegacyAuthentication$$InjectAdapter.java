/*
 * Dagger binding that builds LegacyAuthentication through its no-argument constructor, sets its
 * platform field, and then has the OfflineAuthenticator members binding inject the inherited
 * fields. attach must run before get or injectMembers, because both binding fields stay null until
 * the linker resolves them.
 */
package com.ge.predix.mobile.core;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LegacyAuthentication$$InjectAdapter extends Binding<LegacyAuthentication> implements Provider<LegacyAuthentication>, MembersInjector<LegacyAuthentication> {
  private Binding<Platform> platform;
  private Binding<OfflineAuthenticator> supertype;

  public LegacyAuthentication$$InjectAdapter() {
    super("com.ge.predix.mobile.core.LegacyAuthentication", "members/com.ge.predix.mobile.core.LegacyAuthentication", false, LegacyAuthentication.class);
  }

  @Override
  public void attach(Linker linker) {
    platform = (Binding<Platform>) linker.requestBinding("com.ge.predix.mobile.core.Platform", LegacyAuthentication.class, getClass().getClassLoader());
    supertype = (Binding<OfflineAuthenticator>) linker.requestBinding("members/com.ge.predix.mobile.core.OfflineAuthenticator", LegacyAuthentication.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are reported as members-injection dependencies so the linker links them before this
    // binding is used.
    injectMembersBindings.add(platform);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LegacyAuthentication get() {
    LegacyAuthentication result = new LegacyAuthentication();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LegacyAuthentication object) {
    object.platform = platform.get();
    // The object's own field is set first, then the inherited members are injected.
    supertype.injectMembers(object);
  }

}
