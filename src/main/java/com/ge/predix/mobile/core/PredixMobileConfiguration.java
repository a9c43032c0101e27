/*
 * Static, process-wide settings that every part of the core reads directly, so a change to any
 * public field is seen by all later readers. Each configuration key is paired with a
 * ConfigurationLocation field that tells CoreConfigurationLoader whether to look it up in
 * preferences or in properties, and loadConfiguration() hands the work to that loader. The server
 * endpoint is the only value kept behind accessors; its setter is package-private, so code outside
 * this package can only read it.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.platform.PredixConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings of the mobile core: configuration keys and where they are read, server paths, database
 * defaults and resource names. A host may change the public fields before MobileManager.start().
 */
public class PredixMobileConfiguration {

	/** Where CoreConfigurationLoader looks up a configuration item. */
	public enum ConfigurationLocation {
		PREFERENCES, PROPERTIES
	}

	/** Host part of the internal API URLs, http://pmapi/... */
	public static final String API_HOST = "pmapi";

	/**
	 * Has no default, so it stays null until something assigns it.
	 */
	public static ConfigurationPreferences ConfigurationPreferencesProvider;

	// Configuration keys and their locations
	public static String serverEndpointConfigKey = "server_endpoint";
	/**
	 * Each key field is followed by the location field used for it; all of them default to
	 * PREFERENCES, so reading a key from PROPERTIES means changing its location field as well.
	 */
	public static ConfigurationLocation serverEndpointConfigLocation = ConfigurationLocation.PREFERENCES;
	public static String loggingLevelConfigKey = "logging_level";
	public static ConfigurationLocation defaultLoggingLevelConfigLocation = ConfigurationLocation.PREFERENCES;
	public static String pmappDocumentNameKey = "pmapp_name";
	public static ConfigurationLocation pmappDocumentNameConfigLocation = ConfigurationLocation.PREFERENCES;
	public static String pmappDocumentVersionKey = "pmapp_version";
	public static ConfigurationLocation pmappDocumentVersionConfigLocation = ConfigurationLocation.PREFERENCES;
	public static String hybridUIFlagKey = "hybrid_ui_enabled";
	public static ConfigurationLocation hybridUIFlagConfigLocation = ConfigurationLocation.PREFERENCES;
	public static String hybridUIAllowUpdatesKey = "hybrid_ui_allow_updates";
	public static ConfigurationLocation hybridUIAllowUpdatesConfigLocation = ConfigurationLocation.PREFERENCES;
	public static String wipeDBSetting = "wipe_db_on_new_user";
	public static ConfigurationLocation wipeSettingsConfigLocation = ConfigurationLocation.PREFERENCES;

	/**
	 * Both flags start false and are plain mutable statics with no synchronization.
	 */
	public static boolean isHybridUIDBEnabled = false;
	public static boolean isHybridUIUpdatesAllowed = false;

	// Resources
	public static String configurationPropertiesFilename = "predixmobile.properties";
	public static String secureStoragePropertiesFilename = "securestorage.properties";
	public static String configurationBundleName = "predixmobile";
	public static String wwwFolderName = "www";
	public static String seriousErrorPage = "seriousError.html";
	public static String baseAssetFolderPath = null;

	// Authentication
	public static String authenticationScheme = "gepredixgo";
	public static String authenticationGrantIndicator = "authorization_grant";
	/** The OAuth server; null means it is read from the server's info document. */
	public static String oauthEndpoint = null;
	public static boolean allowBiometricAuthentication = false;

	// Server paths, under the server endpoint
	public static String authorizationCheckURLPath = "/pg/session/check";
	/**
	 * A mutable shared set holding OK, UNAUTHORIZED and FORBIDDEN; the authorized status code
	 * below, OK by default, is one of these three members.
	 */
	public static Set<Integer> authorizationCheckValidStatusCodes = new HashSet<Integer>(Arrays.asList(PredixConstants.HTTP.OK, PredixConstants.HTTP.UNAUTHORIZED, PredixConstants.HTTP.FORBIDDEN));
	public static Integer authorizationCheckAuthorizedStatusCode = PredixConstants.HTTP.OK;
	public static String userSessionURLPath = "/pg/session/user";
	public static String loginURLPath = "/pg/login";
	public static String logoutURLPath = "/pg/logout";
	public static String dataReplicationURLPath = "/pg/data";

	// User session keys, in lower case as UserSession keeps them
	public static String userSessionUsernameKey = PredixConstants.usernameKey;
	public static String userSessionAuthenticatedKey = "authenticated";
	public static String userSessionDatabaseNameKey = "database";

	// Database
	public static String defaultDatabaseName = "pm";
	public static String defaultHybridUIDatabaseName = "hybridui";
	/**
	 * Starts empty, and the push filter name and parameters start null, so no channel or filter is
	 * set unless a host adds one.
	 */
	public static Set<String> defaultPullReplicationChannels = new HashSet<String>();
	public static String defaultPushReplicationFilterName = null;
	public static Map<String, Object> defaultPushReplicationFilterParameters = null;
	public static Map<String, PushReplicationFilter> pushReplicationFilterDefinitions = new HashMap<String, PushReplicationFilter>();
	/**
	 * The list is a modifiable ArrayList, so hosts can add their own views to it. The single
	 * default view indexes each document by the value of its type field, with a null value. A
	 * document without that field emits nothing and does not appear in the view.
	 */
	public static List<DBViewDefinition> dataViewDefinitions = new ArrayList<DBViewDefinition>(Arrays.asList(new DBViewDefinition() {
		@Override
		public void mapFunction(Map<String, Object> document, DBViewEmitter emitter) {
			Object type = document.get(PredixConstants.DATABASE.DOCUMENT_TYPE_FIELDNAME);
			if (type != null) {
				emitter.emit(type, null);
			}
		}

		@Override
		public String getViewName() {
			return PredixConstants.DATABASE.DOCUMENT_TYPE_VIEWNAME;
		}

		@Override
		public String getViewVersion() {
			return PredixConstants.DATABASE.DOCUMENT_TYPE_VERSION;
		}
	}));
	/**
	 * A retry count of 3 and a recovery time of 30000; both can be changed by the host.
	 */
	public static int replicationFailureMaxRetryAttempts = 3;
	public static long replicationFailureRetryRecoveryTime = 30000;

	// pm-app document keys
	public static String pmAppDocumentDependenciesKey = PredixConstants.PMAPP.APP_DEPENDENCIES_KEY;
	public static String pmAppDocumentOfflineAppNameKey = PredixConstants.PMAPP.APP_OFFLINE_KEY;

	/**
	 * Has no default and stays null until setServerEndpoint is called from within this package.
	 */
	private static String serverEndpoint;

	public static String getServerEndpoint() {
		return serverEndpoint;
	}

	static void setServerEndpoint(String endpoint) {
		serverEndpoint = endpoint;
	}

	public static String getOAuthEndpoint() {
		return oauthEndpoint;
	}

	public static boolean getAllowBiometricAuthentication() {
		return allowBiometricAuthentication;
	}

	/**
	 * Only delegates, so the order in which items are read and applied is decided by
	 * CoreConfigurationLoader.
	 */
	static void loadConfiguration() {
		CoreConfigurationLoader.loadConfiguration();
	}
}
