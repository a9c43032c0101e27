package com.ge.predix.mobile.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * QueryResultList
 *
 * <p>
 *
 * The rows of a view query. As a map it takes the shape of a CouchDB view response:
 * {"total_rows": n, "offset": skipped rows, "rows": [{"id", "key", "value"[, "doc"]}, ...]}.
 */
public class QueryResultList {

    /**
     * The skip count passed in, not computed from the rows.
     */
    private final int offset;
    private final List<QueryResultRow> rows;
    private final boolean includeDocuments;

    public QueryResultList(int offset, List<QueryResultRow> rows, boolean includeDocuments) {
        this.offset = offset;
        this.rows = rows;
        this.includeDocuments = includeDocuments;
    }

    public List<QueryResultRow> getRows() {
        return rows;
    }

    public Map<String, Object> getAsMap() {
        // New maps are built on every call. The keys, values and documents inside them are the
        // rows' own objects.
        List<Map<String, Object>> rowMaps = new ArrayList<>();
        for (QueryResultRow row : rows) {
            Map<String, Object> rowMap = new HashMap<>();
            rowMap.put("id", row.docId);
            rowMap.put("key", row.key);
            rowMap.put("value", row.value);
            if (includeDocuments) {
                // With includeDocuments the doc key is always present, even when a row's document
                // is null.
                rowMap.put("doc", row.document);
            }
            rowMaps.add(rowMap);
        }

        Map<String, Object> map = new HashMap<>();
        // The count of the returned rows, not of the whole view. An empty list gives 0 with rows
        // [].
        map.put("total_rows", rows.size());
        map.put("offset", offset);
        map.put("rows", rowMaps);
        return map;
    }
}
