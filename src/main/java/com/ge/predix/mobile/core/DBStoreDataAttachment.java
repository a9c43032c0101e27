package com.ge.predix.mobile.core;

/**
 * DBStoreDataAttachment
 *
 * <p>
 *
 * An attachment whose content is held in memory.
 */
public interface DBStoreDataAttachment extends DBStoreAttachment {

    /**
     * The whole content, held in memory at once.
     */
    byte[] getData();
}
