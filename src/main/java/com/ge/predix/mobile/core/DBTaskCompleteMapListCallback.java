package com.ge.predix.mobile.core;

import java.util.List;
import java.util.Map;

/**
 * DBTaskCompleteMapListCallback
 *
 * <p>
 *
 * Called when a database task that returns a list of documents completes.
 */
public interface DBTaskCompleteMapListCallback {

    /**
     * @param success True if successful, False if error.
     * @param mapList The documents; null on failure.
     * @param taskFailure Valid only if success is False. Includes details of the failure.
     */
    void onComplete(Boolean success, List<Map<String, Object>> mapList, DBTaskFailure taskFailure);
}
