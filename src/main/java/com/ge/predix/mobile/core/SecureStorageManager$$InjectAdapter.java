package com.ge.predix.mobile.core;

import com.ge.predix.mobile.util.SecureStorageRequirements;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the constructor to a provider of itself
 *
 */
public final class SecureStorageManager$$InjectAdapter extends Binding<SecureStorageManager> implements Provider<SecureStorageManager> {
  private Binding<SecureStorageRequirements> secureStorageRequirements;
  private Binding<TouchID> touchID;

  public SecureStorageManager$$InjectAdapter() {
    // Registers under the class name for provision and a "members/" name for member injection;
    // false marks it as not a singleton, so each get() builds a new manager.
    super("com.ge.predix.mobile.core.SecureStorageManager", "members/com.ge.predix.mobile.core.SecureStorageManager", false, SecureStorageManager.class);
  }

  /**
   * Returns bindings for each of this binding's dependencies.
   */
  @Override
  public void attach(Linker linker) {
    // Both dependencies are resolved with this class as the requester and its own class loader;
    // the fields stay null until attach runs.
    secureStorageRequirements = (Binding<SecureStorageRequirements>) linker.requestBinding("com.ge.predix.mobile.util.SecureStorageRequirements", SecureStorageManager.class, getClass().getClassLoader());
    touchID = (Binding<TouchID>) linker.requestBinding("com.ge.predix.mobile.core.TouchID", SecureStorageManager.class, getClass().getClassLoader());
  }

  /**
   * Adds this binding's dependencies to {@code getBindings} and {@code
   * injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into getBindings because they are constructor arguments, not injected fields.
    getBindings.add(secureStorageRequirements);
    getBindings.add(touchID);
  }

  /**
   * Create a new instance and inject fields, then return.
   */
  @Override
  public SecureStorageManager get() {
    // Fresh instance per call; the manager's constructor then creates its own DataEncryption.
    SecureStorageManager result = new SecureStorageManager(secureStorageRequirements.get(), touchID.get());
    return result;
  }

}
