/*
 * Request-handler contract for the HTTP reverse proxy. reverseProxy builds the implementation from
 * a destination map and an HttpClient.
 */
package io.gitee.whulyd.proxy.http;

import io.gitee.whulyd.proxy.http.impl.HttpProxyImpl;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpServerRequest;

import java.util.Map;

public  interface HttpProxy extends Handler<HttpServerRequest> {
    static HttpProxy reverseProxy(Map<String, String> destSiteMap, HttpClient client) {
        return new HttpProxyImpl(destSiteMap, client);
    }
}
