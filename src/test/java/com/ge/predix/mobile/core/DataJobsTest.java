/*
 * Exercises the data routes of the booted library through Host.call, which answers a three-digit
 * status, a space and the body; status, body and json split that string. Class setup registers a
 * push filter, then boots through WindowAndNotifyJobsTest.boot. Every test shares that boot and
 * database, so ids carry RUN. Tests run in name order, which puts zCloseStopsReplication, the one
 * that closes the database, last. Waits poll through await, and subscriber script calls are found
 * in the console text that WindowAndNotifyJobsTest collects.
 */
package com.ge.predix.mobile.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.ge.predix.mobile.core.notifications.ReachabilityWatcherNotification;
import com.ge.predix.mobile.enums.ReachabilityStatus;

import stubs.host.Host;

/**
 * The web app's data jobs (/db, /cdb, /command, document change events) through http://pmapi/ on
 * the booted library, against the backend stand-in (stubs/server/start). Ids carry this run's
 * suffix: the stand-in keeps its data for the whole CI run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataJobsTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * The current time in milliseconds written in base 36: a short string of digits and lowercase
     * letters that differs from run to run.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    @BeforeClass
    public static void startHost() throws Exception {
        // A push filter the app defines; boot registers it on the database.
        PredixMobileConfiguration.pushReplicationFilterDefinitions.put("noDrafts", () -> (revision, params) -> revision.getProperty("draft") == null);
        // The put comes first so that the filter is among those boot registers.
        WindowAndNotifyJobsTest.boot(folder);
    }

    @Test
    public void documentIsCreatedReadUpdatedListedByTypeAndDeleted() throws Exception {
        // One id serves the create, the update, the read and the delete.
        String path = "/db/~/document/pump-" + RUN;
        assertEquals(201, status(pm("POST", path, "{\"type\":\"pump-" + RUN + "\",\"rpm\":10}")));
        // A second POST to an existing id answers 409 instead of overwriting.
        assertEquals(409, status(pm("POST", path, "{\"type\":\"other\"}")));
        assertEquals(200, status(pm("PUT", path, "{\"type\":\"pump-" + RUN + "\",\"rpm\":20}")));
        assertEquals(20, json(pm("GET", path, null)).getInt("rpm"));
        // A POST without an id in the path takes it from _id in the body. Both documents share a
        // type, so the type listing answers 2 rows.
        assertEquals(201, status(pm("POST", "/db/~/document", "{\"_id\":\"valve-" + RUN + "\",\"type\":\"pump-" + RUN + "\"}")));
        assertEquals(2, new JSONArray(body(pm("GET", "/db/~/type/pump-" + RUN, null))).length());
        assertEquals(200, status(pm("DELETE", path, null)));
        // A DELETE without an id in the path takes it from the body's id field.
        assertEquals(200, status(pm("DELETE", "/db/~/document", "{\"id\":\"valve-" + RUN + "\"}")));
        assertEquals(404, status(pm("GET", path, null)));
        // With both documents gone, the type listing answers 404 rather than an empty array.
        assertEquals(404, status(pm("GET", "/db/~/type/pump-" + RUN, null)));
    }

    @Test
    public void documentRoutesAnswerBadBodyMissingDocumentAndUnknownDatabase() throws Exception {
        assertEquals(400, status(pm("POST", "/db/~/document/bad-" + RUN, "not json")));
        // PUT only updates: for a missing id it answers 404 and creates nothing.
        assertEquals(404, status(pm("PUT", "/db/~/document/missing-" + RUN, "{}")));
        // An id that also spells part of the route ("doc" of "document").
        assertEquals(404, status(pm("GET", "/db/~/document/doc", null)));
        // An unknown database name answers 404 on both the /db and the /cdb routes.
        assertEquals(404, status(pm("GET", "/db/nodb/document/pump-" + RUN, null)));
        assertEquals(404, status(pm("GET", "/cdb/nodb/_all_docs", null)));
    }

    @Test
    public void viewIsQueriedByKeysAndByKeyRangeWithSortLimitSkipAndDocuments() throws Exception {
        // Three documents whose types, RUN-a, RUN-b and RUN-c, are keys of the type view.
        for (String key : new String[] {"a", "b", "c"}) {
            assertEquals(201, status(pm("POST", "/db/~/document/" + RUN + "-" + key, "{\"type\":\"" + RUN + "-" + key + "\"}")));
        }
        // Keys a and c with includeDocuments: row 1 belongs to c and carries the whole document
        // under doc.
        JSONObject byKeys = json(pm("POST", "/db/~/query/views/type",
                "{\"keys\":[\"" + RUN + "-a\",\"" + RUN + "-c\"],\"includeDocuments\":true}"));
        assertEquals(RUN + "-c", byKeys.getJSONArray("rows").getJSONObject(1).getJSONObject("doc").get("type"));
        // Descending from c down to a yields c, b, a; skipRows 1 drops c and limitRows 1 keeps
        // only b.
        JSONObject byRange = json(pm("POST", "/db/~/query/views/type", "{\"startkey\":\"" + RUN + "-c\",\"endkey\":\"" + RUN
                + "-a\",\"sortOrder\":\"descending\",\"limitRows\":1,\"skipRows\":1}"));
        assertEquals(1, byRange.getJSONArray("rows").length());
        assertEquals(RUN + "-b", byRange.getJSONArray("rows").getJSONObject(0).get("id"));
        // A keys query that matches nothing answers 404, not an empty rows list.
        assertEquals(404, status(pm("POST", "/db/~/query/views/type", "{\"keys\":[\"none-" + RUN + "\"]}")));
    }

    @Test
    public void queryScriptGetsEachChangeUntilTheQueryIsDeleted() throws Exception {
        String type = "sensor-" + RUN;
        // With a script, the query answers 200 and onSensors is called for the changes that
        // follow.
        assertEquals(200, status(pm("POST", "/db/~/query/views/type", "{\"keys\":[\"" + type + "\"],\"script\":\"onSensors\"}")));
        pm("POST", "/db/~/document/s1-" + RUN, "{\"type\":\"" + type + "\"}");
        await(() -> scriptSeen("onSensors(", "s1-" + RUN));
        // The query is removed by its view name followed by its script name.
        assertEquals(200, status(pm("DELETE", "/db/~/query/views/type/onSensors", null)));
        pm("POST", "/db/~/document/s2-" + RUN, "{\"type\":\"" + type + "\"}");
        // A fixed wait gives a late call time to show up before the test asserts that none came.
        Thread.sleep(1500);
        assertFalse(scriptSeen("onSensors(", "s2-" + RUN));
    }

    @Test
    public void dataAndURLAttachmentsAreExtractedUnderTheFilesDirectory() throws Exception {
        String id = "manual-" + RUN;
        File source = folder.newFile("wiring.txt");
        FileUtils.writeStringToFile(source, "wiring", StandardCharsets.UTF_8);
        pm("POST", "/db/~/document/" + id, "{\"type\":\"manual\"}");
        // A raw body, with its content type and name in the query string, is stored as note.txt.
        assertEquals(201, status(pm("POST", "/db/~/attachments/" + id + "?contenttype=text/plain&name=note.txt", "hello")));
        // A JSON body with url makes the library read that file URL. The file is then found as
        // wiring.txt, the URL's last segment.
        assertEquals(201, status(pm("POST", "/db/~/attachments/" + id,
                "{\"url\":\"" + source.toURI() + "\",\"contenttype\":\"text/plain\"}")));
        // attachments_path is the folder the document's attachments are extracted to; it must lie
        // under the app's files directory.
        String path = json(pm("GET", "/db/~/attachments/" + id, null)).getString("attachments_path");
        assertTrue(path, path.startsWith(PlatformImpl.getInstance().context().getFilesDir().getCanonicalPath()));
        assertEquals("hello", FileUtils.readFileToString(new File(path, "note.txt"), StandardCharsets.UTF_8));
        assertEquals("wiring", FileUtils.readFileToString(new File(path, "wiring.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void binaryAttachmentsAreStoredAsSent() throws Exception {
        pm("POST", "/db/~/document/photo-" + RUN, "{\"type\":\"photo\"}");
        // Two routes for a binary body: the /db attachments route with query parameters, and a
        // CouchDB-style PUT of an attachment on a revision.
        assertArrayEquals(IMAGE, routedImage("POST", "/db/~/attachments/photo-" + RUN + "?contenttype=image/png&name=dot.png", "photo-" + RUN, "dot.png"));
        // The CouchDB attachment PUT needs the rev of the new document.
        String rev = json(pm("PUT", "/cdb/~/scan-" + RUN, "{\"type\":\"scan\"}")).getString("rev");
        assertArrayEquals(IMAGE, routedImage("PUT", "/cdb/~/scan-" + RUN + "/dot.png?rev=" + rev, "scan-" + RUN, "dot.png"));
    }

    @Test
    public void replicationIsReportedAndStartedWithoutWaiting() throws Exception {
        assertTrue(json(pm("GET", "/db/~/replication", null)).has("pull"));
        // A valid URL answers 200 at once, without waiting for the replication to run.
        assertEquals(200, status(pm("POST", "/db/~/replication", "{\"replicationURL\":\"" + Host.SERVER + "/pg/data/pm\"}")));
        // A replicationURL that is not a URL answers 400.
        assertEquals(400, status(pm("POST", "/db/~/replication", "{\"replicationURL\":\"not a url\"}")));
    }

    @Test
    public void replicationThatResumedStaysPausedWhenConnectivityDropsAgain() throws Exception {
        // Online first: waits for the continuous pull that follows an initial pull started before.
        for (boolean online : new boolean[] {true, false, true, false, true}) {
            // As the connection manager reports a change: offline pauses replication, online resumes it.
            NotificationBus.defaultInstance().postNotification(new ReachabilityWatcherNotification(online
                    ? EnumSet.of(ReachabilityStatus.Authenticated, ReachabilityStatus.Online) : EnumSet.of(ReachabilityStatus.Authenticated)));
            // The status joins pull and push with a space. Online waits for "Idle Idle", offline
            // for "Stopped Stopped".
            await(() -> replicationStatus().equals(online ? "Idle Idle" : "Stopped Stopped"));
            if (!online) {
                // Still "Stopped Stopped" after 1.5 seconds shows that nothing resumed replication
                // while offline.
                Thread.sleep(1500);
                assertEquals("Stopped Stopped", replicationStatus());
            }
        }
    }

    @Test
    public void pullChannelsOfAReplicationStartedWithWaitingLimitWhatComesFromTheServer() throws Exception {
        // Here replication is started with wait=true, the case this test covers, before its pull
        // channels are set.
        assertEquals(200, status(pm("POST", "/db/~/replication?wait=true", "{\"replicationURL\":\"" + Host.SERVER + "/pg/data/pm\"}")));
        assertEquals(200, status(pm("PUT", "/db/~/replication/pull", "{\"add\":[\"ch-" + RUN + "\"]}")));
        // The pull channels list holds exactly the one channel added.
        assertEquals("[\"ch-" + RUN + "\"]", json(pm("GET", "/db/~/replication", null)).getJSONObject("pull").get("channels").toString());
        // Writes straight to the server: one document on another channel and one on the added
        // channel; only the second may arrive locally.
        server("PUT", "other-" + RUN, "{\"channels\":[\"elsewhere\"]}");
        server("PUT", "mine-" + RUN, "{\"channels\":[\"ch-" + RUN + "\"]}");
        await(() -> status(pm("GET", "/db/~/document/mine-" + RUN, null)) == 200);
        // Checked only after mine has arrived, so other had at least the same time to replicate.
        assertEquals(404, status(pm("GET", "/db/~/document/other-" + RUN, null)));
        // removeall empties the pull channel list again.
        assertEquals(200, status(pm("PUT", "/db/~/replication/pull", "{\"removeall\":true}")));
    }

    @Test
    public void pushFilterIsSetAndClearedSoThatDraftsGoUpAgain() throws Exception {
        // A filter name that was never registered answers 400.
        assertEquals(400, status(pm("PUT", "/db/~/replication/push", "{\"filter\":\"undefined\"}")));
        assertEquals(200, status(pm("PUT", "/db/~/replication/push", "{\"filter\":\"noDrafts\"}")));
        assertEquals("noDrafts", json(pm("GET", "/db/~/replication", null)).getJSONObject("push").get("filter"));
        // An empty name clears the filter. The draft posted next then reaches the server, which
        // noDrafts would have held back.
        assertEquals(200, status(pm("PUT", "/db/~/replication/push", "{\"filter\":\"\"}")));
        pm("POST", "/db/~/document/draft-" + RUN, "{\"draft\":true}");
        await(() -> server("GET", "draft-" + RUN, null) == 200);
    }

    @Test
    public void documentsReplicateBothWaysWhileRunning() throws Exception {
        pm("POST", "/db/~/document/local-" + RUN, "{\"type\":\"note\"}");
        server("PUT", "remote-" + RUN, "{\"type\":\"note\"}");
        // Each direction is awaited on its own: local to server first, then server to local.
        await(() -> server("GET", "local-" + RUN, null) == 200);
        await(() -> status(pm("GET", "/db/~/document/remote-" + RUN, null)) == 200);
    }

    @Test
    public void couchDBCallsReachTheDatabaseRouter() throws Exception {
        assertEquals(201, status(pm("PUT", "/cdb/~/couch-" + RUN, "{\"type\":\"couch\"}")));
        assertEquals("couch", json(pm("GET", "/cdb/~/couch-" + RUN, null)).get("type"));
        // %22 is a URL-encoded double quote, so the key is sent as a JSON string.
        String allDocs = pm("GET", "/cdb/~/_all_docs?key=%22couch-" + RUN + "%22", null);
        assertEquals("couch-" + RUN, json(allDocs).getJSONArray("rows").getJSONObject(0).get("id"));
    }

    @Test
    public void commandsAreStoredListedByStatusDeletedAndReplicated() throws Exception {
        // The POST answers the stored command, which is then looked for in the pending list.
        String posted = body(pm("POST", "/command/", "{\"uri\":\"/pumps\",\"method\":\"GET\"}"));
        assertEquals(200, status(pm("PUT", "/command/cmd-" + RUN, "{\"uri\":\"/pumps/1\",\"method\":\"DELETE\"}")));
        // A command without a method answers 400.
        assertEquals(400, status(pm("PUT", "/command/cmd-bad-" + RUN, "{\"uri\":\"/pumps\"}")));
        String pending = body(pm("GET", "/command/?status=pending", null));
        // The pending list holds both commands, and a command given no channels gets entity_demo.
        assertTrue(pending, pending.contains(posted) && pending.contains("cmd-" + RUN) && pending.contains("\"channels\":[\"entity_demo\"]"));
        // The command reaches the server as a document with the same id.
        await(() -> server("GET", "cmd-" + RUN, null) == 200);
        assertEquals(200, status(pm("DELETE", "/command/cmd-" + RUN, null)));
        // A second delete of the same id answers 404.
        assertEquals(404, status(pm("DELETE", "/command/cmd-" + RUN, null)));
        assertEquals(200, status(pm("PUT", "/command/cmd-crew-" + RUN, "{\"uri\":\"/pumps\",\"method\":\"GET\",\"channels\":[\"crew\"]}")));
        // Channels given in the command are kept, as reading it through the document route shows.
        assertEquals("crew", json(pm("GET", "/db/~/document/cmd-crew-" + RUN, null)).getJSONArray("channels").get(0));
    }

    @Test
    public void documentChangeReachesTheSubscriberScript() throws Exception {
        String id = "watched-" + RUN;
        pm("POST", "/db/~/document/" + id, "{\"type\":\"watched\"}");
        // Subscribes onWatched to change events for this id only; the PUT that follows is the
        // change awaited.
        assertEquals(201, status(pm("POST", "/notify/events/DocumentChangedNotification/" + id, "{\"script\":\"onWatched\"}")));
        pm("PUT", "/db/~/document/" + id, "{\"type\":\"watched\",\"state\":\"on\"}");
        await(() -> scriptSeen("onWatched(", id));
    }

    /** Runs last (method order by name): closing ends replication. */
    @Test
    public void zCloseStopsReplication() throws Exception {
        // After /db/close the replication route answers 404.
        assertEquals(200, status(pm("POST", "/db/close", null)));
        assertEquals(404, status(pm("GET", "/db/~/replication", null)));
    }

    private static String pm(String method, String path, String body) throws IOException {
        return Host.call(method, path, body);
    }

    /**
     * Compared byte for byte with what is read back from the attachment file.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, (byte) 0xd8};

    /** Sends IMAGE to http://pmapi as the body's bytes, then answers the attachment file extracted for the document. */
    private static byte[] routedImage(String method, String path, String id, String name) throws Exception {
        // Host.call takes a String body; this connection sends the raw bytes.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://pmapi" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "image/png");
        connection.setDoOutput(true);
        connection.getOutputStream().write(IMAGE);
        // getResponseCode sends the request and waits for the answer; the code itself is not
        // checked.
        connection.getResponseCode();
        // Reads the file only once the document's attachments route answers 200.
        await(() -> status(pm("GET", "/db/~/attachments/" + id, null)) == 200);
        return FileUtils.readFileToByteArray(new File(json(pm("GET", "/db/~/attachments/" + id, null)).getString("attachments_path"), name));
    }

    private static String replicationStatus() throws IOException {
        JSONObject replication = json(pm("GET", "/db/~/replication", null));
        // e.g. "Idle Idle", or "Stopped Stopped" while offline.
        return replication.getJSONObject("pull").get("status") + " " + replication.getJSONObject("push").get("status");
    }

    private static int status(String response) {
        // The first three characters, e.g. 201 from "201 ".
        return Integer.parseInt(response.substring(0, 3));
    }

    private static String body(String response) {
        // Skips the status and the space; "201 " gives an empty body.
        return response.substring(4);
    }

    private static JSONObject json(String response) {
        return new JSONObject(body(response));
    }

    /** A call to the stand-in's pm database; the library's cookie handler sends the session cookie of the sign-in. */
    private static int server(String method, String id, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.SERVER + "/pg/data/pm/" + id).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Only the status is returned, e.g. 200 once a document has replicated and 404 before.
        return connection.getResponseCode();
    }

    /**
     * True when some console line is a call of that script function and contains text, e.g. a line
     * starting "window: script onSensors(" that holds the id.
     */
    private static boolean scriptSeen(String start, String text) {
        for (String line : WindowAndNotifyJobsTest.console.toString().split("\n")) {
            if (line.startsWith("window: script " + start) && line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, then checks once more so that a condition
     * which never held fails the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
