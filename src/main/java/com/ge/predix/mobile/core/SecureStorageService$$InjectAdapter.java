package com.ge.predix.mobile.core;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the constructor to a provider of itself, and to the members of that instance.
 */
public final class SecureStorageService$$InjectAdapter extends Binding<SecureStorageService> implements Provider<SecureStorageService>, MembersInjector<SecureStorageService> {
  /**
   * Single dependency, supplied into the field rather than through the constructor.
   */
  private Binding<SecureStorage> secureStorage;

  public SecureStorageService$$InjectAdapter() {
    // The false flag means not a singleton; each get() returns a new service.
    super("com.ge.predix.mobile.core.SecureStorageService", "members/com.ge.predix.mobile.core.SecureStorageService", false, SecureStorageService.class);
  }

  /**
   * Returns bindings for each of this binding's dependencies.
   */
  @Override
  public void attach(Linker linker) {
    // Resolves the SecureStorage interface, so the concrete implementation comes from the bindings
    // for that name.
    secureStorage = (Binding<SecureStorage>) linker.requestBinding("com.ge.predix.mobile.core.SecureStorage", SecureStorageService.class, getClass().getClassLoader());
  }

  /**
   * Adds this binding's dependencies to {@code getBindings} and {@code
   * injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Added to injectMembersBindings, not getBindings, because it is a field that is set after
    // construction.
    injectMembersBindings.add(secureStorage);
  }

  /**
   * Create a new instance and inject fields, then return.
   */
  @Override
  public SecureStorageService get() {
    SecureStorageService result = new SecureStorageService();
    // Construction happens before injection, so secureStorage is null until injectMembers sets it.
    injectMembers(result);
    return result;
  }

  /**
   * Inject fields of {@code object}. This method is idempotent.
   */
  @Override
  public void injectMembers(SecureStorageService object) {
    object.secureStorage = secureStorage.get();
  }

}
