/*
 * Reports the end of a storage task: success flag, error text and data.
 */
package com.ge.predix.mobile.core;

public interface SecureStorageTaskComplete {
    void onComplete(boolean success, String errorMessage, String data);
}
