package com.ge.predix.mobile.core;

/**
 * Steps the app takes to start up: set up the manager, replicate, fetch the app document, download
 * apps.
 */
interface DBServiceHelper {
  public void setupManager(DBTaskCompleteCallback taskCompleteCallback);

  public void setupReplication(DBTaskCompleteCallback taskCompleteCallback);

  // Get the pmApp document of the mobile application
  public void getPMAppDocument(DBTaskCompleteMapCallback taskCompleteCallback);

  // Extract the web app document's attachments and answer the file URL of its start page
  public void downloadApp(String appDocumentID, String startPageKey, DBDocumentCallback documentCallback);
}
