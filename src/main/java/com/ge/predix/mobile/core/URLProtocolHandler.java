/*
 * Installs the scheme handler factory on java.net.URL and can remove it again. The static flag is
 * set only after a successful install and cleared only after a reset.
 */
package com.ge.predix.mobile.core;

import java.lang.reflect.Field;
import java.net.URL;

public class URLProtocolHandler {
	static private boolean isRegistered;
	
	static void registerSelf(URLStreamProtocolHandlerFactory urlStreamProtocolHandlerFactory) {
		// URL.setURLStreamHandlerFactory throws an Error if a factory is already set, so the flag
		// keeps a second call from reaching it.
		if (!isRegistered) {
			URL.setURLStreamHandlerFactory(urlStreamProtocolHandlerFactory);
			isRegistered = true;
		}
	}
	
	public static void unregisterSelf() throws Exception {
		resetStreamHandlerFactory();
		isRegistered = false;
	}
	
	private static void resetStreamHandlerFactory() throws Exception {
		try {
			// Clears the private static factory field, trying "streamHandlerFactory" and then
			// "factory"; only after this is a new factory accepted.
			getURLPrivateField("streamHandlerFactory", "factory").set(null, null);
		} catch (IllegalAccessException e) {
			throw new Error("Could not access factory field on URL class: {}", e);
		}
        URL.setURLStreamHandlerFactory(null);
	}
	
	private static Field getURLPrivateField(String fieldName, String altFieldName) throws Exception {
		Field privateField;
		try {
			privateField = privateURLFieldForName(fieldName);
		} catch (Exception e) {
			if (altFieldName == null) {
				throw e; 
			}
			privateField = privateURLFieldForName(altFieldName);
		}
		privateField.setAccessible(true);
		return privateField;
	}
	
	private static Field privateURLFieldForName(String name) throws Exception {
		try {
			return URL.class.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
	   		throw new Exception("No such field " + name + " in class URL");
		}
	}
}
