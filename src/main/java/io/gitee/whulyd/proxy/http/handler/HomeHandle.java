/*
 * Answers every request routed to it with the plain text body "home" and nothing else.
 */
package io.gitee.whulyd.proxy.http.handler;

import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

public class HomeHandle implements Handler<RoutingContext> {
    @Override
    public void handle(RoutingContext event) {
        event.response().end("home");
    }
}
