package com.ge.predix.mobile.core;

import com.ge.predix.mobile.platform.PlatformContext;
import com.ge.predix.mobile.platform.WindowView;

import java.util.Map;

/**
 * What the host application hands to the MobileManager.
 */
public interface ViewInterface {

    PlatformContext getContext();

    WindowView getWindowView();

    AuthHandler getAuthHandler();

    /**
     * Default preference values supplied by the host, keyed by preference name.
     */
    Map<String, Object> getDefaultPreferences();
}
