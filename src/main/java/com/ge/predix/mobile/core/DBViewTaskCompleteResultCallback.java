package com.ge.predix.mobile.core;

/**
 * DBViewTaskCompleteResultCallback
 * 
 * <p>
 * 
 * This class defines the callback method used to deliver the result of a Database View task.
 * 
 */
public interface DBViewTaskCompleteResultCallback {

	/**
	 * onComplete
	 * 
	 * <p>
	 * 
	 * Called at completion of a View Task Operation.
	 * 
	 * @param success Indicates if the query program executed.
	 * @param result The query result list.
	 * @param error Error code includes details of the failure.
	 */
	void onComplete(Boolean success, QueryResultList result, DBTaskFailure error);

}
