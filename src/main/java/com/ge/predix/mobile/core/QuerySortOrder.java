package com.ge.predix.mobile.core;

/**
 * Order of the rows of a view query, by key.
 */
public enum QuerySortOrder {
    Ascending,
    Descending;

    /**
     * True only for Descending. Ascending is the default in QueryParameters.
     */
    public boolean isDescending() {
        return this == Descending;
    }
}
