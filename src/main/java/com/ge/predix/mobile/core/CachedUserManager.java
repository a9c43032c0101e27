/*
 * Keeps the last authenticated user's session in memory and mirrors its user info as JSON in
 * lastAuthUserCache.json inside a chosen directory. Setting the directory loads any cached session
 * at once, and getUserSession reloads from disk whenever the in-memory session is null. Saving
 * writes the file first and replaces the in-memory session only after that write succeeds. Removal
 * deletes the file and clears memory only when the delete succeeds. Read errors are logged and
 * treated as no cached session.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.util.FileAndStreamFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

class CachedUserManager {

	private static final String LAST_AUTH_USER_CACHE = "lastAuthUserCache.json";
	/**
	 * Null means nothing is cached or the file could not be read; getUserSession then retries the
	 * file on every call.
	 */
	private UserSession userSession;
	private File cachedUserInfoDirectory;
	
	@Inject
	Platform platform;
	FileAndStreamFactory fileAndStreamFactory = new FileAndStreamFactory();
	
	CachedUserManager() {
		this(new DaggerGraphManager());
	}
	
	CachedUserManager(DaggerGraphManager daggerGraphManager) {
		// Injection must come first, because the next line reads platform, which stays null until
		// the graph injects it.
		daggerGraphManager.injectWithApplicationGraph(this);
		setCachedUserInfoDirectory(platform.getFilesDirectory());
	}

	/**
	 * Skips injection, so platform stays null with this constructor.
	 */
	CachedUserManager(File cachedUserInfoDirectory) {
		setCachedUserInfoDirectory(cachedUserInfoDirectory);
	}

	String getUserName(){
		UserSession userSession = getUserSession();
		return userSession == null ? null : userSession.getUserName();
	}
	
	UserSession getUserSession(){
		if(userSession == null)
			reloadFromCache();
		return userSession;
	}
	
	boolean saveUserSessionToCache(UserSession userSession){
		boolean success = writeCacheUserInfoToDisk(cachedUserInfoDirectory, userSession.getUserInfo());
		if(success)
			this.userSession = userSession;
		return success;
	}
	
	boolean removeStoredUserSessionFromCache(){
		File userInfoCache = fileAndStreamFactory.loadFileFromFileDirectory(cachedUserInfoDirectory, LAST_AUTH_USER_CACHE);
		// delete returns false when the file is absent or cannot be removed, and the in-memory
		// session is then kept.
		boolean success = userInfoCache.delete();
		if(success)
			userSession = null;
		return success;
	}
	
	private void reloadFromCache(){
		userSession = loadCachedUserSession(cachedUserInfoDirectory);
	}
	
	private UserSession loadCachedUserSession(File cachedUserInfoDirectory){
		JSONObject json = loadCachedUserInfoJSON(cachedUserInfoDirectory);
		if(json == null)
			return null;
		return new UserSession(json);
	}
	
	private JSONObject loadCachedUserInfoJSON(File cachedUserInfoDirectory){
		BufferedReader reader = null;
	    try
	    {
	        StringBuilder jsonData = new StringBuilder();
	        reader = fileAndStreamFactory.createBufferedReaderFromFile(cachedUserInfoDirectory, LAST_AUTH_USER_CACHE);
	        
	        String line;
	        // Lines are joined without separators, which is harmless for JSON; an empty file makes
	        // the JSONObject constructor throw, so null is returned.
	        while((line = reader.readLine()) != null)
	        {
	            jsonData.append(line);
	        }
	        return new JSONObject(jsonData.toString());
	    }
	    catch(JSONException jsonException)
	    {
            PredixSDKLogger.error(this, "Invalid JSON, unable to read user cache.", jsonException);
	        return null;
	    }
	    catch(FileNotFoundException fileNotFoundException)
	    {
	        PredixSDKLogger.error(this, "User cache file not found, unable to read user cache.", fileNotFoundException);
	        return null;
	    }
	    catch(IOException ioException)
	    {
	        PredixSDKLogger.error(this, "Unable to read user cache.", ioException);
	        return null;
	    }
	    finally
	    {
	    	if(reader != null)
	    		try {
					reader.close();
				} catch (IOException e) {
		            PredixSDKLogger.error(this, "Error closing user cache file.", e);
				}
	    }
	}
	
	/**
	 * Write user info JSON string to disk
	 * 
	 * @param cachedUserInfoDirectory
	 * @param userInfo
	 */
	private boolean writeCacheUserInfoToDisk(File cachedUserInfoDirectory, JSONObject userInfo){
		File userInfoCache = fileAndStreamFactory.loadFileFromFileDirectory(cachedUserInfoDirectory,LAST_AUTH_USER_CACHE);
		PrintWriter writer = null;
		
		try {
			// Creates any missing parent directories before the writer opens the file; the boolean
			// that mkdirs returns is not checked.
			userInfoCache.getParentFile().mkdirs();
			writer = fileAndStreamFactory.createPrintWriter(userInfoCache,"UTF-8");
			writer.write(userInfo.toString());
			
			// PrintWriter hides write errors; checkError flushes and reports them.
			return !writer.checkError();
		} catch (IOException ioException) {
            PredixSDKLogger.error(this, "Unable to save user cache.", ioException);
		} finally{
			if(writer != null)
				writer.close();
		}

		// Reached only after an IOException, so a failed open reports false instead of throwing.
		return false;
	}

	private void setCachedUserInfoDirectory(File cachedUserInfoDirectory){
		this.cachedUserInfoDirectory = cachedUserInfoDirectory;
		reloadFromCache();
	}
}
