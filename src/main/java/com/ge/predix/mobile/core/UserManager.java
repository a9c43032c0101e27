/*
 * Produces the current user session for a callback, either from the session cached in
 * UserSessionManager or by POSTing to the server's user-session URL. A fetched session is stored
 * back into UserSessionManager before the callback runs, so the next fetch is served from the
 * cache. Failures reach the callback as UserInfoResponseException, and a null callback makes the
 * call do nothing.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.exceptions.UserInfoResponseException;
import com.ge.predix.mobile.util.URLConnectionUtil;

import java.net.HttpURLConnection;

import javax.inject.Inject;

import org.json.JSONObject;

public class UserManager {

    final ConnectionFactory connectionFactory;
    final UserSessionManager userSessionManager;

    /**
     * The default constructor wires a new ConnectionFactory and the shared UserSessionManager;
     * injection uses the other constructor.
     */
    public UserManager() {
        this(new ConnectionFactory(),
                UserSessionManager.sharedInstance()
                );
    }

    @Inject UserManager(ConnectionFactory connectionFactory,
            UserSessionManager userSessionManager) {
        this.connectionFactory = connectionFactory;
        this.userSessionManager = userSessionManager;
    }

    public void fetchUserSession(UserSessionCallback userSessionCallback) {
        if (userSessionCallback == null) {
            return;
        }

        UserSession userSession = getActiveUserSession();
        // An empty session counts as missing and triggers a new server request.
        if (userSession != null && !userSession.isEmpty()) {
            userSessionCallback.onUserSessionSuccess(userSession);
        } else {
            requestUserSession(userSessionCallback);
        }
    }

    private void requestUserSession(UserSessionCallback userSessionCallback) {
        String endpoint = PredixMobileConfiguration.getServerEndpoint();
        String userSessionPath = PredixMobileConfiguration.userSessionURLPath;

        try {
            HttpURLConnection connection = connectionFactory.createHttpUrlConnection(endpoint + userSessionPath);
            // Redirects are not followed, so a redirect status is not 200 and is reported as a
            // failure with that status code.
            connection.setInstanceFollowRedirects(false);
            // Connect and read timeouts are each 20 * 1000 ms, which is 20 seconds.
            connection.setConnectTimeout(20 * 1000);//FIXME make timeout configurable
            connection.setReadTimeout(20 * 1000);//FIXME make timeout configurable
            connection.setRequestProperty("Cache-Control", "no-cache"); //$NON-NLS-1$
            connection.setRequestProperty("charset", "UTF-8");//$NON-NLS-1$//$NON-NLS-2$
            connection.setRequestProperty("Accept", "application/json");//$NON-NLS-1$//$NON-NLS-2$
            connection.setRequestMethod("POST");

            // getResponseCode() sends the POST; only HTTP_OK (200) parses the body into a session.
            int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                UserSession userSession = new UserSession(new JSONObject(URLConnectionUtil.connectionResponseToString(connection)));
                userSessionManager.setUserSession(userSession);
                userSessionCallback.onUserSessionSuccess(userSession);
            } else {
                userSessionCallback.onUserSessionFailure(new UserInfoResponseException(statusCode));
            }
            connection.disconnect();
        } catch (Exception e) {
            // Any exception, such as a network error, a timeout or an unparsable JSON body, is
            // reported with status -1 and its cause.
            userSessionCallback.onUserSessionFailure(new UserInfoResponseException(-1, e));
        }
    }

    private UserSession getActiveUserSession() {
        return userSessionManager.getUserSession();
    }

}
