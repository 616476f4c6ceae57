package io.gitee.whulyd.proxy.http.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.gitee.whulyd.proxy.model.ReactiveHttpServer;
import io.gitee.whulyd.proxy.model.TcpHealthCheckOptions;
import io.gitee.whulyd.proxy.util.HttpClientUtil;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ConsulAgentStandIn;
import standin.GatewayStandIn;

public class HttpServerBaseTest {

    private static final Vertx vertx = Vertx.vertx();

    @BeforeAll
    static void startStandIns() throws Exception {
        ConsulAgentStandIn.start(vertx, 8500).toCompletionStage().toCompletableFuture().get();
        int gatewayPort = GatewayStandIn.start(vertx, 0, Collections.singletonList("http://127.0.0.1"))
                .toCompletionStage().toCompletableFuture().get().actualPort();
        System.setProperty("spring.application.gateway.domain", "http://localhost:" + gatewayPort);
    }

    @AfterAll
    static void stopStandIns() throws Exception {
        System.clearProperty("spring.application.gateway.domain");
        vertx.close().toCompletionStage().toCompletableFuture().get();
    }

    /**
     * Polls up to 50 times, 100 ms apart, and returns the last read even if the condition never
     * held, so callers assert on the result; a condition that is always true returns after the
     * first read.
     */
    public static JsonObject awaitServices(Predicate<JsonObject> condition) throws InterruptedException {
        JsonObject services = null;
        for (int i = 0; i < 50; i++) {
            services = new JsonObject(HttpClientUtil.getRequestAsString("http://127.0.0.1:8500/v1/agent/services", null));
            if (condition.test(services)) {
                break;
            }
            Thread.sleep(100);
        }
        return services;
    }

    /**
     * A live Vertx instance runs one thread with this name, so the count shows whether a Vertx
     * made inside deregisterService has been closed.
     */
    static long blockedThreadCheckers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("vertx-blocked-thread-checker")).count();
    }

    @Test
    void registersTcpAndHttpChecksAtTheLookedUpCentreAndDeregisters() throws Exception {
        HttpServerBase base = new HttpServerBase();
        assertEquals("127.0.0.1", base.buildConsulCenter("app"));
        base.addTag("env", "test");
        // Service IDs are expected as name-port, here order-9001, with the TCP check and the tag
        // stored as "env=test".
        base.buildConsulClientWithHealthCheck(vertx,
                new TcpHealthCheckOptions("app", "order", "10.1.2.3", 9001, null, "10.1.2.3:9001", true));
        base.buildConsulClientWithHealthCheck(vertx,
                new TcpHealthCheckOptions("app", "web", "10.1.2.3", 9002, "http://10.1.2.3:9002/health", null, false));
        base.buildConsulClient(vertx, "app", "plain", "10.1.2.4", 9004);
        JsonObject services = awaitServices(s -> s.containsKey("order-9001") && s.containsKey("web-9002") && s.containsKey("plain-9004"));

        JsonObject order = services.getJsonObject("order-9001");
        assertEquals("10.1.2.3:9001", order.getJsonObject("Check").getString("TCP"));
        assertEquals("10.1.2.3", order.getString("Address"));
        assertTrue(order.getJsonArray("Tags").contains("env=test"));
        assertEquals("http://10.1.2.3:9002/health", services.getJsonObject("web-9002").getJsonObject("Check").getString("HTTP"));
        assertEquals("10.1.2.4", services.getJsonObject("plain-9004").getString("Address"));
        assertEquals(9004, services.getJsonObject("plain-9004").getInteger("Port"));

        // A blank HTTP check URL with no TCP address is expected to throw at once, before anything
        // is registered.
        assertThrows(IllegalArgumentException.class, () -> base.buildConsulClientWithHealthCheck(vertx,
                new TcpHealthCheckOptions("app", "blank", "10.1.2.3", 9003, " ", null, false)));

        // Counted before deregistering, so the Vertx that deregisterService starts shows up as a
        // rise; the loop then waits up to about 5 s for the count to fall back.
        long checkers = blockedThreadCheckers();
        assertTrue(base.deregisterService("order-9001"));
        assertFalse(awaitServices(s -> !s.containsKey("order-9001")).containsKey("order-9001"));
        for (int i = 0; i < 50 && blockedThreadCheckers() > checkers; i++) {
            Thread.sleep(100);
        }
        assertTrue(blockedThreadCheckers() <= checkers, "the Vertx made for deregistering is closed");
    }

    @Test
    void undeployingAnInstanceInConnectionInfoDeregistersIt() throws Exception {
        HttpServerBase base = new HttpServerBase();
        // listenPort 9010 is the key under which the base is put into connectionInfo, so
        // undeploying it finds and removes that entry.
        base.setReactiveHttpServer(ReactiveHttpServer.builder().listenPort(9010).build());
        // A null address still registers, under guard-service-demo-8888.
        base.setConsulClient(base.buildConsulClient(vertx, "app", "guard-service-demo", null, 8888));
        assertTrue(awaitServices(s -> s.containsKey("guard-service-demo-8888")).containsKey("guard-service-demo-8888"));
        HttpServerBase.connectionInfo.put(9010, base);

        // Deploying and then undeploying runs the verticle's stop, which is expected to deregister
        // the service and remove the connectionInfo entry.
        String deployment = vertx.deployVerticle(base).toCompletionStage().toCompletableFuture().get();
        vertx.undeploy(deployment).toCompletionStage().toCompletableFuture().get();
        assertFalse(awaitServices(s -> !s.containsKey("guard-service-demo-8888")).containsKey("guard-service-demo-8888"));
        assertFalse(HttpServerBase.connectionInfo.containsKey(9010));
    }

    @Test
    void parsesServerLists() {
        HttpServerBase base = new HttpServerBase();
        Map<String, Integer> expected = new HashMap<>();
        expected.put("a", 80);
        // Comma-separated name/port pairs become map entries, and an empty string gives null, not
        // an empty map.
        assertEquals(expected, base.parseServer("a/80"));
        expected.put("b", 81);
        assertEquals(expected, base.parseServer("a/80,b/81"));
        assertNull(base.parseServer(""));
    }
}
