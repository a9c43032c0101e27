/*
 * Exposes the mobile database over local HTTP-style routes under "db", covering replication setup
 * and channel or filter changes, document create, read, update and delete, type lookups,
 * attachments, view queries and closing the database. Each handler checks the session's request
 * body or path values, builds a callback and hands the work to the DBManager. The callback later
 * maps the task's success or DBTaskFailure reason to an HTTP status through one of the
 * sendResponse overloads, which write the status, an optional body and then complete the session.
 * The waiting replication path is the one place that keeps state between calls: it stores the
 * session in a field and finishes it from an event-bus subscriber.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.PathVariable;
import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.annotations.RequestParam;
import com.ge.predix.mobile.core.notifications.InitialReplicationCompleteNotification;
import com.ge.predix.mobile.enums.ParamLocation;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.util.JSONUtil;
import com.ge.predix.mobile.util.URLUtil;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every route below is relative to this "db" prefix, so a handler mapped to "/{db}/document"
 * serves db/{db}/document.
 */
@RequestMapping("db")
class DBService {

    /**
     * Used only by the waiting replication path: startReplicationRequest stores the session here
     * and listenForInitialReplicationComplete answers it later. It holds one session at a time, so
     * it always refers to the most recent waiting request.
     */
    private ServiceSession serviceSession;
    /**
     * Backend for every handler except startReplicationRequest, which calls
     * PredixCouchbaseManager.defaultInstance() directly. It is set once at construction.
     */
    private DBManager mDBManager = PredixCouchbaseManager.defaultInstance();

    @RequestMapping(value = "/{db}/replication/pull", method = RequestMethod.PUT)
    public void updatePullReplication(final ServiceSession session, @PathVariable String dbname) {

        // Accepts three body keys: "removeall" (boolean), "add" and "remove" (arrays of channel
        // names). A true "removeall" takes priority and the add and remove arrays are then
        // ignored.
        PredixSDKLogger.trace("DBService: Serving PUT on pull channels for db: " + dbname);
        JSONObject requestBody = session.request().bodyAsJsonObject();
        boolean isRemoveAllChannels = false;
        // isRemoveAllChannels stays false when the key is absent or is not a Boolean. With a value
        // such as "yes" the cast throws, the error is logged, and handling falls through to the
        // add/remove checks as if "removeall" had not been sent.
        try {
            String pullRemoveAllChannelsKey = "removeall";
            if (requestBody.has(pullRemoveAllChannelsKey)) {
                isRemoveAllChannels = (Boolean) requestBody.get(pullRemoveAllChannelsKey);
            }
        } catch (JSONException e) {
            PredixSDKLogger.error(this, "Invalid removeall value: " + requestBody.toString(), e);
        } catch (ClassCastException ce) {
            PredixSDKLogger.error(this, "Invalid removeall value: " + requestBody.toString(), ce);
        }


        String pullAddChannelsKey = "add";
        String pullRemoveChannelsKey = "remove";
        if (isRemoveAllChannels) {
            PredixSDKLogger.debug("DBService: removeall on replication channels applied successfully");

            // The HTTP reply is sent only from this callback, after the manager finishes removing
            // the channels.
            DBTaskCompleteCallback completeCallback = new DBTaskCompleteCallback() {

                @Override
                public void onComplete(Boolean success, DBTaskFailure taskFailure) {
                    if (success) {
                        PredixSDKLogger.debug("DBService: Remove all channels on pull replication applied successfully.");
                        sendResponse(session, HttpURLConnection.HTTP_OK, "");
                    } else {
                        PredixSDKLogger.error("DBService: Error in removing all channels on pull replication: " + taskFailure.toString());
                        sendResponse(session, HttpURLConnection.HTTP_INTERNAL_ERROR, DBTaskFailure.toString(taskFailure));
                    }
                }
            };

            mDBManager.removeAllChannels(completeCallback);

        } else if (!requestBody.has(pullAddChannelsKey) && !requestBody.has(pullRemoveChannelsKey)) {
            PredixSDKLogger.error("DBService: None of the add/remove/removeall channels key present! " + requestBody.toString());
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid channels!");
        } else {

            JSONArray addArray = null;
            // With org.json, get on a missing key throws JSONException, which is caught and
            // logged, so sending only "remove" leaves addArray null. A non-array value such as
            // "add":"a" fails the cast and also leaves it null.
            try {
                addArray = (JSONArray) requestBody.get(pullAddChannelsKey);
            } catch (JSONException e) {
                PredixSDKLogger.error(this, "Invalid add channels: " + requestBody.toString(), e);
            } catch (ClassCastException ce) {
                PredixSDKLogger.error(this, "Invalid add channels: " + requestBody.toString(), ce);
            }


            JSONArray removeArray = null;
            try {
                removeArray = (JSONArray) requestBody.get(pullRemoveChannelsKey);
            } catch (JSONException e) {
                PredixSDKLogger.error(this, "Invalid remove channels: " + requestBody.toString(), e);
            } catch (ClassCastException ce) {
                PredixSDKLogger.error(this, "Invalid remove channels: " + requestBody.toString(), ce);
            }


            // Both arrays can be null even when a key was present, for example {"add":"a"}, so
            // this second check is still needed to return 400 before calling the manager.
            if (null == addArray && null == removeArray) {
                PredixSDKLogger.error("DBService: Invalid channels: " + requestBody.toString());
                sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid channels!");
                return;
            }

            // A BAD_REQUEST failure reason becomes 400 and any other failure becomes 500.
            DBTaskCompleteCallback callback = new DBTaskCompleteCallback() {
                @Override
                public void onComplete(Boolean success, DBTaskFailure taskFailure) {
                    if (success) {
                        PredixSDKLogger.debug("DBService: Add/Delete on replication channels applied successfully");
                        sendResponse(session, HttpURLConnection.HTTP_OK, "");
                    } else if (taskFailure.getFailureReason().equals(DBTaskFailure.FailureReason.BAD_REQUEST)) {
                        PredixSDKLogger.error("DBService: Error in Add/Delete on replication channels: " + taskFailure.toString());
                        sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, DBTaskFailure.toString(taskFailure));
                    } else {
                        PredixSDKLogger.error("DBService: Error in Add/Delete on replication channels: " + taskFailure.toString());
                        sendResponse(session, HttpURLConnection.HTTP_INTERNAL_ERROR, DBTaskFailure.toString(taskFailure));
                    }
                }
            };

            // Either list can come from a null array. For {"add":["a","b"]} the add list holds a
            // and b, and the remove argument is whatever jsonArrayToList returns for null.
            mDBManager.updatePullReplicationChannels(JSONUtil.jsonArrayToList(addArray), JSONUtil.jsonArrayToList(removeArray), callback);
        }
    }

    @RequestMapping(value = "/{db}/replication/push", method = RequestMethod.PUT)
    public void updatePushReplication(final ServiceSession session, @PathVariable String dbname) {
        // Needs a string "filter" in the body and accepts an optional "parameters" object that is
        // passed to the filter.
        PredixSDKLogger.trace("DBService: Serving PUT on push filters for replication: " + dbname);
        JSONObject requestBody = session.request().bodyAsJsonObject();
        String filterName;
        // A missing filter is answered with 400 right away and nothing reaches the manager.
        if (!requestBody.has("filter")) {
            PredixSDKLogger.error("DBService: filter name is missing in request.");
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Filter is missing from the request.");
            return;
        } else {
            try {
                // If getString throws JSONException, the handler replies 400 and returns, so
                // filterName is always assigned when execution moves past this block.
                filterName = requestBody.getString("filter");
            } catch (JSONException je) {
                PredixSDKLogger.error(this, "DBService: invalid filter: " + je.getLocalizedMessage(), je);
                sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid filter.");
                return;
            }
        }

        // Stays null when "parameters" is absent, and null is what the manager then receives.
        Map<String, Object> params = null;
        if (requestBody.has("parameters")) {
            try {
                // The parameters value is converted back to JSON text and parsed into a map. A
                // parse failure (IOException) becomes 400.
                params = JSONUtil.jsonToMap(requestBody.get("parameters").toString());
            } catch (IOException ioe) {
                PredixSDKLogger.error(this, "Invalid filter params value: " + requestBody.toString(), ioe);
                sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid filter params.");
                return;
            }
        }


        // Unlike the pull handler, every failure here becomes 400, whatever its reason.
        DBTaskCompleteCallback callback = new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure taskFailure) {
                if (success) {
                    PredixSDKLogger.debug("DBService: Filter update on replication channels applied successfully");
                    sendResponse(session, HttpURLConnection.HTTP_OK, "");
                } else {
                    PredixSDKLogger.error("DBService: Error in updating filter on replication: " + taskFailure.toString());
                    sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, DBTaskFailure.toString(taskFailure));
                }
            }
        };

        mDBManager.updatePushReplicationFilter(filterName, params, callback);
    }

    //TODO: do we need to support authorization?
    @RequestMapping(value = "/{dbname}/replication", method = RequestMethod.POST)
    public void startReplicationRequest(final ServiceSession serviceSession, @PathVariable String dbname, @RequestParam(value = "wait", location = ParamLocation.QUERY, required = false) String wait) {

        // The body must hold "replicationURL". The optional query value wait=true delays the reply
        // until the initial replication has finished.
        PredixSDKLogger.trace("DBService: Serving POST on replication for db: " + dbname);
        JSONObject requestBody = serviceSession.request().bodyAsJsonObject();
        String replicationURL;
        try {
            // With org.json, a missing key throws JSONException and the handler answers 400. A
            // present value must also pass URLUtil.isValidURI below.
            replicationURL = (String) requestBody.get("replicationURL");
        } catch (JSONException je) {
            PredixSDKLogger.error("DBService: no replication url: " + je.getLocalizedMessage());
            sendResponse(serviceSession, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid replicationURL");
            return;
        }
        if (null == replicationURL || !URLUtil.isValidURI(replicationURL)) {
            PredixSDKLogger.error("DBService: Invalid replication url: " + replicationURL);
            sendResponse(serviceSession, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid replicationURL");
            return;
        }

        // Only the exact lowercase string "true" selects the waiting path. "TRUE", "1" or an
        // absent value all reply as soon as setup finishes.
        if (null != wait && wait.equals("true")) {
            PredixSDKLogger.trace("DBService: starting replication with wait.");
            // The session is stored and this instance is registered before setupReplication
            // starts, so the completion notification has a listener and a session to answer
            // whenever it arrives.
            this.serviceSession = serviceSession;
            PlatformImpl.getInstance().getNotificationRegistrar().registerListener(this);
            final DBService thisServiceInstance = this;
            // On success this callback sends nothing, because the 200 reply comes from
            // listenForInitialReplicationComplete. On failure it unregisters the listener first,
            // so a later notification cannot answer a session that is already complete.
            PredixCouchbaseManager.defaultInstance().setupReplication(dbname, replicationURL, true, false, new DBTaskCompleteCallback() {

                @Override
                public void onComplete(Boolean success, DBTaskFailure taskFailure) {
                    if(!success){
                        PredixSDKLogger.trace(this, "setupReplication returned false success status");
                        PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(thisServiceInstance);
                        sendResponse(serviceSession, HttpURLConnection.HTTP_INTERNAL_ERROR, DBTaskFailure.toString(taskFailure));
                    }
                }
            });
        } else {
            PredixSDKLogger.trace("DBService: starting replication without wait.");
            // Without waiting, the reply reflects only whether replication setup succeeded: 200 on
            // success, 500 with the failure text otherwise.
            PredixCouchbaseManager.defaultInstance().setupReplication(dbname, replicationURL, true, false, new DBTaskCompleteCallback() {
                @Override
                public void onComplete(Boolean success, DBTaskFailure taskFailure) {
                    if (success) {
                        sendResponse(serviceSession, HttpURLConnection.HTTP_OK, "");
                    } else {
                        sendResponse(serviceSession, HttpURLConnection.HTTP_INTERNAL_ERROR, DBTaskFailure.toString(taskFailure));
                    }
                }
            });
        }

    }

    /**
     * Called on the event bus when initial replication completes, and only while registered, which
     * happens only on the waiting path. It unregisters itself first so each registration answers
     * one session once, then replies 200 on the stored session.
     */
    @Subscribe
    public void listenForInitialReplicationComplete(InitialReplicationCompleteNotification notification){
        PredixSDKLogger.trace(this, "Received replication complete notification");
        PlatformImpl.getInstance().getNotificationRegistrar().unRegisterListener(this);
        sendResponse(serviceSession, HttpURLConnection.HTTP_OK, "");
    }

    @RequestMapping(value = "/{dbname}/replication", method = RequestMethod.GET)
    public void getReplicationStatus(ServiceSession serviceSession, @PathVariable String dbname) {

        PredixSDKLogger.trace("DBService: Serving GET on replication...");
        // A null status means no replication exists for this database and is reported as 404. Any
        // other map is returned as a JSON object with 200.
        Map<String, Object> status = mDBManager.getReplicationStatus(dbname);

        if (status != null) {
            sendResponse(serviceSession, HttpURLConnection.HTTP_OK, status);
        } else {
            String errorMessage = "replication not setup";
            PredixSDKLogger.error("DBService: error in getting replication status: " + errorMessage);
            sendResponse(serviceSession, HttpURLConnection.HTTP_NOT_FOUND, errorMessage);
        }
    }

    @RequestMapping(value = "/{db}/document/{documentId}", method = RequestMethod.GET)
    public void getDocument(final ServiceSession session, @PathVariable String db, @PathVariable final String documentId) {
        PredixSDKLogger.trace("DBService: Serving GET on document for documentID: " + documentId);

        // Failures go through sendFailureResponse, so NOT_FOUND gives 404 and any other reason
        // gives 500. On success the document map is returned as JSON.
        DBTaskCompleteMapCallback mapCallback = new DBTaskCompleteMapCallback() {
            @Override
            public void onComplete(Boolean success, Map<String, Object> map, DBTaskFailure taskFailure) {
                if (!success) {
                    PredixSDKLogger.error("DBService: unable to get document with id: " + documentId);
                    sendFailureResponse(session, taskFailure);
                } else {
                    sendResponse(session, HttpURLConnection.HTTP_OK, map);
                }
            }
        };

        mDBManager.getDocument(db, documentId, mapCallback);
    }

    /**
     * Also serves the no-id route through createDocumentWithoutDocID, in which case documentId
     * arrives as null.
     */
    @RequestMapping(value = "/{db}/document/{documentId}", method = RequestMethod.POST)
    public void createDocument(final ServiceSession session, @PathVariable String dbName, @PathVariable String documentId) {
        PredixSDKLogger.trace("DBService: Serving POST for creating new document for db: " + dbName);
        String requestBody = session.request().rawBody();
        // A missing body is rejected with 400 before any parsing.
        if (requestBody == null) {
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Request body is mandatory.");
            return;
        }

        try {
            Map<String, Object> document = JSONUtil.jsonToMap(requestBody);

            // The id in the path takes precedence. The body's "_id" is used only when no path id
            // was given, so POST /db/x/document with {"_id":"a1"} creates a1, while the same body
            // sent to /db/x/document/b2 creates b2. If neither is present, documentId stays null
            // when passed to the manager.
            String docIDKey = "_id";
            if (documentId == null && document.containsKey(docIDKey)) {
                documentId = (String) document.get(docIDKey);
            }


            // Success returns 201 with the manager's result map. A CONFLICT failure becomes 409
            // and any other failure becomes 500.
            DBTaskCompleteMapCallback taskCompleteMapCallback = new DBTaskCompleteMapCallback() {
                @Override
                public void onComplete(Boolean success, Map<String, Object> map, DBTaskFailure taskFailure) {
                    if (success) {
                        PredixSDKLogger.trace(this, "Created a new document successfully:\n" + map.toString());

                        sendResponse(session, HttpURLConnection.HTTP_CREATED, map);
                    } else {
                        PredixSDKLogger.debug(this, "Error creating document: \t" + taskFailure.toString());

                        if (taskFailure.getFailureReason() == DBTaskFailure.FailureReason.CONFLICT) {
                            sendResponse(session, HttpURLConnection.HTTP_CONFLICT, taskFailure.toString());
                        } else {
                            sendResponse(session, HttpURLConnection.HTTP_INTERNAL_ERROR, taskFailure.toString());
                        }
                    }
                }
            };


            mDBManager.createDocument(dbName, documentId, document, taskCompleteMapCallback);
        } catch (IOException e) {
            PredixSDKLogger.error(this, "Error converting request body to document!", e);
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid body in request.");
        }

    }

    @RequestMapping(value = "/{db}/document", method = RequestMethod.POST)
    public void createDocumentWithoutDocID(final ServiceSession session, @PathVariable String dbName) {
        // Delegates with a null id so that createDocument falls back to the body's "_id".
        createDocument(session, dbName, null);
    }

    @RequestMapping(value = "/{db}/document/{documentId}", method = RequestMethod.PUT)
    public void updateDocument(final ServiceSession session, @PathVariable String dbName, @PathVariable String documentId) {
        PredixSDKLogger.trace("DBService: Serving PUT for updating a document for db: " + dbName);

        // A missing body is rejected with 400, the same as on create.
        String requestBody = session.request().rawBody();
        if (requestBody == null) {
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Request body is mandatory.");
            return;
        }

        try {
            Map<String, Object> document = JSONUtil.jsonToMap(requestBody);

            // A non-string "_id", such as a number, makes this cast throw ClassCastException,
            // which the catch below turns into 400.
            String docID = (String) document.get("_id");

            // The body may omit "_id". If it includes one, it must equal the path id, so
            // {"_id":"a1"} sent to /document/b2 is refused with 400 before the manager is called.
            if (docID != null && !docID.equals(documentId)) {
                PredixSDKLogger.error(this, "Invalid document id provided for updating a document!");
                sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid document id.");
                return;
            }

            // Success returns 200 with the manager's result map. NOT_FOUND becomes 404 and any
            // other failure becomes 500.
            DBTaskCompleteMapCallback callback = new DBTaskCompleteMapCallback() {
                @Override
                public void onComplete(Boolean success, Map<String, Object> map, DBTaskFailure taskFailure) {
                    if (success) {
                        PredixSDKLogger.trace(this, "Updated document successfully:\n" + map.toString());

                        sendResponse(session, HttpURLConnection.HTTP_OK, map);
                    } else {
                        PredixSDKLogger.debug(this, "Error updating document: \t" + taskFailure.toString());

                        if (taskFailure.getFailureReason() == DBTaskFailure.FailureReason.NOT_FOUND) {
                            sendResponse(session, HttpURLConnection.HTTP_NOT_FOUND, taskFailure.toString());
                        } else {
                            sendResponse(session, HttpURLConnection.HTTP_INTERNAL_ERROR, taskFailure.toString());
                        }
                    }
                }
            };

            mDBManager.updateDocument(dbName, documentId, document, callback);
        } catch (IOException e) {
            PredixSDKLogger.error(this, "Error converting request body to document while updating an existing doc!", e);
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid body in request.");
        } catch (ClassCastException cce) {
            PredixSDKLogger.error(this, "Invalid JSON", cce);
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid JSON in request.");
        }

    }

    @RequestMapping(value = "/{db}/document/{documentId}", method = RequestMethod.DELETE)
    public void deleteDocument(final ServiceSession session, @PathVariable String dbName, @PathVariable final String documentId) {
        PredixSDKLogger.trace("DBService: Serving DELETE for deleting a document from db: " + dbName);

        // Every failure is reported as 404, whether or not a DBTaskFailure is supplied. The null
        // check only decides whether the failure text is included in the reply.
        DBTaskCompleteCallback callback = new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure taskFailure) {
                if (success) {
                    PredixSDKLogger.debug(this, "Deleted document with id: " + documentId);
                    sendResponse(session, HttpURLConnection.HTTP_OK, "");
                } else if (taskFailure != null) {
                    PredixSDKLogger.error(this, "Unable to delete document with id: " + documentId + "\n Reason: " + taskFailure.toString());
                    sendResponse(session, HttpURLConnection.HTTP_NOT_FOUND, taskFailure.toString());
                } else {
                    PredixSDKLogger.error(this, "Unable to delete document with id: " + documentId);
                    sendResponse(session, HttpURLConnection.HTTP_NOT_FOUND, "Unable to delete document!");
                }

            }
        };

        mDBManager.deleteDocument(dbName, documentId, callback);
    }

    @RequestMapping(value = "/{db}/document", method = RequestMethod.DELETE)
    public void deleteDocumentWithDocIdInBody(final ServiceSession session, @PathVariable String dbName) {
        // The id is read from an "id" key in the JSON body, not "_id", and the request is then
        // handled by the same path as the URL form.
        PredixSDKLogger.debug("DBService: Serving DELETE for deleting a document from db with request body containing the doc id: " + dbName);

        String requestBody = session.request().rawBody();
        if (requestBody == null) {
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Request body missing document id! Doc id is mandatory when not provided as part of url.");
            return;
        }

        try {
            Map<String, Object> document = JSONUtil.jsonToMap(requestBody);

            // A body without "id", such as {"_id":"a1"}, leaves docID null and gets 400.
            String docID = (String) document.get("id");

            if (docID == null) {
                PredixSDKLogger.error(this, "Document id is missing from the body while trying to delete a document!");
                sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Document id is missing from the body!");
            } else {
                // The delegated call sends the response itself, so nothing more is sent here.
                deleteDocument(session, dbName, docID);
            }

        } catch (IOException e) {
            PredixSDKLogger.error(this, "Error converting request body to document while deleting adoc!", e);
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid body in request.");
        }
    }

    @RequestMapping(value="/{db}/type/{type}", method = RequestMethod.GET)
    public void getDocumentByType(final ServiceSession session, @PathVariable String db, @PathVariable final String type) {
        PredixSDKLogger.trace("DBService: Serving GET on document_by_type for type: " + type);

        // A successful lookup that finds nothing, meaning a null or empty list, is still answered
        // with 404. Documents that are found are returned as a JSON array through the List
        // overload of sendResponse.
        DBTaskCompleteMapListCallback mapListCallback = new DBTaskCompleteMapListCallback() {
            @Override
            public void onComplete(Boolean success, List<Map<String, Object>> mapList, DBTaskFailure taskFailure) {
                if(success) {
                    if(mapList != null && mapList.size()>0) {
                        PredixSDKLogger.trace("DBService: found documents by type: " + type);
                        sendResponse(session, HttpURLConnection.HTTP_OK, mapList);
                    } else {
                        PredixSDKLogger.error("DBService: unable to find document by type: " + type);
                        sendResponse(session, HttpURLConnection.HTTP_NOT_FOUND, DBTaskFailure.toString(taskFailure));
                    }
                } else {
                    PredixSDKLogger.error("DBService: unable to find document by type because of processing error: " + type);
                    sendFailureResponse(session, taskFailure);
                }
            }
        };

        // The manager takes a list of types, and this route always supplies exactly one, the path
        // value.
        List<Object> types =  new ArrayList<Object>();
        types.add(type);
        mDBManager.getDocumentsByType(db,types,mapListCallback);

    }

    @RequestMapping(value = "/close", method = RequestMethod.POST)
    public void closeDB(final ServiceSession serviceSession) {

        PredixSDKLogger.trace("DBService: Serving close db with POST...");
        // Closes through the shared manager. The reply is 200 on success and 500 with the failure
        // text otherwise.
        DBTaskCompleteCallback completeCallback = new DBTaskCompleteCallback() {
            @Override
            public void onComplete(Boolean success, DBTaskFailure taskFailure) {
                if (!success) {
                    PredixSDKLogger.error("DBService: unable to close database");
                    sendResponse(serviceSession, HttpURLConnection.HTTP_INTERNAL_ERROR, DBTaskFailure.toString(taskFailure));
                } else {
                    sendResponse(serviceSession, HttpURLConnection.HTTP_OK, "");
                }
            }
        };
        mDBManager.close(completeCallback);
    }


    /**
     * Get all the attachments associated with this document.
     */
    @RequestMapping(value="/{dbname}/attachments/{documentId}", method = RequestMethod.GET)
    public void getAttachment(final ServiceSession session, @PathVariable String dbname, @PathVariable final String documentID) {

        PredixSDKLogger.trace("DBService: Serving getAttachments POST...");

        // Task failures map through sendFailureResponse. A successful result with a null map is
        // treated as not found (404), and a non-null map is returned with 200.
        DBTaskCompleteMapCallback mapCallback = new DBTaskCompleteMapCallback() {
            @Override
            public void onComplete(Boolean success, Map<String, Object> map, DBTaskFailure taskFailure) {
                if(!success) {
                    PredixSDKLogger.error("DBService: unable to get attachment for doc: " + documentID + ", reason: " + taskFailure);
                    sendFailureResponse(session,taskFailure);
                } else {
                    if(null == map) {
                        PredixSDKLogger.error("DBService: unable to get attachment for doc: " + documentID + ", reason: " + taskFailure);
                        sendResponse(session, HttpURLConnection.HTTP_NOT_FOUND, DBTaskFailure.toString(taskFailure));
                    } else {
                        sendResponse(session, HttpURLConnection.HTTP_OK, map);
                    }
                }
            }
        };

        mDBManager.getDocumentAttachments(dbname, documentID, mapCallback);
    }

    @RequestMapping(value="/{dbname}/attachments/{documentId}", method = RequestMethod.POST)
    public void addAttachments(final ServiceSession serviceSession, @PathVariable String dbname,
                               @PathVariable String documentId,
                               @RequestParam(value = "contenttype", location = ParamLocation.QUERY, required = false) final String contenttype,
                               @RequestParam(value = "name", location = ParamLocation.QUERY, required = false) final String name) {

        PredixSDKLogger.trace("DBService: Serving addAttachments POST...");

        // Passes through unchanged. The query values contenttype and name decide how
        // handleAddAttachments reads the body.
        handleAddAttachments(serviceSession, dbname, documentId, contenttype, name);
    }

    /**
     * Builds exactly one attachment in one of two ways and sends it to the manager. When both
     * query values are given, the raw body bytes become the data. Otherwise the body is JSON
     * naming a "url" to fetch from.
     */
    private void handleAddAttachments(final ServiceSession serviceSession, String dbname, final String documentId, final String contenttype, final String name) {

        DBStoreAttachment[] dbStoreAttachments;

        // Both query values are required for the raw-data mode. Sending only ?name=photo.jpg
        // selects the JSON mode instead, where that name becomes the default.
        if (null != contenttype && null != name) {

            PredixSDKLogger.trace("DBService: adding attachments : data from query params case.");

            // The bytes are captured by the anonymous attachment below, so they must be read
            // before it is created, and a null body gets 400 first.
            final byte[] rawBody = serviceSession.request().rawBodyBytes();
            if(null == rawBody) {
                PredixSDKLogger.error("DBService: adding attachments failed: body is null");
                sendResponse(serviceSession, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid body");
                return;
            }

            DBStoreDataAttachment dbStoreAttachment = new DBStoreDataAttachment() {
                @Override
                public String getContentType() {
                    return contenttype;
                }

                @Override
                public String getName() {
                    return name;
                }

                @Override
                public byte[] getData() {
                    return rawBody;
                }
            };

            dbStoreAttachments = new DBStoreAttachment[1];
            dbStoreAttachments[0] = dbStoreAttachment;

        } else {
            //TODO: need to support multiple attachments.

            PredixSDKLogger.trace("DBService: adding attachments : no query params case.");

            // In this mode "url" and "contenttype" are both required in the body, while "name" is
            // optional.
            final JSONObject requestBody = serviceSession.request().bodyAsJsonObject();

            if (!requestBody.has("url")) {
                PredixSDKLogger.error("DBService: adding attachments failed: url is missing from the request body");
                sendResponse(serviceSession, HttpURLConnection.HTTP_BAD_REQUEST, "url is missing from the request body");
                return;
            }

            String urlInBody = (String) requestBody.get("url");

            
            if (!requestBody.has("contenttype")) {
                PredixSDKLogger.error("DBService: adding attachments failed: contenttype is missing from the request body.");
                sendResponse(serviceSession, HttpURLConnection.HTTP_BAD_REQUEST, "contenttype is missing from the request body.");
                return;
            }
            final String contentTypeInBody = (String) requestBody.get("contenttype");
            // The body's "name" overrides the query name. If neither is given, the attachment name
            // stays null.
            String nameInBody = name;
            if(requestBody.has("name")) {
                nameInBody = (String) requestBody.get("name");
            }


            URL attachmentURL;
            try {
                // Only syntax is checked here, by java.net.URL. A malformed URL gets 400, and the
                // content is not fetched at this point.
                attachmentURL = new URL(urlInBody);
            } catch (MalformedURLException e) {
                PredixSDKLogger.error("DBService: adding attachments failed: " + e.getLocalizedMessage());
                sendResponse(serviceSession, HttpURLConnection.HTTP_BAD_REQUEST, "Invalid url.");
                return;
            }

            // Final copies so the anonymous DBStoreURLAttachment can capture them.
            final String bodyName = nameInBody;
            final URL finalAttachmentURL = attachmentURL;
            DBStoreURLAttachment dbStoreURLAttachment = new DBStoreURLAttachment() {
                @Override
                public URL getURL() {
                    return finalAttachmentURL;
                }

                @Override
                public String getContentType() {
                    return contentTypeInBody;
                }

                @Override
                public String getName() {
                    return bodyName;
                }
            };

            dbStoreAttachments = new DBStoreAttachment[1];
            dbStoreAttachments[0] = dbStoreURLAttachment;
        }

        // Success returns 201 with the manager's result map. Failures map through
        // sendFailureResponse to 404 or 500.
        DBTaskCompleteMapCallback mapCallback = new DBTaskCompleteMapCallback() {
            @Override
            public void onComplete(Boolean success, Map<String, Object> map, DBTaskFailure taskFailure) {
                if(!success) {
                    PredixSDKLogger.error("DBService: unable to add attachment document : " + documentId);
                    sendFailureResponse(serviceSession,taskFailure);
                } else {
                    sendResponse(serviceSession, HttpURLConnection.HTTP_CREATED, map);
                }
            }
        };

        mDBManager.addDocumentAttachments(dbname, documentId, dbStoreAttachments, mapCallback);
    }

    @RequestMapping(value = "/{db}/query/{viewPath}/{viewName}/{notificationName}", method = RequestMethod.DELETE)
    public void deleteQuerySubscription(final ServiceSession session, @PathVariable String dbName,
                                        @PathVariable String viewPath, @PathVariable String viewName, @PathVariable String notificationName) {
        // Stops the single observer registered under notificationName and replies 200 at once,
        // without waiting for a result. The db, viewPath and viewName values are not used.
        mDBManager.stopQueryObserver(notificationName);
        sendResponse(session, HttpURLConnection.HTTP_OK, "");
    }

    @RequestMapping(value = "/{db}/query/{viewPath}/{viewName}", method = RequestMethod.DELETE)
    public void deleteQuerySubscription(final ServiceSession session, @PathVariable String dbName,
                                        @PathVariable String viewPath, @PathVariable String viewName) {
        // Stops every query observer, not only those of the named view, and replies 200 at once.
        mDBManager.stopAllQueryObservers();
        sendResponse(session, HttpURLConnection.HTTP_OK, "");
    }

    @RequestMapping(value = "/{db}/query/{viewPath}", method = RequestMethod.POST)
    public void invalidRequestQueryView(final ServiceSession session, @PathVariable String dbName,
                                        @PathVariable String viewPath) {
        // Catches POSTs that name a view path but no view, and answers 404.
        String errorMessage = "Invalid request, the view name is needed.";
        PredixSDKLogger.error(this, errorMessage);
        sendResponse(session, HttpURLConnection.HTTP_NOT_FOUND, errorMessage);
    }

    @RequestMapping(value = "/{db}/query/{viewPath}/{viewName}", method = RequestMethod.POST)
    public void queryView(final ServiceSession session, @PathVariable String dbName,
                          @PathVariable String viewPath, @PathVariable String viewName) {

        // Path and name are joined into one view name, so /db/x/query/design/byType queries
        // "design/byType".
        String fullViewName = viewPath + "/" + viewName;

        String body = session.request().rawBody();

        String errorMessage = "Invalid body in request.";
        if (null == body) {
            PredixSDKLogger.error(this, "Invalid request, missing body.");
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, errorMessage);
            return;
        }

        try {
            // Element 0 always holds the QueryParameters. Element 1 holds the "script" value, or
            // null when the body has none.
            final Object[] params = createQueryParams(body);
            final QueryParameters queryParameters = (QueryParameters) params[0];

            DBViewTaskCompleteResultCallback resultCallback = new DBViewTaskCompleteResultCallback() {
                @Override
                public void onComplete(Boolean success, QueryResultList result, DBTaskFailure taskFailure) {
                    if (success) {
                        // A monitored query registers the script as a subscriber and replies 200
                        // even when it has no rows yet. Only an unmonitored query with no rows
                        // gets 404.
                        if (queryParameters.getMonitorWithNotification() != null) {
                            mDBManager.registerSubscriber(queryParameters.getMonitorWithNotification(), (String) params[1]);
                            PredixSDKLogger.trace("DBService: Added a subscription for view query.");
                            sendResponse(session, HttpURLConnection.HTTP_OK, result.getAsMap());
                        } else if (null == result || null == result.getRows() || result.getRows().size() <= 0) {
                            PredixSDKLogger.error("DBService: View response not found.");
                            sendResponse(session, HttpURLConnection.HTTP_NOT_FOUND, DBTaskFailure.toString(taskFailure));
                        } else {
                            PredixSDKLogger.trace("DBService: returning view response.");
                            sendResponse(session, HttpURLConnection.HTTP_OK, new JSONObject(result.getAsMap()));
                        }
                    } else if (taskFailure != null) {
                        PredixSDKLogger.error("DBService: error in view query: " + taskFailure.getFailureReason());
                        sendFailureResponse(session, taskFailure);
                    } else {
                        PredixSDKLogger.error("DBService: error in view query, server error.");
                        sendResponse(session, HttpURLConnection.HTTP_INTERNAL_ERROR, "");
                    }
                }
            };

            mDBManager.queryView(dbName, fullViewName, queryParameters, resultCallback);

        } catch (IOException e) {
            PredixSDKLogger.error(this, errorMessage, e);
            sendResponse(session, HttpURLConnection.HTTP_BAD_REQUEST, errorMessage);
        }
    }

    /**
     * Turns the JSON request body into query settings. A "keys" list selects a key-list query, and
     * it takes precedence over "startkey" and "endkey", which otherwise set a range. Absent range
     * ends are left unset, so {} produces an unbounded range query.
     */
    private Object[] createQueryParams(String body) throws IOException {

        Object[] toReturn = new Object[2];
        Map<String, Object> requestMap = JSONUtil.jsonToMap(body);

        QueryParameters queryParameters;
        if (requestMap.containsKey("keys")) {
            queryParameters = new QueryByKeyList();
            List<Object> keyList = (List<Object>) requestMap.get("keys");
            ((QueryByKeyList) queryParameters).setKeyList(keyList);
        } else {
            queryParameters = new QueryByKeyRange();
            if (requestMap.containsKey("startkey")) {
                ((QueryByKeyRange) queryParameters).setStartKey(requestMap.get("startkey"));
            }
            if (requestMap.containsKey("endkey")) {
                ((QueryByKeyRange) queryParameters).setEndKey(requestMap.get("endkey"));
            }
        }

        // Only a case-insensitive match for Descending changes the order. Any other sortOrder
        // string leaves the QueryParameters default in place.
        if (requestMap.containsKey("sortOrder")) {
            String sortOrderVal = (String) requestMap.get("sortOrder");
            if (sortOrderVal.equalsIgnoreCase(QuerySortOrder.Descending.toString())) {
                queryParameters.setSortOrder(QuerySortOrder.Descending);
            }
        }

        if (requestMap.containsKey("limitRows")) {
            // limitRows, skipRows and includeDocuments are cast directly, so each must already be
            // an Integer or a Boolean in the parsed map.
            queryParameters.setLimitRows((Integer) requestMap.get("limitRows"));
        }

        if (requestMap.containsKey("skipRows")) {
            queryParameters.setSkipRows((Integer) requestMap.get("skipRows"));
        }

        if (requestMap.containsKey("includeDocuments")) {
            queryParameters.setIncludeDocuments((Boolean) requestMap.get("includeDocuments"));
        }

        // A "script" turns the query into a monitored one. The notification name comes from
        // "notificationName" when given, and otherwise from the script text, so
        // {"script":"onChange(doc)"} is monitored as "onChange".
        if (requestMap.containsKey("script")) {
            toReturn[1] = requestMap.get("script");
            String notificationName;
            if (requestMap.containsKey("notificationName")) {
                notificationName = (String) requestMap.get("notificationName");
            } else {
                notificationName = getNotificationName((String) requestMap.get("script"));
            }
            queryParameters.setMonitorWithNotification(notificationName);
        }

        toReturn[0] = queryParameters;
        return toReturn;
    }

    /**
     * Returns the text before the first '(', so "refresh(a,b)" gives "refresh". Text without '('
     * comes back unchanged.
     */
    private String getNotificationName(String functionName) {
        if (functionName.contains("(")) {
            String[] parts = functionName.split("[(]");
            return parts[0];
        }
        return functionName;
    }

    /**
     * Every reply follows the same order: set the status, return the response headers, optionally
     * write the body, then complete the session. A null or empty message writes no body, so ""
     * gives a bare status.
     */
    private void sendResponse(final ServiceSession serviceSession, int statusCode, String message) {
        PredixSDKLogger.trace("DBService: returning final response as: " + statusCode);
        serviceSession.response().setStatusCode(statusCode);
        serviceSession.responseReturn(serviceSession.response());
        if (null != message && message.length() > 0) {
            serviceSession.dataReturn(message.getBytes());
        }
        serviceSession.completeSession();
    }

    /**
     * Wraps a non-null map in a JSONObject. A null map reaches the JSONObject overload as null and
     * sends the status with no body.
     */
    private void sendResponse(final ServiceSession serviceSession, int statusCode, Map<String, Object> body) {
        JSONObject result = null;
        if (null != body) {
            result = new JSONObject(body);
        }
        sendResponse(serviceSession, statusCode, result);
    }

    /**
     * Serialises the list as a JSON array, for example two documents become [{...},{...}]. A null
     * list sends the status alone.
     */
    private void sendResponse(final ServiceSession serviceSession, int statusCode, List<Map<String, Object>> body) {
        PredixSDKLogger.trace("DBService: returning final response as: " + statusCode);
        serviceSession.response().setStatusCode(statusCode);
        serviceSession.responseReturn(serviceSession.response());
        if (null != body) {
            serviceSession.dataReturn(new JSONArray(body).toString().getBytes());
        }
        serviceSession.completeSession();
    }

    /**
     * Only NOT_FOUND maps to 404. Every other reason, including CONFLICT or BAD_REQUEST, becomes
     * 500 here.
     */
    private void sendFailureResponse(final ServiceSession session, DBTaskFailure taskFailure) {
        int status = HttpURLConnection.HTTP_INTERNAL_ERROR;
        if (taskFailure.getFailureReason() == DBTaskFailure.FailureReason.NOT_FOUND) {
            status = HttpURLConnection.HTTP_NOT_FOUND;
        }
        sendResponse(session, status, DBTaskFailure.toString(taskFailure));
    }

    private void sendResponse(final ServiceSession serviceSession, int statusCode, JSONObject jsonBody) {
        PredixSDKLogger.trace("DBService: returning final response as: " + statusCode);
        serviceSession.response().setStatusCode(statusCode);
        serviceSession.responseReturn(serviceSession.response());

        // A null JSON body still sets the status and completes the session. Only the data write is
        // skipped.
        if (null != jsonBody) {
            serviceSession.dataReturn(jsonBody.toString().getBytes());
        }

        serviceSession.completeSession();
    }

}
