package io.gitee.whulyd.proxy.http;

import io.gitee.whulyd.proxy.http.handler.HomeHandle;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.Router;

/**
 * Demo verticle on fixed port 8080. All routes sit under /main, for example GET /main/index.
 */
public class SimpleRouter extends AbstractVerticle {

    @Override
    public void start() throws Exception {
        HttpServer server = vertx.createHttpServer();
        Router router = Router.router(vertx);
        /**
         * 根据路由类型和路径联合匹配
         */
        router.route(HttpMethod.GET, "/index").blockingHandler(request -> {
            request.response().end("success");
        });

        /**
         * 路径匹配-获取路径参数
         */
        router.get("/method/:username/:password").handler(request -> {
            String username = request.request().getParam("username");
            String password = request.request().getParam("password");
            request.response()
                    .putHeader("Content-type", "text/html;charset=utf-8")
                    .end("用户名：" + escapeHtml(username) + " 密码：" + escapeHtml(password));
        });
        router.get("/home").handler(new HomeHandle());
        /**
         * 同一个请求不同handler处理
         */
        router.route("/some/path/").handler(routingContext -> {
            HttpServerResponse response = routingContext.response();
            // enable chunked responses because we will be adding data as
            // we execute over other handlers. This is only required once and
            // only if several handlers do output.
            response.setChunked(true);
            response.write("route1\n");
            // Now call the next matching route
            routingContext.vertx().setTimer(5000, tid -> routingContext.next());
        });

        router.route("/some/path/").handler(routingContext -> {
            HttpServerResponse response = routingContext.response();
            response.write("route2\n");
            // Now call the next matching route
            routingContext.vertx().setTimer(5000, tid -> routingContext.next());
        });

        router.route("/some/path/").handler(routingContext -> {
            HttpServerResponse response = routingContext.response();
            response.write("route3");
            // Now end the response
            routingContext.response().end();
        });
        /**
         * 子路由
         */

        Router mainRouter = Router.router(vertx);
        mainRouter.mountSubRouter("/main", router);

        server.requestHandler(mainRouter::handle).listen(8080);
    }

    // Escapes path parameters before they are written into an HTML response
    private static String escapeHtml(String value) {
        // Null passes through, and string concatenation then prints "null".
        if (value == null) {
            return null;
        }
        // & must be replaced first; otherwise the entities produced afterwards would be escaped
        // again, for example &lt; becoming &amp;lt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public void stop() throws Exception {
        super.stop();
    }

    /**
     * Each call creates a new Vertx instance and deploys another copy bound to port 8080.
     */
    public static void launch() {
        SimpleRouter verticle = new SimpleRouter();
        Vertx vertx = Vertx.vertx();
        vertx.deployVerticle(verticle);
    }
}
