package com.ge.predix.mobile.core;

import java.util.List;
import java.util.Map;

/**
 * DBTaskCompleteMapListResult
 *
 * <p>
 *
 * Result of a database step that returns a list of documents.
 */
public class DBTaskCompleteMapListResult extends DBTaskCompleteResult {

    /**
     * Null on failure and when built from a result without a list; check success before use.
     */
    private List<Map<String, Object>> mapList;

    public DBTaskCompleteMapListResult(Boolean success, DBTaskFailure failure, List<Map<String, Object>> mapList) {
        super(success, failure);
        this.mapList = mapList;
    }

    /**
     * Copies success and failure from any result; the list is carried over only from a list
     * result, otherwise it stays null.
     */
    DBTaskCompleteMapListResult(DBTaskCompleteResult result) {
        // Success is copied as the boxed value, null included.
        super(result.getSuccess(), result.getTaskFailure());

        if (result instanceof DBTaskCompleteMapListResult) {
            this.mapList = ((DBTaskCompleteMapListResult) result).getMapList();
        }
    }

    public List<Map<String, Object>> getMapList() {
        return this.mapList;
    }
}
