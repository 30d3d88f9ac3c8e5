/*
 * Tests how renderer.javaHTTPConnection fetches and posts over HTTP, against a real HttpServer on
 * the loopback address that is created fresh before each test. A request finishes on another
 * thread, so results are read as engine lines with awaitEngineLines rather than from the return
 * value, which only says whether the request was taken. The server's handler threads share the
 * latch, the posted body and its type with the test thread. The order of setup matters: serve()
 * starts the server and then drains the lines left from launch, and stop() releases any held
 * request before the server goes down.
 */
package com.dratetec.poolninjafree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.okhttp.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Requests to a server on the loopback address: /size/N answers N bytes, /hold waits, /post keeps
 * what it got, /accepted answers 202.
 */
public class DDHttpConnectionTest extends GameTest {
    /**
     * A count of one means a single countDown, from a test or from stop(), frees every /hold
     * handler waiting at once.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    private HttpServer server;
    private String url;
    /**
     * Volatile because the server's executor thread writes these and the test thread reads them
     * after the engine line arrives.
     */
    private volatile byte[] posted;
    private volatile String postedType;

    static {
        // Android's own HTTP stack, which sends the Content-Length that the app sets.
        URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new HttpHandler() : null);
    }

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so eight blocked /hold handlers cannot
        // hold up a later /size request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            // substring(6) skips "/size/", so "/size/300" answers 300 bytes.
            if (path.startsWith("/size/")) body = bytes(Integer.parseInt(path.substring(6)));
            if (path.equals("/post")) {
                posted = exchange.getRequestBody().readAllBytes();
                postedType = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type");
            }
            if (path.equals("/hold")) {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // A length of -1 tells HttpExchange there is no body, so /post and /hold answer 200
            // empty and /accepted answers 202 empty.
            exchange.sendResponseHeaders(path.equals("/accepted") ? 202 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Clears the lines from launch so that each test sees only its own.
        engineLines();
    }

    @After
    public void stop() {
        // Counting down before stop(0) lets handlers still blocked in /hold return instead of
        // waiting forever.
        held.countDown();
        server.stop(0);
    }

    @Test
    public void getsABodyLongerThanOneReadChunkForTheEngine() throws Exception {
        // The expected line lists all 300 byte values and then 300, so a dropped or repeated chunk
        // of the body fails the match.
        assertTrue(renderer.javaHTTPConnection(7, 1, url + "/size/300", null));
        assertEquals(List.of(success(7, 1, bytes(300))), awaitEngineLines("nativeHttpConnection", 1));
    }

    @Test
    public void getsABodyOfExactlyOneReadChunkWhole() throws Exception {
        renderer.javaHTTPConnection(7, 1, url + "/size/128", null);
        assertEquals(List.of(success(7, 1, bytes(128))), awaitEngineLines("nativeHttpConnection", 1));
    }

    @Test
    public void postsDataAsAMultipartBody() throws Exception {
        renderer.javaHTTPConnection(7, 1, url + "/post", new byte[] {'l', 'o', 'g'});
        // The trailing 0 is the length of the empty answer body.
        assertEquals(List.of("nativeHttpConnectionSuccess 7 1 0"), awaitEngineLines("nativeHttpConnection", 1));
        String boundary = "---------------------------14737809831466499882746641449";
        assertEquals("POST multipart/form-data; boundary=" + boundary, postedType);
        // The body must begin with CRLF before the first boundary and end with the closing
        // boundary plus "--" and CRLF, byte for byte.
        assertArrayEquals(("\r\n--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"log\"; filename=\"log\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nlog\r\n--" + boundary + "--\r\n").getBytes(), posted);
    }

    @Test
    public void failsOnAnotherStatusOrARefusedConnection() throws Exception {
        int closedPort;
        // Binding and then closing the socket leaves a port that, with nothing listening, refuses
        // the connection.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        renderer.javaHTTPConnection(7, 1, url + "/accepted", null);
        renderer.javaHTTPConnection(7, 2, "http://127.0.0.1:" + closedPort + "/size/5", null);
        List<String> failures = awaitEngineLines("nativeHttpConnection", 2);
        // containsAll rather than equals, because the two requests fail on separate threads in
        // either order.
        assertTrue(failures.containsAll(List.of("nativeHttpConnectionFailure 7 1", "nativeHttpConnectionFailure 7 2")));
    }

    @Test
    public void refusesANinthRequestAtOnceAndFreesFinishedSlots() throws Exception {
        // Each /hold request stays open on the server, so all eight remain in flight.
        for (int id = 1; id <= 8; id++) assertTrue(renderer.javaHTTPConnection(7, id, url + "/hold", null));
        assertFalse(renderer.javaHTTPConnection(7, 9, url + "/size/5", null));
        // The ninth is refused synchronously: its failure line is already printed, so
        // engineLines() needs no waiting.
        assertEquals(List.of("nativeHttpConnectionFailure 7 9"), engineLines());
        held.countDown();
        // Waiting for all eight successes makes sure their slots are free before request 10.
        awaitEngineLines("nativeHttpConnectionSuccess", 8);
        assertTrue(renderer.javaHTTPConnection(7, 10, url + "/size/5", null));
        assertEquals(List.of(success(7, 10, bytes(5))), awaitEngineLines("nativeHttpConnection", 1));
    }

    private static byte[] bytes(int size) {
        byte[] body = new byte[size];
        // Cycles through 'a' to 'z', so values run 97 to 122; for example, index 27 holds 'b'.
        for (int i = 0; i < size; i++) body[i] = (byte) ('a' + i % 26);
        return body;
    }

    /** The engine stand-in's line for a body: the ids, each byte's value, then the length. */
    private static String success(int classId, int connectionId, byte[] body) {
        // For example, success(7, 1, {97, 98}) gives "nativeHttpConnectionSuccess 7 1 97 98 2".
        StringBuilder line = new StringBuilder("nativeHttpConnectionSuccess " + classId + " " + connectionId);
        for (byte b : body) line.append(' ').append(b);
        return line.append(' ').append(body.length).toString();
    }
}
