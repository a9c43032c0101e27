/*
 * Gathers the string and number constants shared across the platform: preference, notification and
 * authentication keys, database and replication field names, service route paths, HTTP codes and
 * methods, and version and memory report keys. Nested static classes group related constants, and
 * apart from these final fields nothing is stored. Several service paths embed DATABASE_TOKEN, and
 * Services.baseURL joins API_SCHEME with the configured API host each time it is called.
 */
package com.ge.predix.mobile.platform;

import com.ge.predix.mobile.core.PredixMobileConfiguration;

/**
 * Predix Mobile Constants
 */
public class PredixConstants {
	/**
	 * Database path token.
	 */
	public static final String DATABASE_TOKEN = "~";

	/**
	 * Predix backend api calls scheme.
	 */
	public static final String API_SCHEME = "http";

	/**
	 * Predix file scheme.
	 */
	public static final String FILE_SCHEME = "file";

	/**
	 * Predix backend serious error constants.
	 */
	public static final String SeriousErrorMessageKey = "e";

	/**
	 * Predix backend serious error constants.
	 */
	public static final String SeriousErrorRouteKey = "route";
	/**
	 * Predix backend serious error constants.
	 */
	public static final String SeriousErrorMethodKey = "method";

	/**
	 * Predix backend cookies authorization handler key.
	 */
	public static final String AUTH_HANDLER_COOKIES_KEY = "cookies";

	/**
	 * Predix backend headers authorization handler key.
	 */
	public static final String AUTH_HANDLER_HEADERS_KEY = "headers";
	
	/**
	 * Predix backend sync gateway session for auth key.
	 */
	public static final String SYNC_GATEWAY_COOKIE_KEY = "SyncGatewaySession";

	// Predix Mobile notification keys:

	/**
	 * Reachability Notification
	 */
	public static final String REACHABILITY_NOTIFICATION_KEY = "ReachabilityWatcherNotification";
	/**
	 * App Life Cycle Notification
	 */
	public static final String LIFE_CYCLE_NOTIFICATION_KEY = "AppLifeCycleNotification";
	/**
	 * Low Memory Notification
	 */
	public static final String LOW_MEM_NOTIFICATION_KEY = "LowMemoryNotification";
	/**
	 * Disk Space Notification
	 */
	public static final String DISK_SPACE_NOTIFICATION_KEY = "DiskSpaceNotification";
	/**
	 * Memory Usage Notification
	 */
	public static final String MEM_USAGE_NOTIFICATION_KEY = "MemoryUsageNotification";
	/**
	 * Database Download Notification
	 */
	public static final String DB_DOWNLOAD_NOTIFICATION_KEY = "DatabaseDownloadNotification";
	/**
	 * Replication Completion Notification
	 */
	public static final String REPLICATION_COMPLETE_NOTIFICATION_KEY = "InitialReplicationCompleteNotification";

	//  Predix OAuth2 info


	/**
	 * Key for username used during authentication process.
	 */
	public static final String usernameKey = "user_name";
	/**
	 * Key for accessToken used during authentication process.
	 */
	public static final String tokenKey = "access_token";
	/**
	 * Key for tokenType used during authentication process.
	 */
	public static final String tokenTypeKey = "token_type";
	/**
	 * Key for userToken used during authentication process.
	 */
	public static final String userTokenKey = "user_token";
	/**
	 * Key for authorizationCode used during authentication process.
	 */
	public static final String authorizationCodeKey = "authorization_code";
	/**
	 * Key for refreshToken used during authentication process.
	 */
	public static final String refreshTokenKey = "refresh_token";
	/**
	 * Key for code used during authentication process.
	 */
	public static final String codeKey = "code";
	/**
	 * Key for redirectUri used during authentication process.
	 */
	public static final String redirectUriKey = "redirect_uri";

	/**
	 * Field names and keys for the document database, replication status reports and
	 * document-change notifications.
	 */
	public static final class DATABASE {
		
		public static final String REPL_TYPE_PUSH = "push";

		public static final String REPL_TYPE_PULL = "pull";

		public static final String REPL_STATUS_KEY = "status";

		public static final String REPL_STATUS_CHANGES_COUNT_KEY = "changesCount";

		public static final String REPL_STATUS_COMPLETED_CHANGES_COUNT_KEY = "completedChangesCount";

		public static final String REPL_LAST_ERROR_DESC_KEY = "lastErrorDescription";

		public static final String REPL_LAST_ERROR_CODE_KEY = "lastErrorCode";
		public static final String REPL_NOTIFICATION_CHANGES_COUNT_KEY = "totalChangesCount";
		public static final String REPL_NOTIFICATION_TYPE_KEY = "type";
		public static final String REPL_PULL_CHANNELS_KEY = "channels";
		public static final String REPL_PUSH_FILTER_KEY = "filter";
		public static final String REPL_PUSH_FILTER_PARAM_KEY = "parameters";
		public static final String REPL_NOTIFICATION_STATUS_KEY = "currentStatus";
		/**
		 * Has the same text as REPL_STATUS_COMPLETED_CHANGES_COUNT_KEY, so status maps and
		 * notification maps share one completed-count key. Total changes use "changesCount" in
		 * status maps but "totalChangesCount" in notifications.
		 */
		public static final String REPL_NOTIFICATION_COMPLETED_CHANGES_COUNT_KEY = "completedChangesCount";

		public static final String ATTACHMENTS_PATH_KEY = "attachments_path";
		public static final String ATTACHMENTS_DOCUMENT_KEY = "document";

		public static final String ID_KEY = "_id";
		/**
		 * Has the same "_id" text as ID_KEY, so command documents and ordinary documents are keyed
		 * by one field.
		 */
		public static final String COMMAND_ID_KEY = "_id";
		public static final String REVISION_ID_KEY = "_rev";

		public static final String WEB_APP_PATH = "WebApps";
		public static final String WEB_APP_DOCUMENT_NAME_KEY = "name";
		public static final String DOCUMENT_TYPE_FIELDNAME = "type";
		public static final String DOCUMENT_COMMAND_TYPE = "command"; 
		public static final String DOCUMENT_DELETED_FIELDNAME = "_deleted";
		/**
		 * Has the same "_deleted" text as DOCUMENT_DELETED_FIELDNAME, so one field marks deletion
		 * for both kinds of document.
		 */
		public static final String COMMAND_DELETE_FIELDNAME = "_deleted";
		public static final String COMMAND_TARGET_DOCUMENTS = "targetDocuments";
		/**
		 * Relative path to the type view.
		 */
		public static final String DOCUMENT_TYPE_VIEWNAME = "views/type"; 
		/**
		 * Like DOCUMENT_TYPE_VIEWNAME, this is a relative view path of the form views/<name>.
		 */
		public static final String DOCUMENT_COMMAND_VIEWNAME = "views/relatedCommandDocuments";
		/**
		 * Versions are held as text, so "1.0" and "1.00" compare as different strings.
		 */
		public static final String DOCUMENT_TYPE_VERSION = "1.0";
		public static final String DOCUMENT_COMMAND_VERSION = "1.0";
		/**
		 * Ends with a slash, so text appended to it follows directly after that slash, e.g. +
		 * "abc" gives "DocumentChangedNotification/abc".
		 */
		public static final String DOC_CHANGED_NOTIFICATION_PREFIX = "DocumentChangedNotification/";
		public static final String DOC_CHANGED_NOTIFICATION_DOC_ID_KEY = "documentID";
		public static final String DOC_CHANGED_NOTIFICATION_REVISION_ID_KEY = "revisionID";
		public static final String DOC_CHANGED_NOTIFICATION_IS_CURRENT_REV_KEY = "isCurrentRevision";
		public static final String DOC_CHANGED_NOTIFICATION_IN_CONFLICT_KEY = "inConflict";
		public static final String DOC_CHANGED_NOTIFICATION_FROM_REP_KEY = "fromReplication";
	}


	/**
	 * Naming pieces and key names for apps and web apps.
	 */
	public final static class PMAPP {
		
		/**
		 * A regex character class that matches any single dot, at sign, hash or slash. With
		 * String.replaceAll and INVALID_CHAR_REPLACEMENT, "my.app@x/y" becomes "my_app_x_y".
		 */
		public static final String INVALID_CHAR_REGEX = "[.@#/]";
		public static final String INVALID_CHAR_REPLACEMENT = "_";
		/**
		 * If joined as APP_PREFIX + SEPARATOR + "demo", these pieces give "app-demo", and with
		 * WEBAPP_PREFIX they give "webapp-demo".
		 */
		public static final String SEPARATOR = "-";
		public static final String APP_PREFIX = "app";
		public static final String WEBAPP_PREFIX = "webapp";
		public static final String APP_STARTER_KEY = "starter";
		public static final String APP_STARTER_MAIN_KEY = "main";
		public static final String APP_OFFLINE_KEY = "offline";
		public static final String APP_OFFLINE_SETUP_KEY = "setup";
		public static final String APP_OFFLINE_UPDATE_KEY = "update";
		public static final String APP_DEPENDENCIES_KEY = "dependencies";
	}

	/**
	 * Fixed error message texts, so editing them changes every place that passes them along.
	 */
	public static final class Messages
	{
		public static final String SERVER_NOT_REACHABLE = "Server cannot be reached.";
		public static final String CONNECTIVITY_FORBIDDEN = "There is no connection to backend! Check your internet connection.";
		public static final String DB_ERROR = "Database error";
		public static final String LAUNCH_ERROR = "Unable to launch webapp";
		public static final String BOOT_ERROR = "boot service got error.";		
	}

	/**
	 * HTTP RESPONSE CODES
	 */
	public final static class HTTP {
		/**
		 * Standard HTTP status codes as ints. They are not in numeric order (304 comes after 307),
		 * so check the whole block for an existing code before adding one.
		 */
		public static final int CONTINUE = 100;
		public static final int OK = 200;
		public static final int CREATED = 201;
		public static final int FOUND = 302;
		public static final int TEMPORARY_REDIRECT = 307;
		public static final int NOT_MODIFIED = 304;
		public static final int BAD_REQUEST = 400;
		public static final int UNAUTHORIZED = 401;
		public static final int FORBIDDEN = 403;
		public static final int NOT_FOUND = 404;
		public static final int METHOD_NOT_ALLOWED = 405;
		public static final int CONFLICT = 409;
		public static final int SERVER_ERROR = 500;
		public static final int NOT_IMPLEMENTED = 501;
		public static final int GATEWAY_TIMEOUT = 504;
		/**
		 * In the HTTP standard, 505 is HTTP Version Not Supported.
		 */
		public static final int NOT_SUPPORTED = 505;		
	}

	/**
	 * HTTP methods
	 */
	public final static class HTTP_METHOD {
		/**
		 * Upper-case method names, which match the tokens HttpURLConnection.setRequestMethod
		 * accepts; lower-case forms would be rejected there.
		 */
		public static final String GET = "GET";
		public static final String POST = "POST";
		public static final String PUT = "PUT";
		public static final String DELETE = "DELETE";
		public static final String HEAD = "HEAD";
		public static final String OPTIONS = "OPTIONS";
	}

	/**
	 * Services keys
	 */
	public final static class Services {

		//JS callable service strings
		public static final String BOOT_STOP_PATH = "/boot/stop";
		/**
		 * Boot paths are ServiceID.BOOT "/boot" followed by one action segment.
		 */
		public static final String BOOT_START_PATH = "/boot/start";
		public static final String BOOT_RESTART_PATH = "/boot/restart";
		/**
		 * The db paths put DATABASE_TOKEN "~" as the segment after ServiceID.DB. A trailing slash
		 * means appended text becomes the last segment, e.g. + "abc" gives "/db/~/document/abc".
		 */
		public static final String DB_GET_DOC_PATH = "/db/~/document/";
		public static final String DB_GET_DOC_BY_TYPE_PATH = "/db/~/type/";
		public static final String DB_ADD_ATTACHMENT_PATH = "/db/~/attachments/";
		public static final String DB_REPLICATION_STATUS_PATH = "/db/~/replication";
		/**
		 * Both wait variants are DB_REPLICATION_STATUS_PATH plus a query string, and they differ
		 * only in wait=false versus wait=true.
		 */
		public static final String DB_NO_WAIT_INITIAL_REPLICATION_PATH = "/db/~/replication?wait=false";
		public static final String DB_WAIT_INITIAL_REPLICATION_PATH = "/db/~/replication?wait=true"; 
		/**
		 * Unlike the other db paths, this one has no "~" segment.
		 */
		public static final String DB_CLOSE_PATH = "/db/close";
		/**
		 * Has the same text as ServiceID.AUTH, and AUTH_OFFLINE_SETUP_PATH extends it with
		 * "/setup".
		 */
		public static final String AUTH_START_PATH = "/auth";
		public static final String AUTH_OFFLINE_SETUP_PATH = "/auth/setup";
		/**
		 * Ends with the parameter name and "=", so a web app name appended becomes its value, e.g.
		 * + "demo" gives "/window/pane?webapp=demo".
		 */
		public static final String WINDOW_SHOW_WEBAPP_PATH = "/window/pane?webapp=";
		public static final String DB_REPLICATION_URL_KEY = "replicationURL";
		/**
		 * The lower-case form of SYNC_GATEWAY_COOKIE_KEY "SyncGatewaySession". String.equals
		 * treats the two as different; equalsIgnoreCase treats them as equal.
		 */
		public static final String COOKIE_SYNC_GW_SESSION_KEY = "syncgatewaysession";
		public static final String DB_ATTACHMENT_URL_KEY = "url";
		public static final String DB_ATTACHMENT_CONTENTTYPE_KEY = "contenttype";
		public static final String DB_ATTACHMENT_NAME_KEY = "name";	

		//Notification keys
		public static final String NOTIFICATION_JS_CB_FUNC_KEY = "script";
		/**
		 * The same text as DATABASE.DOC_CHANGED_NOTIFICATION_PREFIX without its trailing slash.
		 */
		public static final String NOTIFICATION_DOCUMENT_CHANGE_KEY = "DocumentChangedNotification";
		public static final String NOTIFICATION_DATE_KEY = "date";
		public static final String NOTIFICATION_PROMPT_KEY = "prompt";

		public static final String NOTIFICATION_ADDITIONAL_KEY = "additional";

		public static final String NOTIFICATION_ID_KEY = "notificationId";
		/**
		 * A date-time pattern giving year-month-day, a literal T, 24-hour time to the second, then
		 * a zone offset. The exact offset form for ZZZZZ depends on which formatter class parses
		 * the pattern.
		 */
		public static final String NOTIFICATION_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
		public static final String ATTIME_NOTIFICATION_KEY = "attime";

		// Command document keys

		public static final String CMD_DOC_PREFIX = "cmd_";
		/**
		 * Key names for the fields of a command document.
		 */
		public static final String CMD_URI_KEY = "uri";
		public static final String CMD_METHOD_KEY = "method";
		public static final String CMD_HEADERS_KEY = "headers";
		public static final String CMD_BODY_KEY = "body";
		/**
		 * These match DATABASE.DOCUMENT_TYPE_FIELDNAME and DOCUMENT_COMMAND_TYPE, so a command
		 * marked this way shows up as type "command" under the database keys too.
		 */
		public static final String CMD_TYPE_KEY = "type";
		public static final String CMD_TYPE_VALUE = "command";
		/**
		 * The leading "~" is the same character as DATABASE_TOKEN, but here it is part of the
		 * field name itself.
		 */
		public static final String CMD_USERID_KEY = "~userid";
		public static final String CMD_STATUS_KEY = "~status";
		/**
		 * The status text given when none is supplied; comparisons against it are case-sensitive.
		 */
		public static final String CMD_STATUS_DEFAULT_VALUE = "pending";
		/**
		 * Has the same "channels" text as DATABASE.REPL_PULL_CHANNELS_KEY.
		 */
		public static final String CMD_CHANNELS_KEY = "channels";
		public static final String CMD_REQUEST_KEY = "request";
		/**
		 * Prefix text for user channel names, e.g. + "u1" gives "entity_u1".
		 */
		public static final String USER_CHANNEL_PREFIX = "entity_";
		
		/**
		 * @return the API scheme followed by the configured API host
		 */
		public static String baseURL() {
			return String.format("%s://%s", API_SCHEME, PredixMobileConfiguration.API_HOST);
		}
	}

	/**
	 * Service ids.
	 */
	public final static class ServiceID {
		/**
		 * boot service
		 */
		public static final String BOOT = "/boot"; 
		/**
		 * database service
		 */
		public static final String DB = "/db";
		/**
		 * couch db service
		 */
		public static final String CDB = "/cdb";
		/**
		 * log service
		 */
		public static final String LOG = "/log";
		/**
		 * connectivity service
		 */
		public static final String CONNECTIVITY = "/connectivity";
		/**
		 * auth service
		 */
		public static final String AUTH = "/auth";
		/**
		 * window service
		 */
		public static final String WINDOW = "/window";
		/**
		 * open url service
		 */
		public static final String OPENURL = "/openurl";
		/**
		 * user service
		 */
		public static final String USER = "/user";
		/**
		 * notify service
		 */
		public static final String NOTIFY = "/notify";
		/**
		 * version service
		 */
		public static final String VERSION = "/version";
		/**
		 * user settings service
		 */
		public static final String USER_SETTINGS = "/usersettings";
		/**
		 * secure storage service
		 */
		public static final String SECURE_STORAGE = "/secstorage";
		/**
		 * touch id service
		 */
		public static final String TOUCH_ID = "/touchid";
		/**
		 * command service
		 */
		public static final String COMMAND = "/command";
		/**
		 * memory usage service
		 */
		public static final String MEMORY_USAGE = "/memory";
	}
	
	/**
	 * Holds a charset name that String.getBytes(String) and new String(byte[], String) accept; the
	 * JVM always supports UTF-8.
	 */
	public final static class StringEncoding {
		public static final String UTF8StringEncoding = "UTF-8";
	}

	/**
	 * Snake_case keys for the entries of a version report. The keys are case-sensitive, so
	 * "device_OS" and "device_os" would be different entries.
	 */
	public final static class VersionInfoKeys {

		public static final String SDKVersion = "predix_mobile_sdk_version";
		public static final String SDKBuildVersion = "predix_mobile_sdk_build_version";
		public static final String AndroidSDKVersion = "predix_mobile_android_sdk_version";
		public static final String AndroidSDKBuildVersion = "predix_mobile_android_sdk_build_version";
		public static final String ApplicationVersion = "application_version";         
		public static final String ApplicationBuildVersion = "application_build_version";         
		public static final String ApplicationBundleId = "application_bundle_id";         
		public static final String ServerHostname = "server_hostname";  
		public static final String DeviceModel = "device_model";
		public static final String DeviceOS = "device_OS";
		public static final String DeviceOSVersion = "device_OS_version";
		public static final String DatabaseVersion = "database_version";               
		public static final String JavaJVMVersion = "java_version";
		public static final String Locale = "locale";
		public static final String CONTAINER_VERSION_CODE = "container_version_code";
		public static final String CONTAINER_VERSION_NAME = "container_version_name";
	}
	
	/**
	 * Memory usage keys
	 */
	public final static class Memory {
		/**
		 * CamelCase keys for memory and internal disk figures, each paired as an available amount
		 * and a total.
		 */
		public static final String RAM_AVAILABLE = "ramAvailable";
		public static final String RAM_TOTAL = "ramTotal";
		public static final String DISK_INTERNAL_AVAILABLE = "diskInternalAvailable";
		public static final String DISK_INTERNAL_TOTAL = "diskInternalTotal";
	}
	
	/**
	 * Option names for view queries. Note that "startkey" and "endkey" are all lower case, while
	 * the other names are camelCase.
	 */
	public final static class ViewQuery {
		public static final String KEYS = "keys";
		public static final String END_KEY = "endkey";
		public static final String START_KEY = "startkey";
		public static final String SORT_ORDER = "sortOrder";
		public static final String LIMIT_ROWS = "limitRows";
		public static final String SKIP_ROWS = "skipRows";
		public static final String INCLUDE_DOCUMENTS = "includeDocuments";
		public static final String NOTIFICATION_NAME = "notificationName";
	}
	
	/**
	 * Backend connection timings in milliseconds.
	 */
	public final static class PM_BE {
		/**
		 * Timing values for backend connectivity, in milliseconds.
		 */
		public static final int CONNECTIVITY_CACHE = 1000;
		/**
		 * 20000 ms is 20 seconds, twenty times CONNECTIVITY_CACHE's 1000 ms (one second).
		 */
		public static final int CONNECTION_TIMEOUT = 20000;
	}
}
