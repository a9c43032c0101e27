package com.ge.predix.mobile.core;

/**
 * DBTaskFailure
 * 
 * <p>This class contains information
 * that indicates why a database operation failed.
 *
 */
public class DBTaskFailure {
    /**
     * Only the reason takes part in equals and hashCode; message, item and exception do not.
     */
    public static enum FailureReason {
        NOT_FOUND, EXCEPTION_THROWN, ERROR_CONDITION, BAD_REQUEST, CONFLICT,
    }

    public static enum ItemNotFound {
        DATABASE("Database"), DOCUMENT("Document"), VIEW("View"), ATTACHMENT("Attachment");
        private final String value;

        ItemNotFound(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    public static DBTaskFailure BadRequest() {
        return new DBTaskFailure(FailureReason.BAD_REQUEST);
    }

    public static DBTaskFailure Conflict() {
        return new DBTaskFailure(FailureReason.CONFLICT);
    }

    public static DBTaskFailure NotFound() {
        return new DBTaskFailure(FailureReason.NOT_FOUND);
    }

    public static DBTaskFailure ExceptionThrown() {
        return new DBTaskFailure(FailureReason.EXCEPTION_THROWN);
    }

    public static DBTaskFailure ExceptionThrown(Exception e) {
        return new DBTaskFailure(FailureReason.EXCEPTION_THROWN).withException(e);
    }

    public static DBTaskFailure ErrorCondition() {
        return new DBTaskFailure(FailureReason.ERROR_CONDITION);
    }

    private String errorMessage;

    private ItemNotFound itemNotFound;

    private Exception exception;

    private FailureReason reason;

    public DBTaskFailure(FailureReason reason) {
        this.reason = reason;
    }

    /**
     * Falls back in order: explicit message, then the exception's localized message, then the
     * reason name, such as "CONFLICT".
     */
    @Override
    public String toString() {
        String msg = this.errorMessage;
        if (msg == null) {
            if (this.exception != null) {
                msg = this.exception.getLocalizedMessage();
            }
            if (msg == null) {
                msg = this.reason.name();
            }
        }
        return msg;
    }

    /**
     * getFailureReason
     * 
     * <p>Get the reason for the failure
     * 
     * @return Failure reason
     */
    public FailureReason getFailureReason() {
        return this.reason;
    }

    /**
     * getItemNotFound
     * 
     * <p>Get the item type that could not be retrieved
     * from the database.
     * 
     * <p>If the failure was caused because a database
     * item could not be retrieved, then this
     * method will indicate what type of item
     * could not be retrieved.
     * 
     * @return The type of item not found.
     */
    public ItemNotFound getItemNotFound() {
        return this.itemNotFound;
    }

    /**
     * getException
     * 
     * <p>If an exception was thrown, return the exception.
     * 
     * @return The exception, if any.
     */
    public Exception getException() {
        return this.exception;
    }

    /**
     * The builder methods change this instance and return it, so a shared failure object is
     * modified for everyone who holds it.
     */
    public DBTaskFailure withErrorMessage(String message) {
        this.errorMessage = message;
        return this;
    }

    public DBTaskFailure withItemNotFound(ItemNotFound item) {
        this.itemNotFound = item;
        return this;
    }

    public DBTaskFailure withException(Exception e) {
        this.exception = e;
        return this;
    }

    /**
     * toString
     * 
     * <p>Convert a DBTaskFailure to a String error message.
     * 
     * @param taskFailure DBTaskFailure to convert to a String.
     * @return null if the taskFailure is null, or the taskFailure's string form if it is non-null.
     */
    public static String toString(DBTaskFailure taskFailure) {
        if (taskFailure == null) {
            return null;
        }

        return taskFailure.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Two failures with the same reason are equal even when their messages or exceptions
        // differ.
        if (this == o) return true;
        if (!(o instanceof DBTaskFailure)) return false;

        DBTaskFailure that = (DBTaskFailure) o;

        return this.reason == that.reason;
    }

    @Override
    public int hashCode() {
        return reason.hashCode();
    }
}
