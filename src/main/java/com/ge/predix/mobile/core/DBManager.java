package com.ge.predix.mobile.core;

import com.ge.predix.mobile.network.URLRequest;
import com.ge.predix.mobile.network.URLResponseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asynchronous database operations; results arrive through the callbacks rather than return
 * values.
 */
public interface DBManager {

  public void setupManager(String userName, DBTaskCompleteCallback taskCompleteCallback);

  /**
   * With viewsAndPushFilterAllowed the configured views, push filters and a change listener are
   * added; without it the bundled hybrid UI database is first copied from the assets when needed.
   */
  public void createDatabase(String dbName, boolean viewsAndPushFilterAllowed,
                             DBTaskCompleteCallback taskCompleteCallback);

  public void deleteDatabase(String dbName, DBTaskCompleteCallback taskCompleteCallback);

  public void close(DBTaskCompleteCallback taskCompleteCallback);

  /**
   * The only synchronous query; it returns the status map directly.
   */
  public Map<String, Object> getReplicationStatus(String dbName);

  public void getDocument(
      String dbName,
      String documentId,
      DBTaskCompleteMapCallback taskCompleteCallback);

  public void getDocumentsByType(
      String dbName,
      List<Object> types,
      DBTaskCompleteMapListCallback taskCompleteCallback);

  public void getDocumentsByView(
      String dbName,
      String viewName,
      List<Object> viewParams,
      DBTaskCompleteMapListCallback taskCompleteCallback
  );

  public void createDocument(
      String dbName,
      String documentId,
      Map<String, Object> document,
      DBTaskCompleteMapCallback taskCompleteCallback);

  public void updateDocument(
      String dbName,
      String documentId,
      Map<String, Object> document,
      DBTaskCompleteMapCallback taskCompleteCallback);

  public void deleteDocument(
      String dbName,
      String documentId,
      DBTaskCompleteCallback taskCompleteCallback);

  public void getDocumentAttachments(
      String dbName,
      String documentId,
      DBTaskCompleteMapCallback taskCompleteCallback);

  public void addDocumentAttachments(
      String dbName,
      String documentId,
      DBStoreAttachment[] storeAttachments,
      DBTaskCompleteMapCallback taskCompleteCallback);

  public void setupReplication(
      String dbName,
      String remoteUrl,
      boolean continuous,
      boolean pullOnly,
      DBTaskCompleteCallback taskCompleteCallback);

  /**
   * Pause and resume take no database name, so they act on every replication this manager holds.
   */
  public void pauseReplication();

  public void resumeReplication();

  /**
   * Hands a raw request to the database router; the reply comes through urlResponseCallback.
   */
  public void callRouter(URLRequest urlRequest, URLResponseCallback urlResponseCallback);

  /**
   * Callers should check this before other calls that need setupManager to have finished.
   */
  public boolean isManagerSetup();

  /**
   * Subscribes to changes on a specific document by id.
   * 
   * @param dbName The database to check
   * @param docID ID of document to watch
   * @param callback Callback notified of the result
   */
  public void subscribeToChanges(String dbName, String docID, DBDocChangedMapCallback callback);

  /**
   * Unsubscribes from changes on a specific document by id.
   * 
   * @param dbName The database to check
   * @param docID ID of document to watch
   * @param callback Callback with status (success or failed)
   */
  public void unSubscribeToChanges(String dbName, String docID, DBDocChangedMapCallback callback);

  /**
   * Updates the replication filter for push replication.
   */
  public void updatePushReplicationFilter(final String filterName, final Map<String, Object> parameters,
                                          final DBTaskCompleteCallback callback);

  /**
   * Queries a view.
   *
   * @param viewName The Unique id of the view
   * @param queryParameters Query parameters for the view.
   * @param dbViewTaskCompleteResultCallback Callback with success or failure.
   */
  public void queryView(final String dbName, final String viewName, final QueryParameters queryParameters,
                        final DBViewTaskCompleteResultCallback dbViewTaskCompleteResultCallback);

  /**
   * The map carries the changed document, or status data when success is false.
   */
  interface DBDocChangedMapCallback {
    public void onComplete(final Boolean success, final Map<? extends String, ?> map);
  }
  
  /**
   * Channels to add and to remove are given as two separate lists in one call.
   */
  void updatePullReplicationChannels(ArrayList<String> channelsToAdd, ArrayList<String> channelsToRemove,
                                     DBTaskCompleteCallback callback);
  
  void removeAllChannels(DBTaskCompleteCallback callback);

	/**
	 * Register the subscriber for a particular query object, interested in performing callbacks on change 
	 * of data in the data base.
	 *
	 */
	public void registerSubscriber(String notificationName, String jsFunc);

	/**
   * Stop the observer for the specific query object.
   */
	public void stopQueryObserver(String notificationName);

	/**
   * Stop all query observers.
   */
	public void stopAllQueryObservers();

	/**
	 * Releases resources; what remains usable afterward is defined by the implementation.
	 */
	public void cleanup();

}
