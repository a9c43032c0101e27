package com.ge.predix.mobile.core;

import org.json.JSONObject;

/**
 * DBDocumentCallback
 *
 * <p>
 *
 * Answers a web app download: the file URL of its start page, or an error message.
 */
public interface DBDocumentCallback {

    /**
     * @param success True if the web app was extracted.
     * @param webAppUrl The file URL of the start page; null on failure.
     * @param document The web app document, if given.
     * @param errorMessage Why the download failed; null on success.
     */
    void documentResponse(boolean success, String webAppUrl, JSONObject document, String errorMessage);
}
