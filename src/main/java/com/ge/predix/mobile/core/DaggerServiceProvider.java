package com.ge.predix.mobile.core;

import java.util.Arrays;

import javax.inject.Inject;

import dagger.Module;
import dagger.ObjectGraph;

/**
 * Provides, from the services graph, exactly the classes listed in the services module's injects,
 * so that their injected fields are filled.
 */
public class DaggerServiceProvider implements ServiceProvider {

    @Inject
    Module module;

    @Inject
    ObjectGraph graph;

    @Override
    public boolean canProvideService(Class serviceClass) {
        // Matching is by exact class, so a subclass of a listed class is not provided.
        return Arrays.asList(module.injects()).contains(serviceClass);
    }

    @Override
    public Object provideService(Class serviceClass) {
        // Asks the graph on every call, which fills the injected fields of the instance.
        return graph.get(serviceClass);
    }
}
