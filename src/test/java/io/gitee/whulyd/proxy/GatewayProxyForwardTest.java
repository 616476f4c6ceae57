/*
 * Checks GatewayProxy's TCP forwarding end to end: a Vert.x HTTP server on a free port is the
 * target, and a raw socket sends a request through listen port 19001 and reads the reply until the
 * stream ends. It also checks that a forward whose target refuses connections closes the client's
 * socket, and that closing the listen port drops its link and stops accepting connections. The
 * shared Vertx is closed once all tests have run.
 */
package io.gitee.whulyd.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.Vertx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class GatewayProxyForwardTest {

    private static final int LISTEN_PORT = 19001;

    private static final Vertx vertx = Vertx.vertx();

    @AfterAll
    static void closeVertx() {
        vertx.close();
    }

    /**
     * Tries up to 51 times, 100 ms apart (about 5 s), because the listen port may not be bound yet
     * when launch returns; the 51st ConnectException is rethrown.
     */
    static Socket connect() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("localhost", LISTEN_PORT);
            } catch (ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    void forwardsARequestSentAtOnceAndClosesAfterTheTarget() throws Exception {
        // listen(0) lets the OS pick a free port, and the blocking get waits until it is bound.
        int targetPort = vertx.createHttpServer().requestHandler(req -> req.response().end("forwarded"))
                .listen(0).toCompletionStage().toCompletableFuture().get().actualPort();
        // The test expects launch to return the listen port, and a second launch on the same port
        // to leave a link that points at targetPort.
        assertEquals(LISTEN_PORT, GatewayProxy.launch(LISTEN_PORT, "localhost", 1));
        assertEquals(LISTEN_PORT, GatewayProxy.launch(LISTEN_PORT, "localhost", targetPort));
        assertTrue(GatewayProxy.listLinks().stream()
                .anyMatch(link -> link.getListenPort() == LISTEN_PORT && link.getClientPort() == targetPort));

        try (Socket socket = connect()) {
            socket.setSoTimeout(5000);
            // HTTP/1.0 without keep-alive makes the target close after answering, so the read loop
            // below ends only if the proxy then closes the client side too.
            socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                reply.write(b);
            }
            String text = reply.toString("US-ASCII");
            assertTrue(text.startsWith("HTTP/1.0 200"), text);
            assertTrue(text.endsWith("forwarded"), text);
        }

        // Port 0 lets the OS pick one, and the test expects launch to return that bound port;
        // nothing is expected to listen on localhost:1.
        int unreachableForward = GatewayProxy.launch(0, "localhost", 1);
        try (Socket socket = new Socket("localhost", unreachableForward)) {
            socket.setSoTimeout(5000);
            // An immediate -1 means the proxy closed the client once the target connect failed; a
            // hang would end in a timeout exception instead.
            assertEquals(-1, socket.getInputStream().read());
        }
        GatewayProxy.close(0);

        GatewayProxy.close(LISTEN_PORT);
        assertEquals(0, GatewayProxy.listLinks().stream().filter(link -> link.getListenPort() == LISTEN_PORT).count());
        // Passes once any of the 50 connects, about 5 s in all, is refused; if every one succeeds,
        // nothing is thrown and the test fails.
        assertThrows(IOException.class, () -> {
            for (int i = 0; i < 50; i++) {
                new Socket("localhost", LISTEN_PORT).close();
                Thread.sleep(100);
            }
        });
    }
}
