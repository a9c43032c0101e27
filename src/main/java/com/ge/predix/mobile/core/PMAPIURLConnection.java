/*
 * Stands in for an HttpURLConnection whose request never goes to the network but is handed to a
 * ServiceRouter as a ServiceSession. Headers and body are collected through the usual
 * request-property setters and the output stream. The first call that needs the response
 * (getInputStream, getResponseCode or getHeaderFields) runs doServiceRequest once. That call
 * builds a URLRequest, routes it and blocks on a one-count latch until the router reports a
 * response or completion, while OPTIONS requests are answered here with CORS headers instead. A
 * failure from that single run is remembered and rethrown on later calls, and disconnect closes
 * the streams and releases the latch.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.enums.HTTPHeader;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.PMAPIResponseDataHandler;
import com.ge.predix.mobile.network.PMAPIResponseHandler;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.network.URLRequest;
import com.ge.predix.mobile.network.URLResponse;
import com.ge.predix.mobile.platform.PredixConstants;
import com.ge.predix.mobile.serviceFoundation.ServiceRouter;
import com.ge.predix.mobile.util.ListUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Extension of the HttpURLConnection class built to route requests through a {@linkplain ServiceRouter}.
 */
class PMAPIURLConnection extends HttpURLConnection {

	/**
	 * Receives the request as a ServiceSession; it is set once, in the constructor.
	 */
	private final ServiceRouter serviceRouter;
	
	/**
	 * May be null; when it also implements PMAPIResponseDataHandler it additionally receives the
	 * raw data chunks.
	 */
	private PMAPIResponseHandler responseHandler;
		
	/**
	 * Starts as an empty URLResponse so accessors such as isInputStreamOpen have an object before
	 * routing; the router's response replaces it in responseReturn and again after processRequest
	 * returns.
	 */
	private URLResponse response;
	/**
	 * Set before routing starts, so a second call neither sends the request again nor waits on the
	 * latch.
	 */
	private boolean connectionStarted = false;
	
	/**
	 * Count of one: whichever comes first of responseReturn, requestComplete or disconnect
	 * releases the waiting doServiceRequest, and later countDown calls have no effect.
	 */
	private final CountDownLatch latch = new CountDownLatch(1);
	/**
	 * Buffers the bytes written through getOutputStream; when it is non-empty its bytes become the
	 * routed request body.
	 */
	private final StringOutputStream outputStream = new StringOutputStream();
	/**
	 * Only disconnect sets this to false; isOutputStreamOpen reports this flag, not the state of
	 * the buffer.
	 */
	private boolean outputStreamOpen = true;
	/**
	 * Fallback copy of the headers set through setRequestProperty and addRequestProperty, holding
	 * only the last value per key; it is created on first use.
	 */
	private Map<String, List<String>> requestProperties;
	/**
	 * Once set, every later doServiceRequest rethrows it, so a failed connection is never re-sent.
	 */
	private Exception rememberedException = null;

	/**
	 * Constructs a new {@linkplain PMAPIURLConnection} using the given router.
	 * 
	 * @param url The url endpoint for this call.
	 * @param registeredServiceRouter The {@linkplain ServiceRouter} which will handle routing this call.
	 */
	public PMAPIURLConnection(URL url, ServiceRouter registeredServiceRouter) {
		// No callback; results are read only through this connection's own accessors.
		this(url, registeredServiceRouter, null);
	}
	
	/**
	 * Constructs a new {@linkplain PMAPIURLConnection} using the given router.
	 * 
	 * @param url The url endpoint for this call.
	 * @param registeredServiceRouter The {@linkplain ServiceRouter} which will handle routing this call.
	 * @param responseHandler An optional responseHandler to receive a callback when this service request completes.
	 */
	public PMAPIURLConnection(URL url, ServiceRouter registeredServiceRouter, PMAPIResponseHandler responseHandler) {
		super(url);
		this.response = new URLResponse();
		this.serviceRouter = registeredServiceRouter;
		this.responseHandler = responseHandler;
	}
	
	/**
	 * Do nothing.  Request execution is deferred until the response is requested.
	 */
	@Override
	public void connect() throws IOException {
		//Do nothing here.  The complete request does not exist until the response is requested.
	}

	/**
	 * Reading the header fields runs the routed request first; with no Content-Type entry, or an
	 * empty one, the result falls back to "text/plain".
	 */
	@Override
	public String getContentType() {
		Map<String, List<String>> headers = this.getHeaderFields();
		List<String> contentTypeHeaders = headers.get(HTTPHeader.ContentType.getValue());
		if(contentTypeHeaders != null && contentTypeHeaders.size() > 0){
			return contentTypeHeaders.get(0);
		}
		return "text/plain";
	}

	/**
	 * The value returned by super.getContent is discarded; a body that fails to parse as JSON is
	 * returned raw, because any exception from bodyAsJson is swallowed.
	 */
	@Override
	public Object getContent() throws IOException{
		super.getContent();
		try {
			return this.response.bodyAsJson();
		} catch(Exception ignore){}
		
		return this.response.body();
	}

	/**
	 * Runs the routed request at most once and then exposes the stored response's body.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		this.doServiceRequest();
		return this.response.bodyInputStream();
	}

	/**
	 * Execute the request once by routing it through the {@linkplain ServiceRouter}.
	 * 
	 * @throws IOException Thrown if logic fails in transit.
	 */
	private synchronized void doServiceRequest() throws IOException {
		// Checked before connectionStarted so a failed first run keeps failing the same way; a
		// non-IO failure comes back wrapped in a new RuntimeException.
		if(this.rememberedException != null){
			if(this.rememberedException instanceof IOException) throw (IOException) this.rememberedException;
			throw new RuntimeException(this.rememberedException);
		}
		// Because the method is synchronized, a concurrent second caller waits until the first run
		// finishes and then returns here.
		if(this.connectionStarted){
			return;
		}
		this.connectionStarted = true;
		try {
			this.connect();
			// A preflight is answered locally, so the router is never called and the latch is not
			// waited on.
			if(RequestMethod.fromString(this.getRequestMethod()) == RequestMethod.OPTIONS){
				handleCORSRequest();
				return;
			}
			try {
				this.sendRequestToRouter();
				// If the router already responded during processRequest the count is zero and this
				// returns at once; otherwise it waits for a session callback or for disconnect.
				this.latch.await();
			} catch (InterruptedException interrupted) {
				// The response is not complete: the caller keeps its interrupt and gets an error.
				PredixSDKLogger.error(this, "Interrupted while waiting for the routed response.", interrupted);
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting for the routed response");
			} 
		} catch (IOException e) {
			this.rememberedException = e;
			throw e;
		} catch (RuntimeException e){
			this.rememberedException = e;
			throw e;
		}
	}
	
	private void sendRequestToRouter() throws MalformedURLException {
		// The string only tests whether anything was written; the raw buffer bytes are what is
		// sent, and null means no body.
		String requestBody = this.getRequestBody();
		// Enum valueOf needs the method name to match a RequestMethod constant exactly, otherwise
		// it throws IllegalArgumentException, which doServiceRequest remembers.
		URLRequest request = new URLRequest(this.getURL(), RequestMethod.valueOf(this.getRequestMethod()), this.getRequestHeaders(), requestBody == null ? null : this.outputStream.toByteArray());
		
		// Bridges the router's callbacks to the optional responseHandler and releases the waiting
		// caller.
		ServiceSession serviceSession = new ServiceSession(request, this.response, new PMAPIResponseDataHandler(){

			@Override
			public void dataReturn(byte[] data) {
				if(PMAPIURLConnection.this.responseHandler instanceof PMAPIResponseDataHandler){
					((PMAPIResponseDataHandler)PMAPIURLConnection.this.responseHandler).dataReturn(data);
				}
			}

			@Override
			public void responseReturn(URLResponse response) {
				// The handler is told first, and the response is stored before the latch is
				// released so the waiting thread reads the new response.
				if(PMAPIURLConnection.this.responseHandler != null){
					PMAPIURLConnection.this.responseHandler.responseReturn(response);
				}
				
				//Keep the returned response as this connection's response.
				PMAPIURLConnection.this.response = response;
				PMAPIURLConnection.this.latch.countDown();
			}

			@Override
			public void requestComplete(URLResponse response) {
				// Also releases the latch, covering routes that finish without calling
				// responseReturn; here the release comes before the handler is told.
				PMAPIURLConnection.this.latch.countDown();
				if(PMAPIURLConnection.this.responseHandler != null){
					PMAPIURLConnection.this.responseHandler.requestComplete(response);
				}
			}
		});
		
		PredixSDKLogger.debug(this, "opening connection for request: " + serviceSession.request().url());
		try {
			//Call the router to process and route the request.
			this.serviceRouter.processRequest(serviceSession);
		} catch(Throwable e){
			//Dump the error and return a server error (500) as if the request was routed.
			PredixSDKLogger.error(this, "Error sending request to router!", e);
			// The session is given a 500 status whose body is the error's localized message, so
			// callers see a response rather than an exception.
			serviceSession.respondWithStatusCodeAndBody(PredixConstants.HTTP.SERVER_ERROR, e.getLocalizedMessage());
		} finally {
			//Ensure service session response is the response returned from the routing.
			this.response = serviceSession.response();
		}
	}
	
	/**
	 * Adds the preflight CORS headers without the expose-headers entry, closes the response, and
	 * then calls responseReturn and requestComplete in that order.
	 */
	private void handleCORSRequest() {
		Map<String, List<String>> headers = CORSResponseHeaders();
		headers.remove("Access-Control-Expose-Headers");
		this.response.addHeaders(headers);
		this.response.close();
		
		if(this.responseHandler != null){
			this.responseHandler.responseReturn(this.response);
			this.responseHandler.requestComplete(this.response);
		}
	}
	
	/**
	 * Return the {@linkplain URLResponse} model object being populated by the contents of this {@linkplain PMAPIURLConnection}'s request.
	 * 
	 * @return {@linkplain URLResponse}
	 */
	URLResponse response() {
		return this.response;
	}
	
	private String getURLString() {
		return this.urlToString(this.getURL());
	}
	
	/**
	 * Returns null for a null URL; a string that fails to decode is logged and returned unchanged,
	 * while for example "a%20b+c" decodes to "a b c".
	 */
	private String urlToString(final URL url) {
		if (url == null) {
			return null;
		}else{
			String urlString = url.toString();
			
			try{
				urlString = URLDecoder.decode(urlString, "UTF-8");
			}catch(Exception e){
				PredixSDKLogger.warning(this, "could not remove escape characters from the URL", e);
			}
			
			return urlString;
		}
	}
	
	/**
	 * Counting down releases a thread blocked in doServiceRequest, which then continues with
	 * whatever response is current; errors from closing the buffer are ignored.
	 */
	@Override
	public void disconnect() {
		if(this.response != null){
			this.response.close();
		}
		try {
			this.outputStreamOpen = false;
			this.outputStream.close();
		} catch (IOException e) {}
		this.latch.countDown();
	}
	
	/**
	 * Reflects whichever response object is current, which changes when the router replaces it.
	 */
	public boolean isInputStreamOpen() {
		//If opened and not closed.
		return this.response.isOpen();
	}
	
	public boolean isOutputStreamOpen() {
		return this.outputStreamOpen;
	}
	
	@Override
	public boolean usingProxy() {
		// No network connection is made, so no proxy is involved.
		return false;
	}
	
	/**
	 * Taken from getRequestProperties, so superclass values win over the internal fallback map.
	 */
	private Map<String, List<String>> getRequestHeaders(){
		return this.getRequestProperties();
	}

	/**
	 * getInputStream rethrows any remembered failure; -1 is returned only when no response object
	 * is present.
	 */
	@Override
	public int getResponseCode() throws IOException {
		this.getInputStream();
		return this.response != null ? this.response.statusCode() : -1;
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		//Ensure the request completes before attempting to return response headers
		try {
			// Unlike getResponseCode, a failure here is only logged, and the headers of whatever
			// response is present are still merged.
			this.doServiceRequest();
		} catch (IOException e) {
			PredixSDKLogger.error(this, "An IOException was received trying to execute the request to retrieve the response headers from the server", e);
		}
		
		// The merge order sets precedence: the superclass fields first, then the response headers,
		// then the CORS headers each overwrite entries with the same key.
		Map<String, List<String>> headers = new LinkedHashMap<>(super.getHeaderFields());
		headers.putAll(this.response.getHeaders());
		
		// OPTIONS requests already got their CORS headers in handleCORSRequest.
		if(RequestMethod.fromString(this.getRequestMethod()) != RequestMethod.OPTIONS) {
			headers.putAll(this.CORSResponseHeaders());
		}
		
		return Collections.unmodifiableMap(headers);
	}
	
	/**
	 * Echoes the request's Origin values, or "*" without one. The allowed headers are the
	 * preflight's Access-Control-Request-Headers values for OPTIONS, or every request header name
	 * otherwise, plus every response header name. For example, a GET carrying Origin and Accept
	 * whose response has Content-Type allows and exposes those three names, in HashSet order.
	 */
	private Map<String, List<String>> CORSResponseHeaders() {
		List<String> origin = this.getRequestHeaders().get("Origin");
		if(origin == null){
			origin = Collections.singletonList("*");
		}
		Set<String> accessControlAllowHeaders = new HashSet<>();
		if(RequestMethod.fromString(this.getRequestMethod()) == RequestMethod.OPTIONS) {
			List<String> accessControlRequestHeaders = this.getRequestHeaders().get("Access-Control-Request-Headers");
			if(accessControlRequestHeaders != null){
				accessControlAllowHeaders.addAll(accessControlRequestHeaders);
			}
		} else {
			accessControlAllowHeaders.addAll(this.getRequestHeaders().keySet());
		}
		accessControlAllowHeaders.addAll(this.response.getHeaders().keySet());
		
		Map<String, List<String>> headers = new HashMap<>();
		headers.put("Access-Control-Allow-Origin", origin);
		headers.put("Access-Control-Allow-Credentials", Collections.singletonList("true"));
		headers.put("Access-Control-Allow-Methods", Collections.singletonList("GET,POST,HEAD,PUT,PATCH,DELETE"));
		headers.put("Access-Control-Allow-Headers", new ArrayList<>(accessControlAllowHeaders));
		headers.put("Access-Control-Expose-Headers", new ArrayList<>(accessControlAllowHeaders));
		return headers;
	}

	/**
	 * Indexes the insertion order of the merged header map, which runs the request first; an index
	 * at or beyond the map's size gives null.
	 */
	@Override
	public String getHeaderFieldKey(int n) {
		Map<String, List<String>> headers = this.getHeaderFields();
		
		if(headers == null || headers.size() <= n){
			return null;
		}
		
		Object key = headers.keySet().toArray()[n];
		return (key instanceof String) ? (String) key : null;
	}
		
	@Override
	public void setRequestProperty(String key, String value){
		// Written to both stores so the value is still found through the fallback map when the
		// superclass returns no properties.
		super.setRequestProperty(key, value);
		this.setInternalRequestProperty(key, value);
	}
	
	@Override
	public Map<String, List<String>> getRequestProperties() {
		// Superclass properties are used when non-empty, then the internal map, and otherwise an
		// immutable empty map.
		Map<String, List<String>> originalProperties = super.getRequestProperties();
		if(originalProperties != null && !originalProperties.isEmpty()){
			return originalProperties;
		}
		if(this.requestProperties != null){
			return this.requestProperties;
		}
		return Collections.emptyMap();
	}
	
	@Override
	public String getRequestProperty(String key){
		// The superclass value comes first; otherwise the fallback list is joined through ListUtil
		// with a comma delimiter.
		String property = this.getParentRequestProperty(key);
		if(property != null){
			return property;
		}
		return ListUtil.separateListByDelimiter(this.getRequestProperties().get(key), ",");
	}
	
	/**
	 * Reads only the superclass store, skipping the fallback map.
	 */
	String getParentRequestProperty(String key){
		return super.getRequestProperty(key);
	}
	
	@Override
	public void addRequestProperty(String key, String value){
		// The superclass appends values, but the fallback map keeps only the latest: adding
		// "Accept" as "a" and then "b" leaves both in the superclass but only "b" internally.
		this.addParentRequestProperty(key, value);
		this.setInternalRequestProperty(key, value);
	}
	
	/**
	 * Appends to the superclass store only, leaving the fallback map unchanged.
	 */
	void addParentRequestProperty(String key, String value){
		super.addRequestProperty(key, value);
	}
	
	/**
	 * A null key is rejected; each key maps to a one-element list holding the most recent value.
	 */
	private void setInternalRequestProperty(String key, String value){
		if(key == null){
			throw new NullPointerException("The request property key can not be null");
		}
		if(this.requestProperties == null){
			this.requestProperties = new HashMap<>();
		}
		this.requestProperties.put(key, Collections.singletonList(value));
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// The same buffer is returned on every call, and neither doOutput nor the open flag is
		// checked.
		return this.outputStream;
	}
	
	/**
	 * Returning null when nothing was written makes the request go out without a body.
	 */
	private String getRequestBody() {
		if(this.outputStream.length() != 0){
			return this.outputStream.getOutput();
		}
		
		return null;
	}
	
	ServiceRouter getServiceRouter() {
		return this.serviceRouter;
	}
}
