package com.ge.predix.mobile.core;

import java.util.List;

/**
 * A view query for the rows whose key is one of a list of keys.
 */
public class QueryByKeyList extends QueryParameters {

    /**
     * Null until setKeyList is called. The list is held, not copied.
     */
    private List<Object> keyList;

    public List<Object> getKeyList() {
        return keyList;
    }

    public void setKeyList(List<Object> keyList) {
        this.keyList = keyList;
    }
}
