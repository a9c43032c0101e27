package com.ge.predix.mobile.core;

import com.ge.predix.mobile.enums.WaitState;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.URLQueryParser;
import com.ge.predix.mobile.platform.WaitStateModel;
import com.ge.predix.mobile.platform.WindowView;
import com.ge.predix.mobile.util.MapUtil;
import com.ge.predix.mobile.util.SafeMapValueExtractor;
import com.ge.predix.mobile.util.SynchronousTaskObserver;
import com.ge.predix.mobile.util.TaskObserver;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to handle various operations against a WindowView
 */
class WindowHandler {
	/**
	 * Window operation status code
	 */
	public enum WindowStatusCode {
		/**
		 * Success
		 */
		Success,
		/**
		 * Database Document retrieval error
		 */
		DocumentRetrievalError,

		/**
		 * File path to web app, source document could not be found
		 */
		PathToDocumentCouldNotBeDetermined,
	};

	/**
	 * Sends a WebView a spinner waiting state command
	 *
	 * @param msg message to display in the waiting state
	 */
	public void showSpinner(WindowView windowView, String msg) {
		updateWindowState(WaitState.Waiting, windowView, msg);
	}

	/**
	 * Sends a WebView a spinner non-waiting state command
	 *
	 * @param msg message to display in the non-waiting state
	 */
	public void hideSpinner(WindowView windowView, String msg) {
		updateWindowState(WaitState.NotWaiting, windowView, msg);
	}

	/**
	 * Updates the given window view with a spinner waiting state command with a message
	 * @param action state type to display
	 * @param windowView windowView to update with the given state
	 * @param msg message to display
	 */
	private void updateWindowState(WaitState action, WindowView windowView, String msg) {
		// A null message is passed through to the WaitStateModel unchanged.
		if (msg != null) {
			/**
			 * This will take a message and remove any '+' characters
			 * It will then remove any '%' that are not followed by two hex characters and replace them with '%25' which is an escaped '%' character
			 * The URLDecoder will decode all of the escaped characters i.e. (%20 -> ' ')
			 * Only hex digits [0-9A-Fa-f] are permitted
			 */

			// URLDecoder decodes + as a space.
			// Therefore decoding a string with + in it does not give you the same string back!
			msg = msg.replace("+", " ").trim();
			// A lone '%' would make URLDecoder throw, so it is escaped first. For example, "50%
			// done" becomes "50%25 done", which decodes back to "50% done".
			msg = msg.replaceAll("%(?![0-9a-fA-F]{2})", "%25").trim();

			try {
				String decodedString = URLDecoder.decode(msg, "UTF-8");
				// Escapes that decode to invalid UTF-8 produce U+FFFD. In that case the undecoded
				// text is kept instead of a garbled one.
				if(decodedString!= null && !decodedString.contains("\uFFFD")) {
					msg = decodedString;
				}
			} catch (UnsupportedEncodingException e) {
				PredixSDKLogger.warning(getClass().getName(), "could not decode message for spinner: " + e.getLocalizedMessage());
			}
		}
		final WaitStateModel waitStateModel = new WaitStateModel(action, msg);
		windowView.updateWaitState(waitStateModel);
	}

	/**
	 * Shows the serious error page bundled with this version of the connector
	 *
	 * @param platform platform instance to use which will display the error page
	 * @param errorMessage error message to display on the page
	 * @throws Exception
	 */
	public void showSeriousErrorPage(Platform platform, String errorMessage) throws Exception {
		showSeriousErrorPage(platform, errorMessage, null, null);
	}

	/**
	 * Shows the serious error page bundled with this version of the connector including suggested retry info
	 *
	 * @param platform platform instance to use which will display the error page
	 * @param errorMessage error message to display on the page
	 * @param route retry route to display on the page
	 * @param method retry method to display on the page
	 * @throws Exception
	 */
	public void showSeriousErrorPage(Platform platform, String errorMessage, String route, String method) throws Exception {

		URL errorPageURL = retrieveSeriousErrorPagePath();
		// For a page inside a jar, the parameters go to loadURL as a separate map rather than as a
		// query string.
		if (errorPageURL.toString().startsWith("jar:")) {
			platform.loadURL(errorPageURL.toString(), new MapUtil("e", errorMessage, "route", route, "method", method).asMap());
		} else {
			try {
				URLQueryParser queryParser = new URLQueryParser(errorPageURL);
				// Each value is encoded, spaces as %20, so an "&", "#" or "+" in it stays in its value.
				queryParser.addQueryParameter("e", encodeQueryValue(errorMessage));
				queryParser.addQueryParameter("route", encodeQueryValue(route));
				queryParser.addQueryParameter("method", encodeQueryValue(method));
				platform.loadURL(queryParser.url().toString());
			} catch(Exception e) {
				// If the URL cannot be built or loaded, the same text is shown in a native alert
				// instead.
				platform.showAlert(errorMessage, route, method);
			}
		}
	}

	private static String encodeQueryValue(String value) throws UnsupportedEncodingException {
		return value == null ? null : URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}

	/**
	 * Retrieves path to the serious error page bundled with this version of the connector
	 */
	private URL retrieveSeriousErrorPagePath() {
		URL seriousErrorUrl = null;
		ClassLoader classLoader = WindowHandler.class.getClassLoader();

		// Builds a relative path with '/' only when a folder name is set. For example, "www" and
		// "err.html" give "www/err.html"; an empty folder gives "err.html".
		String fullUrl = PredixMobileConfiguration.wwwFolderName;
		if (fullUrl == null) {
			fullUrl = "";
		}
		if (fullUrl.length() > 0) {
			fullUrl += '/';
		}
		fullUrl += PredixMobileConfiguration.seriousErrorPage;
			
		// Without a base asset folder the page is looked up on the classpath, which may yield a
		// jar: URL. Otherwise it is a file under that folder.
		if(PredixMobileConfiguration.baseAssetFolderPath == null) {
			seriousErrorUrl = classLoader.getResource(fullUrl);
		} else {
			try {
				fullUrl = PredixMobileConfiguration.baseAssetFolderPath + File.separator + fullUrl;
				seriousErrorUrl = new File(fullUrl).toURI().toURL();
			} catch (MalformedURLException e) {
				// On failure this method returns null.
				PredixSDKLogger.error(this, "Could not transform file path: " + fullUrl + " to file URL");
			}
		}
		return seriousErrorUrl;
	}

	/**
	 * Loads the web app specified by the provided appId and waits for the result
	 * Will look up the PM App document and return the key for the WebApp with the appId
	 * Returns error information if:
	 * 1 - The provided appId could not be found
	 * 2 - The attachment information could not be retrieved
	 * 3 - The path to the attachment could not be determined
	 */
	public WindowStatusCode loadWebAppForAppId(String appId, Platform platform, DBManager dbManager) {
		// Blocks the calling thread until the asynchronous overload reports a status.
		SynchronousTaskObserver<WindowStatusCode> callback = new SynchronousTaskObserver<WindowStatusCode>();
		loadWebAppForAppId(appId, platform, dbManager, callback);
		PredixSDKLogger.trace(this, "Waiting for webview to load");
		callback.waitForResult();
		PredixSDKLogger.trace(this, "webview load complete");
		return callback.getResult();
	}

	/*
	 * Loads the web app specified by the provided appId
	 * Will look up the PM App document and return the key for the WebApp with the appId
	 * Reports error information to the callback if:
	 * 1 - The provided appId could not be found
	 * 2 - The attachment information could not be retrieved
	 * 3 - The path to the attachment could not be determined
	 */
	public void loadWebAppForAppId(String webAppId, Platform platform, DBManager dbManager, TaskObserver<WindowStatusCode> callback){
		// Missing arguments throw instead of being reported through the callback.
		if (dbManager == null || webAppId == null || platform == null || webAppId.length() == 0) {
			throw new RuntimeException("You must provide a appId, Platform instance and a dbmanager");
		}

		try {
			//get the webAppId
			String pmAppDocumentId = CoreConfigurationLoader.getPMAppDocumentId();
			String webAppDocumentId = getWebAppDocumentIdFromDatabase(dbManager, pmAppDocumentId, webAppId);
			// Null means the dependency entry for this app exists but is not a map, or no document
			// id was found.
			if (webAppDocumentId == null) {
				callback.taskComplete(false, WindowStatusCode.DocumentRetrievalError, "Could not find WebApp with matching AppId");
				return;
			}

			Map<String, Object> document = retrieveWebAppDocumentProperties(dbManager, webAppDocumentId);
			if (document == null) {
				callback.taskComplete(false, WindowStatusCode.DocumentRetrievalError, "Could not find WebApp with matching AppId");
				return;
			}

			SafeMapValueExtractor attachmentDocumentMap = new SafeMapValueExtractor(document);
			String webAppPath = (String)attachmentDocumentMap.get("attachments_path", String.class);
			Map webAppDocumentProperties = (Map) attachmentDocumentMap.get("document",Map.class);
			SafeMapValueExtractor webAppDoc = new SafeMapValueExtractor(webAppDocumentProperties);
			String webAppStartPage = (String)webAppDoc.get("main", String.class);
			try {
				if (webAppPath == null) {
					throw new MalformedURLException("The file path can not be null");
				}
				// The start page from the document's "main" is appended to the attachments
				// directory. For example, "/data/app" and "index.html" give
				// file:/data/app/index.html.
				final URL webAppURL = new URL("file", "", webAppPath + File.separator + webAppStartPage);
				PredixSDKLogger.trace(this, "Asking web view to load url " + webAppURL.toString());
				platform.loadURL(webAppURL.toString(), webAppDocumentProperties);
				PredixSDKLogger.trace(this, "Finished loading webview for url " + webAppURL.toString());
				callback.taskComplete(false, WindowStatusCode.Success, null);
			} catch(MalformedURLException e) {
				callback.taskComplete(false, WindowStatusCode.PathToDocumentCouldNotBeDetermined, e.getMessage());
			}
		} catch(Exception e) {
			PredixSDKLogger.error(this, "WindowHandler: could not load WebApp for app [" + webAppId + "]: " + e.getMessage(), e);
			callback.taskComplete(false, WindowStatusCode.DocumentRetrievalError, e.getMessage());
		}
	}

	private String getWebAppDocumentIdFromDatabase(DBManager dbManager, String pmAppDocumentId, String webAppId) throws Exception {
		// Call the dbmanager method to retrieve the document
		final SynchronousTaskObserver<Map<String, Object>> callback = new SynchronousTaskObserver<Map<String, Object>>();

		// The hybrid UI database is used when enabled; retrieveWebAppDocumentProperties applies
		// the same rule.
		String db = PredixMobileConfiguration.defaultDatabaseName;
		if (PredixMobileConfiguration.isHybridUIDBEnabled) {
			PredixSDKLogger.trace(this, "Getting webapp doc id from hybridUI.");
			db = PredixMobileConfiguration.defaultHybridUIDatabaseName;
		}

		Map<String, Object> appDoc = null;
		// Up to three attempts of up to 5 seconds each, so about 15 seconds at most. The same
		// observer is reused on every attempt.
		for(int i = 0; i < 3 && appDoc == null; i++) {
			appDoc = getAppDoc(dbManager, pmAppDocumentId, callback, db);
			if(appDoc == null) {
				PredixSDKLogger.error("!!SeriousError!! couldn't load webapp for id [" + pmAppDocumentId +  "] retry " + (i+1));
			}
		}

		if(appDoc == null) {
			// Carries the error message left by the last attempt.
			throw new Exception(callback.getErrorMessage());
		}

		return findWebAppDocumentId(appDoc, webAppId);
	}

	private Map<String, Object> getAppDoc(DBManager dbManager, String pmAppDocumentId, final SynchronousTaskObserver<Map<String, Object>> callback,
										   String db) throws Exception {
		dbManager.getDocument(db, pmAppDocumentId, new DBTaskCompleteMapCallback() {
			@Override
			public void onComplete(Boolean success,Map<String,Object> appDocument, DBTaskFailure taskFailure) {
				callback.taskComplete(success,appDocument, DBTaskFailure.toString(taskFailure));
			}
		});
		// Waits at most 5 seconds; a reported failure is treated as no document.
		callback.waitForResult(5, TimeUnit.SECONDS);
		Map<String, Object> appDoc = callback.getResult();
		if(callback.isFailure()) {
			appDoc = null;
		}
		return appDoc;
	}

	private Map<String, Object> retrieveWebAppDocumentProperties(DBManager dbManager, String webAppDocumentId) throws Exception {
		final SynchronousTaskObserver<Map<String, Object>> callback = new SynchronousTaskObserver<Map<String, Object>>();

		String db = PredixMobileConfiguration.defaultDatabaseName;
		if (PredixMobileConfiguration.isHybridUIDBEnabled) {
			PredixSDKLogger.trace(this, "Getting webapp attachments from hybridUI.");
			db = PredixMobileConfiguration.defaultHybridUIDatabaseName;
		}

		dbManager.getDocumentAttachments(db, webAppDocumentId, new DBTaskCompleteMapCallback() {
			@Override
			public void onComplete(Boolean success,Map<String,Object> appDocument, DBTaskFailure taskFailure) {
				callback.taskComplete(success,appDocument, DBTaskFailure.toString(taskFailure));
			}
		});
		// Waits at most 10 seconds; a failure throws, and the caller reports it as
		// DocumentRetrievalError.
		callback.waitForResult(10, TimeUnit.SECONDS);
		if(callback.isFailure()) {
			throw new Exception(callback.getErrorMessage());
		}
		return callback.getResult();

	}

	/**
	 * Returns the given name unchanged when there is no dependencies map or no matching key. A
	 * match returns its "id" value, and a match whose value is not a map returns null.
	 */
	private String findWebAppDocumentId(Map<String, Object> appDoc, String webAppName) {
		String webAppId = webAppName;
		SafeMapValueExtractor extractor = new SafeMapValueExtractor(appDoc);
		Map dependencies = (Map)extractor.get(PredixMobileConfiguration.pmAppDocumentDependenciesKey, Map.class);
        if(dependencies != null){
            SafeMapValueExtractor safeDependencies = new SafeMapValueExtractor(dependencies);
            Set webappNames=dependencies.keySet();
            for(Object eachWebAppName : webappNames){
                if(eachWebAppName.equals(webAppId)){
                    Map webAppMap = (Map) safeDependencies.get(eachWebAppName,Map.class);
                    if(webAppMap != null) {
                        SafeMapValueExtractor webAppMapExtractor = new SafeMapValueExtractor(webAppMap);
                        webAppId = (String) webAppMapExtractor.get("id",String.class);
                    } else {
                        return null;
                    }
                }
            }
        }

		return webAppId;
	}
}
