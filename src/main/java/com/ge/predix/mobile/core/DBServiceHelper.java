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

  // Download the app identified by uuid and version
  public void downloadApp(String uuid, String version, DBDocumentCallback dbTaskComplete);
}
