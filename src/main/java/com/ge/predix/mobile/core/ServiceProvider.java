package com.ge.predix.mobile.core;

/**
 * A source of service instances that the router's ServiceFactory asks before building a service
 * itself.
 */
public interface ServiceProvider {

    boolean canProvideService(Class serviceClass);

    /**
     * ServiceFactory calls this only after canProvideService returned true for the same class.
     */
    Object provideService(Class serviceClass);
}
