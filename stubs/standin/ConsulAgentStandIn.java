package standin;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a Consul agent's HTTP API, which no registry serves. It keeps registrations in
 * memory and answers only what this project sends, plus a read-back:
 * PUT /v1/agent/service/register, PUT /v1/agent/service/deregister/{id},
 * PUT /v1/agent/check/deregister/{id} (a service's check goes by the service's ID) and
 * GET /v1/agent/services. Started with an optional port, 8500 (Consul's) by default.
 */
public class ConsulAgentStandIn {

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8500;
        start(Vertx.vertx(), port).onSuccess(server -> System.out.println("Consul agent stand-in on 127.0.0.1:" + server.actualPort()))
                .onFailure(Throwable::printStackTrace);
    }

    public static Future<HttpServer> start(Vertx vertx, int port) {
        Map<String, JsonObject> services = new ConcurrentHashMap<>();
        Router router = Router.router(vertx);
        router.put("/v1/agent/service/register").handler(BodyHandler.create()).handler(ctx -> {
            JsonObject service = ctx.body().asJsonObject();
            services.put(service.getString("ID", service.getString("Name")), service);
            ctx.response().end();
        });
        router.put("/v1/agent/service/deregister/:id").handler(ctx -> answer(ctx, services.remove(ctx.pathParam("id")) != null));
        router.put("/v1/agent/check/deregister/:id").handler(ctx -> {
            JsonObject service = services.get(ctx.pathParam("id"));
            answer(ctx, service != null && service.remove("Check") != null);
        });
        router.get("/v1/agent/services").handler(ctx -> ctx.json(new JsonObject(new HashMap<>(services))));
        return vertx.createHttpServer().requestHandler(router).listen(port, "127.0.0.1");
    }

    private static void answer(RoutingContext ctx, boolean found) {
        ctx.response().setStatusCode(found ? 200 : 404).end(found ? "" : "Unknown ID " + ctx.pathParam("id"));
    }
}
