/*
 * Maps lowercased URL schemes to allocators and hands their stream handlers to java.net.URL; the
 * can-handle methods let callers test a URL string, URI or scheme against the same map.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.exceptions.AlreadyInitializedException;

import java.net.URI;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

class URLStreamProtocolHandlerFactory implements URLStreamHandlerFactory {
	private final Map<String, URLSchemeAllocator> registeredProtocols = new HashMap<String, URLSchemeAllocator>();
    
    void registerScheme(String scheme, URLSchemeAllocator allocator) {
    	if (scheme == null) {
    		return;
    	}
    	
    	// Matching is case-insensitive, so registering "Foo" after "foo" throws instead of
    	// replacing the allocator.
    	if (canHandleScheme(scheme)) {
    		throw new AlreadyInitializedException("Scheme: " + scheme + " is already registered");
    	}
    	
    	// With no allocator, every handler for this scheme is a new BasicStreamHandler.
    	if (allocator == null) {
    		allocator = new URLSchemeAllocator() {
				@Override
				public SDKStreamHandler createStreamHandler() {
					return new BasicStreamHandler();
				}
    		};
    	}
    	
    	registeredProtocols.put(scheme.toLowerCase(), allocator);
    }
    
    void registerScheme(String scheme) {
    	registerScheme(scheme, null);
    }
    
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
    	if (protocol == null) {
    		return null;
    	}
    	protocol = protocol.toLowerCase();
    	URLSchemeAllocator schemeAllocator = registeredProtocols.get(protocol);
    	// Null tells java.net.URL that this factory does not serve the protocol, so other handlers
    	// are looked up.
    	if (schemeAllocator == null) {
    		return null;
    	}
    	return schemeAllocator.createStreamHandler();
    }
    
    boolean canHandleURL(String urlString) {
    	if (urlString == null) {
    		return false;
    	}
    	try {
    		// An unparseable string yields false rather than an exception.
    		return canHandleURI(new URI(urlString));
    	} catch (Exception ignore) {
    		return false;
    	}
    }
    
    boolean canHandleURI(URI uri) {
    	if (uri == null) {
    		return  false; 
    	}
    	try {
			// A relative URI has a null scheme, which canHandleScheme maps to false.
			return canHandleScheme(uri.getScheme());
		} catch (Exception ignore) {
			return false;
		}
    }
    
    boolean canHandleScheme(String scheme) {
    	return scheme == null ? false : registeredProtocols.containsKey(scheme.toLowerCase());
    }
}
