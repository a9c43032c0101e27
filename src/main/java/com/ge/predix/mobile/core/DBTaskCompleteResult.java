package com.ge.predix.mobile.core;

/**
 * DBTaskCompleteResult
 *
 * <p>
 *
 * Outcome of a synchronous database step: whether it succeeded and, if not, why. Base of the
 * results that also carry data.
 *
 * @see PredixCouchbaseManager
 */
public class DBTaskCompleteResult {

    /**
     * Boxed, so it may be null, and unboxing a null in a condition throws.
     */
    private Boolean success;
    private DBTaskFailure taskFailure;

    public DBTaskCompleteResult(Boolean success, DBTaskFailure taskFailure) {
        this.success = success;
        this.taskFailure = taskFailure;
    }

    public Boolean getSuccess() {
        return this.success;
    }

    /**
     * @return Details of the failure; valid only if the step did not succeed.
     */
    public DBTaskFailure getTaskFailure() {
        return this.taskFailure;
    }
}
