/*
 * Boots a MobileManager against a host context in a temporary directory and a view whose
 * AuthHandler does nothing. It then asks the router's ServiceFactory for every class listed in the
 * injects of the ServicesModule annotation. Each result must be an instance of its class, and each
 * non-static field marked @Inject must be non-null. A service whose dependencies are not bound
 * therefore fails here, named by class and field.
 */
package com.ge.predix.mobile.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ge.predix.mobile.platform.PlatformContext;
import com.ge.predix.mobile.platform.WindowView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.junit.Test;

import dagger.Module;
import stubs.host.HostContext;

public class ServicesModuleTest {

    @Test
    public void routerGivesEveryServiceOfServicesModuleWithItsFieldsInjected() throws Exception {
        final PlatformContext context = new HostContext(Files.createTempDirectory("services").toFile());
        // Resets the shared graph so this manager builds its own instead of reusing one left by
        // another test.
        DaggerGraphManager.reset();
        MobileManager mobileManager = new MobileManager(new DaggerGraphManager());
        mobileManager.setViewInterface(new ViewInterface() {
            public PlatformContext getContext() {
                return context;
            }

            public WindowView getWindowView() {
                return null;
            }

            public AuthHandler getAuthHandler() {
                return new AuthHandler() {
                    public void showAuthenticationUI(String url, AuthHandlerCallback callback) {
                    }

                    public void hideAuthenticationUI() {
                    }
                };
            }

            public Map<String, Object> getDefaultPreferences() {
                return new HashMap<String, Object>();
            }
        });
        // Called after the view interface is set, so the services are built with the context
        // above.
        mobileManager.initialize();

        ServiceFactory factory = ((ServiceRouterImpl) mobileManager.serviceRouter).serviceFactory;
        for (Class<?> serviceClass : ServicesModule.class.getAnnotation(Module.class).injects()) {
            Object service = factory.createServiceForClass(serviceClass);
            assertTrue(serviceClass.isInstance(service));
            for (Field field : serviceClass.getDeclaredFields()) {
                // Static fields are skipped because they are not part of the instance;
                // setAccessible lets private fields be read.
                if (field.isAnnotationPresent(Inject.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    assertNotNull(serviceClass.getSimpleName() + "." + field.getName(), field.get(service));
                }
            }
        }
    }
}
