package com.ge.predix.mobile.services;

import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;

import javax.inject.Inject;

import org.json.JSONObject;

/**
 * Reads the orientation of the default screen: landscape when it is wider than high.
 */
public class OrientationChangeManager {

    @Inject
    public OrientationChangeManager() {
    }

    /**
     * Returns null without a screen; the service then answers 200 with no body.
     */
    public JSONObject getOrientation() {
        // Without this check, asking for the default screen device throws HeadlessException.
        if (GraphicsEnvironment.isHeadless()) {
            PredixSDKLogger.debug(this, "No screen, so no orientation.");
            return null;
        }
        DisplayMode mode = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
        JSONObject orientation = new JSONObject();
        // A square screen counts as portrait; only a width greater than the height, such as 1920
        // by 1080, gives landscape.
        orientation.put("orientation", mode.getWidth() > mode.getHeight() ? "landscape" : "portrait");
        return orientation;
    }
}
