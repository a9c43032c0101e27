/*
 * Supplies the module's own @Module annotation, an object graph set from outside, and a
 * DBServiceHelper wired to the ServiceRouter the graph resolves; complete = false lets
 * ServiceRouter come from another module.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.serviceFoundation.ServiceRouter;
import com.ge.predix.mobile.services.OrientationDetectionService;
import com.ge.predix.mobile.services.ProximitySensorService;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

@SuppressWarnings("unused")
@Module(library = true, injects = {
        DaggerServiceProvider.class,
        OpenURLService.class,
        BootService.class,
        DBServiceHelperImpl.class,
        UserSettingsService.class,
        SecureStorageService.class,
        TouchIDService.class,
        ProximitySensorService.class,
        OrientationDetectionService.class,
        UserAuthService.class
},
    complete = false
)
public class ServicesModule {

    // Holds the graph passed to setObjectGraph; getGraph returns null until that call is made.
    private ObjectGraph graph;

    @Provides
    public Module getDaggerModule() {
        return this.getClass().getAnnotation(Module.class);
    }
    @Provides
    public ObjectGraph getGraph() {
        return graph;
    }
    public void setObjectGraph(ObjectGraph graph) {
        this.graph = graph;
    }


    @Provides
    public DBServiceHelper providesDBServicesHelper(ServiceRouter serviceRouter) {
        DBServiceHelperImpl dbServiceHelper = new DBServiceHelperImpl();
        // A new helper is built on each call, and its router field is assigned directly from the
        // resolved ServiceRouter.
        dbServiceHelper.router = serviceRouter;
        return dbServiceHelper;
    }


}
