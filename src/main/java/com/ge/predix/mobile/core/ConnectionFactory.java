/*
 * Opens URL connections from strings or URL objects, and casts them to HttpURLConnection where
 * asked. It also builds the session-check connection from the configured server endpoint plus the
 * authorization check path.
 */
package com.ge.predix.mobile.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ConnectionFactory {
	public HttpURLConnection createHttpUrlConnection(final String url) throws IOException{
		// A URL whose scheme does not yield an HTTP connection makes this cast throw
		// ClassCastException.
		return (HttpURLConnection) this.createUrlConnection(url);
	}
	
	public HttpURLConnection createHttpUrlConnection(final URL url) throws IOException{
		return (HttpURLConnection) url.openConnection();
	}
	
	public URLConnection createUrlConnection(final String url) throws IOException{
		return (new URL(url)).openConnection();
	}
	
	public HttpURLConnection createHttpUrlConnectionForSessionActiveService() throws IOException{
		// The path is appended directly to the endpoint with no separator added.
		return this.createHttpUrlConnection(PredixMobileConfiguration.getServerEndpoint() + PredixMobileConfiguration.authorizationCheckURLPath);
	}
	
	public URLConnection createUrlConnectionForSessionActiveService() throws IOException{
		return this.createUrlConnection(PredixMobileConfiguration.getServerEndpoint() + PredixMobileConfiguration.authorizationCheckURLPath);
	}

}
