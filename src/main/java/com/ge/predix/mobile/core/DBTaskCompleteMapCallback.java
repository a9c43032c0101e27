package com.ge.predix.mobile.core;

import java.util.Map;

/**
 * DBTaskCompleteMapCallback
 *
 * <p>
 *
 * Called when a database task that returns a document or attachment map completes.
 */
public interface DBTaskCompleteMapCallback {

    /**
     * @param success True if successful, False if error.
     * @param map The document or attachment map; null on failure.
     * @param taskFailure Valid only if success is False. Includes details of the failure.
     */
    void onComplete(Boolean success, Map<String, Object> map, DBTaskFailure taskFailure);
}
