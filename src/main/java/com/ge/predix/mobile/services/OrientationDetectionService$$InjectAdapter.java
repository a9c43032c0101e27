package com.ge.predix.mobile.services;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link OrientationDetectionService}.  Note that this implements both {@link Provider} and {@link MembersInjector} in order to attach it to both <i>Type</i> and <i>members/OrientationDetectionService</i> keys.  This is needed in order to
 * support both  <i>Type</i> and <i>Provider<Type></i> injections,
 * and that members of the instance get injected.
 */
public final class OrientationDetectionService$$InjectAdapter extends Binding<OrientationDetectionService> implements Provider<OrientationDetectionService>, MembersInjector<OrientationDetectionService> {
  /**
   * Filled in attach(). Until then get() and injectMembers() would dereference null.
   */
  private Binding<OrientationChangeManager> manager;
  private Binding<BaseService> supertype;

  public OrientationDetectionService$$InjectAdapter() {
    // The first key serves instance and Provider injection, the second members-only injection.
    // false marks it as not a singleton, so every get() builds a new service.
    super("com.ge.predix.mobile.services.OrientationDetectionService", "members/com.ge.predix.mobile.services.OrientationDetectionService", false, OrientationDetectionService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    manager = (Binding<OrientationChangeManager>) linker.requestBinding("com.ge.predix.mobile.services.OrientationChangeManager", OrientationDetectionService.class, getClass().getClassLoader());
    // BaseService's members binding is chained so inherited fields would also be injected. The
    // trailing flags let it resolve even though BaseService declares no injected fields.
    supertype = (Binding<BaseService>) linker.requestBinding("members/com.ge.predix.mobile.services.BaseService", OrientationDetectionService.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependencies for recursive dependency resolution,
   * so that all transitive codependent Bindings/Providers can be linked.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field-injection dependencies, as the service is built through its no-argument
    // constructor.
    injectMembersBindings.add(manager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract
   * for {@code Provider<OrientationDetectionService>}.
   */
  @Override public OrientationDetectionService get() {
    OrientationDetectionService result = new OrientationDetectionService();
    // The instance is returned only after its fields are injected, never half-built.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<OrientationDetectionService>}.
   */
  @Override public void injectMembers(OrientationDetectionService object) {
    // Injects this class's own field, then delegates to the superclass binding for inherited
    // members.
    object.manager = manager.get();
    supertype.injectMembers(object);
  }

}
