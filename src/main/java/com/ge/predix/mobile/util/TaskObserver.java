package com.ge.predix.mobile.util;

/**
 * Receives the outcome of a task.
 *
 * @param <T> the type of the task's result
 */
public interface TaskObserver<T> {

	/**
	 * success false comes with a message that says why the task failed.
	 */
	void taskComplete(boolean success, T result, String errorMessage);
}
