/*
 * Binds CachedUserManager for Dagger with one member dependency, platform. get calls the
 * no-argument constructor, which already injects itself through DaggerGraphManager and reads
 * platform's files directory; injectMembers then assigns platform again from this binding. attach
 * must run before get or injectMembers so that the platform binding is not null.
 */
package com.ge.predix.mobile.core;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CachedUserManager$$InjectAdapter extends Binding<CachedUserManager> implements Provider<CachedUserManager>, MembersInjector<CachedUserManager> {
  private Binding<Platform> platform;

  public CachedUserManager$$InjectAdapter() {
    super("com.ge.predix.mobile.core.CachedUserManager", "members/com.ge.predix.mobile.core.CachedUserManager", false, CachedUserManager.class);
  }

  @Override
  public void attach(Linker linker) {
    platform = (Binding<Platform>) linker.requestBinding("com.ge.predix.mobile.core.Platform", CachedUserManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(platform);
  }

  @Override
  public CachedUserManager get() {
    CachedUserManager result = new CachedUserManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CachedUserManager object) {
    object.platform = platform.get();
  }
}
