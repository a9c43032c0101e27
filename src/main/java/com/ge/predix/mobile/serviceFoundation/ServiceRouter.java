package com.ge.predix.mobile.serviceFoundation;

import com.ge.predix.mobile.core.ServiceProvider;
import com.ge.predix.mobile.network.ServiceSession;

/**
 * Registry of the services reachable under the API host, and dispatcher of requests to them.
 */
public interface ServiceRouter {

    /**
     * Services are registered by their controller class, not by an instance.
     */
    void registerService(Class restController);

    void unregisterService(Class restController);

    void unregisterAllServices();

    /**
     * Looks up by the same class that was passed to registerService.
     */
    boolean serviceIsRegistered(Class restController);

    int serviceCount();

    /**
     * Routes the session's request to the matching service method. Failures are answered on the
     * session, never thrown.
     */
    void processRequest(ServiceSession serviceSession);

    boolean isInSecureMode();

    void addServiceProvider(ServiceProvider serviceProvider);

    void setSecureMode(boolean secureMode);
}
