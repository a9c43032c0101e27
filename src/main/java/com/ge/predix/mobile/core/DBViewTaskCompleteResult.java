package com.ge.predix.mobile.core;

/**
 * DBViewTaskCompleteResult
 * 
 * 
 * <p>
 * 
 * This class extends DBTaskCompleteResult provides a result of
 * a View Task Operation.
 * 
 * @see PredixCouchbaseManager
 * 
 *
 */
public class DBViewTaskCompleteResult extends DBTaskCompleteResult {

    private QueryResultList resultList;

    public DBViewTaskCompleteResult(Boolean success, DBTaskFailure failure, QueryResultList resultList) {
        super(success, failure);
        this.resultList = resultList;
    }

    /**
     * Copies success and failure from any result; the query list is carried over only from a view
     * result, otherwise it stays null.
     */
    DBViewTaskCompleteResult(DBTaskCompleteResult result) {
        super(result.getSuccess(), result.getTaskFailure());

        if (result instanceof DBViewTaskCompleteResult) {
            this.resultList = ((DBViewTaskCompleteResult) result).getQueryResult();
        }
    }

    /**
     * getQueryResult
     * 
     * <p>
     * 
     * If non-null, the result list contains the result documents of the query.
     * 
     * @return The query result list, if any.
     */
    QueryResultList getQueryResult() {
        return this.resultList;
    }

}
