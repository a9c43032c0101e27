package com.ge.predix.mobile.core;

import java.net.URL;

/**
 * DBStoreURLAttachment
 *
 * <p>
 *
 * An attachment whose content is read from a URL when it is stored.
 */
public interface DBStoreURLAttachment extends DBStoreAttachment {

    /**
     * Opened at store time, so the URL must still be readable then.
     */
    URL getURL();
}
