package demo;

import io.gitee.whulyd.proxy.GatewayProxy;
import io.gitee.whulyd.proxy.http.HttpProxyVerticle;
import io.gitee.whulyd.proxy.http.SimpleRouter;
import io.gitee.whulyd.proxy.http.base.HttpServerBase;
import io.gitee.whulyd.proxy.model.TcpHealthCheckOptions;
import io.vertx.core.Vertx;

/**
 * A caller of the library: starts the demo router, forwards a TCP port and an HTTP proxy to it, and
 * registers it at the register centre that the gateway (system property
 * spring.application.gateway.domain) names. Runs until it is stopped.
 */
public class ProxyExample {

    public static void main(String[] args) throws InterruptedException {
        SimpleRouter.launch();
        GatewayProxy.launch(19001, "localhost", 8080);
        HttpProxyVerticle.launch("router", 19002, "http://localhost:8080");

        HttpServerBase server = new HttpServerBase();
        server.addTag("env", "example");
        server.buildConsulClientWithHealthCheck(Vertx.vertx(),
                new TcpHealthCheckOptions("example", "simple-router", "127.0.0.1", 8080, null, "127.0.0.1:8080", true));

        System.out.println("Demo router:  http://localhost:8080/main/index");
        System.out.println("TCP forward:  localhost:19001 -> localhost:8080");
        System.out.println("HTTP proxy:   http://localhost:19002 -> http://localhost:8080");
        System.out.println("Register address: " + server.buildConsulCenter("example"));
        System.out.println("Links: " + GatewayProxy.listLinks());
        Thread.currentThread().join();
    }
}
