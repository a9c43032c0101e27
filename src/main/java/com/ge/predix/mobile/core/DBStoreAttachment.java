package com.ge.predix.mobile.core;

/**
 * DBStoreAttachment
 *
 * <p>
 *
 * An attachment to be stored with a document. A null name has one generated.
 *
 * @see DBStoreDataAttachment
 * @see DBStoreURLAttachment
 */
public interface DBStoreAttachment {

    /**
     * The content type recorded with the attachment, such as image/png.
     */
    String getContentType();

    String getName();
}
