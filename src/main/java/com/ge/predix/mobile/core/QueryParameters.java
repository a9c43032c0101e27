package com.ge.predix.mobile.core;

/**
 * QueryParameters
 *
 * <p>
 *
 * Options of a view query. By default rows come in ascending key order, none are skipped, there is
 * no row limit (the query always applies one, so the default is Integer.MAX_VALUE), documents are
 * not included and no live query is started.
 *
 * @see QueryByKeyList
 * @see QueryByKeyRange
 */
public abstract class QueryParameters {

    private QuerySortOrder sortOrder = QuerySortOrder.Ascending;
    private int limitRows = Integer.MAX_VALUE;
    /**
     * The number of rows skipped from the start of the ordered result. The same value is reported
     * as offset in QueryResultList.
     */
    private int skipRows = 0;
    private boolean includeDocuments = false;
    private String monitorWithNotification;

    public QuerySortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(QuerySortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getLimitRows() {
        return limitRows;
    }

    /**
     * Not checked here. A zero or negative value passes straight to the query.
     */
    public void setLimitRows(int limitRows) {
        this.limitRows = limitRows;
    }

    public int getSkipRows() {
        return skipRows;
    }

    /**
     * Not checked. Whatever is set here is also echoed back as the result's offset.
     */
    public void setSkipRows(int skipRows) {
        this.skipRows = skipRows;
    }

    public boolean isIncludeDocuments() {
        return includeDocuments;
    }

    public void setIncludeDocuments(boolean includeDocuments) {
        this.includeDocuments = includeDocuments;
    }

    /**
     * @return The notification name under which changes of the query's rows are posted, or null
     *         for a one-time query.
     */
    public String getMonitorWithNotification() {
        return monitorWithNotification;
    }

    public void setMonitorWithNotification(String monitorWithNotification) {
        this.monitorWithNotification = monitorWithNotification;
    }
}
