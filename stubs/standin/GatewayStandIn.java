package standin;

import cn.hutool.core.util.HashUtil;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the maker's gateway, which can't be had here. It answers
 * GET /config/registerCenterList?appName=... with the register centres it was started with, each
 * with its hashCode from HashUtil.mixHash(address). Arguments: the port, then the addresses.
 */
public class GatewayStandIn {

    public static void main(String[] args) {
        List<String> addresses = Arrays.asList(args).subList(1, args.length);
        start(Vertx.vertx(), Integer.parseInt(args[0]), addresses)
                .onSuccess(server -> System.out.println("Gateway stand-in on localhost:" + server.actualPort() + ", register centres " + addresses))
                .onFailure(Throwable::printStackTrace);
    }

    public static Future<HttpServer> start(Vertx vertx, int port, List<String> addresses) {
        Router router = Router.router(vertx);
        router.get("/config/registerCenterList").handler(ctx -> {
            JsonArray centres = new JsonArray();
            for (String address : addresses) {
                JsonObject regInfo = new JsonObject().put("regResult", true).put("appName", ctx.queryParams().get("appName"));
                centres.add(new JsonObject().put("address", address).put("hashCode", HashUtil.mixHash(address))
                        .put("applicationRegInfo", regInfo));
            }
            ctx.json(centres);
        });
        return vertx.createHttpServer().requestHandler(router).listen(port, "127.0.0.1");
    }
}
