/*
 * Handles database REST requests under the cdb service by forwarding them to the Couchbase
 * manager's router. performRequest accepts only the default database, named literally or by the
 * "~" alias. It sets the manager up first if needed, then callRouterWithRequest rewrites the URL,
 * passes the request on and returns the router's response to the session. Any other database name
 * is answered with 404.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.PathVariable;
import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.network.URLRequest;
import com.ge.predix.mobile.network.URLResponse;
import com.ge.predix.mobile.network.URLResponseCallback;
import com.ge.predix.mobile.platform.PredixConstants;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;

@RequestMapping("cdb")
class CDBService {
	
    public static List<DBViewDefinition> dataViewDefinitions= null;

    @RequestMapping(value = "/{dbName}/*", method = { RequestMethod.GET, RequestMethod.PUT, RequestMethod.POST, RequestMethod.DELETE })
    public void performRequest(final ServiceSession serviceSession, final @PathVariable String dbName) {
        if (dbName.equals("~") || dbName.equals(PredixMobileConfiguration.defaultDatabaseName)) {
            DBManager manager = PredixCouchbaseManager.defaultInstance();
            // Setup runs lazily on the first request; the request is forwarded only once setup
            // reports success, otherwise the failure text goes back with a server error.
            if (!manager.isManagerSetup()) {
                getServiceHelper().setupManager(new DBTaskCompleteCallback() {
                    @Override
                    public void onComplete(Boolean success, DBTaskFailure taskFailure) {
                        if (success) {
                            callRouterWithRequest(serviceSession);
                        } else {
                            serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.SERVER_ERROR, DBTaskFailure.toString(taskFailure));
                        }
                    }
                });
            } else {
                callRouterWithRequest(serviceSession);
            }
        } else {
            // Both branches answer 404; a GET gets a not-found message, and any other method is
            // told that creating a database is unsupported.
            if (serviceSession.request().method() == RequestMethod.GET) {
                serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.NOT_FOUND, "Database not found");
            } else {
                serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.NOT_FOUND, "Create new database not supported!");
            }

        }

    }

    private void callRouterWithRequest(final ServiceSession serviceSession) {
        URLRequest request = serviceSession.request();
        URL routerURL = null;
        try {
            routerURL = convertRequestUrlForDatabaseRouter(request.url());
        } catch (MalformedURLException mfEx) {
            // routerURL stays null and is answered with 400 below
        }

        if (routerURL == null) {
            serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.BAD_REQUEST, "Request URL incorrect for database REST request");
            return;
        }
        // Builds a new request that keeps the method, headers and raw body but points at the
        // rewritten router URL.
        URLRequest routerRequest = new URLRequest(routerURL, request.method(), request.getHeaders(), request.rawBodyBytes());

        DBManager manager = PredixCouchbaseManager.defaultInstance();
        manager.callRouter(routerRequest, new URLResponseCallback() {
            @Override
            public void onResponseReady(URLResponse response) {
                // The router's response is passed through as is, and the session is completed
                // inside the callback, so the session ends only after the router answers.
                serviceSession.responseReturn(response);
                serviceSession.completeSession();
            }
        });
    }

    private String removeServiceIdFromPath(String urlString) {
        String returnString = urlString;
        // Strips the first "/cdb" only when the path starts with it, e.g. "/cdb/~/doc1" becomes
        // "/~/doc1".
        if (urlString.startsWith("/cdb")) {
            returnString = urlString.replaceFirst("/cdb", "");
        }
        return returnString;
    }

    private String replaceDatabaseTokenWithName(String urlString) {
        String returnString = urlString;
        if (urlString.startsWith("/~")) {
            // quoteReplacement keeps any dollar sign or backslash in the database name literal;
            // the '~' at index 1 is the first match, so "/~/doc1" becomes "/" plus the default
            // name plus "/doc1".
            returnString = urlString.replaceFirst("~", Matcher.quoteReplacement(PredixMobileConfiguration.defaultDatabaseName));
        }
        return returnString;
    }

    /* package */URL convertRequestUrlForDatabaseRouter(URL url) throws MalformedURLException {
        // getFile keeps the query string, so parameters such as "?rev=2" survive the rewrite;
        // protocol, host and port are reused unchanged.
        String urlFile = url.getFile();
        urlFile = removeServiceIdFromPath(urlFile);
        urlFile = replaceDatabaseTokenWithName(urlFile);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), urlFile);
    }

    DBServiceHelper getServiceHelper() {
        return new DBServiceHelperImpl();
    }
}
