/*
 * Tests the in-process service router as reached through ordinary URL connections. A static
 * ServiceRouterImpl is installed once, through the module's factory, as the URL handler, after
 * which requests to host pmapi are routed to annotated service classes and answered with HTTP
 * statuses. Requests to other hosts go out to the network. The router is shared across tests, so
 * services registered or modes set by one test are seen by later ones; secure mode is switched
 * back off in a finally block for that reason.
 */
package com.ge.predix.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.predix.mobile.annotations.PathVariable;
import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.logging.DefaultLogger;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.network.URLQueryParser;
import com.ge.predix.mobile.network.URLResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import dagger.ObjectGraph;

public class ServiceRouterTransportTest {

    // A JVM takes one URL handler factory, so this router serves every test here.
    private static final ServiceRouterImpl router = new ServiceRouterImpl();

    @BeforeClass
    public static void installHandlers() {
        // LogService answers /log and CDBService answers /cdb; both are in place before any test
        // sends a request.
        router.registerService(LogService.class);
        router.registerService(CDBService.class);
        // From here on, openConnection for pmapi and for other hosts both go through the factory
        // built around the router.
        URLProtocolHandler.registerSelf(new MobileManagerModule().providesURLStreamProtocolHandlerFactory(router));
    }

    private static HttpURLConnection call(String method, String path) throws IOException {
        // pmapi is the host the router serves; the path may carry a query string.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://pmapi" + path).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void goodCallReachesServiceWithQueryParameters() throws IOException {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The logger writes into memory so the test can see what LogService logged; it is reset to
        // null in finally so the capture ends with this test.
        PredixSDKLogger.setLogger(new DefaultLogger(new PrintStream(log, true)));
        try {
            // %20 must be decoded to a space before the service logs the message.
            HttpURLConnection connection = call("PUT", "/log?log=routed%20message&level=error");
            // A routed PUT to /log answers 201 with an empty body.
            assertEquals(201, connection.getResponseCode());
            assertEquals("", body(connection));
        } finally {
            PredixSDKLogger.setLogger(null);
        }
        assertTrue(log.toString().contains("routed message"));
    }

    @Test
    public void interruptedCallerGetsAnErrorAndKeepsItsInterrupt() throws IOException {
        HttpURLConnection connection = call("GET", "/version");
        // With the flag set before the wait, getResponseCode must throw InterruptedIOException
        // rather than return, and must leave the interrupt flag set.
        Thread.currentThread().interrupt();
        try {
            connection.getResponseCode();
            fail("an interrupted wait was answered as if the request had finished");
        } catch (InterruptedIOException expected) {
        } finally {
            // Thread.interrupted() both checks and clears the flag, so the thread is not left
            // interrupted for later tests.
            assertTrue(Thread.interrupted());
        }
    }

    @Test
    public void encodedAmpersandStaysInItsQueryValue() throws IOException {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PredixSDKLogger.setLogger(new DefaultLogger(new PrintStream(log, true)));
        try {
            // The query has to be split at its real & separators before %26 is decoded; only then
            // does log hold fish&chips while level stays error.
            assertEquals(201, call("PUT", "/log?log=fish%26chips&level=error").getResponseCode());
        } finally {
            PredixSDKLogger.setLogger(null);
        }
        assertTrue(log.toString(), log.toString().contains("fish&chips"));
    }

    @Test
    public void queryParserKeepsThePort() throws Exception {
        String url = "https://localhost:8443/oauth/authorize?client_id=app";
        // The parsed URL must round-trip unchanged, including the :8443 port.
        assertEquals(url, new URLQueryParser(new URL(url)).url().toString());
    }

    @Test
    public void newResponseCarriesItsStatusLine() {
        // As in HttpURLConnection header maps, the status line sits under the null key.
        assertEquals(Collections.singletonList("HTTP/1.1 200 OK"), new URLResponse().getHeaders().get(null));
    }

    @Test
    public void pathVariableReachesService() throws IOException {
        // otherdb is bound from the path, and the 404 with "Database not found" comes from
        // CDBService looking up that database, showing the variable reached it.
        HttpURLConnection connection = call("GET", "/cdb/otherdb/doc1");
        assertEquals(404, connection.getResponseCode());
        assertEquals("Database not found", body(connection));
    }

    /**
     * Mapped on two segments, so routing has to match multi/part as one prefix before applying
     * /items/{id}.
     */
    @RequestMapping("multi/part")
    public static class MultiSegmentService {
        @RequestMapping(value = "/items/{id}", method = RequestMethod.GET)
        public void item(ServiceSession serviceSession, @PathVariable String id) {
            serviceSession.respondWithStatusCodeAndBody(200, id);
        }
    }

    @Test
    public void serviceMappedOnSeveralSegmentsReachesItsMethod() throws IOException {
        // Registered on the shared router, so it stays registered for any later test.
        router.registerService(MultiSegmentService.class);
        HttpURLConnection connection = call("GET", "/multi/part/items/7");
        assertEquals(200, connection.getResponseCode());
        assertEquals("7", body(connection));
    }

    @Test
    public void routingErrorsAnswerTheirStatus() throws IOException {
        // An unknown service gives 404, GET on /log, which is mapped for PUT, gives 405, and a PUT
        // without the log parameter gives 400.
        assertEquals(404, call("GET", "/nosuchservice/x").getResponseCode());
        assertEquals(405, call("GET", "/log").getResponseCode());
        assertEquals(400, call("PUT", "/log?level=error").getResponseCode());
        // In secure mode the cdb request is refused with 403, while /log still answers 201.
        router.setSecureMode(true);
        try {
            assertEquals(403, call("GET", "/cdb/otherdb/doc1").getResponseCode());
            assertEquals(201, call("PUT", "/log?log=secure&level=error").getResponseCode());
        } finally {
            router.setSecureMode(false);
        }
    }

    @Test
    public void otherHostsGoToTheNetworkWithDefaultCookies() throws Exception {
        // Port 0 lets the system choose a free port. The handler echoes back the Cookie header it
        // received and sets back=2.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer = ("cookie " + exchange.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Set-Cookie", "back=2");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
        // The previous default is kept so the finally block can put it back.
        CookieHandler previous = CookieHandler.getDefault();
        CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote";
        HttpCookie sent = new HttpCookie("sent", "1");
        // Path / and version 0 make the cookie match /remote and go out as a plain name=value
        // pair, giving the body "cookie sent=1".
        sent.setPath("/");
        sent.setVersion(0);
        cookies.getCookieStore().add(new URI(address), sent);
        CookieHandler.setDefault(cookies);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Even for a host other than pmapi, the connection comes from the installed factory,
            // as its facade.
            assertTrue(connection instanceof HttpURLConnectionFacade);
            assertEquals(200, connection.getResponseCode());
            assertEquals("cookie sent=1", body(connection));
            // The Set-Cookie from the response must be stored in the default cookie manager.
            assertTrue(cookies.getCookieStore().getCookies().toString().contains("back=2"));
        } finally {
            CookieHandler.setDefault(previous);
            // stop(0) shuts the server down without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void factoryTakesInjectedServicesFromTheGraphAndBuildsOthersAnew() throws Exception {
        ServicesModule servicesModule = new ServicesModule();
        ObjectGraph graph = ObjectGraph.create(servicesModule);
        // The module gets the graph it lives in, which the test later expects to see as
        // provided.graph.
        servicesModule.setObjectGraph(graph);
        DaggerServiceProvider provider = new DaggerServiceProvider();
        graph.inject(provider);
        ServiceFactory factory = new ServiceFactory();
        factory.addServiceProvider(provider);

        // DaggerServiceProvider is in the module's injects, so it comes injected from the graph.
        DaggerServiceProvider provided = (DaggerServiceProvider) factory.createServiceForClass(DaggerServiceProvider.class);
        assertNotNull(provided.module);
        assertSame(graph, provided.graph);
        // LogService is not, so its constructor makes a new one per request.
        Object log = factory.createServiceForClass(LogService.class);
        assertTrue(log instanceof LogService);
        assertNotSame(log, factory.createServiceForClass(LogService.class));
    }
}
