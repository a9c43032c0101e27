package com.ge.predix.mobile.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class URLConnectionUtil {

	/**
	 * Reads the whole body of the connection's response as UTF-8 text.
	 */
	public static String connectionResponseToString(HttpURLConnection connection) throws IOException {
		// getInputStream throws IOException for an error status, so no error body is read here.
		InputStream inputStream = connection.getInputStream();
		try {
			return new StreamUtils().asString(inputStream, StandardCharsets.UTF_8);
		} finally {
			// Closed even when reading fails.
			inputStream.close();
		}
	}
}
