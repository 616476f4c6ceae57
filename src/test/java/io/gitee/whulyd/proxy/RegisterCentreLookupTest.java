package io.gitee.whulyd.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.vertx.core.Vertx;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import standin.GatewayStandIn;

class RegisterCentreLookupTest {

    private static final Vertx vertx = Vertx.vertx();

    @AfterAll
    static void closeVertx() {
        vertx.close();
    }

    @Test
    void returnsTheGatewaysVerifiedAddress() throws Exception {
        int port = GatewayStandIn.start(vertx, 0, Collections.singletonList("http://consul.test"))
                .toCompletionStage().toCompletableFuture().get().actualPort();
        assertEquals("http://consul.test", GatewayProxy.buildConsulCenter("http://localhost:" + port, "order"));
    }

    @Test
    void fallsBackToTheLocalDefault() throws Exception {
        assertEquals("http://localhost", GatewayProxy.buildConsulCenter("http://127.0.0.1:1", "order"));
        // Differs from a GatewayStandIn reply only in hashCode, a fixed 1 instead of
        // HashUtil.mixHash(address), and in lacking appName, yet the test expects the fallback.
        String unverified = "[{\"address\":\"http://consul.test\",\"hashCode\":1,\"applicationRegInfo\":{\"regResult\":true}}]";
        int port = vertx.createHttpServer().requestHandler(req -> req.response().end(unverified)).listen(0)
                .toCompletionStage().toCompletableFuture().get().actualPort();
        assertEquals("http://localhost", GatewayProxy.buildConsulCenter("http://localhost:" + port, "order"));
    }
}
