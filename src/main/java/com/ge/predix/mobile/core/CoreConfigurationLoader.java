/*
 * Reads settings from either a preferences provider or a properties resource on the classpath,
 * chosen per key by its configured location, and stores the results in PredixMobileConfiguration.
 * loadConfiguration applies the server endpoint, logging level and hybrid UI flags. Other methods
 * build the app document id and read the locale and wipe settings. Missing values are logged
 * rather than thrown, and each properties lookup re-reads the resource.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.logging.LoggingLevel;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.Logger;
import com.ge.predix.mobile.util.Logic;

import java.io.InputStream;
import java.util.Properties;

class CoreConfigurationLoader {
  /**
   * Example: name "my.app" and version "1.0" become "app-my_app_1_0"; a missing value is logged
   * and then becomes an empty string.
   */
  static String getPMAppDocumentId() {
    String pmAppName = getConfigurationItem(PredixMobileConfiguration.pmappDocumentNameConfigLocation, PredixMobileConfiguration.pmappDocumentNameKey);
    String pmAppVersion = getConfigurationItem(PredixMobileConfiguration.pmappDocumentVersionConfigLocation, PredixMobileConfiguration.pmappDocumentVersionKey);
    
    if(pmAppName == null || pmAppVersion == null) {
      PredixSDKLogger.error("ConfigurationLoader: unable to load pmApp name or version from configuration");
    }
    
    pmAppName = stripInvalidChars(pmAppName);
    pmAppVersion = stripInvalidChars(pmAppVersion);
    
    
    return String.format("app-%s_%s", pmAppName, pmAppVersion);
  }
  
  static void loadHybridUIConfig() {
    String hybridUIFlag = getConfigurationItem(PredixMobileConfiguration.hybridUIFlagConfigLocation, PredixMobileConfiguration.hybridUIFlagKey);
    if(hybridUIFlag == null) {
      PredixSDKLogger.error("ConfigurationLoader: unable to load hybrid ui enabled flag from configuration");
    }
    
    // parseBoolean returns true only for "true", ignoring case, so a missing or any other value
    // sets the flag false.
    PredixMobileConfiguration.isHybridUIDBEnabled = Boolean.parseBoolean(hybridUIFlag);

    String hybridUIUpdatesAllowed = getConfigurationItem(PredixMobileConfiguration.hybridUIAllowUpdatesConfigLocation, PredixMobileConfiguration.hybridUIAllowUpdatesKey);
    if(hybridUIUpdatesAllowed == null) {
      PredixSDKLogger.error("ConfigurationLoader: unable to load hybrid ui updates value from configuration");
    }
    
    PredixMobileConfiguration.isHybridUIUpdatesAllowed = Boolean.parseBoolean(hybridUIUpdatesAllowed);
  }
  
  static void loadConfiguration() {
    loadServerEndpoint();
    loadConfiguredLoggingLevel();
    loadHybridUIConfig();
  }

  /**
   * @promise Sets PredixMobileConfiguration.serverEndpoint to the value
   *          defined in the configuration
   * @promise Ensures that the serverEndpoint string points to HTTPS
   */
  static void loadServerEndpoint() {
    String endpoint = getConfigurationItem(PredixMobileConfiguration.serverEndpointConfigLocation, PredixMobileConfiguration.serverEndpointConfigKey);
    // With no endpoint, the configuration keeps whatever value it already had.
    if(endpoint == null) {
      logConfigReadingError("Server endpoint not found in configuration file under expected key: " + PredixMobileConfiguration.serverEndpointConfigKey);
      return;
    }
    
    endpoint = ensureEndpointIsHttps(endpoint);
    PredixMobileConfiguration.setServerEndpoint(endpoint);
  }
  
  /**
   * Rewrites an http:// or scheme-less endpoint to https://.
   */
  private static String ensureEndpointIsHttps(String endpoint) {
    String hostname = endpoint.trim();
    
    if(hostname.startsWith("http://")) {
      hostname = hostname.substring("http://".length());
    } else if(hostname.startsWith("https://")) {
      return hostname; // Already https, leave it alone.
    }
    
    return "https://" + hostname;
  }
  
  /**
   * If there is a {@link PredixMobileConfiguration#loggingLevelConfigKey} key in the configuration
   * file, will attempt to initialize logger with that level.
   */
  private static void loadConfiguredLoggingLevel() {
    String logLevelString = getConfigurationItem(PredixMobileConfiguration.defaultLoggingLevelConfigLocation, PredixMobileConfiguration.loggingLevelConfigKey);
    
    // An absent key leaves the logger's current level in place.
    if(logLevelString != null) {
      PredixSDKLogger.setLoggingLevel(logLevelString);
    }
  }
  
  /**
   * Returns the value for the given key in the given location, or null if it can't be found.
   */
  static String getConfigurationItem(PredixMobileConfiguration.ConfigurationLocation location, String key) {
    switch(location) {
      case PREFERENCES:
        ConfigurationPreferences provider = PredixMobileConfiguration.ConfigurationPreferencesProvider;
        if(provider != null) {
          // A missing provider or a null value falls through to the break and so returns null.
          Object value = provider.getPreference(key);
          if(value != null) {
            return value.toString();
          }
        }
      break;
      case PROPERTIES:
        // Reads the resource afresh on each call; a missing key gives null.
        return CoreConfigurationLoader.readPropertyConfiguration().getProperty(key);
    }
    
    return null;
  }
  

  /**
   * Each of these characters is replaced by an underscore when building the app document id.
   */
  private static char[] internalInvalidIdCharacters = {'@', '#', '.', '\\'};
  
  private static String stripInvalidChars(String originalValue) {
	if (originalValue == null) {
		return "";
	}
    for(char c : internalInvalidIdCharacters) {
      originalValue = originalValue.replace(c, '_');
    }
    
    return originalValue;
  }
  
  private static Properties readPropertyConfiguration() {
    InputStream inputStream = null;
    Properties prop = new Properties();
    
    try {   
      
      // The resource is found through the class loader of Logger; if it is missing or fails to
      // load, a possibly empty Properties is still returned.
      inputStream = Logger.class.getClassLoader().getResourceAsStream(PredixMobileConfiguration.configurationPropertiesFilename);
 
			if (inputStream != null) {
        prop.load(inputStream);
      } 
      else {
        logConfigReadingError("Could not read configuration file resource: " + PredixMobileConfiguration.configurationPropertiesFilename);
      }
 
		} catch (Exception e) {
      logConfigReadingError("Exception reading configuration file resource " + PredixMobileConfiguration.configurationPropertiesFilename + " : " + e.toString());
    } finally {
      if(inputStream != null) {
        try {
          inputStream.close();
        } catch(Exception e) {
          logConfigReadingError("Exception closing configuration file resource " + PredixMobileConfiguration.configurationPropertiesFilename + " : " + e.toString());
        }
      }
    }
    
    return prop;
  }
  
  private static void logConfigReadingError(String logMsg) {
    PredixSDKLogger.log(LoggingLevel.error, logMsg);
    // Writes each message to both the SDK log and standard output.
    System.out.println(logMsg);
  }
   
  public static final String LOCALE_COUNTRY = "locale_country";
  public static final String LOCALE_LANGUAGE = "locale_language";
  
  /**
   * Locale values are always read from the properties resource, regardless of any configured
   * location.
   */
  public static String getLocaleCountry(){
    return readPropertyConfiguration().getProperty(LOCALE_COUNTRY);
  }
  
  public static String getLocaleLanguage(){
    return readPropertyConfiguration().getProperty(LOCALE_LANGUAGE);
  }
  
  public static boolean getWipeSetting(){
    String wipeSetting =  getConfigurationItem(PredixMobileConfiguration.wipeSettingsConfigLocation, PredixMobileConfiguration.wipeDBSetting);
    // An absent setting defaults to true.
    if (wipeSetting == null)
      return true;
    return Logic.isTrue(wipeSetting);
  }
  
}
