package com.ge.predix.mobile.core;

/**
 * Holds the user session of the process. Before a sign-in and after clearUserSession() the
 * session is an empty one, never null.
 */
public class UserSessionManager {

    /**
     * Created eagerly when the class loads, so sharedInstance() needs no locking.
     */
    private static final UserSessionManager instance = new UserSessionManager();

    private UserSession userSession = new UserSession(null);

    private UserSessionManager() {
    }

    public static UserSessionManager sharedInstance() {
        return instance;
    }

    public synchronized UserSession getUserSession() {
        return userSession;
    }

    public synchronized void setUserSession(UserSession userSession) {
        // A null argument resets the session to an empty one, so getUserSession() never returns
        // null.
        this.userSession = userSession != null ? userSession : new UserSession(null);
    }

    public synchronized void clearUserSession() {
        userSession = new UserSession(null);
    }
}
