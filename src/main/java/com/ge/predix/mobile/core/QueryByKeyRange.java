package com.ge.predix.mobile.core;

/**
 * A view query for the rows whose key lies between a start and an end key; a null bound leaves
 * that side open.
 */
public class QueryByKeyRange extends QueryParameters {

    /**
     * Both bounds start null, so an unset range is open on both sides and matches every row.
     */
    private Object startKey;
    private Object endKey;

    public Object getStartKey() {
        return startKey;
    }

    public void setStartKey(Object startKey) {
        this.startKey = startKey;
    }

    public Object getEndKey() {
        return endKey;
    }

    public void setEndKey(Object endKey) {
        this.endKey = endKey;
    }
}
