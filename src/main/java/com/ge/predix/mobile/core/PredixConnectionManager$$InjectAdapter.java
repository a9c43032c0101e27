package com.ge.predix.mobile.core;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection adapter for the @Inject fields of PredixConnectionManager.
 * 
 */
public final class PredixConnectionManager$$InjectAdapter extends Binding<PredixConnectionManager>
      implements Provider<PredixConnectionManager>, MembersInjector<PredixConnectionManager> {
  /**
   * Bindings are resolved through the linker in attach and then read in injectMembers.
   */
  private Binding<ConnectionTypeProvider> connectionTypeProvider;
  private Binding<AuthenticationManager> authenticationManager;

  public PredixConnectionManager$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get builds a new manager.
    super("com.ge.predix.mobile.core.PredixConnectionManager", "members/com.ge.predix.mobile.core.PredixConnectionManager", false, PredixConnectionManager.class);
  }

  /**
   * This is where the injector will look up the bindings for the injectable fields.
   */
  @Override public void attach(Linker linker) {
    connectionTypeProvider = (Binding<ConnectionTypeProvider>) linker.requestBinding("com.ge.predix.mobile.core.ConnectionTypeProvider", PredixConnectionManager.class, getClass().getClassLoader());
    authenticationManager = (Binding<AuthenticationManager>) linker.requestBinding("com.ge.predix.mobile.core.AuthenticationManager", PredixConnectionManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both fields are listed as member-injection dependencies because they are set on the fields,
    // not passed to the constructor.
    injectMembersBindings.add(connectionTypeProvider);
    injectMembersBindings.add(authenticationManager);
  }

  /**
   * Constructs a new instance and then injects the fields it needs.
   */
  @Override public PredixConnectionManager get() {
    // Uses the no-argument constructor, so the check URL comes from the server endpoint in the
    // configuration.
    PredixConnectionManager result = new PredixConnectionManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PredixConnectionManager object) {
    // Now we inject and copy the references made above to the actual object.
    object.connectionTypeProvider = connectionTypeProvider.get();
    object.authenticationManager = authenticationManager.get();
  }
}
