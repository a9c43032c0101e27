/*
 * Exercises the document database manager as the database services use it. Each test starts from a
 * fresh user setup and a database named "~" in a temporary folder, makes asynchronous calls, and
 * reads their outcomes back in order. The two done overloads are the callbacks for status-only
 * calls and for calls that also return data. next() waits for the next entry, and success, map and
 * failure pick out its fields. Results are taken strictly in order, so each call must be followed
 * by one next() before the following call, or later assertions read the wrong result.
 */
package com.ge.predix.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.couchbase.lite.Database;
import com.ge.predix.mobile.core.notifications.ViewQueryNotification;
import com.google.common.eventbus.Subscribe;

import stubs.host.HostContext;

/**
 * Drives the database manager as the db services do, on the stubs/ SQLite engine. Every callback
 * result lands in a queue as {success, data, failure}.
 */
public class PredixCouchbaseManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance per test, so each test starts with an empty queue even if
     * tearDown leaves entries behind.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private DBManager manager;

    public static class ViewQueryListener {
        final BlockingQueue<ViewQueryNotification> notifications = new LinkedBlockingQueue<>();

        @Subscribe
        public void listen(ViewQueryNotification notification) {
            notifications.add(notification);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Set first, because the manager is set up against this context; tearDown clears it after
        // cleanup.
        PlatformImpl.getInstance().setContext(new HostContext(folder.getRoot()));
        manager = PredixCouchbaseManager.defaultInstance();
        // Binds the manager to a user before any database exists; its callback must report success
        // before createDatabase is called.
        manager.setupManager("user1", this::done);
        assertTrue(success(next()));
        manager.createDatabase("~", true, this::done);
        assertTrue(success(next()));
    }

    @After
    public void tearDown() throws Exception {
        // close answers through the callback, and next() waits for that answer without checking
        // it, so cleanup runs only after the close has been reported.
        manager.close(this::done);
        next();
        manager.cleanup();
        // Clearing the context keeps later tests from running against this test's folder, which
        // JUnit deletes.
        PlatformImpl.getInstance().setContext(null);
    }

    @Test
    public void documentIsCreatedReadUpdatedListedByTypeAndDeleted() throws Exception {
        manager.createDocument("~", "pump-1", doc("asset", "pump"), this::done);
        assertEquals("pump", map(next()).get("name"));
        // A second create with the same id must fail with CONFLICT instead of overwriting the
        // document.
        manager.createDocument("~", "pump-1", doc("asset", "other"), this::done);
        assertEquals(DBTaskFailure.FailureReason.CONFLICT, failure(next()).getFailureReason());
        manager.updateDocument("~", "pump-1", doc("asset", "valve"), this::done);
        assertTrue(success(next()));
        manager.getDocument("~", "pump-1", this::done);
        assertEquals("valve", map(next()).get("name"));

        // The key list holds type values, and only pump-1 has type asset, so exactly one row comes
        // back, carrying the updated name valve.
        manager.getDocumentsByType("~", Arrays.<Object>asList("asset"), this::done);
        List<Map<String, Object>> documents = (List<Map<String, Object>>) next()[1];
        assertEquals(1, documents.size());
        assertEquals("valve", documents.get(0).get("name"));

        manager.deleteDocument("~", "pump-1", this::done);
        assertTrue(success(next()));
        manager.getDocument("~", "pump-1", this::done);
        // After the delete, the same read now fails with NOT_FOUND.
        assertEquals(DBTaskFailure.FailureReason.NOT_FOUND, failure(next()).getFailureReason());
    }

    @Test
    public void viewIsQueriedByKeyRangeWithSortOrderAndLimitAndByKeyList() throws Exception {
        // Creates a1, b1, c1 and d1, each with its own type; the assertions rely on views/type
        // being keyed by that type.
        for (String type : new String[] {"a", "b", "c", "d"}) {
            manager.createDocument("~", type + "1", doc(type, type), this::done);
            assertTrue(success(next()));
        }

        // In descending order the range starts at the high key. From c down to a it matches c1, b1
        // and a1, and the limit of 2 drops a1, leaving c1 then b1.
        QueryByKeyRange range = new QueryByKeyRange();
        range.setStartKey("c");
        range.setEndKey("a");
        range.setSortOrder(QuerySortOrder.Descending);
        range.setLimitRows(2);
        manager.queryView("~", "views/type", range, this::done);
        assertEquals(Arrays.asList("c1", "b1"), ids(((QueryResultList) next()[1]).getAsMap()));

        // A key list returns rows for just those keys, here a1 and d1. Because documents are
        // included, each row carries its doc, and the second row's doc has type d.
        QueryByKeyList keyList = new QueryByKeyList();
        keyList.setKeyList(Arrays.<Object>asList("a", "d"));
        keyList.setIncludeDocuments(true);
        manager.queryView("~", "views/type", keyList, this::done);
        Map<String, Object> result = ((QueryResultList) next()[1]).getAsMap();
        assertEquals(Arrays.asList("a1", "d1"), ids(result));
        assertEquals("d", ((Map<String, Object>) ((List<Map<String, Object>>) result.get("rows")).get(1).get("doc")).get("type"));
    }

    @Test
    public void attachmentIsAddedAndReadBack() throws Exception {
        manager.createDocument("~", "manual", doc("asset", "manual"), this::done);
        assertTrue(success(next()));
        // Supplies the name, content type and bytes that addDocumentAttachments stores under the
        // document.
        DBStoreDataAttachment attachment = new DBStoreDataAttachment() {
            @Override
            public String getContentType() {
                return "text/plain";
            }

            @Override
            public String getName() {
                return "note.txt";
            }

            @Override
            public byte[] getData() {
                return "hello".getBytes(StandardCharsets.UTF_8);
            }
        };
        manager.addDocumentAttachments("~", "manual", new DBStoreAttachment[] {attachment}, this::done);
        assertTrue(success(next()));

        manager.getDocumentAttachments("~", "manual", this::done);
        // The attachments come back as a directory in attachments_path, and note.txt in that
        // directory must hold the bytes of "hello".
        String path = (String) map(next()).get("attachments_path");
        assertEquals("hello", new String(Files.readAllBytes(Paths.get(path, "note.txt")), StandardCharsets.UTF_8));
    }

    @Test
    public void queryObserverPostsChangedRowsUntilStopped() throws Exception {
        // Registered on the shared bus for this test only; the finally block unregisters it so
        // later tests do not feed its queue.
        ViewQueryListener listener = new ViewQueryListener();
        NotificationBus.defaultInstance().registerListener(listener);
        try {
            QueryByKeyList keyList = new QueryByKeyList();
            keyList.setKeyList(Arrays.<Object>asList("sensor"));
            // Naming a notification makes the query keep watching the view; the queryView callback
            // itself is checked only for success.
            keyList.setMonitorWithNotification("sensors");
            manager.queryView("~", "views/type", keyList, this::done);
            assertTrue(success(next()));

            manager.createDocument("~", "sensor-1", doc("sensor", "s1"), this::done);
            assertTrue(success(next()));
            ViewQueryNotification notification;
            // Notifications with zero rows can arrive before sensor-1 shows up, so the loop skips
            // empty ones. It fails if any wait of 10 seconds ends with nothing.
            do {
                notification = listener.notifications.poll(10, TimeUnit.SECONDS);
                assertNotNull(notification);
            } while (notification.getPayload().getJSONArray("rows").length() == 0);
            assertEquals("sensors", notification.getName());
            assertEquals("sensor-1", notification.getPayload().getJSONArray("rows").getJSONObject(0).get("id"));

            // After stopping the observer, late notifications are cleared, and a new sensor
            // document must then produce none within 2 seconds.
            manager.stopQueryObserver("sensors");
            listener.notifications.clear();
            manager.createDocument("~", "sensor-2", doc("sensor", "s2"), this::done);
            assertTrue(success(next()));
            assertNull(listener.notifications.poll(2, TimeUnit.SECONDS));
        } finally {
            NotificationBus.defaultInstance().unRegisterListener(listener);
        }
    }

    @Test
    public void cleanupClosesTheDatabase() throws Exception {
        // Takes the underlying database handle before cleanup; the cast relies on defaultInstance
        // returning a PredixCouchbaseManager.
        Database database = ((PredixCouchbaseManager) manager).getDatabase("~").database;
        manager.cleanup();
        // Polls up to 100 times at 100 ms, about 10 seconds, so a close that finishes later still
        // passes before the final assert.
        for (int i = 0; i < 100 && database.isOpen(); i++) {
            Thread.sleep(100);
        }
        assertFalse(database.isOpen());
    }

    /**
     * Callback for calls that return only a status, so the data slot is null.
     */
    private void done(Boolean success, DBTaskFailure failure) {
        results.add(new Object[] {success, null, failure});
    }

    private void done(Boolean success, Object data, DBTaskFailure failure) {
        results.add(new Object[] {success, data, failure});
    }

    /**
     * A callback that never comes fails with "no callback" after 10 seconds instead of blocking
     * the test.
     */
    private Object[] next() throws InterruptedException {
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return result;
    }

    private static boolean success(Object[] result) {
        return (Boolean) result[0];
    }

    private static Map<String, Object> map(Object[] result) {
        return (Map<String, Object>) result[1];
    }

    private static DBTaskFailure failure(Object[] result) {
        return (DBTaskFailure) result[2];
    }

    private static Map<String, Object> doc(String type, String name) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("type", type);
        doc.put("name", name);
        return doc;
    }

    /**
     * Keeps the row ids in result order, so assertions check both which rows came back and their
     * order.
     */
    private static List<Object> ids(Map<String, Object> queryResult) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) queryResult.get("rows")) {
            ids.add(row.get("id"));
        }
        return ids;
    }
}
