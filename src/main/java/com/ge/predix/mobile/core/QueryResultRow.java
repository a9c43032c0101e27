package com.ge.predix.mobile.core;

import java.util.Map;

/**
 * One row of a view query: the emitting document's id, the key, the value and, when asked for, the
 * document.
 */
public class QueryResultRow {

    /**
     * Package-private so QueryResultList.getAsMap reads them directly.
     */
    final String docId;
    final Object key;
    final Object value;
    final Map<String, Object> document;

    public QueryResultRow(String docId, Object key, Object value) {
        // This form leaves document null.
        this(docId, key, value, null);
    }

    public QueryResultRow(String docId, Object key, Object value, Map<String, Object> document) {
        this.docId = docId;
        this.key = key;
        this.value = value;
        this.document = document;
    }
}
