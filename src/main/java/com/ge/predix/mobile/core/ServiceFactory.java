package com.ge.predix.mobile.core;

import com.ge.predix.mobile.exceptions.InternalServerErrorException;
import com.ge.predix.mobile.exceptions.ServiceRequestException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a new service instance for every request: the first provider that can provide the class
 * gives it, otherwise the class's no-arg constructor is called, made accessible first because most
 * services are package-private.
 */
class ServiceFactory {

    /**
     * Providers are asked in the order they were added, and the first that accepts wins.
     */
    private final List<ServiceProvider> serviceProviders = new ArrayList<ServiceProvider>();

    void addServiceProvider(ServiceProvider serviceProvider) {
        serviceProviders.add(serviceProvider);
    }

    Object createServiceForClass(Class serviceClass)
            throws InvocationTargetException, IllegalAccessException, ServiceRequestException {
        for (ServiceProvider serviceProvider : serviceProviders) {
            if (serviceProvider.canProvideService(serviceClass)) {
                return serviceProvider.provideService(serviceClass);
            }
        }
        try {
            Constructor constructor = serviceClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException | InstantiationException e) {
            throw new InternalServerErrorException(e);
        }
    }
}
