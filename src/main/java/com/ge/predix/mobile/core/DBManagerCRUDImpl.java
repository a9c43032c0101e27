/*
 * Forwards each of the four document operations unchanged to one manager taken at construction, so
 * results and failures reach the caller only through the callbacks passed in.
 */
package com.ge.predix.mobile.core;

import java.util.Map;

/**
 * Delegates document CRUD operations to the Couchbase manager.
 */
public class DBManagerCRUDImpl implements DBManagerCRUD {
  private DBManager mDBManager;

  public DBManagerCRUDImpl() {
    // The manager is fetched once here; every later call on this instance goes to that same
    // manager.
    mDBManager = PredixCouchbaseManager.defaultInstance();
  }

  @Override
  public void createDocument(String dbName, String docId, Map<String, Object> json,
                             DBTaskCompleteMapCallback callback) {
    mDBManager.createDocument(dbName, docId, json, callback);
  }

  @Override
  public void updateDocument(String dbName, String docId, Map<String, Object> json,
                             DBTaskCompleteMapCallback callback) {
    mDBManager.updateDocument(dbName, docId, json, callback);
  }

  @Override
  public void getDocument(String dbName, String docId, DBTaskCompleteMapCallback callback) {
    mDBManager.getDocument(dbName, docId, callback);
  }

  @Override
  public void deleteDocument(String dbName, String docId, DBTaskCompleteCallback callback) {
    mDBManager.deleteDocument(dbName, docId, callback);
  }

}
