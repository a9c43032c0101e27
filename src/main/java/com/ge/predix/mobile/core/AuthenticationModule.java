/*
 * A Dagger module with no providers of its own that includes MobileManagerModule and names three
 * authentication classes as injection targets.
 */
package com.ge.predix.mobile.core;

import dagger.Module;

@Module(
        complete = false,
        library = true,
        includes = { MobileManagerModule.class },
        injects = {
                LegacyAuthentication.class,
                UAACredentialsAuthentication.class,
                UAABrowserAuthentication.class
        }
)
public class AuthenticationModule {}
