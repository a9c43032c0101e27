/*
 * Declares create, update, read and delete of a document by database name and id, each reporting
 * its outcome through a callback.
 */
package com.ge.predix.mobile.core;

import java.util.Map;

public interface DBManagerCRUD {

  public void createDocument(String dbName, String docId, Map<String, Object> json, DBTaskCompleteMapCallback callback);

  public void updateDocument(String dbName, String docId, Map<String, Object> json, DBTaskCompleteMapCallback callback);

  public void getDocument(String dbName, String docId, DBTaskCompleteMapCallback callback);

  public void deleteDocument(String dbName, String docId, DBTaskCompleteCallback callback);

}
