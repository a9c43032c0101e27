package com.ge.predix.mobile.core;

import java.util.Map;

/**
 * DBTaskCompleteMapResult
 *
 * <p>
 *
 * Result of a database step that returns a document or attachment map.
 */
public class DBTaskCompleteMapResult extends DBTaskCompleteResult {

    /**
     * Null on failure and when built from a result without a map; check success first.
     */
    private Map<String, Object> map;

    public DBTaskCompleteMapResult(Boolean success, DBTaskFailure failure, Map<String, Object> map) {
        super(success, failure);
        this.map = map;
    }

    /**
     * Copies success and failure from any result; the map is carried over only from a map result,
     * otherwise it stays null.
     */
    DBTaskCompleteMapResult(DBTaskCompleteResult result) {
        // Success is copied as the boxed value, null included.
        super(result.getSuccess(), result.getTaskFailure());

        if (result instanceof DBTaskCompleteMapResult) {
            this.map = ((DBTaskCompleteMapResult) result).getMap();
        }
    }

    public Map<String, Object> getMap() {
        return this.map;
    }
}
