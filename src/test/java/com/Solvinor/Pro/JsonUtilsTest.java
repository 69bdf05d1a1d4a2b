/*
 * Checks the two HTTP helpers of JsonUtils on the plain JVM. The GET test reads categories from
 * the catalogue server, then sends a query that matches nothing, then repeats the first query
 * after the server has stopped. The POST test runs a loopback HttpServer that echoes the request's
 * Content-Type and body, so one comparison checks both.
 */
package com.Solvinor.Pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.Solvinor.netutil.JsonUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import standin.CatalogueServer;

/** The HTTP helpers: the body on 200, null otherwise. Plain JVM: JsonUtils uses only java.net. */
public class JsonUtilsTest {
    @Test
    public void getJsonStringGivesTheBodyOn200AndNullOtherwise() throws Exception {
        CatalogueServer server = Harness.serve("{'series':[{'id':7,'name':'Crime'}]}");
        String address = server.address();
        // The server replies with its own field names, so the catalogue's name arrives as nm.
        assertEquals("[{\"id\":7,\"nm\":\"Crime\"}]", JsonUtils.getJsonString(address + "/android/serie?action=categories&pid=0"));
        assertNull(JsonUtils.getJsonString(address + "/android/serie?action=categories&pid=8"));
        server.stop();
        // Once the server is gone the connection fails, and the helper still returns null instead
        // of throwing.
        assertNull(JsonUtils.getJsonString(address + "/android/serie?action=categories&pid=0"));
    }

    @Test
    public void postJsonStringSendsItsFormBodyAndGivesTheReply() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String reply = exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(body, StandardCharsets.UTF_8);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        echo.start();
        try {
            // The body is already percent-encoded and must arrive unchanged, with the form content
            // type set by the helper.
            assertEquals("application/x-www-form-urlencoded code=12&name=%C3%A9",
                    JsonUtils.postJsonString("http://127.0.0.1:" + echo.getAddress().getPort() + "/post", "code=12&name=%C3%A9"));
        } finally {
            // Stopping with no delay inside finally frees the port even when the assertion fails.
            echo.stop(0);
        }
    }
}
