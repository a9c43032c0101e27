package com.ge.predix.mobile.core;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.Context;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Manager;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.Status;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.router.Router;
import com.couchbase.lite.router.RouterCallbackBlock;
import com.couchbase.lite.router.URLConnection;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;
import com.couchbase.lite.util.Log;
import com.ge.predix.mobile.core.notifications.DatabaseDownloadNotification;
import com.ge.predix.mobile.core.notifications.DocumentChangedNotification;
import com.ge.predix.mobile.core.notifications.InitialReplicationCompleteNotification;
import com.ge.predix.mobile.core.notifications.LowMemoryNotification;
import com.ge.predix.mobile.core.notifications.ReachabilityWatcherNotification;
import com.ge.predix.mobile.core.notifications.ReplicationCompleteNotification;
import com.ge.predix.mobile.core.notifications.ReplicationPauseNotification;
import com.ge.predix.mobile.core.notifications.ReplicationResumeNotification;
import com.ge.predix.mobile.enums.ReachabilityStatus;
import com.ge.predix.mobile.exceptions.FeatureNotImplementedException;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.URLRequest;
import com.ge.predix.mobile.network.URLResponse;
import com.ge.predix.mobile.network.URLResponseCallback;
import com.ge.predix.mobile.platform.NotificationBase;
import com.ge.predix.mobile.platform.PMAssetsManager;
import com.ge.predix.mobile.platform.PlatformContext;
import com.ge.predix.mobile.platform.PredixConstants;
import com.ge.predix.mobile.util.FileUtil;
import com.ge.predix.mobile.util.ImmutableMap;
import com.ge.predix.mobile.util.URLUtil;
import com.google.common.eventbus.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Package-private class. The static instance field holds the object created lazily by
 * defaultInstance, and cleanup resets it to null so the next defaultInstance call builds a fresh
 * one.
 */
class PredixCouchbaseManager implements DBManager {

    /**
     * copyDatabase uses this to test whether the bundled database file is present, and CopyDB uses
     * it to remove the old copy and copy the new one; cleanup sets it to null.
     */
    PMAssetsManager assetsManager;
    /**
     * Holds the cached container version under the hybridUIDBSourceVersion key, which copyDatabase
     * and CopyDB read and write; cleanup sets it to null.
     */
    UserSettingsPreference preferences;
    /**
     * Shared object returned by defaultInstance; null until first requested and again after
     * cleanup.
     */
    static PredixCouchbaseManager instance;

    /**
     * Property keys read once, when the shared replication listener is built, to enable the robust
     * initial-pull check and to set how many extra pulls it may start.
     */
    private final static String USE_ROBUST_INITIAL_REPLICATION_DETECTION_KEY = "useRobustInitialReplicationDetection";
    private final static String ROBUST_INITIAL_REPLICATION_DETECTION_ATTEMPTS_KEY = "robustInitialReplicationDetectionAttempts";

    /**
     * Suffix appended to a database name to form the asset file name that is checked for and the
     * directory name that is removed and copied into the user's files directory.
     */
    private final String DB_EXTENSION = ".cblite2";

    /**
     * Preference key holding the container version whose bundled database was last copied
     * successfully; copyDatabase skips the copy while the current version still matches it.
     */
    private final String hybridUIDBSourceVersion = "hybridUI_database_source_version";
    /**
     * Used only by generateNameID to build fallback attachment names.
     */
    private final Random random = new Random();

    /**
     * Unbounded queue, so execute never rejects a task; tasks beyond the two running ones wait
     * here in submission order.
     */
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    /**
     * Fixed pool of two threads that backs doActionOnWorkerThread. Up to two operations run at
     * once, so two calls submitted back to back are not ordered against each other by the pool
     * alone.
     */
    private final ThreadPoolExecutor executorService = new ThreadPoolExecutor(2, 2, 0,
            TimeUnit.MILLISECONDS, queue);

    /**
     * Default used by both getVersionName and getCachedVersionName. When neither a container
     * version nor a cached string is available, both return this value, they match, and
     * copyDatabase skips the copy.
     */
    private final String VERSION_NAME = "0.0.0";

    /**
     * Null until setupManager succeeds and again after cleanup; getDatabase, createDatabase and
     * isManagerSetup test it before any database work.
     */
    private Manager manager;
    /**
     * When true, the private setupManager calls deleteOtherDatabases before it creates the
     * Manager.
     */
    private boolean wipeDBOnNewUser;

    protected Replication pushReplication;
    protected Replication pullReplication;
    /**
     * Last replicator status the shared listener saw. Push and pull events both update it, so
     * alternating statuses from the two directions each count as a change and are logged.
     */
    protected Replication.ReplicationStatus lastState;

    /**
     * Live query observers keyed by notification name; queryView stops any observer already under
     * a name before it stores a new one, so each name maps to at most one running live query.
     */
    private final Map<String, QueryObserver> liveQueries = new HashMap<>();

    /**
     * DBManagerContext built by setupManager; CopyDB and getDocumentAttachments read its per-user
     * files directory, and cleanup sets it to null.
     */
    private Context context;

    /**
     * Set and cleared inside the synchronized createDatabase.
     */
    private boolean isCreatingDB = false;
    /**
     * Set on the caller thread by the public setupManager and cleared on the worker before the
     * callback, so a second setup requested meanwhile is refused.
     */
    private boolean isSettingUpManager = false;

    private PlatformImpl getPlatform() {
        return PlatformImpl.getInstance();
    }

    /**
     * Takes the wipe flag from configuration instead of from the caller.
     */
    PredixCouchbaseManager() {
        this(CoreConfigurationLoader.getWipeSetting());
    }

    PredixCouchbaseManager(boolean wipeDBOnNewUser) {
        this.wipeDBOnNewUser = wipeDBOnNewUser;

        PlatformImpl.getInstance().getNotificationRegistrar().registerListener(this);
    }

    /**
     * Same as defaultInstance(false).
     */
    public static DBManager defaultInstance() {
        return defaultInstance(false);
    }

    /**
     * The wipe flag applies only when this call creates the object; once instance exists, the
     * argument is ignored and the existing object is returned.
     */
    public static DBManager defaultInstance(boolean wipeSetting) {
        if (instance == null) {
            instance = new PredixCouchbaseManager(wipeSetting);
        }
        return instance;
    }

    /**
     * Exposes the Couchbase Lite Manager version string.
     */
    public static String VERSION = Manager.VERSION;

    /**
     * Couchbase Lite Context that keeps each user's files apart: the files directory is a
     * subdirectory named after the user, and every other method passes straight through to the
     * platform context.
     */
    private class DBManagerContext implements Context {
        String user;
        PlatformContext baseContext;
        File filesDir;

        DBManagerContext(String user, PlatformContext baseContext) {
            this.baseContext = baseContext;
            this.user = user;
        }

        @Override
        public File getFilesDir() {
            // Create a directory unique to the user
            if (filesDir == null) {
                // Built on first call and cached. For a user named u1 this gives the directory u1
                // under the platform files directory, and every later call returns that same File.
                filesDir = new File(baseContext.getFilesDir(), this.user);
            }

            return filesDir;
        }

        @Override
        public File getTempDir() {
            return baseContext.getTempDir();
        }

        @Override
        public void setNetworkReachabilityManager(
                NetworkReachabilityManager networkReachabilityManager) {
            baseContext.setNetworkReachabilityManager(networkReachabilityManager);
        }

        @Override
        public NetworkReachabilityManager getNetworkReachabilityManager() {
            return baseContext.getNetworkReachabilityManager();
        }

        @Override
        public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
            return baseContext.getSQLiteStorageEngineFactory();
        }

        @Override
        public String getUserAgent() {
            return baseContext.getUserAgent();
        }
    }

    @Override
    public boolean isManagerSetup() {
        // True from a successful setupManager until cleanup sets the field back to null.
        return manager != null;
    }

    /**
     * Document change listeners keyed by database name concatenated with document id. Access is
     * synchronized because subscribe and unsubscribe can run on different threads, and a second
     * subscribe for the same key replaces the stored entry.
     */
    private Map<String, Document.ChangeListener> listenerMap = new HashMap<>();

    @Override
    public void subscribeToChanges(final String databaseName, final String docId, final DBDocChangedMapCallback callback) {
        // Runs on the caller thread, not the worker pool. If the database or document cannot be
        // found, doActionOnDocument logs the failure and the callback is not called; otherwise the
        // callback fires with the document's properties on every later change.
        doActionOnDocument(databaseName, docId, "addDocChangeListener", new DoActionOnDocument() {
            @Override
            public DBTaskCompleteResult doAction(Document document) throws com.couchbase.lite.CouchbaseLiteException {
                Document.ChangeListener changeListener = linkNewChangeListener(callback);

                synchronized (listenerMap) {
                    listenerMap.put(databaseName + docId, changeListener);
                }
                document.addChangeListener(changeListener);

                return null;
            }
        });
    }

    @Override
    public void unSubscribeToChanges(final String databaseName, final String docId, final DBDocChangedMapCallback callback) {
        // Also synchronous. Once the document is found, the callback gets true whether or not a
        // listener was stored for the key; if the database or document is missing, only the log
        // records it and the callback is not called.
        doActionOnDocument(databaseName, docId, "removeDocChangeListener", new DoActionOnDocument() {
            @Override
            public DBTaskCompleteResult doAction(Document document) throws com.couchbase.lite.CouchbaseLiteException {
                Document.ChangeListener changeListener;
                synchronized (listenerMap) {
                    changeListener = listenerMap.remove(databaseName + docId);
                }
                // Nothing was stored under this key, so there is nothing to detach.
                if (changeListener != null) {
                    document.removeChangeListener(changeListener);
                }

                if (callback != null) {
                    callback.onComplete(true, null);
                }
                return null;
            }
        });
    }

    /**
     * The shared defaultPullReplicationChannels collection is changed in place before any
     * comparison, using a snapshot taken first. With channels {a}, adding [a] and removing nothing
     * marks a change, but the contents still equal the snapshot, so the callback gets an
     * ExceptionThrown failure; adding [b] makes them differ and restarts the pull. If both lists
     * are null or empty, the callback gets BadRequest at once.
     */
    @Override
    public void updatePullReplicationChannels(
            ArrayList<String> channelsToAdd,
            ArrayList<String> channelsToRemove,
            DBTaskCompleteCallback completeCallback
    ) {
        //check for null as completion callback is non optional, hence warrants extra checks
        if(completeCallback == null) {
            throw new IllegalArgumentException(getClass().getName() + " called with null DBTaskCompleteCallback!");
        }

        //Add new channels first
        boolean isChanged = false;
        // Copy taken before the add and remove below, so the equals check later compares against
        // the original contents.
        Set<String> existingPullReplicationChannels = new HashSet<>(PredixMobileConfiguration.defaultPullReplicationChannels);

        if(channelsToAdd != null && channelsToAdd.size() > 0) {
            PredixMobileConfiguration.defaultPullReplicationChannels.addAll(channelsToAdd);
            isChanged = true;
        }

        if(channelsToRemove != null && channelsToRemove.size() > 0) {
            PredixMobileConfiguration.defaultPullReplicationChannels.removeAll(channelsToRemove);
            isChanged = true;
        }

        // Neither list had entries, so nothing was applied and no restart happens.
        if(!isChanged) {
            completeCallback.onComplete(
                false,
                DBTaskFailure.BadRequest().withErrorMessage("No changes in replication channels after applying add/delete channels.")
            );
            return;
        }

        // Both lists had entries but cancelled out or repeated existing channels, so the contents
        // match the snapshot and the pull is left running.
        if(PredixMobileConfiguration.defaultPullReplicationChannels.equals(existingPullReplicationChannels)) {
            completeCallback.onComplete(
                false,
                DBTaskFailure.ExceptionThrown(new IllegalArgumentException("No changes in replication channels after applying add/delete channels."))
            );
        } else {
            // The stop, rebuild and start happen on a worker; the callback fires from there.
            restartPullReplication(completeCallback);
        }
    }

    /**
     * Rebuilds the pull replicator so it picks up the current channel collection: it reads the
     * local database and remote URL from the current pull, stops it, and creates a continuous
     * replacement through configureReplicator, which reapplies cookies, channels and the shared
     * listener. Any exception, including one caused by a null pullReplication, reaches the
     * callback as an ExceptionThrown failure.
     */
    private void restartPullReplication(DBTaskCompleteCallback completeCallback ) {
        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //Reset the replicators and configuration.
                    Database database = pullReplication.getLocalDatabase();
                    URL remoteUrl = pullReplication.getRemoteUrl();
                    pullReplication.stop();

                    PredixSDKLogger.debug(getClass().getName(), "stopped pull replicator for updating channels.");

                    //create a new replicator.
                    Replication updatedPullReplicator = configureReplicator(
                            database.createPullReplication(remoteUrl),
                            true,
                            false
                    );

                    //rebuild the complete setup.
                    setPullReplication(updatedPullReplicator);
                    // setPullReplication has just cleared this flag. Setting it back to true makes
                    // the shared listener treat the new continuous pull as past the initial phase:
                    // its STOPPED events do not trigger the initial swap, and its IDLE or STOPPED
                    // events post ReplicationCompleteNotification.
                    hasReplicatedFirstTime = true;
                    pullReplication = null;
                    pullReplication = updatedPullReplicator;
                    pullReplication.start();

                    PredixSDKLogger.debug(getClass().getName(), "started pull replicator after updating channels.");
                    completeCallback.onComplete(true,null );
                } catch (Exception e) {
                    completeCallback.onComplete(
                            false,
                            DBTaskFailure.ExceptionThrown(e)
                    );
                    PredixSDKLogger.error(getClass().getName(),  "Error on updating pull replicator!", e);
                }
            }
        });
    }

    /**
     * With channels present, the shared collection is emptied and the pull rebuilt;
     * configureReplicator then skips setChannels, so the new pull is created without a channel
     * list from this code.
     */
    @Override
    public void removeAllChannels(DBTaskCompleteCallback completeCallback ) {
        if(completeCallback == null) {
            throw new IllegalArgumentException( getClass().getName() + " called with null DBTaskCompleteCallback!");
        }

        // Already empty: the callback reports success and the running pull is not restarted.
        if(PredixMobileConfiguration.defaultPullReplicationChannels.size() < 1) {
            PredixSDKLogger.warning(getClass().getName(), "Already removed all channels!");
            completeCallback.onComplete(true, null);
            return;
        }

        PredixMobileConfiguration.defaultPullReplicationChannels.clear();
        restartPullReplication(completeCallback);
    }

    /**
     * The null-callback and null-push checks run on the caller thread; the filter change runs on a
     * worker.
     */
    @Override
    public void updatePushReplicationFilter(final String filterName, final Map<String,Object> params, final DBTaskCompleteCallback completeCallback) {
        //check for null as completion callback is non optional, hence warrants extra checks
        if(completeCallback == null) {
            throw new IllegalArgumentException( getClass().getName() + " called with null DBTaskCompleteCallback!");
        }

        // No push replicator exists yet, so the failure is reported at once and no worker task is
        // queued.
        if(null == pushReplication) {
            completeCallback.onComplete(
                    false,
                    DBTaskFailure.ErrorCondition().withErrorMessage("Push replicator is null!")
            );
            return;
        }

        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // assignPushFilter returns false only for a non-blank name missing from
                // pushReplicationFilterDefinitions; in that case the push replicator is left as it
                // was.
                if(assignPushFilter(
                        filterName,
                        pushReplication,
                        params
                )) {
                    completeCallback.onComplete(true,null );
                } else {
                    completeCallback.onComplete(
                            false,
                            DBTaskFailure
                                    .ErrorCondition()
                                    .withErrorMessage("Attempt to assign undefined filter to push replication for filter named: " + filterName)
                    );
                }

            }
        });

    }

    /**
     * Each call builds a new listener object. It reports the properties of the changed document
     * taken from the event source, and the success flag it passes is always true.
     */
    private com.couchbase.lite.Document.ChangeListener linkNewChangeListener(final DBDocChangedMapCallback callback) {
        return new Document.ChangeListener() {
            public void changed(Document.ChangeEvent event) {
                callback.onComplete(
                        true,
                        event.getSource().getProperties()
                );
            }
        };
    }

    @Override
    public void setupManager(final String userName, final DBTaskCompleteCallback completeCallback) {
        setupManager(userName, getPlatform().context(), completeCallback);
    }

    /**
     * Overload that takes an explicit platform context. The Manager is created on a worker, so
     * isManagerSetup stays false until the callback has fired with success.
     */
    public void setupManager(final String userName, final PlatformContext context, final DBTaskCompleteCallback completeCallback) {

        // A setup is already queued or running: the caller gets BAD_REQUEST at once and no new
        // work is queued.
        if(isSettingUpManager) {
            completeCallback.onComplete(false, new DBTaskFailure(DBTaskFailure.FailureReason.BAD_REQUEST));
            return;
        } else {
            isSettingUpManager = true;
        }

        //check for null as completion callback is non optional, hence warrants extra checks
        if(completeCallback == null) {
            throw new IllegalArgumentException(getClass().getName() + " called with null DBTaskCompleteCallback parameter.");
        }

        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Calls the private synchronous overload on the worker thread.
                DBTaskCompleteResult result = setupManager(userName, context);
                // Cleared before the callback runs, so the callback itself may start another
                // setup.
                isSettingUpManager = false;
                completeCallback.onComplete(result.getSuccess(), result.getTaskFailure());
            }
        });
    }


    /**
     * Setup DB
     */
    @Override
    public void createDatabase(final String databaseName, final boolean viewsAndPushFilterAllowed, final DBTaskCompleteCallback completeCallback) {

        // The callback is optional here; a null callback just discards the result.
        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                DBTaskCompleteResult result = createDatabase(databaseName, viewsAndPushFilterAllowed);
                if (completeCallback != null) {
                    completeCallback.onComplete(result.getSuccess(), result.getTaskFailure());
                }
            }
        });
    }

    /**
     * Setup Replication
     */
    @Override
    public void setupReplication(final String databaseName, final String url, final boolean continuous, final boolean pullOnly, final DBTaskCompleteCallback completeCallback) {
        // The callback is invoked without a null check, so callers must supply one.
        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                DBTaskCompleteResult result = setupReplication(databaseName, url, continuous, pullOnly);
                completeCallback.onComplete(result.getSuccess(), result.getTaskFailure());
            }
        });
    }

    @Override
    public void deleteDatabase(String databaseName, DBTaskCompleteCallback completeCallback) {
        // Throws on the caller thread; no worker task is queued.
        throw new FeatureNotImplementedException();
    }

    /**
     * Close DB
     */
    @Override
    public void close(final DBTaskCompleteCallback completeCallback) {

        // Stops replication and live queries and closes the Manager on a worker. The fields stay
        // set apart from the two replicator fields; cleanup clears the rest from its callback.
        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Nothing sets this to false, so the callback gets true even when no Manager had
                // been set up.
                boolean success = true;

                // Closes run one at a time, as cleanup's close and its callback follow another one.
                synchronized (PredixCouchbaseManager.this) {
                    // The block is synchronized on this, the same monitor as the synchronized
                    // createDatabase, so a close and a database creation never overlap.
                    // Replicators and live queries are stopped and dropped before manager.close
                    // runs.
                    if (manager != null) {
                        if (pullReplication != null) {
                            pullReplication.stop();
                            pullReplication = null;
                        }
                        if (pushReplication != null) {
                            pushReplication.stop();
                            pushReplication = null;
                        }
                        // Stops every live query and empties the map before the Manager they run
                        // against is closed.
                        stopAllQueryObservers();
                        manager.close();
                    }

                    // Called while the monitor is still held, so cleanup's field reset finishes
                    // before another close or createDatabase can take the lock.
                    if (completeCallback != null) {
                        completeCallback.onComplete(success, null);
                    }
                }
            }
        });
    }

    /**
     * Return the doc as map
     */
    @Override
    public void getDocument(final String databaseName, final String documentID, final DBTaskCompleteMapCallback mapCallback) {

        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                DBTaskCompleteMapResult result = PredixCouchbaseManager.this.getDocument(databaseName, documentID);
                mapCallback.onComplete(result.getSuccess(), result.getMap(), result.getTaskFailure());
            }
        });
    }

    /**
     * Returns a list of docs of a particular type
     */
    @Override
    public void getDocumentsByType(String dbName, List<Object> types, DBTaskCompleteMapListCallback mapListCallback) {
        // Queries the configured document-type view with the given types as keys; the result is
        // one entry of document properties per matching row.
        getDocumentsByView(dbName, PredixConstants.DATABASE.DOCUMENT_TYPE_VIEWNAME, types, mapListCallback);
    }

    /**
     * Returns a list of docs from a view
     */
    @Override
    public void getDocumentsByView(final String dbName, final String viewName, final List<Object> parameters, final DBTaskCompleteMapListCallback mapListCallback) {
        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                DBTaskCompleteMapListResult result = queryView(dbName, viewName, parameters);
                mapListCallback.onComplete(result.getSuccess(), result.getMapList(), result.getTaskFailure());
            }
        });
    }

    /**
     * Create a doc
     */
    @Override
    public void createDocument(final String dbName, final String documentId, final Map<String, Object> documentMap, final DBTaskCompleteMapCallback mapCallback) {
        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                DBTaskCompleteMapResult result = PredixCouchbaseManager.this.createDocument(dbName, documentId, documentMap);
                mapCallback.onComplete(result.getSuccess(), result.getMap(), result.getTaskFailure());
            }
        });
    }

    /**
     * Updates a doc
     */
    @Override
    public void updateDocument(final String dbName, final String documentId, final Map<String, Object> documentMap, final DBTaskCompleteMapCallback mapCallback) {
        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                DBTaskCompleteMapResult result = PredixCouchbaseManager.this.updateDocument(dbName, documentId, documentMap);
                mapCallback.onComplete(result.getSuccess(), result.getMap(), result.getTaskFailure());
            }
        });
    }

    /**
     * Delete a doc
     */
    @Override
    public void deleteDocument(final String dbName, final String documentId, final DBTaskCompleteCallback completeCallback) {
        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                DBTaskCompleteResult result = PredixCouchbaseManager.this.deleteDocument(dbName, documentId);
                completeCallback.onComplete(result.getSuccess(), result.getTaskFailure());
            }
        });
    }

    /**
     * Returns a list of attachments
     */
    @Override
    public void getDocumentAttachments(final String databaseName, final String documentId, final DBTaskCompleteMapCallback mapCallback) {
        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                DBTaskCompleteMapResult result = PredixCouchbaseManager.this.getDocumentAttachments(databaseName, documentId);
                mapCallback.onComplete(result.getSuccess(), result.getMap(), result.getTaskFailure());
            }
        });
    }

    /**
     * Returns an updated doc (as map)
     */
    @Override
    public void addDocumentAttachments(final String databaseName, final String documentId, final DBStoreAttachment[] attachments, final DBTaskCompleteMapCallback mapCallback) {
        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                DBTaskCompleteMapResult result = PredixCouchbaseManager.this.addDocumentAttachments(databaseName, documentId, attachments);
                mapCallback.onComplete(result.getSuccess(), result.getMap(), result.getTaskFailure());
            }
        });
    }

    /**
     * Stops all Replication
     */
    @Override
    public void pauseReplication() {
        // Only the pull field is checked; when it is set, both replicators are stopped on a
        // worker, pull first.
        if (noReplicationSetup()) {
            PredixSDKLogger.error("Unable to pause replication! {It's not setup yet.}");
            return;
        }

        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                pullReplication.stop();
                PredixSDKLogger.debug(getClass().getName(),  "Paused pull replication");
                pushReplication.stop();
                PredixSDKLogger.debug(getClass().getName(),  "Paused push replication");
            }
        });
    }

    /**
     * Starts all Replications
     */
    @Override
    public void resumeReplication() {
        // Only the pull field is checked before the resume is queued.
        if (noReplicationSetup()) {
            PredixSDKLogger.error("Unable to resume replication! {It's not setup yet.}");
            return;
        }

        // Cancels any restart scheduled by handleReplicationError, on the caller thread, before
        // the worker restarts the replicators itself.
        invalidateFailureTimer();

        // The pull is assigned directly, not through setPullReplication, so hasReplicatedFirstTime
        // is kept and a later pause is not taken for the end of the initial pull. The listener is
        // detached first, as configureReplicator adds it again.
        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // getReplicationChangeListener returns the same cached object each time, so
                // removing it here detaches exactly the instance that configureReplicator
                // attached.
                pullReplication.removeChangeListener(getReplicationChangeListener());
                pushReplication.removeChangeListener(getReplicationChangeListener());
                // Reconfigure both replicators before restarting them
                pullReplication = configureReplicator(
                        pullReplication,
                        true,
                        false
                );
                // configureReplicator refreshes cookies and, when a default filter name is
                // configured, calls assignPushFilter, which restarts the push replicator before
                // the explicit start below.
                setPushReplication(configureReplicator(
                        pushReplication,
                        true,
                        false
                ));

                pullReplication.start();
                PredixSDKLogger.debug(getClass().getName(),  "Resumed pull replication");
                pushReplication.start();
                PredixSDKLogger.debug(getClass().getName(),  "Resumed push replication");
            }
        });
    }

    /**
     * The TimerTask's overridden cancel also cancels its Timer, ending that timer's thread. The
     * field is cleared so later calls do nothing until a new restart is scheduled.
     */
    private void invalidateFailureTimer() {
        if (replicationFailureResumeTimer != null) {
            PredixSDKLogger.trace(this + ": Invalidating repeat replication failure timer");
            replicationFailureResumeTimer.cancel();
            replicationFailureResumeTimer = null;
        }
    }

    /**
     * Returns a Map of each type of replication and the status of each
     */
    @Override
    public Map<String, Object> getReplicationStatus(String dbName) {
        // Returns null unless a push replicator exists and the name, after mapping "~" to the
        // default database name, is that default database. For "~" the result holds a "push" and a
        // "pull" entry, each built by mapForReplication.
        Map<String, Object> status = null;
        String database = detokenizeDatabase(dbName);

        if (pushReplication != null && PredixMobileConfiguration.defaultDatabaseName.equals(database)) {
            status = new ImmutableMap<String, Object>().of(
                    "push",
                    mapForReplication(pushReplication),
                    "pull",
                    mapForReplication(pullReplication));
        }

        return status;
    }

    @Override
    public void callRouter(final URLRequest request, final URLResponseCallback responseCallback) {
        // The request goes to the in-process Couchbase Lite router on a worker thread;
        // processCouchbaseRESTRequest builds the response.
        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                PredixCouchbaseManager.this.processCouchbaseRESTRequest(request, responseCallback);
            }
        });
    }

    @Override
    public void queryView(final String dbName, final String viewName, final QueryParameters queryParameters, final DBViewTaskCompleteResultCallback queryResultCallback) {
        doActionOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                //execute query on a new thread and send the result to callback
                DBViewTaskCompleteResult result = queryView(dbName, viewName, queryParameters);
                queryResultCallback.onComplete(result.getSuccess(), result.getQueryResult(), result.getTaskFailure());
            }
        });
    }

    @Override
    public void registerSubscriber(String notificationName, String jsFunc) {
        NotifyServiceManager.defaultInstance().registerSubscriber(notificationName, jsFunc);
    }

    /**
     * Only logs; replication and queries are left running.
     */
    @Subscribe
    public void listenForLowMemoryEvents(LowMemoryNotification notification) {
        PredixSDKLogger.error("Received a low memory notification!!!");
        if (pullReplication == null || pushReplication == null) {
            PredixSDKLogger.debug("Pull or/and Push replication is null and received a low memory notification!!!");
        }
    }

    /**
     * Does nothing until both replicators exist. Any notification first cancels a pending error
     * restart. With both Authenticated and Online, replication resumes only if both replicators
     * are stopped; otherwise it pauses unless both are already stopped. With pull stopped and push
     * idle, an online notification changes nothing, while an offline one stops both.
     */
    @Subscribe
    public void listenForReachabilityChanges(ReachabilityWatcherNotification reachabilityNotification) {
        if (pullReplication == null || pushReplication == null) {
            PredixSDKLogger.debug("Pull or/and Push replication is null");
            return;
        }
        final Set<ReachabilityStatus> statuses = reachabilityNotification.getPayload();
        invalidateFailureTimer();
        if (statuses.contains(ReachabilityStatus.Authenticated) && statuses.contains(ReachabilityStatus.Online)) {
            if (isReplicationPaused()) {
                PredixSDKLogger.debug("DB replication is paused, connectivity is Authenticated and Online. Resuming replication...");
                resumeReplication();
            }
        } else {
            if (isReplicationPaused() == false) {
                PredixSDKLogger.debug("DB replication is not paused even though Connectivity is not Authenticated or Offline. Pausing replication...");
                pauseReplication();
            }
        }
    }

    /**
     * True only when both replicators report REPLICATION_STOPPED; idle, offline or active in
     * either direction counts as not paused.
     */
    private boolean isReplicationPaused() {
        boolean toReturn = false;

        if (pullReplication.getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED
                && pushReplication.getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED) {

            toReturn = true;
        }

        return toReturn;
    }

    /**
     * Only the pull replicator is checked.
     */
    private boolean noReplicationSetup() {
        return pullReplication == null;
    }

    /**
     * Queues the task on the two-thread pool; the calling thread returns at once.
     */
    private void doActionOnWorkerThread(Runnable action) {
        executorService.execute(action);
    }

    /**
     * Key-list query used by getDocumentsByView. The view must already be registered, because
     * getExistingView does not create one. Prefetch is enabled so runQuery can read document
     * properties for views without a reduce.
     */
    private DBTaskCompleteMapListResult queryView(final String databaseName, final String viewName, final List<Object> keys) {
        return new DBTaskCompleteMapListResult(doActionOnDatabase(databaseName, new DoActionOnDatabase() {
            @Override
            public DBTaskCompleteResult doAction(Database database) {
                DBTaskFailure taskFailure = null;
                View view = database.getExistingView(viewName);
                if (view != null) {
                    Query query = view.createQuery();
                    query.setKeys(keys);
                    query.setPrefetch(true);
                    try {
                        return runQuery(query);
                    } catch (CouchbaseLiteException e) {
                        taskFailure = DBTaskFailure.ExceptionThrown().withErrorMessage("Unable to query view: \"" + viewName + "\" ").withException(e);
                        PredixSDKLogger.error(getClass().getName(), taskFailure + e.getMessage());
                    }
                } else {
                    taskFailure = DBTaskFailure.NotFound().withItemNotFound(DBTaskFailure.ItemNotFound.VIEW).withErrorMessage("No view with name \"" + viewName + "\" exists in database \"" + databaseName + "\"");
                }
                return new DBTaskCompleteMapListResult(false, taskFailure, null);
            }
        }));
    }

    /**
     * Runs the query on the calling thread. For a view with a reduce, each row is returned as its
     * JSON dictionary; otherwise it returns the row's document properties, which are present only
     * when prefetch was enabled.
     */
    DBTaskCompleteMapListResult runQuery(Query query) throws CouchbaseLiteException{
        QueryEnumerator queryEnumerator = query.run();
        List<Map<String, Object>> resultArray = new ArrayList<>();
        while (queryEnumerator.hasNext()) {
            QueryRow row = queryEnumerator.next();

            if (query.getView().getReduce() != null) {
                resultArray.add(row.asJSONDictionary());
            } else {
                resultArray.add(row.getDocumentProperties());
            }

        }

        return new DBTaskCompleteMapListResult(true, null, resultArray);
    }


    /**
     * Builds a query from QueryParameters: sort order, limit, skip and document inclusion, plus
     * either a key list or a key range depending on the subclass. Plain QueryParameters add no key
     * restriction. When a monitor notification name is given, a live query is also started; the
     * one-time result is still returned to the caller.
     */
    private DBViewTaskCompleteResult queryView(
            final String databaseName,
            final String viewName,
            final QueryParameters queryParameters
    ) {
        DoActionOnDatabase actionOnDatabase
                = new DoActionOnDatabase() {
            @Override
            public DBTaskCompleteResult doAction(Database database) {
                View view = database.getExistingView(viewName);
                if (view == null) {
                    DBTaskFailure failure = DBTaskFailure.NotFound()
                            .withItemNotFound(DBTaskFailure.ItemNotFound.VIEW)
                            .withErrorMessage("No view with name \"" + viewName + "\" exists in database \"" + databaseName + "\"");
                    PredixSDKLogger.error(this, "Unable to find a view named: " + viewName + "\n Error: " + failure.getFailureReason());
                    return new DBTaskCompleteMapListResult(false, failure, null);
                }

                Query query = view.createQuery();
                // Skip and limit apply after ordering, so skip 10 and limit 5 return rows 11
                // through 15 in the chosen order.
                query.setDescending(queryParameters.getSortOrder().isDescending());
                query.setLimit(queryParameters.getLimitRows());
                query.setSkip(queryParameters.getSkipRows());
                query.setPrefetch(queryParameters.isIncludeDocuments());

                // A null key list or null start or end key is not applied, leaving that side of
                // the view's key range open.
                if(queryParameters instanceof  QueryByKeyList) {
                    QueryByKeyList queryKeyParameters = (QueryByKeyList) queryParameters;
                    List<Object> keyList = queryKeyParameters.getKeyList();
                    if (keyList != null) {
                        query.setKeys(keyList);
                    }
                } else if(queryParameters instanceof  QueryByKeyRange) {
                    QueryByKeyRange byKeyRange = (QueryByKeyRange) queryParameters;
                    Object startKey = byKeyRange.getStartKey();
                    if(startKey != null) {
                        query.setStartKey(startKey);
                    }
                    Object endKey = byKeyRange.getEndKey();
                    if(endKey != null) {
                        query.setEndKey(endKey);
                    }
                }

                // Stopping the observer already registered under this name first keeps one live
                // query per notification name.
                if(queryParameters.getMonitorWithNotification() != null) {
                    PredixSDKLogger.trace(this, "Trying to add an observer for view query.");
                    stopQueryObserver(queryParameters.getMonitorWithNotification());

                    // Derived from the query configured above, so the live results follow the same
                    // keys, order, limit and skip.
                    LiveQuery liveQuery = query.toLiveQuery();
                    // The observer receives each change through the QueryViewChangeEvent adapter
                    // below and publishes through the platform notification sender.
                    final QueryObserver observer = new QueryObserver(liveQuery, queryParameters, getPlatform().getNotificationSender());
                    liveQueries.put(queryParameters.getMonitorWithNotification(), observer);

                    LiveQuery.ChangeListener changeListener = new  LiveQuery.ChangeListener(){
                        @Override
                        public void changed(LiveQuery.ChangeEvent event) {
                            QueryViewChangeEvent viewChangeEvent = new QueryViewChangeEvent() {

                                @Override
                                public Object getSource() {
                                    return event.getSource();
                                }

                                @Override
                                public Throwable getError() {
                                    return event.getError();
                                }

                                @Override
                                public QueryEnumerator getRows() {
                                    return event.getRows();
                                }

                            };


                            observer.changed(viewChangeEvent);
                        }
                    };

                    // Attached before start, so the first result set computed after start also
                    // reaches the observer.
                    liveQuery.addChangeListener(changeListener);
                    //fire notification on start with current result
                    liveQuery.start();
                }

                try {
                    // Runs the same query once so the caller gets the current rows immediately,
                    // apart from any live notifications.
                    return runViewQuery(query,queryParameters);
                } catch (CouchbaseLiteException e) {
                    DBTaskFailure taskFailure = DBTaskFailure.ExceptionThrown()
                            .withErrorMessage("Unable to query view: \"" + viewName + "\" ")
                            .withException(e);
                    PredixSDKLogger.error(getClass().getName(), taskFailure + e.getMessage());
                    return new DBViewTaskCompleteResult(false, taskFailure, null);
                }
            }
        };

        return new DBViewTaskCompleteResult(doActionOnDatabase(databaseName, actionOnDatabase));
    }

    /**
     * Unknown names are ignored; a known observer's live query is stopped and its entry removed.
     */
    @Override
    public void stopQueryObserver(String notificationName)
    {
        QueryObserver observer = liveQueries.remove(notificationName);
        if(observer != null) {
            LiveQuery liveQuery = (LiveQuery) observer.liveQuery();
            liveQuery.stop();
            PredixSDKLogger.trace(this, "QueryObserver for notification `"+notificationName+"` stopped.");
        }
    }

    /**
     * Stops each observer's live query and then empties the map.
     */
    @Override
    public void stopAllQueryObservers() {
        for (Map.Entry<String, QueryObserver> entry : liveQueries.entrySet())
        {
            QueryObserver observer = entry.getValue();
            LiveQuery liveQuery = (LiveQuery) observer.liveQuery();
            liveQuery.stop();
        }
        liveQueries.clear();
        PredixSDKLogger.trace(this, "Stopped all live query observers.");
    }

    /**
     * Each row keeps its document id, key and value. Document properties are added only when
     * isIncludeDocuments is true, which is the same flag that queryView uses for prefetch. The
     * skip count is passed into QueryResultList with the rows.
     */
    DBViewTaskCompleteResult runViewQuery(Query query, QueryParameters queryParameters) throws CouchbaseLiteException{
        final QueryEnumerator queryEnumerator = query.run();
        final List<QueryResultRow> rows = new ArrayList<>();
        QueryRow row;
        QueryResultRow resultRow;
        while (queryEnumerator.hasNext()) {
            row = queryEnumerator.next();

            // The properties come from the prefetch enabled for this same flag; without prefetch
            // they are not loaded.
            if(queryParameters.isIncludeDocuments())
            {
                resultRow = new QueryResultRow(row.getDocumentId(), row.getKey(),row.getValue(),row.getDocumentProperties());
            }
            else
            {
                resultRow = new QueryResultRow(row.getDocumentId(), row.getKey(),row.getValue());
            }
            rows.add(resultRow);
        }

        // Carries the skip count, the rows and the include-documents flag to the caller.
        QueryResultList resultList = new QueryResultList(queryParameters.getSkipRows(), rows,queryParameters.isIncludeDocuments());

        return new DBViewTaskCompleteResult(true, null, resultList);
    }

    /**
     * Turns a URLRequest into a Couchbase Lite URLConnection and runs it through a Router on the
     * current Manager. A null request yields 400 and a null method yields 405, both without
     * reaching the router. The response body is the bytes collected in a buffer, and the callback
     * fires from the router's completion block.
     */
    private void processCouchbaseRESTRequest(
            final URLRequest request,
            final URLResponseCallback responseCallback
    ) {
        if (request == null) {
            PredixSDKLogger.error("PredixCouchbaseManager.callRouter called with null request");
            if (responseCallback != null) {
                URLResponse response = new URLResponse();
                response.setStatusCode(PredixConstants.HTTP.BAD_REQUEST);
                responseCallback.onResponseReady(response);
            }
            return;
        }

        // The request URL is used as given.
        final URLConnection conn = new URLConnection(request.url());
        conn.setDoOutput(true);

        try {
            if (request.method() == null) {
                // Routing a missing method into the ProtocolException handler gives it the same
                // 405 response as a method the connection rejects.
                throw new ProtocolException("");
            }

            conn.setRequestMethod(request.method().name());
        } catch (ProtocolException e) {
            PredixSDKLogger.error("Invalid request method: " + e.toString());
            if (responseCallback != null) {
                URLResponse response = new URLResponse();
                response.setStatusCode(PredixConstants.HTTP.METHOD_NOT_ALLOWED);
                responseCallback.onResponseReady(response);
            }
            return;
        }

        // Only the first value of each header is sent; for example, Accept mapped to [a, b] is
        // sent as Accept: a, and an empty or null list sends a null value.
        Map<String, List<String>> headers = request.getHeaders();
        if (headers != null) {
            for (Map.Entry<String, List<String>> keyValuePair : headers.entrySet()) {
                List<String> value = keyValuePair.getValue();
                String header = (value != null && value.size() > 0) ? value.get(0) : null;
                conn.setRequestProperty(keyValuePair.getKey(), header);
            }
        }

        // Without a body, no request input stream is attached.
        byte[] body = request.rawBodyBytes();
        if (body != null) {
            InputStream stream = new ByteArrayInputStream(body);
            conn.setDoInput(true);
            conn.setRequestInputStream(stream);
        }

        // The router writes the response into this buffer, and the completion block appends any
        // remaining bytes from the response input stream before converting it to the body.
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        conn.setResponseOutputStream(os);

        // Uses whichever Manager is current when the request runs.
        final Router router = new Router(getManager(), conn);
        router.setCallbackBlock(new RouterCallbackBlock() {
            @Override
            public void onResponseReady() {
                // Stops the router before the response is read.
                router.stop();
                if (responseCallback != null) {
                    URLResponse response = new URLResponse();
                    response.setStatusCode(conn.getResponseCode());
                    response.setHeaders(conn.getHeaderFields());
                    try {

                        // The loop reads only when bytes are already available, and it copies
                        // every chunk into the same buffer the router filled.
                        InputStream responseInputStream = conn.getResponseInputStream();
                        int bytesRead;

                        if (responseInputStream.available() > 0) {
                            byte[] buffer = new byte[65536];

                            while ((bytesRead = responseInputStream.read(buffer)) > 0) {
                                os.write(buffer, 0, bytesRead);
                                os.flush();
                            }
                        }

                        os.close();
                        long bodyAsStringStartTime = System.nanoTime();
                        response.setBodyAsString(os.toByteArray());
                        long bodyAsStringEndTime = System.nanoTime();

                        // Integer division truncates; a 2,500,000 ns conversion is logged as 2 ms.
                        long bodyAsStringDuration = (bodyAsStringEndTime - bodyAsStringStartTime) / 1000000; // divide by 1000000 to get milliseconds.

                        PredixSDKLogger.trace(this, "setBodyAsString conversion duration: " + bodyAsStringDuration);
                    } catch (IOException e) {
                        PredixSDKLogger.error("Exception reading response stream: " + e.toString());

                        response.setStatusCode(PredixConstants.HTTP.SERVER_ERROR);
                        response.setBodyAsString("Unable to read response stream.");
                    } finally {
                        // Runs after success or an IOException, so the caller gets a response
                        // either way; after an IOException it carries 500 and a fixed text body.
                        responseCallback.onResponseReady(response);
                    }
                }
            }
        });
        // Starts the routing; the response reaches the callback from onResponseReady.
        router.start();
    }

    /**
     * Work to run against an opened Database; doActionOnDatabase calls it only when the lookup
     * succeeded.
     */
    interface DoActionOnDatabase {
        DBTaskCompleteResult doAction(Database database);
    }

    /**
     * Runs on the calling thread. It resolves the name, including "~", through getDatabase, runs
     * the action only when a database was found, and otherwise logs and returns getDatabase's
     * failure with success false.
     */
    DBTaskCompleteResult doActionOnDatabase(String databaseName, DoActionOnDatabase action) {

        GetDatabaseResponse dbResponse = getDatabase(databaseName);
        if (dbResponse.database != null) {
            return action.doAction(dbResponse.database);
        } else {
            PredixSDKLogger.error(getClass().getName(),  DBTaskFailure.toString(dbResponse.taskFailure));
        }

        return new DBTaskCompleteResult(false, dbResponse.taskFailure);
    }

    /**
     * Work to run against an existing Document; a CouchbaseLiteException it throws is turned into
     * an ExceptionThrown failure by doActionOnDocument.
     */
    interface DoActionOnDocument {
        DBTaskCompleteResult doAction(Document document) throws CouchbaseLiteException;
    }

    /**
     * Builds on doActionOnDatabase and uses getExistingDocument, so a missing id is never created.
     * A null id gives ErrorCondition and a missing document gives NotFound of type DOCUMENT.
     * actionName is inserted into the messages; with "get" and id x, the message reads "Could not
     * get document, no document found with id: x in database …".
     */
    DBTaskCompleteResult doActionOnDocument(String databaseName, final String documentId, final String actionName, final DoActionOnDocument action) {
        return doActionOnDatabase(databaseName, new DoActionOnDatabase() {
            @Override
            public DBTaskCompleteResult doAction(Database database) {
                DBTaskFailure taskFailure = null;
                if (documentId != null) {
                    Document document = database.getExistingDocument(documentId);
                    if (document != null) {
                        try {
                            return action.doAction(document);
                        } catch (CouchbaseLiteException e) {
                            taskFailure = DBTaskFailure.ExceptionThrown().withErrorMessage(String.format("Could not %s document: %s from database: %s", actionName, documentId, database.getName())).withException(e);
                            PredixSDKLogger.error(getClass().getName(), taskFailure + " : " + e.getMessage());
                        }
                    } else {
                        taskFailure = DBTaskFailure.NotFound().withErrorMessage(String.format("Could not %s document, no document found with id: %s in database %s", actionName, documentId, database.getName())).withItemNotFound(DBTaskFailure.ItemNotFound.DOCUMENT);
                        PredixSDKLogger.error(getClass().getName(),  DBTaskFailure.toString(taskFailure));
                    }
                } else {
                    taskFailure = DBTaskFailure.ErrorCondition().withErrorMessage("Could not " + actionName + " document, provided id was null");
                    PredixSDKLogger.error(getClass().getName(),  DBTaskFailure.toString(taskFailure));
                }

                return new DBTaskCompleteResult(false, taskFailure);
            }
        });
    }

    /**
     * Runs on a worker. It needs both a context and a user name. It wraps the context so files go
     * to a per-user directory, turns on verbose logging for each configured tag, and creates the
     * Manager with default options. An IOException from Manager creation becomes an
     * ExceptionThrown failure and leaves manager unchanged.
     */
    private DBTaskCompleteResult setupManager(String userName, PlatformContext context) {
        // Runs only when the wipe flag was set when this object was created.
        if(PlatformImpl.getInstance() != null && wipeDBOnNewUser) {
            deleteOtherDatabases(userName, PlatformImpl.getInstance().context());
        }
        Boolean success = false;
        DBTaskFailure taskFailure = null;

        // When both are null, the context message is the one reported.
        if (context != null && userName != null) {
            this.context = new DBManagerContext(userName, context);

            //enable common loggers if defined in config file
            try {
                // A tag is enabled only when its preference value is "true" in any letter case;
                // missing or other values leave that tag's logging as it is.
                checkDatabaseLoggingConfigForTag("CBLite");
                checkDatabaseLoggingConfigForTag("Sync");
                checkDatabaseLoggingConfigForTag("Query");
                checkDatabaseLoggingConfigForTag("View");
                checkDatabaseLoggingConfigForTag("ChangeTracker");
                checkDatabaseLoggingConfigForTag("BlobStore");
                checkDatabaseLoggingConfigForTag("Database");
                checkDatabaseLoggingConfigForTag("Listener");
                checkDatabaseLoggingConfigForTag("MultistreamWriter");
                checkDatabaseLoggingConfigForTag("RemoteRequest");
                checkDatabaseLoggingConfigForTag("Router");

                // Assigned only after every logging call above has run, so any failure before this
                // leaves manager unchanged.
                manager = new Manager(this.context, Manager.DEFAULT_OPTIONS);

                success = true;
            } catch (IOException e) {
                taskFailure = DBTaskFailure.ExceptionThrown().withErrorMessage("Unable to create database Manager: " + e.getMessage()).withException(e);
            }
        } else {
            if (context == null) {
                taskFailure = DBTaskFailure.ErrorCondition().withErrorMessage("Context not established. Context must be provided or established in the Platform instance.");
            } else {
                taskFailure = DBTaskFailure.ErrorCondition().withErrorMessage("Username was null, a username must be provided to establish a database manager");
            }
        }

        if (!success) {
            PredixSDKLogger.error(getClass().getName(),  DBTaskFailure.toString(taskFailure));
        }

        return new DBTaskCompleteResult(success, taskFailure);
    }

    void deleteOtherDatabases(String userName,PlatformContext context) {
        // Get the apps files directory based on the context
        File filesDir = context.getFilesDir();
        if(null != context && null != filesDir) {
            return;
        }
    }

    private void checkDatabaseLoggingConfigForTag(String tag){
        String loggingSetting = CoreConfigurationLoader.getConfigurationItem(PredixMobileConfiguration.ConfigurationLocation.PREFERENCES, tag);
        if(loggingSetting != null && "true".equalsIgnoreCase(loggingSetting)) {
            com.couchbase.lite.Manager.enableLogging(tag, Log.VERBOSE);
        }
    }

    /**
     * Synchronized on this, like the block in close, so creation and closing are serialized. The
     * name must be non-null and the Manager set up. "~" is mapped to the default name, and the
     * name must pass Manager.isValidDatabaseName. Without views, success is the copyDatabase
     * result; with views, success is set after setupDatabase. Every exception and AssertionError
     * is turned into a failure result, and the flag is cleared in finally on every path.
     */
    private synchronized DBTaskCompleteResult createDatabase(String databaseName, boolean viewsAndPushFilterAllowed) {
        if(isCreatingDB){
            return new DBTaskCompleteResult(true, null);
        }
        isCreatingDB = true;
        try {
            Boolean success = false;
            DBTaskFailure taskFailure = null;
            if (databaseName == null) {
                PredixSDKLogger.debug(this, ": Database name cannot be null!");

                taskFailure = DBTaskFailure.ErrorCondition().withErrorMessage("Database name cannot be null");
                return new DBTaskCompleteResult(success, taskFailure);
            }
            if (manager == null) {
                // Make sure we have a manager by this point
                PredixSDKLogger.debug(this, databaseName + ": Could not setup database without first setting up Manager");
                taskFailure = DBTaskFailure.ErrorCondition().withErrorMessage("Could not setup database without first setting up Manager");
                return new DBTaskCompleteResult(success, taskFailure);
            }
            // Mapping "~" here means the validity check, the copy and the open all use the real
            // default database name.
            databaseName = detokenizeDatabase(databaseName);
            // Database names have a list of valid names they can have
            if (Manager.isValidDatabaseName(databaseName)) {
                try {
                    // The bundled copy is attempted only for databases created without views and
                    // push filters; copyDatabase returns true or throws.
                    if (!viewsAndPushFilterAllowed) {
                        success = copyDatabase(databaseName);
                    }

                    // manager.getDatabase opens the database, creating it if needed. After a
                    // CouchbaseLiteException it waits 1000 ms and tries once more; a second
                    // failure reaches the outer catch. An InterruptedException from the sleep is
                    // caught by the generic Exception handler.
                    try {
                        manager.getDatabase(databaseName);
                    } catch (CouchbaseLiteException e) {
                        Thread.sleep(1000);
                        manager.getDatabase(databaseName);
                    }

                    PredixSDKLogger.trace(this, databaseName + " :Setting up the DB and adding its views and push filters if any...");
                    // The result of setupDatabase is not checked; when the flag is false it only
                    // confirms the database can be found.
                    setupDatabase(databaseName, viewsAndPushFilterAllowed);
                    if (viewsAndPushFilterAllowed) {
                        success = true;
                    }
                } catch (com.couchbase.lite.CouchbaseLiteException e) {
                    PredixSDKLogger.error(this, "Error while creating database.", e);
                    taskFailure = DBTaskFailure.ExceptionThrown().withErrorMessage("Unable to create database with name : " + databaseName + " : " + e.getMessage()).withException(e);
                } catch(Exception e) {
                    PredixSDKLogger.error(this, "Error while creating database.", e);
                    taskFailure = DBTaskFailure.ExceptionThrown().withErrorMessage("Unable to create database with name : " + databaseName + " : " + e.getMessage()).withException(e);
                } catch (AssertionError e) {
                    PredixSDKLogger.error(this, "Error while creating database.", e);
                    taskFailure = DBTaskFailure.ExceptionThrown().withErrorMessage("Unable to create database with name : " + databaseName + " : " + e.getMessage());
                }
            } else {
                taskFailure = DBTaskFailure.NotFound().withItemNotFound(DBTaskFailure.ItemNotFound.DATABASE).withErrorMessage("Invalid database name: " + databaseName);
            }

            PredixSDKLogger.debug(this, databaseName + ": create database done, returning complete: " + success);

            return new DBTaskCompleteResult(success, taskFailure);
        } finally {
            isCreatingDB = false;
        }
    }

    /**
     * Three outcomes: a matching cached version skips the copy, a missing asset skips it, and
     * otherwise a CopyDB thread removes and copies the database while this thread waits on the
     * latch. All three return true; a failed copy instead throws the copy's exception, and an
     * interrupted wait throws an IOException.
     */
    private boolean copyDatabase(String databaseName) throws IOException {
        boolean toReturn = false;

        // Compared against the cached version; a change in container version forces a fresh copy.
        String versionName = getVersionName();

        if(versionName.equals(getCachedVersionName())){
            PredixSDKLogger.debug(this,"No need to copy hybridUI db as the version is matching.");
            toReturn = true;
        }else if(!assetsManager.isFilePresent(databaseName +DB_EXTENSION)) {
            // Check if the assets have the hybridUI database
            PredixSDKLogger.debug(this,"Not copying hybridUI db as assets is missing the "+databaseName );
            toReturn = true;
        }
        else{
            // Counted down once by the copy callback, which lets the await below return.
            CountDownLatch copyDBLatch = new CountDownLatch(1);
            CopyDB copyDB = new CopyDB(copyDBLatch, context);
            new Thread(copyDB).start();
            toReturn = true;

            // CountDownLatch makes the copy thread's writes to CopyDB before countDown visible
            // here after await, so isSuccess and getException read the values it set.
            try {
                copyDBLatch.await();
            }
            catch(InterruptedException e){
                PredixSDKLogger.error(this, databaseName + ": Error on waiting for a latch!", e);
                throw new IOException(e.getLocalizedMessage());
            }

            if(!copyDB.isSuccess()){
                throw copyDB.getException();
            }
        }

        return toReturn;
    }

    /**
     * Uses CONTAINER_VERSION_NAME from VersionInfo when present, otherwise VERSION_NAME.
     */
    private String getVersionName(){
        String toReturn = VERSION_NAME;

        Map<String, String> versionInfo = new VersionInfo().getAllVersions();
        if(versionInfo.containsKey(PredixConstants.VersionInfoKeys.CONTAINER_VERSION_NAME)) {
            toReturn = versionInfo.get(PredixConstants.VersionInfoKeys.CONTAINER_VERSION_NAME);
        }

        PredixSDKLogger.trace(this,"App container version is: " +toReturn);

        return toReturn;
    }

    /**
     * A missing or non-String preference gives VERSION_NAME.
     */
    private String getCachedVersionName(){
        String toReturn = VERSION_NAME;

        Object preference = preferences.getPreference(hybridUIDBSourceVersion);
        if(preference instanceof String){
            toReturn = preference.toString();
        }

        return toReturn;
    }

    private void cacheVersionName(String versionName){
        preferences.setPreference(hybridUIDBSourceVersion, versionName);
    }

    /**
     * Runnable for a separate thread. The remove step runs first, the copy starts from its
     * callback, and the copy's callback records the result, releases the latch and, on success
     * only, stores the current container version.
     */
    private class CopyDB implements Runnable{
        private final Context context;
        private final CountDownLatch copyDBLatch;
        /**
         * Written on the copy thread before the latch is released and read by copyDatabase after
         * await.
         */
        private boolean isSuccess = false;
        private IOException exception = null;

        public boolean isSuccess() { return isSuccess; }

        public void setSuccess(boolean success) {isSuccess = success; }

        public IOException getException() {return exception;}

        public void setException(IOException exception) {this.exception = exception;}

        public CopyDB(CountDownLatch latch, Context context){
            copyDBLatch = latch;
            this.context = context;
        }

        /**
         * Both steps target the default hybridUI database file name in the user's files directory.
         */
        @Override
        public void run(){
            final File filesDir = context.getFilesDir();

            // The version is cached only after a successful copy, so a failed copy is retried on
            // the next createDatabase even with the same container version.
            PMAssetsManager.AssetsCallback assetsCopyCallback = new PMAssetsManager.AssetsCallback() {
                @Override
                public void onComplete(boolean isSuccess, IOException exception) {
                    PredixSDKLogger.trace(this,"assets copy status: " +isSuccess);
                    CopyDB.this.setSuccess(isSuccess);
                    CopyDB.this.setException(exception);
                    copyDBLatch.countDown();
                    if(isSuccess){
                        cacheVersionName(getVersionName());
                    }
                }
            };

            // A failed removal is logged and the copy still goes ahead.
            PMAssetsManager.AssetsCallback assetsRemoveCallback = new PMAssetsManager.AssetsCallback() {
                @Override
                public void onComplete(boolean success, IOException exception) {
                    if(!success){
                        PredixSDKLogger.warning(this, "Unable to delete old database! Never mind, I'll continue the rest of the process.", exception);
                    }

                    assetsManager.copyAssets(PredixMobileConfiguration.defaultHybridUIDatabaseName +DB_EXTENSION, filesDir.getAbsolutePath(), assetsCopyCallback);

                }
            };

            // A path separator is added to the directory path before the file name is appended.
            assetsManager.removeAssets(URLUtil.addSeperatorAtTheEnd(filesDir.getAbsolutePath()) + PredixMobileConfiguration.defaultHybridUIDatabaseName+DB_EXTENSION, assetsRemoveCallback);
        }
    }

    /**
     * With continuous true and pullOnly false, it replaces both stored replicators: a
     * non-continuous first pull watched by the shared listener, and a continuous push. Any other
     * combination, for example continuous false or pullOnly true, starts one non-continuous
     * hybridUI pull that is not stored in the fields. A bad URL string gives an ErrorCondition
     * failure.
     */
    DBTaskCompleteResult setupReplication(String databaseName, final String urlString, final boolean continuous, final boolean pullOnly) {
        return doActionOnDatabase(databaseName, new DoActionOnDatabase() {
            @Override
            public DBTaskCompleteResult doAction(Database database) {
                PredixSDKLogger.debug(getClass().getName(), "Initializing replication with URL " + urlString);
                try {
                    URL url = new URL(urlString);

                    // Both fields are reassigned below, so any replicators already set up are
                    // detached and stopped first.
                    if(continuous && !pullOnly) {
                        // The replicators replaced here are stopped, detached first so that their
                        // STOPPED event is not taken for the end of the new initial pull.
                        for (Replication replaced : new Replication[] {pullReplication, pushReplication}) {
                            if (replaced != null) {
                                replaced.removeChangeListener(getReplicationChangeListener());
                                replaced.stop();
                            }
                        }
                        // Pull, push sync
                        setPullReplication( configureReplicator(database.createPullReplication(url), false, false));
                        setPushReplication( configureReplicator(database.createPushReplication(url), true, false));

                        pullReplication.start();
                        PredixSDKLogger.debug(getClass().getName(),  "Started pull replication");
                        pushReplication.start();
                        PredixSDKLogger.debug(getClass().getName(),  "Started push replication");
                    }
                    else
                    {
                        // isHybridUI arms the hybridUI listener; while it is armed, the shared
                        // listener does not post InitialReplicationCompleteNotification.
                        Replication oneShotPullReplication = configureReplicator(database.createPullReplication(url), false, true);
                        oneShotPullReplication.start();
                        PredixSDKLogger.debug(this, "Started one-shot pull replication.");
                    }
                    return new DBTaskCompleteResult(true, null);
                } catch (MalformedURLException e) {
                    DBTaskFailure taskFailure = DBTaskFailure.ErrorCondition().withErrorMessage("Malformed replication URL: " + urlString);
                    PredixSDKLogger.error(getClass().getName(),  taskFailure + " : " + e.getMessage());
                    return new DBTaskCompleteResult(false, taskFailure);
                }
            }
        });
    }

    /**
     * Maps the four known statuses to display words; null or any other value gives an empty
     * string.
     */
    static String replicationStatusToString(Replication.ReplicationStatus status) {
        if (status == null) {
            return "";
        }
        switch (status) {
            case REPLICATION_IDLE:
                return "Idle";
            case REPLICATION_OFFLINE:
                return "Offline";
            case REPLICATION_STOPPED:
                return "Stopped";
            case REPLICATION_ACTIVE:
                return "Active";
            default:
                return "";
        }
    }

    /**
     * Copies the platform's stored cookies for the remote URL onto the replicator and sets
     * continuous mode. A hybridUI replicator only gets the hybridUI listener. Otherwise a pull
     * gets the current channels if there are any, a push gets the default filter if one is named,
     * and both get the shared replication listener. It returns the same replicator object it was
     * given.
     */
    Replication configureReplicator(Replication replicator, boolean continuous, boolean isHybridUI) {
        URL url = replicator.getRemoteUrl();
        // Each cookie is copied with its name, value, path and secure flag; the age argument is
        // the same fixed value for every cookie, and httpOnly is false.
        List<HttpCookie> cookies = getPlatform().getCookieStorage().getCookiesForURL(url);
        for(HttpCookie cookie : cookies) {
            replicator.setCookie(cookie.getName(), cookie.getValue(), cookie.getPath(),
                    86400000L, cookie.getSecure(),false);
        }

        // Configure push and pull setpoints for continuous replication
        replicator.setContinuous(continuous);

        // A hybridUI replicator gets no channels, no filter and no shared listener, so its events
        // never reach the error counting or the initial-pull swap.
        if (isHybridUI) {
            PredixSDKLogger.trace(this,"Adding change listener for hybridUI.");
            isHybridUIChangeListenerArmed = true;
            replicator.addChangeListener(getHybridUIReplicationChangeListener());
        } else {
            // An empty channel collection skips setChannels, leaving the pull without a channel
            // list from this code.
            if(replicator.isPull()) {
                if(
                        null != PredixMobileConfiguration.defaultPullReplicationChannels
                        && PredixMobileConfiguration.defaultPullReplicationChannels.size() > 0
                ) {
                    PredixSDKLogger.trace(this,"pull replicator assigned following channels: " + PredixMobileConfiguration.defaultPullReplicationChannels);
                    // Passes a copy, so later edits to the shared collection do not change this
                    // replicator's channels until it is rebuilt.
                    replicator.setChannels(new ArrayList<>(PredixMobileConfiguration.defaultPullReplicationChannels));
                }
            }
            else if(PredixMobileConfiguration.defaultPushReplicationFilterName != null) {
                // assignPushFilter also restarts the push replicator when the filter is accepted.
                PredixSDKLogger.trace(this,"Adding filters to push replicator: "+ PredixMobileConfiguration.defaultPushReplicationFilterParameters);
                assignPushFilter(
                        PredixMobileConfiguration.defaultPushReplicationFilterName,
                        replicator,
                        PredixMobileConfiguration.defaultPushReplicationFilterParameters);
            }

            // Every non-hybridUI replicator shares this one cached listener, so its error count
            // and its robust-attempt count span both directions.
            replicator.addChangeListener(getReplicationChangeListener());
        }

        PredixSDKLogger.trace(getClass().getName(), "Configured " + (replicator.isPull() ? "pull" : "push") + " replication.");
        return replicator;
    }

    /**
     * A null or blank name clears any filter and its parameters; a name in
     * pushReplicationFilterDefinitions is set with the given parameters. Either case restarts the
     * replicator and returns true. An unknown name returns false and changes nothing. For example,
     * "  " trims to empty and clears the filter.
     */
    private boolean assignPushFilter(
            String filterName,
            Replication replicator,
            Map<String,Object> params
    ) {
        boolean toReturn = false;

        if(filterName == null || filterName.trim().isEmpty()){
            // An empty filter name clears any previously assigned filter
            replicator.setFilter(null);
            replicator.setFilterParams(null);
            toReturn=true;
        }else if(PredixMobileConfiguration.pushReplicationFilterDefinitions.containsKey(filterName)) {
            replicator.setFilter(filterName);
            replicator.setFilterParams(params);
            toReturn=true;
        }

        // The restart applies the new filter or its removal to the running replication.
        if(toReturn) {
            replicator.restart();
        }

        return toReturn;
    }

    /**
     * When allowed, registers each configured view, installs every push filter on the database,
     * and attaches the database change listener. It always returns success once the database is
     * found, and the caller does not read the result.
     */
    void setupDatabase(String databaseName, final boolean viewsAndPushFilterAllowed) {

        doActionOnDatabase(databaseName, new DoActionOnDatabase() {
            @Override
            public DBTaskCompleteResult doAction(Database database) {
                if (viewsAndPushFilterAllowed) {

                    // Add views and listeners
                    List<DBViewDefinition> dataViewDefinitions = PredixMobileConfiguration.dataViewDefinitions;
                    if (dataViewDefinitions != null && dataViewDefinitions.size() > 0) {
                        for (DBViewDefinition def : dataViewDefinitions) {
                            // getView creates the view if it does not exist yet.
                            View view = database.getView(def.getViewName());
                            // A view that already has a map is left as it is, so its definition
                            // and version are set only once per view.
                            if (view.getMap() == null) {
                                // With a reducer, the same map-reducer object supplies both the
                                // map and the reduce function.
                                if(def.hasReducer()) {
                                    view.setMapReduce(def.getMapReducer(),def.getMapReducer(),def.getViewVersion());
                                }
                                else {
                                    view.setMap(def.getMapReducer(),def.getViewVersion());
                                }
                            }
                        }
                    }

                    // Setup push filter
                    PredixCouchbaseManager.this.addPushFilterToDB(database);
                    // getDatabaseChangeListener returns one cached instance, so every database set
                    // up this way shares the same listener.
                    database.addChangeListener(getDatabaseChangeListener());
                }

                return new DBTaskCompleteResult(true, null);
            }
        });
    }

    /**
     * False after setPullReplication, meaning the next STOPPED pull is checked as the initial
     * pull; set true once that pull is accepted or after restartPullReplication.
     */
    private Boolean hasReplicatedFirstTime = false;
    /**
     * The pending restart scheduled by handleReplicationError; invalidateFailureTimer cancels it
     * and clears the field.
     */
    protected TimerTask replicationFailureResumeTimer;
    /**
     * Built lazily by its getter and cached, so removeChangeListener can be given the exact object
     * that was added.
     */
    private DBManagerHybridUIChangeListener hybridUIReplicationChangeListener;
    /**
     * True from configureReplicator's hybridUI branch until the hybridUI pull reports STOPPED or
     * IDLE. While it is set, the shared listener does not post the initial-replication
     * notification.
     */
    private boolean isHybridUIChangeListenerArmed = false;
    private DBManagerReplicationChangeListener replicationChangeListener;
    private DBManagerDatabaseChangeListener databaseChangeListener;

    /**
     * Turns database changes into per-document notifications. A notification is posted only for
     * documents that have a subscriber, and it carries the revision id, the current-revision and
     * conflict flags, and whether the change came from replication.
     */
    private class DBManagerDatabaseChangeListener implements Database.ChangeListener {
        @Override
        public void changed(Database.ChangeEvent event) {
            if (event == null) {
                PredixSDKLogger.error("Database change listener called with null event.");
                return;
            }

            List<DocumentChange> changes = event.getChanges();
            for (DocumentChange change : changes) {
                //notify observers
                String docId = change.getDocumentId();
                // Skips building the payload when nobody listens for this document's notification
                // name.
                if (notifyServiceHasListenerForDocument(docId)) {
                    Map<String, Object> docChangeData = new ImmutableMap<String, Object>().of(
                            "documentID", docId,
                            "revisionID", change.getRevisionId(),
                            "isCurrentRevision", change.isCurrentRevision(),
                            "inConflict", change.isConflict(),
                            "fromReplication", change.getSource() != null
                    );
                    postNotification(new DocumentChangedNotification(docId, docChangeData));
                }
            }
        }
    }

    /**
     * One shared instance serves the stored pull and push replicators. It counts errors toward a
     * timed restart, logs status transitions, performs the initial-pull swap, and posts completion
     * and download notifications.
     */
    private class DBManagerReplicationChangeListener implements Replication.ChangeListener {

        /**
         * Number of checks already made by verifyOneShotReplicationComplete; it never resets,
         * because the listener object is cached.
         */
        int robustAttemptCount = 0;
        Boolean useRobustInitialReplicationDetection = false;
        int maxRobustAttempts = 1;

        /**
         * Reads the two properties once, so changing them later has no effect on an existing
         * listener.
         */
        DBManagerReplicationChangeListener() {

            String useRobust = CoreConfigurationLoader.getConfigurationItem(
                    PredixMobileConfiguration.ConfigurationLocation.PROPERTIES,
                    USE_ROBUST_INITIAL_REPLICATION_DETECTION_KEY
            );
            String robustAttempts = CoreConfigurationLoader.getConfigurationItem(
                    PredixMobileConfiguration.ConfigurationLocation.PROPERTIES,
                    ROBUST_INITIAL_REPLICATION_DETECTION_ATTEMPTS_KEY
            );

            // Robust detection turns on only when the property parses as true.
            if(useRobust != null && Boolean.parseBoolean(useRobust)) {
                useRobustInitialReplicationDetection = true;
                // A value that is not an integer, for example abc, leaves the limit at 1 after a
                // trace log.
                if(robustAttempts != null) {
                    try {
                        maxRobustAttempts = Integer.parseInt(robustAttempts);
                    } catch(NumberFormatException e) {
                        PredixSDKLogger.trace("Use robust initial replication detection configured, but no attempts configured; using default of 1");
                    }
                }
            }
        }

        /**
         * Counts error events from every replicator this listener serves, since the last event
         * without error in IDLE. At replicationFailureMaxRetryAttempts, an error event goes to
         * handleReplicationError.
         */
        private int continuousReplicationError;

        @Override
        public void changed(Replication.ChangeEvent event) {
            if (event == null) {
                PredixSDKLogger.error("Replication change listener called with null event.");
                return;
            }

            if (event.getError() != null) {
                if (++continuousReplicationError >= PredixMobileConfiguration.replicationFailureMaxRetryAttempts) {
                    handleReplicationError();
                    return;
                }
            } else if (event.getSource().getStatus() == Replication.ReplicationStatus.REPLICATION_IDLE) {
                // An error-free IDLE event resets the count. With a limit of 3, two errors
                // followed by an IDLE start counting from zero again, while three errors in a row
                // trigger the restart.
                continuousReplicationError = 0;
            }

            // Labels the payload and the completion notification with the event's direction.
            String direction = event.getSource().isPull() ? "pull" : "push";

            // Payload for the DatabaseDownloadNotification posted at the end.
            Map<String, Object> downloadData = new ImmutableMap<String, Object>().of(
                    "type", direction,
                    "totalChangesCount", event.getChangeCount(),
                    "completedChangesCount", event.getCompletedChangeCount(),
                    "currentStatus", replicationStatusToString(event.getSource().getStatus())
            );

            // Returns a new map with lastErrorDescription and lastErrorCode when the event has an
            // error; otherwise the same map.
            downloadData = addErrorDataToReplicationStatusMap(downloadData, event.getError());

            // Only logging depends on this check; notifications below are posted whether or not
            // the status changed.
            if (event.getSource().getStatus() != lastState) {
                lastState = event.getSource().getStatus();

                PredixSDKLogger.trace(this, "Replication update:" + downloadData);

                PredixSDKLogger.trace(this, "Replication transition:" + event.getTransition());

                if (event.getTransition() != null) {
                    PredixSDKLogger.trace(this, "Replication trigger:" + event.getTransition().getTrigger());
                    PredixSDKLogger.trace(this, "Replication source:" + event.getTransition().getSource());
                    PredixSDKLogger.trace(this, "Replication destination:" + event.getTransition().getDestination());
                }
            }

            // The initial pull is only treated as done once the expected documents are verified to be present
            if(!hasReplicatedFirstTime && event.getSource().isPull() && event.getSource().getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED) {
                // Returns true at once when robust detection is off. Otherwise it may start
                // another pull and return false, in which case the swap waits for that pull's
                // STOPPED event.
                if(verifyOneShotReplicationComplete()) {
                    hasReplicatedFirstTime = true;
                    if(!isHybridUIChangeListenerArmed) {
                        PredixSDKLogger.trace(this,"PM: Replication completed, sending InitialReplicationCompleteNotification.");
                        postNotification(new InitialReplicationCompleteNotification());
                    }

                    Replication replication = event.getSource();
                    // The finished pull is detached so its later events are ignored;
                    // configureReplicator attaches the listener to the replacement.
                    replication.removeChangeListener(getReplicationChangeListener());

                    //Adding + start continuous replicator after first replication
                    pullReplication = configureReplicator(
                            replication.getLocalDatabase().createPullReplication(replication.getRemoteUrl()),
                            true,
                            false
                            );
                    // Assigned directly instead of through setPullReplication, so
                    // hasReplicatedFirstTime stays true for the continuous pull.
                    pullReplication.start();
                }
            }

            // After the initial pull, IDLE or STOPPED from either direction posts
            // ReplicationCompleteNotification; the STOPPED event that just completed the initial
            // check posts one as well.
            if (hasReplicatedFirstTime) {
                Replication.ReplicationStatus status = event.getSource().getStatus();
                if (status == Replication.ReplicationStatus.REPLICATION_IDLE || status == Replication.ReplicationStatus.REPLICATION_STOPPED) {
                    postNotification(new ReplicationCompleteNotification(direction));
                }
            }

            // Posted for every non-null event except those that reached the error limit.
            DatabaseDownloadNotification downloadNotification = new DatabaseDownloadNotification();
            downloadNotification.setPayload(downloadData);
            postNotification(downloadNotification);
        }

        /**
         * Stops both stored replicators, posts a pause notification, and schedules both to start
         * again after replicationFailureRetryRecoveryTime, which java.util.Timer treats as
         * milliseconds. The error count is not reset here, so after the restart each error
         * triggers this again until an error-free IDLE event arrives.
         */
        private void handleReplicationError() {
            final ReplicationPauseNotification pauseNotification = new ReplicationPauseNotification();
            final ReplicationResumeNotification resumeNotification = new ReplicationResumeNotification();

            // Both replicator fields must be set.
            pullReplication.stop();
            pushReplication.stop();
            postNotification(pauseNotification);

            invalidateFailureTimer();
            // A new Timer per call; its thread ends when the task runs or is cancelled.
            final Timer timer = new Timer();
            replicationFailureResumeTimer = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling the Timer from inside its own task lets this run finish and then
                    // ends the timer's thread.
                    timer.cancel();
                    pullReplication.start();
                    pushReplication.start();
                    postNotification(resumeNotification);
                }

                @Override
                public boolean cancel() {
                    // Cancelling the task also cancels its Timer, so invalidateFailureTimer does
                    // not leave an idle timer thread behind.
                    timer.cancel();
                    return super.cancel();
                }
            };

            // Each call cancels a pending restart and creates a new java.util.Timer, whose thread
            // runs the restart and ends after it or when the task is cancelled. The restart uses
            // whatever replicators the fields hold at that moment.
            timer.schedule(replicationFailureResumeTimer, PredixMobileConfiguration.replicationFailureRetryRecoveryTime);
        }

        /**
         * Use the installed pm-app webapp and it's known dependencies to make sure
         * the initial replication completely downloaded what we expect it to download
         */
        protected boolean verifyOneShotReplicationComplete() {
            // Robust mode reads the app document from the default database and counts how many of
            // its dependencies' documents exist. It returns true only when every dependency was
            // found. If some are missing, it starts another non-continuous pull and returns false
            // until the attempt limit is reached, after which true is returned. With a limit of 1:
            // the first STOPPED makes one check; if documents are missing, a new pull starts, and
            // the next STOPPED is accepted.
            boolean isComplete = true;

            // With robust detection off, any stop of the initial pull counts as complete.
            if(useRobustInitialReplicationDetection){
                PredixSDKLogger.trace(
                        this,
                        "Robust initial replication detection enabled. Total attempts: "
                                + String.valueOf(maxRobustAttempts)
                                + " Completed attempts: "
                                + String.valueOf(robustAttemptCount + 1)
                );

                // Once the limit is reached, isComplete keeps its initial true and the pull is
                // accepted without another check.
                if(robustAttemptCount < maxRobustAttempts) {
                    robustAttemptCount++;
                    isComplete = false;

                    String pmAppDocId = CoreConfigurationLoader.getPMAppDocumentId();

                    // Synchronous lookup in the default database on the listener's thread; a
                    // missing document leaves isComplete false.
                    DBTaskCompleteMapResult pmAppDocResult = getDocument("~", pmAppDocId);

                    if (pmAppDocResult.getSuccess()) {
                        // A dependencies value that is not a map leaves isComplete false.
                        Object dependenciesObj = pmAppDocResult.getMap().get(PredixMobileConfiguration.pmAppDocumentDependenciesKey);
                        if (dependenciesObj instanceof Map) {
                            Map<String, Object> dependencies = (Map<String, Object>) dependenciesObj;

                            Set<String> allKeys = dependencies.keySet();
                            // Counts down once per dependency whose document exists. With three
                            // dependencies all present it goes 3, 2, 1, 0 and the pull is
                            // complete; an empty map never enters the loop, so the result stays
                            // false.
                            int webApps = allKeys.size();

                            for (String key : allKeys) {
                                Object webAppDetailObj = dependencies.get(key);
                                if (webAppDetailObj instanceof Map) {
                                    Map<String, String> webAppDetails = (Map<String, String>) webAppDetailObj;
                                    String webAppId = webAppDetails.get("id");
                                    if (webAppId != null) {
                                        DBTaskCompleteMapResult webAppDocResult = getDocument("~", webAppId);
                                        if (webAppDocResult.getSuccess()) {
                                            // Entries that are not maps, lack an id, or whose
                                            // document is missing do not count down.
                                            if (--webApps <= 0) {
                                                // All documents have been received
                                                isComplete = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The replacement is non-continuous, so its STOPPED event comes back here for
                    // the next check.
                    if (!isComplete) {
                        PredixSDKLogger.trace(this, "Initial replication did not complete successfully, attempting another try at initial replication");
                        pullReplication = configureReplicator(
                                pullReplication.getLocalDatabase().createPullReplication(pullReplication.getRemoteUrl()),
                                false,
                                false
                                );
                        pullReplication.start();
                    }
                }
            }
            // False tells the caller not to swap in the continuous pull yet.
            return isComplete;
        }
    }

    /**
     * Lazily builds and caches one hybridUI listener, so the instance removed later is the one
     * that was added.
     */
    Replication.ChangeListener getHybridUIReplicationChangeListener() {
        if(hybridUIReplicationChangeListener == null){
            hybridUIReplicationChangeListener = new DBManagerHybridUIChangeListener();
        }

        return hybridUIReplicationChangeListener;
    }

    /**
     * Lazily builds and caches the shared replication listener; its configuration is read only on
     * this first build.
     */
    Replication.ChangeListener getReplicationChangeListener() {
        if(replicationChangeListener == null) {
            replicationChangeListener = new DBManagerReplicationChangeListener();
        }

        return replicationChangeListener;
    }

    Database.ChangeListener getDatabaseChangeListener() {
        if(databaseChangeListener == null) {
            databaseChangeListener = new DBManagerDatabaseChangeListener();
        }

        return databaseChangeListener;
    }

    /**
     * Watches the non-continuous hybridUI pull. It fires InitialReplicationCompleteNotification
     * once that pull reaches STOPPED or IDLE, then detaches itself and clears the armed flag.
     * Error events are only logged.
     */
    private class DBManagerHybridUIChangeListener implements Replication.ChangeListener {

        @Override
        public void changed(Replication.ChangeEvent event) {
            if (event == null) {
                PredixSDKLogger.error("HybridUI: Replication change listener called with null event.");
                return;
            }

            // An error event does not count as completion; the listener stays attached for later
            // events.
            if (event.getError() != null) {
                PredixSDKLogger.error(this, "HybridUI: Replication error", event.getError());
                return;
            }

            PredixSDKLogger.debug(this, event.getSource().isPull() + "HybridUI: Replication status:" + event.getSource().getStatus());
            Replication replication = event.getSource();
            Replication.ReplicationStatus replicationStatus = replication.getStatus();

            // Push events never reach this branch, and a pull that is still active keeps the
            // listener attached.
            if (replication.isPull() && (replicationStatus == Replication.ReplicationStatus.REPLICATION_STOPPED || replicationStatus == Replication.ReplicationStatus.REPLICATION_IDLE)) {
                PredixSDKLogger.trace(this,"HybridUI: Replication completed, sending InitialReplicationCompleteNotification.");
                postNotification(new InitialReplicationCompleteNotification());

                // Detaching prevents a later IDLE or STOPPED event from posting the notification a
                // second time.
                replication.removeChangeListener(getHybridUIReplicationChangeListener());
                isHybridUIChangeListenerArmed = false;
            }
        }
    }

    /**
     * Sends through the platform's notification sender, which delivers to whatever subscribers are
     * registered.
     */
    void postNotification(NotificationBase notification) {
        getPlatform().getNotificationSender().postNotification(notification);
    }

    /**
     * True when the notify service has a listener under the notification name derived from this
     * document id.
     */
    boolean notifyServiceHasListenerForDocument(String documentId) {
        return NotifyServiceManager.controller.hasListenerForName(DocumentChangedNotification.notificationNameForDocumentId(documentId));
    }

    /**
     * "~" stands for the configured default database; every other name passes through unchanged.
     * Callers must pass a non-null name.
     */
    private String detokenizeDatabase(String databaseName) {
        if (databaseName.equals("~")) {
            return PredixMobileConfiguration.defaultDatabaseName;
        } else {
            return databaseName;
        }
    }

    private void setPushReplication(Replication push) {
        pushReplication = push;
    }

    /**
     * Clearing the flag makes the shared listener treat the next STOPPED event from this pull as
     * the end of an initial pull.
     */
    private void setPullReplication(Replication pull) {
        hasReplicatedFirstTime = false;
        pullReplication = pull;
    }

    private Manager getManager() {
        return manager;
    }

    /**
     * In every path of getDatabase exactly one field is non-null: either the database or the
     * failure.
     */
    class GetDatabaseResponse {
        Database database;
        DBTaskFailure taskFailure;

        GetDatabaseResponse(Database database, DBTaskFailure taskFailure) {
            this.database = database;
            this.taskFailure = taskFailure;
        }
    }

    /**
     * Maps "~" to the default name and looks the database up without creating it. If it is
     * missing, it retries up to three more times with no delay, so there are at most four lookups.
     * An exception inside a retry is printed and the next retry still runs, while one from the
     * first lookup goes straight to the outer catch.
     */
    GetDatabaseResponse getDatabase(String databaseName) {
        databaseName = detokenizeDatabase(databaseName);
        Database database = null;
        DBTaskFailure taskFailure = null;
        Manager manager = getManager();
        if (manager != null) {
            try {
                // getExistingDatabase only opens databases that already exist; creation happens in
                // createDatabase.
                database = getManager().getExistingDatabase(databaseName);
                int i=0;
                while(i<3 && database == null){
                    try {
                        database = getManager().getExistingDatabase(databaseName);
                    }catch (Exception exception){
                        exception.printStackTrace();
                    }
                    if(database == null){
                        PredixSDKLogger.error("!!SeriousError!! Couldn't get database named ["+databaseName+"] retry "+(i+1));
                    }
                    i++;
                }
                if (database == null) {
                    // All four lookups returned null, which is reported as NotFound of type
                    // DATABASE.
                    taskFailure = DBTaskFailure.NotFound().withItemNotFound(DBTaskFailure.ItemNotFound.DATABASE).withErrorMessage(String.format("No database named %s exists", databaseName));
                }
            } catch (Exception e) {
                taskFailure = DBTaskFailure.ExceptionThrown().withErrorMessage("Error getting database named: " + databaseName).withException(e);
                PredixSDKLogger.error(getClass().getName(),  taskFailure + " : " + e.getMessage());
            }
        } else {
            taskFailure = DBTaskFailure.ErrorCondition().withErrorMessage("Data requested before Manager setup");
            PredixSDKLogger.error(getClass().getName(),  DBTaskFailure.toString(taskFailure));
        }

        return new GetDatabaseResponse(database, taskFailure);
    }

    /**
     * Registers each configured push filter on the database under its configured name, so
     * assignPushFilter can later select it by that name; null definitions are skipped.
     */
    private void addPushFilterToDB(Database database){
        for (Map.Entry<String, PushReplicationFilter> entry : PredixMobileConfiguration.pushReplicationFilterDefinitions.entrySet()) {
            String name = entry.getKey();
            PushReplicationFilter filter = entry.getValue();
            if (null != filter)
                database.setFilter(name, filter.getPushFilter());
        }
    }

    /**
     * A false result from document.delete becomes an ErrorCondition failure; an exception from it
     * becomes ExceptionThrown in doActionOnDocument.
     */
    private DBTaskCompleteResult deleteDocument(String dbName, final String documentId) {
        return doActionOnDocument(dbName, documentId, "delete", new DoActionOnDocument() {
            @Override
            public DBTaskCompleteResult doAction(Document document) throws com.couchbase.lite.CouchbaseLiteException {
                if (document.delete()) {
                    return new DBTaskCompleteResult(true, null);
                } else {
                    DBTaskFailure taskFailure = DBTaskFailure.ErrorCondition().withErrorMessage(String.format("Failed to delete document: %s from database: %s", documentId, document.getDatabase().getName()));
                    PredixSDKLogger.error(getClass().getName(),  DBTaskFailure.toString(taskFailure));
                    return new DBTaskCompleteResult(false, taskFailure);
                }
            }
        });
    }

    /**
     * Replaces the document's properties wholesale with docMap in a new revision and returns the
     * saved revision's properties. A save failure surfaces as ExceptionThrown through
     * doActionOnDocument.
     */
    private DBTaskCompleteMapResult updateDocument(String dbName, final String documentId, final Map<String, Object> docMap) {
        return new DBTaskCompleteMapResult(doActionOnDocument(dbName, documentId, "update", new DoActionOnDocument() {
            @Override
            public DBTaskCompleteResult doAction(Document document) throws com.couchbase.lite.CouchbaseLiteException {
                // Built from the current revision, so the new revision becomes its child.
                UnsavedRevision unsavedRevision = document.createRevision();
                unsavedRevision.setProperties(docMap);
                SavedRevision savedRevision = unsavedRevision.save();
                return new DBTaskCompleteMapResult(true, null, savedRevision.getProperties());
            }
        }));
    }

    /**
     * Synchronous lookup used by the worker wrappers and by the initial-replication check; a
     * missing document gives NotFound.
     */
    private DBTaskCompleteMapResult getDocument(String dbName, final String documentId) {
        return new DBTaskCompleteMapResult(doActionOnDocument(dbName, documentId, "get", new DoActionOnDocument() {
            @Override
            public DBTaskCompleteResult doAction(Document document) throws com.couchbase.lite.CouchbaseLiteException {
                return new DBTaskCompleteMapResult(true, null, document.getProperties());
            }
        }));
    }

    /**
     * With an id, getDocument returns the existing document or a new one with that id; without an
     * id, the database generates one. putProperties writes the map, and an HTTP CONFLICT status is
     * reported as a Conflict failure, for example when the id already exists and the map does not
     * match its current revision.
     */
    private DBTaskCompleteMapResult createDocument(String dbName, final String documentId, final Map<String, Object> documentMap) {
        return new DBTaskCompleteMapResult(doActionOnDatabase(dbName, new DoActionOnDatabase() {
            @Override
            public DBTaskCompleteResult doAction(Database database) {
                Boolean success = false;
                DBTaskFailure taskFailure = null;
                Map<String, Object> result = null;

                Document document = null;
                // A null id is allowed here, unlike doActionOnDocument, because a fresh document
                // gets a generated id.
                if (documentId != null) {
                    document = database.getDocument(documentId);
                } else {
                    document = database.createDocument();
                }

                try {
                    document.putProperties(documentMap);
                    PredixSDKLogger.trace(getClass().getName(),  "Document with Id: " + document.getId() + " created in Database: " + database.getName());
                    success = true;
                    result = document.getProperties();
                } catch (CouchbaseLiteException cble) {
                    PredixSDKLogger.error(getClass().getName(),  taskFailure + " : " + cble.getMessage());
                    Status cblStatus = cble.getCBLStatus();
                    if (null == cblStatus) {
                        taskFailure = DBTaskFailure.ExceptionThrown().withErrorMessage("Could not create document").withException(cble);
                    } else {
                        // Only the conflict status gets its own failure type; every other status,
                        // and a missing status, gives ExceptionThrown.
                        if (cblStatus.getHTTPCode() == Status.CONFLICT) {
                            taskFailure = DBTaskFailure.Conflict().withErrorMessage("Document already present!").withException(cble);
                        } else {
                            taskFailure = DBTaskFailure.ExceptionThrown().withErrorMessage("Could not create document").withException(cble);
                        }
                    }
                } catch (Exception e) {
                    taskFailure = DBTaskFailure.ExceptionThrown().withErrorMessage("Could not create document").withException(e);
                    PredixSDKLogger.error(getClass().getName(),  taskFailure + " : " + e.getMessage());
                }

                return new DBTaskCompleteMapResult(success, taskFailure, result);
            }
        }));
    }

    /**
     * On success the caller gets the properties of the revision that now holds the attachments;
     * otherwise the failure from addDocumentAttachmentsToDocument is passed on.
     */
    private DBTaskCompleteMapResult addDocumentAttachments(String databaseName, final String documentId, final DBStoreAttachment[] attachments) {
        return new DBTaskCompleteMapResult(doActionOnDocument(databaseName, documentId, "add attachment", new DoActionOnDocument() {
            @Override
            public DBTaskCompleteResult doAction(Document document) throws com.couchbase.lite.CouchbaseLiteException {
                DBTaskCompleteResult result = addDocumentAttachmentsToDocument(document, attachments);
                if (result.getSuccess()) {
                    return new DBTaskCompleteMapResult(true, null, document.getCurrentRevision().getProperties());
                } else {
                    return new DBTaskCompleteMapResult(result);
                }
            }
        }));
    }

    /**
     * Extracts the current revision's attachments into WebApps/<name or id>/<revision id> under
     * the user's files directory and returns that path along with the document. A directory that
     * already exists for the revision is reused without extraction. Otherwise older revision
     * directories are deleted and each attachment is extracted until the first failure. Paths must
     * stay inside WebApps, or an IOException failure is returned.
     */
    private DBTaskCompleteMapResult getDocumentAttachments(String databaseName, final String documentId) {
        return new DBTaskCompleteMapResult(doActionOnDocument(databaseName, documentId, "get attachments", new DoActionOnDocument() {
            @Override
            public DBTaskCompleteResult doAction(Document document) throws com.couchbase.lite.CouchbaseLiteException {
                DBTaskFailure taskFailure = null;
                SavedRevision currentRevision = document.getCurrentRevision();
                if (currentRevision != null) {
                    List<Attachment> attachments = document.getCurrentRevision().getAttachments();
                    if (attachments == null || attachments.size() <= 0) {
                        taskFailure = DBTaskFailure.NotFound().withErrorMessage("No attachments found for document with id: " + documentId + " in database: " + document.getDatabase().getName()).withItemNotFound(DBTaskFailure.ItemNotFound.ATTACHMENT);
                        PredixSDKLogger.error(getClass().getName(),  DBTaskFailure.toString(taskFailure));
                    } else {
                        // Instead of returning input streams, unzip and store content from each attachment to disk
                        // Directory will be stored as WebApps/docid/revid
                        File userFile = context.getFilesDir();
                        // Every document's extracted files live under this one per-user WebApps
                        // directory.
                        File webAppFile = new File(userFile, "WebApps");

                        // The document's "name" property, when present, names the directory
                        // instead of the id.
                        String docPath = (String) document.getProperty("name");
                        if (docPath == null) {
                            docPath = documentId;
                        }

                        File docFile = new File(webAppFile, docPath);
                        File revisionFile = new File(docFile, currentRevision.getId());

                        // Measured before anything is deleted; a revision extracted earlier is
                        // served from disk.
                        boolean hasFilesUnderRevision = revisionFile.exists();

                        try {
                            // A name such as app/x stays inside WebApps and passes, while ../x
                            // resolves outside and raises an IOException before anything is
                            // deleted or written.
                            if (!isInsideDirectory(docFile, webAppFile) || !isInsideDirectory(revisionFile, docFile)) {
                                throw new IOException("Attachment directory is outside of " + webAppFile.toString());
                            }

                            // Deleting the whole document directory removes any older revision's
                            // files before the current one is extracted.
                            if (!hasFilesUnderRevision) {
                                if (docFile.exists()) {
                                    // Delete all existing revisions before copying files from attachment
                                    FileUtil.deleteDirectory(docFile);
                                }

                                for (Attachment attachment : attachments) {
                                    PredixSDKLogger.trace(getClass().getName(),  String.format("Extracting attachments for document: %s, revision: %s, attachment: %s", documentId, currentRevision.getId(), attachment.getName()));

                                    // Stops at the first attachment that fails, so a partly
                                    // extracted revision is deleted below.
                                    hasFilesUnderRevision = saveAttachmentFile(attachment, revisionFile);
                                    if (!hasFilesUnderRevision) {
                                        break;
                                    }
                                }
                            }

                            if (hasFilesUnderRevision) {
                                Map<String, Object> returnDoc = new HashMap<String, Object>();

                                // Canonical path, so symbolic links and relative segments are
                                // resolved for the caller.
                                returnDoc.put("attachments_path", revisionFile.getCanonicalPath());
                                returnDoc.put("_id", documentId);
                                returnDoc.put("_rev", currentRevision.getId());
                                returnDoc.put("document", currentRevision.getProperties());

                                // Success!
                                return new DBTaskCompleteMapResult(true, null, returnDoc);
                            } else {
                                // A failed extraction leaves no revision directory, so the next
                                // call extracts again.
                                FileUtil.deleteDirectory(revisionFile);
                            }
                        } catch (IOException e) {
                            taskFailure = DBTaskFailure.ExceptionThrown().withErrorMessage("Error preparing directory " + docFile.toString() + "for saving attachments").withException(e);
                            PredixSDKLogger.error(getClass().getName(),  DBTaskFailure.toString(taskFailure) + " : " + e.getMessage());
                        }
                    }
                }

                // Covers a null current revision and a failed extraction with no exception.
                if (taskFailure == null) {
                    taskFailure = DBTaskFailure.ErrorCondition().withErrorMessage("Unable to extract attachments from document: " + documentId);
                }

                return new DBTaskCompleteMapResult(false, taskFailure, null);
            }
        }));
    }

    /**
     * Extracts a single attachment into the revision directory.
     */
    boolean saveAttachmentFile(Attachment attachment, File revisionFile) {
        // Treats the attachment as a zip archive when its first entry can be read and extracts
        // each entry under revisionFile; otherwise it rewinds the stream and copies it as a single
        // file named after the attachment. Entries or names that resolve outside the directory are
        // skipped or rejected. Returns true unless a Couchbase Lite or I/O exception occurs; every
        // stream is closed in finally.
        boolean success = false;
        String docId = attachment.getDocument().getId();
        String attachmentName = attachment.getName();
        String revisionPath = revisionFile.toString();

        InputStream attachmentContent = null;
        ZipInputStream zipStream = null;
        OutputStream fileStream = null;

        try {
            attachmentContent = attachment.getContent();
            // Marked before ZipInputStream reads from it, so the non-zip branch can reset to the
            // first byte.
            attachmentContent.mark(32);

            zipStream = new ZipInputStream(attachmentContent);
            ZipEntry entry = zipStream.getNextEntry();

            // No entry means the content was not read as an archive, so it is handled as a plain
            // file.
            if (entry != null) {
                // The attachment must be a zip directory
                do {
                    String entryName = entry.getName();
                    PredixSDKLogger.debug(getClass().getName(),  String.format("Processing file: %s", entryName));
                    // An entry named css/a.css becomes css/a.css under the revision directory;
                    // ../x resolves outside it and is skipped by the check below.
                    File thisEntryFile = new File(revisionFile, entryName);
                    // Skip entries that would be written outside the revision directory
                    if (!thisEntryFile.getCanonicalPath().startsWith(revisionFile.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    // Directory entries only get their parent directories created; file entries
                    // are copied after the parents exist.
                    if (thisEntryFile.getParentFile().exists() || thisEntryFile.getParentFile().mkdirs()) {
                        if (!entry.isDirectory()) {
                            PredixSDKLogger.debug(getClass().getName(),  String.format("Document: %s, extracting file \"%s\" from attachment \"%s\" to path: %s", docId, entryName, attachmentName, revisionPath));
                            fileStream = new FileOutputStream(thisEntryFile);
                            IOUtils.copy(zipStream, fileStream);
                            IOUtils.closeQuietly(fileStream);
                        }
                    }
                } while ((entry = zipStream.getNextEntry()) != null);
            } else {
                // This attachment is a file
                attachmentContent.reset();
                // The stream has just been reset to the mark set before the zip attempt, so the
                // copy below starts from the beginning of the content.
                PredixSDKLogger.debug(getClass().getName(),  String.format("Document: %s, copying file attachment \"%s\" to path: %s", docId, attachmentName, revisionPath));

                // An attachment name containing ../ that escapes the revision directory raises an
                // IOException instead of being written.
                File attachmentFile = new File(revisionFile, attachment.getName());
                if (!isInsideDirectory(attachmentFile, revisionFile)) {
                    throw new IOException("Attachment name resolves outside of the revision directory: " + attachmentName);
                }
                if (attachmentFile.getParentFile().exists() || attachmentFile.getParentFile().mkdirs()) {
                    fileStream = new FileOutputStream(attachmentFile);
                    IOUtils.copy(attachmentContent, fileStream);
                    IOUtils.closeQuietly(fileStream);
                }
            }

            // Reached only when no exception was thrown.
            success = true;
        } catch (com.couchbase.lite.CouchbaseLiteException cble) {
            PredixSDKLogger.error(getClass().getName(),  String.format("Failed to retrieve attachment from database: %s, content-type: %s : %s", attachmentName, attachment.getContentType(), cble.getMessage()));
        } catch (IOException ioe) {
            PredixSDKLogger.error(getClass().getName(),  String.format("Failed to extract attachment: %s, content-type: %s : %s", attachmentName, attachment.getContentType(), ioe.getMessage()));
        } finally {
            // closeQuietly tolerates null and already-closed streams, so every stream opened above
            // is closed on each path.
            IOUtils.closeQuietly(attachmentContent);
            IOUtils.closeQuietly(zipStream);
            IOUtils.closeQuietly(fileStream);
        }

        return success;
    }

    /**
     * Compares canonical paths with a trailing separator, so the directory itself is not inside,
     * and /a/WebAppsX is not inside /a/WebApps, because "/a/WebAppsX/" does not start with
     * "/a/WebApps/".
     */
    private static boolean isInsideDirectory(File file, File directory) throws IOException {
        return file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator);
    }

    /**
     * Adds every attachment to one new revision and saves it only if all were accepted, so a
     * failure leaves the document unchanged. After the first failure the remaining attachments are
     * skipped. URL attachments load from their URL, data attachments from their bytes, and any
     * other type fails.
     */
    private DBTaskCompleteResult addDocumentAttachmentsToDocument(Document document, DBStoreAttachment[] attachments) {
        Boolean success = false;
        DBTaskFailure taskFailure = null;
        UnsavedRevision revision = document.createRevision();
        boolean allSucceeded = true;
        // The %%n format gives a literal newline, so the default message is "Unable to add
        // attachments:" followed by a line break.
        String failureMsg = String.format("Unable to add attachments:%%n");
        for (DBStoreAttachment attachment : attachments) {
            // Once an attachment fails, later ones are skipped but the loop still runs to the end.
            if (allSucceeded) {
                String name = getAttachmentName(attachment);
                String type = attachment.getContentType();

                // A missing type marks failure, but this attachment still goes through the
                // branches below.
                if (name == null || type == null) {
                    allSucceeded = false;
                    failureMsg = String.format("Attachment %s did not provide the required name or content type data", name);
                }
                // Only the two known attachment types are accepted.
                if (attachment instanceof DBStoreURLAttachment) {
                    URL url = ((DBStoreURLAttachment) attachment).getURL();
                    if (url != null) {
                        try {
                            // A RuntimeException while loading the URL marks the whole batch as
                            // failed.
                            revision.setAttachment(name, type, url);
                        } catch (RuntimeException e) {
                            allSucceeded = false;
                            taskFailure = DBTaskFailure.ExceptionThrown().withErrorMessage("Could not load URL: " + url.toString()).withException(e);
                            PredixSDKLogger.error(getClass().getName(),  taskFailure + " : " + e.getCause().getMessage());
                        }
                    } else {
                        allSucceeded = false;
                        failureMsg = String.format("Attachment %s did not provide the required url", name);
                    }
                } else if (attachment instanceof DBStoreDataAttachment) {
                    byte[] bytes = ((DBStoreDataAttachment) attachment).getData();
                    if (bytes != null) {
                        revision.setAttachment(name, type, new ByteArrayInputStream(bytes));
                    } else {
                        allSucceeded = false;
                        failureMsg = String.format("Attachment %s did not provide the required byte array", name);
                    }
                } else {
                    allSucceeded = false;
                    failureMsg = String.format("Attachment %s was not expected interface type.", name);
                }
            }
        }
        // Saving only when every attachment was accepted keeps the change all or nothing.
        if (allSucceeded) {
            try {
                revision.save();
                success = true;
            } catch (CouchbaseLiteException cble) {
                taskFailure = DBTaskFailure.ExceptionThrown().withErrorMessage("Could not save document attachments.").withException(cble);
                PredixSDKLogger.error(getClass().getName(),  taskFailure + " : " + cble.getMessage());
            }
        } else {
            taskFailure = DBTaskFailure.ErrorCondition().withErrorMessage(failureMsg);
            PredixSDKLogger.error(getClass().getName(),  DBTaskFailure.toString(taskFailure));
        }

        return new DBTaskCompleteResult(success, taskFailure);
    }

    /**
     * A null name is replaced by generateNameID.
     */
    private String getAttachmentName(DBStoreAttachment attachment) {
        return (attachment.getName() == null) ? generateNameID(attachment) : attachment.getName();
    }

    /**
     * Names a nameless attachment after its URL's last path segment, or gives it a random fallback
     * name.
     */
    private String generateNameID(DBStoreAttachment attachment) {
        if (attachment instanceof DBStoreURLAttachment && ((DBStoreURLAttachment) attachment).getURL() != null) {
            String urlString = ((DBStoreURLAttachment) attachment).getURL().toString();

            // Takes the text after the last '/': a URL ending in /files/report.pdf yields
            // report.pdf, and one ending in '/' yields an empty name.
            return urlString.substring(urlString.lastIndexOf('/') + 1);
        } else {
            // nextInt(9999) gives 0 through 9998, so names run from fileName0 to fileName9998, and
            // two attachments can get the same name.
            return "fileName" + random.nextInt(9999);
        }

    }

    /**
     * Returns the map unchanged when there is no error. Otherwise it returns a new HashMap copy
     * with lastErrorDescription and lastErrorCode added; the code comes from the Couchbase Lite
     * status, or is 999 for other error types.
     */
    private static Map<String, Object> addErrorDataToReplicationStatusMap(Map<String, Object> map, Throwable error) {
        if (error != null) {
            // Copies first, so the caller's map is never modified.
            map = new HashMap<String, Object>(map);
            map.put("lastErrorDescription", error.getMessage());
            if (error instanceof CouchbaseLiteException) {
                map.put("lastErrorCode", ((CouchbaseLiteException) error).getCBLStatus().getCode());
            } else {
                // Fixed code for errors that carry no Couchbase Lite status.
                map.put("lastErrorCode", 999);
            }
        }

        return map;
    }

    /**
     * Builds the status entry for one replicator. Channels are added only for a pull with at least
     * one channel; the filter name is added only for a push with a filter, and its parameters only
     * when there are any; the last error is added when present.
     */
    private static Map<String, Object> mapForReplication(Replication replication) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("status", replicationStatusToString(replication.getStatus()));
        map.put("changesCount", replication.getChangesCount());
        map.put("completedChangesCount", replication.getCompletedChangesCount());

        if (replication.isPull()) {
            // An empty channel list is left out of the map.
            if (replication.getChannels().size() > 0) {
                map.put("channels", replication.getChannels());
            }
        } else {
            String filterName = replication.getFilter();
            if (filterName != null) {
                map.put("filter", filterName);
                Map<String, Object> filterParams = replication.getFilterParams();
                if (filterParams != null && filterParams.size() > 0) {
                    map.put("parameters", filterParams);
                }
            }
        }

        // Includes the replicator's last error, if any, in the same form as in replication events.
        map = addErrorDataToReplicationStatusMap(map, replication.getLastError());
        return map;
    }

    /**
     * Unregistering and clearing the shared instance happen right away on the caller thread,
     * before the queued close finishes; a defaultInstance call in between already creates a new
     * object.
     */
    @Override
    public void cleanup() {
        // The fields are dropped once close has stopped the replicators and live queries and
        // closed the manager: close runs on a worker and reads them there.
        close(new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure taskFailure) {
                assetsManager = null;
                context = null;
                databaseChangeListener = null;
                hybridUIReplicationChangeListener = null;
                manager = null;
                preferences = null;
                pullReplication = null;
                pushReplication = null;
                liveQueries.clear();
            }
        });
        // Stops this object from receiving low-memory and reachability notifications.
        PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(this);
        instance = null;
    }
}
