package com.ge.predix.mobile.util;

import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utility class for URL helper methods.
 *
 */
public class URLUtil {

	/**
	 * Removes trailing slashes for given URL and adds https if the protocol is not specified in the URL
	 *
	 * @param url the URL string to normalize
	 *
	 * @return a string representation of the URL without a trailing slash
	 */
	public static String normalizeURL(String url) {
		if (null == url) {
			return null;
		}
		String normalizedURL = url;
		if (!normalizedURL.contains("://")) {
			normalizedURL = "https://" + normalizedURL;
		}
	    while (null != normalizedURL && normalizedURL.endsWith("/")) {
	        normalizedURL = normalizedURL.substring(0, normalizedURL.length() - 1);
	    }
	    return normalizedURL;
	}

	/**
	 * Checks if the 2 URLs are equal, ignoring trailing slashes.
	 *
	 * @param url1 one URL to compare
	 * @param url2 other URL to compare
	 *
	 * @return true if the normalized url1 string is the same as url2
	 */
	public static boolean urlsAreEqual(String url1, String url2) {
		// Throws NullPointerException when url1 is null, since normalizeURL returns null for it.
		return normalizeURL(url1).equals(normalizeURL(url2));
	}

	/**
	 * Checks if the provided string is a valid URI.
	 * 
	 * @param uriStr the URI string to be validated
	 * @return true if the URI string is a valid URI, false otherwise
	 */
	public static boolean isValidURI(String uriStr) {
		try {
		    // Only MalformedURLException is caught, so a null or scheme-less string such as
		    // "a.com" returns false.
		    @SuppressWarnings("unused")
		    URL url = new URL(uriStr);
		} catch (MalformedURLException e) {
		    return false;
		} 

		return true;
	}

	/**
	 * Appends a File.separator to the path if one was not already provided.
	 * 
	 * @param path A filesystem path
	 * @return A path with the File.separator at the end 
	 */
	public static String addSeperatorAtTheEnd(String path){		
		// An empty path throws StringIndexOutOfBoundsException here; a null path throws
		// NullPointerException.
		char finalPathCharacter = path.charAt(path.length()-1);
		if(finalPathCharacter != File.separatorChar){
			PredixSDKLogger.trace("URLUtil: ", "Adding separator at the end of path as it was missing.");
			return path + File.separator;
		}else{
			return  path;
		}				
	}
}
