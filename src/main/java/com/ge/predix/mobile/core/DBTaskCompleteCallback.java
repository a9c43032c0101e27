package com.ge.predix.mobile.core;

/**
 * DBTaskCompleteCallback
 * 
 * <p>
 * 
 * Callback method to indicate completion of a database task without returning a result.
 * 
 * @see DBTaskCompleteResult
 * @see PredixCouchbaseManager
 * 
 * 
 *
 */
public interface DBTaskCompleteCallback {

	/**
	 * onComplete
	 * 
	 * <p>
	 * 
	 * Called when a database task is completed.
	 * 
	 * @param success True if successful, False if error.
	 * @param failure Valid only if success is False. Includes details of the failure.
	 * 
	 * @see DBTaskFailure
	 */
	void onComplete(Boolean success, DBTaskFailure failure);
}
