package io.gitee.whulyd.proxy.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitee.whulyd.proxy.http.base.HttpServerBaseTest;
import io.gitee.whulyd.proxy.util.HttpClientUtil;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ConsulAgentStandIn;

class HttpProxyVerticleTest {

    private static final Vertx vertx = Vertx.vertx();

    private static int upstreamPort;

    @BeforeAll
    static void startConsulAndUpstream() throws Exception {
        ConsulAgentStandIn.start(vertx, 8500).toCompletionStage().toCompletableFuture().get();
        upstreamPort = vertx.createHttpServer().requestHandler(req -> {
            if (req.path().equals("/redirect")) {
                // An absolute upstream Location lets the test see the proxy rewrite it;
                // upstreamPort is set before any request can arrive.
                req.response().setStatusCode(302).putHeader("Location", "http://localhost:" + upstreamPort + "/next").end();
            } else {
                // A non-default status and the echoed Host header let the test check that both
                // pass through the proxy.
                req.response().setStatusCode(201).end("host=" + req.getHeader("Host"));
            }
        }).listen(0).toCompletionStage().toCompletableFuture().get().actualPort();
    }

    @AfterAll
    static void closeVertx() throws Exception {
        vertx.close().toCompletionStage().toCompletableFuture().get();
    }

    /**
     * Redirects are not followed so the 302 itself is seen; getResponseCode opens the connection,
     * and only ConnectException is retried, up to 51 tries 100 ms apart.
     */
    static HttpURLConnection get(int port, String path) throws Exception {
        for (int i = 0; ; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setReadTimeout(5000);
            try {
                connection.getResponseCode();
                return connection;
            } catch (ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static String body(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            return out.toString("UTF-8");
        }
    }

    @Test
    void forwardsRewritesRegistersAndSurvivesAResetClient() throws Exception {
        HttpProxyVerticle.launch("order", 19002, "http://localhost:" + upstreamPort);

        HttpURLConnection answer = get(19002, "/hello");
        assertEquals(201, answer.getResponseCode());
        assertEquals("host=localhost:" + upstreamPort, body(answer));
        assertEquals("http://localhost:19002/next", get(19002, "/redirect").getHeaderField("Location"));
        HttpURLConnection byIp = (HttpURLConnection) new URL("http://127.0.0.1:19002/redirect").openConnection();
        byIp.setInstanceFollowRedirects(false);
        // Asking by IP instead of by name expects the rewritten Location to follow the host the
        // client used; getHeaderField sends the request.
        assertEquals("http://127.0.0.1:19002/next", byIp.getHeaderField("Location"));

        JsonObject service = HttpServerBaseTest.awaitServices(s -> s.containsKey("guard-service-order-19002"))
                .getJsonObject("guard-service-order-19002");
        assertEquals("127.0.0.1:19002", service.getJsonObject("Check").getString("TCP"));

        try (Socket socket = new Socket("localhost", 19002)) {
            // Sends half a request, then linger 0 makes close send a reset; the next request after
            // 200 ms must still get through, so the proxy survives the reset client.
            socket.getOutputStream().write("GET /hello HTTP/1.1\r\nHo".getBytes(StandardCharsets.US_ASCII));
            socket.setSoLinger(true, 0);
        }
        Thread.sleep(200);
        assertEquals("host=localhost:" + upstreamPort, body(get(19002, "/again")));

        HttpProxyVerticle.closeProxy(19002);
        // awaitServices waits up to about 5 s for the entry to vanish; if it is still there,
        // assertFalse fails.
        assertFalse(HttpServerBaseTest.awaitServices(s -> !s.containsKey("guard-service-order-19002"))
                .containsKey("guard-service-order-19002"));
    }

    @Test
    void anEmptyDestStartsNoServerAndRegistersNothing() throws Exception {
        HttpProxyVerticle.launch("empty", 19003, "");
        // Waits so that any bind the launch might do has time to happen before the refused connect
        // is checked.
        Thread.sleep(500);
        assertThrows(ConnectException.class, () -> new Socket("localhost", 19003).close());
        assertFalse(HttpServerBaseTest.awaitServices(s -> true).containsKey("guard-service-empty-19003"));
        assertFalse(HttpProxyVerticle.getProxyInfo().containsKey(19003));
    }

    @Test
    void demoRouterAnswersItsRoutes() throws Exception {
        SimpleRouter.launch();
        String index = "";
        // Polls up to 50 times, 100 ms apart, until the demo router answers with non-empty text.
        for (int i = 0; i < 50 && index.isEmpty(); i++) {
            Thread.sleep(100);
            index = HttpClientUtil.getRequestAsString("http://localhost:8080/main/index", null);
        }
        assertEquals("success", index);
        // Expects both path parameters in the reply, the second URL-decoded to <b> and then
        // HTML-escaped.
        assertEquals("用户名：a 密码：&lt;b&gt;", HttpClientUtil.getRequestAsString("http://localhost:8080/main/method/a/%3Cb%3E", null));
        assertEquals("home", HttpClientUtil.getRequestAsString("http://localhost:8080/main/home", null));
    }
}
