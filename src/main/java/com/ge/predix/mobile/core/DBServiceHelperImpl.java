/*
 * Looks up the signed-in user through the user service, sets up the Couchbase database manager for
 * that user, and serves app documents and replication on top of it. getPMAppDocument calls
 * setupManager only when the manager isn't set up yet, then reads and caches the app document.
 * downloadApp turns a document's attachment path into a file URL. setupReplication starts one or
 * two replications and lets the caller wait on one of them through an initial-replication
 * notification, so mCallback is state shared between _setupReplication and
 * listenForInitialReplicationComplete. Every public method returns void and reports its result
 * through a callback.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.notifications.InitialReplicationCompleteNotification;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.PMAPIResponseHandler;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.network.URLRequest;
import com.ge.predix.mobile.network.URLResponse;
import com.ge.predix.mobile.platform.PredixConstants;
import com.ge.predix.mobile.serviceFoundation.ServiceRouter;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.inject.Inject;

class DBServiceHelperImpl implements DBServiceHelper {
    /**
     * Callback of the one replication that is waited on. _setupReplication sets it, and it fires
     * either on a setup failure or, cleared afterwards, from the completion notification. There is
     * a single slot, so a second waited replication would replace the first one's callback.
     */
    private DBTaskCompleteCallback mCallback;

    /**
     * Taken from MobileManager when the helper is built, so it may still be null at that point;
     * setupManager falls back to the manager's router at call time.
     */
    @Inject
    ServiceRouter				router	= MobileManager.instance().serviceRouter;

    /**
     * setupManager
     *
     * <p>
     *
     * Retrieve the username via the user service and setup the database manager.
     *
     *
     * @param callback
     */
    @Override
    public void setupManager(final DBTaskCompleteCallback callback) {
        try {

            // A GET on the service base URL plus "/user"; every outcome after routing comes back
            // through requestComplete below.
            ServiceSession userRequest = new ServiceSession(new URLRequest(PredixConstants.Services.baseURL() + "/user", "GET"),
                    new URLResponse(), new PMAPIResponseHandler() {
                @Override
                public void responseReturn(URLResponse response) {
                    // unused
                }

                @Override
                public void requestComplete(URLResponse response) {
                    // The status is checked first, so the body of an error response is never
                    // searched for the username key.
                    if (response.statusCode() != PredixConstants.HTTP.OK) {
                        PredixSDKLogger.error(
                                "DBServiceHelperImpl: setup Manager: Invalid response from User session service: "
                                        + response.statusCode());

                        callback.onComplete(false,
                                DBTaskFailure.ErrorCondition().withErrorMessage(
                                        "Invalid response from User session service: " + response.statusCode()));
                        return;
                    }

                    // A missing key and a null value are separate failures; they give the caller
                    // the same message and differ only in the log line.
                    if (!response.bodyAsJson().has(PredixMobileConfiguration.userSessionUsernameKey)) {
                        PredixSDKLogger.error(
                                "DBServiceHelperImpl: setup Manager: Invalid response from User session service. Body: "
                                        + response.bodyAsJson());

                        callback.onComplete(false, DBTaskFailure.ErrorCondition().withErrorMessage(
                                "Invalid response from User session service. Missing information! "));

                        return;
                    }

                    String user = (String) response.bodyAsJson().get(PredixMobileConfiguration.userSessionUsernameKey);

                    if (user != null) {
                        // The callback goes straight to the database manager, so on this path its
                        // completion, success or failure, comes from PredixCouchbaseManager and
                        // not from this class. Only this call passes the wipe setting to
                        // defaultInstance; the other methods call it with no argument.
                        PredixCouchbaseManager.defaultInstance(CoreConfigurationLoader.getWipeSetting())
                                .setupManager(user, callback);
                    } else {
                        PredixSDKLogger.error(
                                "DBServiceHelperImpl: setup Manager: Invalid response from User session service. Null! ");

                        callback.onComplete(false, DBTaskFailure.ErrorCondition().withErrorMessage(
                                "Invalid response from User session service. Missing information! "));
                    }
                }
            });

            // Errors thrown while building or routing the request reach the catch below; failures
            // after that come back only through requestComplete. A helper made before the manager
            // started (an offline browser authenticator) holds no router: the manager's serves it.
            (router != null ? router : MobileManager.instance().serviceRouter).processRequest(userRequest);
        } catch (Exception e) {
            // An exception raised here becomes an EXCEPTION_THROWN failure that carries both the
            // message and the exception, so the caller can read either through DBTaskFailure.
            if (callback != null) {
                callback.onComplete(false, DBTaskFailure.ExceptionThrown().withErrorMessage(e.getMessage())
                        .withException(e));
            }
        }
    }

    @Override
    public void downloadApp(String appDocumentID, String startPageKey, DBDocumentCallback documentCallback) {
        PredixSDKLogger.trace("DBServiceHelperImpl: about to fetch webapp attachments.");

        // Receives a map holding "attachments_path" and "document", and takes the page name from
        // the document's value under startPageKey. Example: path "/data/app/att" and page
        // "index.html", with "/" as separator, give "/data/app/att/index.html", and new
        // URL("file", "", ...) prints "file:/data/app/att/index.html". On failure the message goes
        // in the last argument of documentResponse.
        DBTaskCompleteMapCallback offlineWebAppDocumentCallback = (Boolean success,
                Map<String, Object> result, DBTaskFailure taskFailure) -> {
            if (success) {
                PredixSDKLogger.trace("DBServiceHelperImpl: found webapp attachments document.");
                String attachmentsPath = (String) result.get("attachments_path");
                String page = (String) ((Map<?, ?>) result.get("document")).get(startPageKey);
                StringBuilder builder = new StringBuilder();
                builder.append(attachmentsPath).append(File.separator).append(page);
                try {
                    URL url = new URL("file", "", builder.toString());
                    documentCallback.documentResponse(true, url.toString(), null, null);
                } catch (MalformedURLException e) {
                    PredixSDKLogger.error(
                            "DBServiceHelperImpl: Unable to create a valid url from webapp attachment path!"
                                    + e.getLocalizedMessage());
                    documentCallback.documentResponse(false, null, null, e.getLocalizedMessage());
                }
            }
            else {
                PredixSDKLogger.error("DBServiceHelperImpl: Unable to find web app document from database: "
                        + DBTaskFailure.toString(taskFailure));
                documentCallback.documentResponse(false, null, null, DBTaskFailure.toString(taskFailure));
            }
        };

        // "~" is used unless the hybrid UI database is enabled and named; getPMAppDocument makes
        // the same choice, so both read from the same database.
        String dbName = "~";

        // If the hybrid UI is enabled, and the hybridUI DB has been defined
        if (PredixMobileConfiguration.isHybridUIDBEnabled && PredixMobileConfiguration.defaultHybridUIDatabaseName != null) {

            // Get the DB name from the configuration
            dbName = PredixMobileConfiguration.defaultHybridUIDatabaseName;
        }

        // The lookup is asynchronous: this method returns at once, and the lambda above delivers
        // the result later.
        PredixCouchbaseManager.defaultInstance().getDocumentAttachments(dbName, appDocumentID, offlineWebAppDocumentCallback);
    }

    @Override
    public void getPMAppDocument(final DBTaskCompleteMapCallback documentCallback) {
        // See if we have a cache so I don't have to run off to the disk.
        if (MobileManager.instance().pmAppDocumentCache != null) {
            // Only a successful load fills this cache, so after a failed load the next call goes
            // to the database again.
            documentCallback.onComplete(true, MobileManager.instance().pmAppDocumentCache, null);
            return;
        }

        // Continuation that needs a ready manager before getDocument; it runs either at once or
        // after setupManager completes.
        final DBTaskCompleteCallback managerIsSetup = (Boolean success, DBTaskFailure taskFailure) -> {
            if (success) {
                final String pmAppDocId = CoreConfigurationLoader.getPMAppDocumentId();

                String dbName = "~";

                // If the hybrid UI is enabled, and the hybridUI DB has been defined
                if (PredixMobileConfiguration.isHybridUIDBEnabled && PredixMobileConfiguration.defaultHybridUIDatabaseName != null) {

                    // Get the DB name from the configuration
                    dbName = PredixMobileConfiguration.defaultHybridUIDatabaseName;
                }

                PredixSDKLogger.trace(this,"getting PM app from: "+dbName);
                PredixCouchbaseManager.defaultInstance().getDocument(dbName, pmAppDocId,
                        (Boolean loaded, Map<String, Object> result, DBTaskFailure loadFailure) -> {
                            if (loaded) {
                                // The cache is filled before the callback runs, so a call made
                                // from inside the callback already hits it.
                                MobileManager.instance().pmAppDocumentCache = result;
                            } else {
                                PredixSDKLogger.error(
                                        "DBServiceHelperImpl: Unable to load PM App Document from database: "
                                                + DBTaskFailure.toString(loadFailure));
                            }
                            documentCallback.onComplete(loaded, result, loadFailure);
                        });
            } else {
                PredixSDKLogger.error(this, "Database Manager could not be setup: " +taskFailure,
                        taskFailure.getException());
                // A setup failure is passed on unchanged, with a null document.
                documentCallback.onComplete(false, null, taskFailure);
            }
        };

        // When the manager is already set up, the continuation runs synchronously with success and
        // a null failure.
        if (!PredixCouchbaseManager.defaultInstance().isManagerSetup()) {
            setupManager(managerIsSetup);
        } else {
            managerIsSetup.onComplete(true, null);
        }
    }

    /**
     * Each URL is endpoint + replication path + "/" + database name. When the hybrid UI database
     * is enabled, updates are allowed and a name is set, two replications start: the hybrid one
     * pull-only, non-continuous and waited on, and the default one continuous, push and pull, not
     * waited on. Otherwise only the default database replicates, continuous and waited on. The
     * callback completes only for the waited replication.
     */
    @Override
    public void setupReplication(final DBTaskCompleteCallback callback) {

        // If the hybrid UI is enabled, hybrid UI updates are allowed and the hybridUI DB has been defined
        if (PredixMobileConfiguration.isHybridUIDBEnabled
                && PredixMobileConfiguration.isHybridUIUpdatesAllowed
                && PredixMobileConfiguration.defaultHybridUIDatabaseName != null) {
            PredixSDKLogger
                    .trace(this, "Adding a wait for replication to be completed for "
                            + PredixMobileConfiguration.defaultHybridUIDatabaseName);
            String hybridUIDBReplicationURL = PredixMobileConfiguration.getServerEndpoint()
                    + PredixMobileConfiguration.dataReplicationURLPath + "/"
                    + PredixMobileConfiguration.defaultHybridUIDatabaseName;

            // The waited replication starts first, so mCallback and the listener are in place
            // before the default database's replication begins.
            _setupReplication(PredixMobileConfiguration.defaultHybridUIDatabaseName, hybridUIDBReplicationURL, true, false, true, callback);

            String defaultDBReplicationURL = PredixMobileConfiguration.getServerEndpoint()
                    + PredixMobileConfiguration.dataReplicationURLPath + "/"
                    + PredixMobileConfiguration.defaultDatabaseName;

            // Not waited on: the outcome of this replication never reaches the callback.
            _setupReplication(PredixMobileConfiguration.defaultDatabaseName, defaultDBReplicationURL, false, true, false, callback);
        } else {
            PredixSDKLogger.trace(this,
                    "Adding a wait for replication to be completed for " + PredixMobileConfiguration.defaultDatabaseName);
            String defaultDBReplicationURL = PredixMobileConfiguration.getServerEndpoint()
                    + PredixMobileConfiguration.dataReplicationURLPath + "/"
                    + PredixMobileConfiguration.defaultDatabaseName;

            _setupReplication(PredixMobileConfiguration.defaultDatabaseName, defaultDBReplicationURL, true, true, false, callback);
        }
    }

    /*
     * Common function for param based invocation of setup replication with DB name, replication URL, whether to wait for
     * the initial replication, and the continuous and pull-only flags
     */
    private void _setupReplication(String dbName, String replicationURL, boolean waitForStart,
                                   boolean isContinuous, boolean pullOnly, final DBTaskCompleteCallback callback) {
        // The listener is registered before replication starts, so a completion notification
        // raised as soon as replication begins is not missed.
        if (waitForStart == true) {
            mCallback = callback;
            // Register as a notification listener to wait on replication completion before completing app startup
            PlatformImpl.getInstance().getNotificationRegistrar().registerListener(this);
            // Captured because inside the anonymous callback "this" is the callback object, and
            // unregistering must name the helper.
            DBServiceHelperImpl thisServiceInstance = this;
            PredixCouchbaseManager.defaultInstance().setupReplication(dbName, replicationURL, isContinuous,
                    pullOnly, new DBTaskCompleteCallback() {
                        @Override
                        public void onComplete(Boolean success, DBTaskFailure taskFailure) {
                            /* If there was a failure setting up replication - unregister the notification listener and return failure */
                            if (success == false) {
                                // Success does nothing here, since the notification completes the
                                // caller later. On failure the listener is dropped so that a later
                                // notification can't report success as well.
                                PredixSDKLogger.trace(this, "setupReplication returned false success status");
                                PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(thisServiceInstance);
                                mCallback.onComplete(success, taskFailure);
                            }
                        }
                    });
        }
        else {
            // The setup result is discarded; the empty callback only satisfies the call.
            PredixSDKLogger.trace("DBService: starting replication without wait.");
            PredixCouchbaseManager.defaultInstance().setupReplication(dbName, replicationURL, isContinuous,
                    pullOnly, new DBTaskCompleteCallback() {
                        @Override
                        public void onComplete(Boolean success, DBTaskFailure taskFailure) {
                        }
                    });

        }

    }

    /**
     * this subscribes to the <InitialReplicationCompleteNotification> event and upon completion invokes the response callback
     *
     * <p>
     *
     * @param notification
     */
    @Subscribe
    public void listenForInitialReplicationComplete(
            InitialReplicationCompleteNotification notification) {
        PredixSDKLogger.trace(this, "Received replication complete notification");
        // Unregistering first keeps later notifications away. Clearing mCallback after the call
        // makes it fire at most once, and a notification with no pending callback is ignored.
        PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(this);
        if (mCallback != null) {
            mCallback.onComplete(true, null);
            mCallback = null;
        }
    }
}
