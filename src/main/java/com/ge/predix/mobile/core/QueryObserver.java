/*
 * Turns each change of a live view query into one notification. changed() reads the event's row
 * enumerator into QueryResultRow objects, adding the document properties only when the query asked
 * for documents. It then wraps them in a QueryResultList and posts it as JSON through the
 * NotificationSender given at construction. All three fields are fixed when the object is built.
 */
package com.ge.predix.mobile.core;

import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.ge.predix.mobile.core.notifications.ViewQueryNotification;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.NotificationSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * QueryObserver
 *
 * <p>
 *
 * Holds a running live query. On each change it posts a ViewQueryNotification, named as the
 * query parameters' notification name, with the new rows in the shape of QueryResultList.getAsMap.
 */
public class QueryObserver {

    /**
     * Held as a plain Object, so this class never calls the query itself; callers get it back
     * through liveQuery().
     */
    private final Object liveQuery;
    private final QueryParameters queryParameters;
    private final NotificationSender notificationSender;

    public QueryObserver(Object liveQuery, QueryParameters queryParameters, NotificationSender notificationSender) {
        this.liveQuery = liveQuery;
        this.queryParameters = queryParameters;
        this.notificationSender = notificationSender;
    }

    public Object liveQuery() {
        return liveQuery;
    }

    public void changed(QueryViewChangeEvent event) {
        // On an error the change is logged and nothing is posted, so subscribers get no
        // notification for a failed query.
        if (event.getError() != null) {
            PredixSDKLogger.error(this, "Live query for `" + queryParameters.getMonitorWithNotification() + "` failed.", event.getError());
            return;
        }

        List<QueryResultRow> rows = new ArrayList<>();
        QueryEnumerator queryEnumerator = event.getRows();
        while (queryEnumerator.hasNext()) {
            QueryRow row = queryEnumerator.next();
            if (queryParameters.isIncludeDocuments()) {
                rows.add(new QueryResultRow(row.getDocumentId(), row.getKey(), row.getValue(), row.getDocumentProperties()));
            } else {
                rows.add(new QueryResultRow(row.getDocumentId(), row.getKey(), row.getValue()));
            }
        }

        // The offset is the query's skip count and total_rows is the number of rows in this
        // change; for example, with 10 rows skipped and 3 rows returned, total_rows is 3 and
        // offset is 10.
        QueryResultList resultList = new QueryResultList(queryParameters.getSkipRows(), rows, queryParameters.isIncludeDocuments());
        notificationSender.postNotification(new ViewQueryNotification(queryParameters.getMonitorWithNotification(), new JSONObject(resultList.getAsMap())));
    }
}
