package com.ge.predix.mobile.services;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ProximitySensorService}.  Note that this implements both {@link Provider} and {@link MembersInjector} in order to attach it to both <i>Type</i> and <i>members/ProximitySensorService</i> keys.  This is needed in order to support both  <i>Type</i> and <i>Provider<Type></i> injections,
 * and that members of the instance get injected.
 */
public final class ProximitySensorService$$InjectAdapter extends Binding<ProximitySensorService> implements Provider<ProximitySensorService>, MembersInjector<ProximitySensorService> {

    /**
     * Both bindings are set in attach(). get() and injectMembers() need them linked first.
     */
    private Binding<ProximityManager> proximityManager;
    private Binding<BaseService> supertype;

    public ProximitySensorService$$InjectAdapter() {
        // The first key is for the type and Provider, the second for members-only injection. false
        // means not a singleton, so each get() creates a new service.
        super("com.ge.predix.mobile.services.ProximitySensorService", "members/com.ge.predix.mobile.services.ProximitySensorService", false, ProximitySensorService.class);
    }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        proximityManager = (Binding<ProximityManager>) linker.requestBinding("com.ge.predix.mobile.services.ProximityManager", ProximitySensorService.class, getClass().getClassLoader());
        // Requests BaseService's members binding so superclass fields are covered. The flags allow
        // it even though BaseService has no injected fields of its own.
        supertype = (Binding<BaseService>) linker.requestBinding("members/com.ge.predix.mobile.services.BaseService", ProximitySensorService.class, getClass().getClassLoader(), false, true);
    }

  /**
   * Used internally obtain dependencies for recursive dependency resolution, so that all transitive codependent 
   * Bindings/Providers can be linked.
   */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are needed only for field injection, as construction uses the no-argument
        // constructor.
        injectMembersBindings.add(proximityManager);
        injectMembersBindings.add(supertype);
    }

   /**
   * Returns the fully provisioned instance satisfying the contract
   * for {@code Provider<ProximitySensorService>}.
   */
    @Override
    public ProximitySensorService get() {
        ProximitySensorService result = new ProximitySensorService();
        // Fields are injected before the instance is handed out.
        injectMembers(result);
        return result;
    }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<ProximitySensorService>}.
   */
    @Override
    public void injectMembers(ProximitySensorService object) {
        // Sets the subclass field first, then passes the object to the BaseService binding for
        // inherited members.
        object.proximityManager = proximityManager.get();
        supertype.injectMembers(object);
    }
}
