package com.ge.predix.mobile.core;

import com.couchbase.lite.QueryEnumerator;

/**
 * A change of a live view query: its new rows, or the error that stopped it.
 *
 * @see QueryObserver
 */
public interface QueryViewChangeEvent {

    Object getSource();

    /**
     * Non-null when the query failed. QueryObserver then ignores getRows().
     */
    Throwable getError();

    QueryEnumerator getRows();
}
