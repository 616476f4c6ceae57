/*
 * Forwards each incoming HTTP request through a Vert.x HttpClient and streams the backend reply
 * back to the caller. The request body is buffered in full first. A client request with the same
 * method and URI is then opened, and its headers are copied with host rewriting before the body is
 * sent. copyRequestHeaderToHttpClient sets the shared proxy and dst fields, which
 * copyHttpClientResponseHeaderToResponse later reads to rewrite Location. A failure either opening
 * the request or getting its response resets the server response.
 */
package io.gitee.whulyd.proxy.http.impl;

import cn.hutool.json.JSONUtil;

import io.gitee.whulyd.proxy.http.HttpProxy;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpProxyImpl implements HttpProxy {

    private static final Logger log = LoggerFactory.getLogger(HttpProxyImpl.class);
    /**
     * Requests name only a method and URI, so the client's default host and port decide where they
     * go.
     */
    HttpClient httpClient;

    Map<String, String> destSiteMap;

    /**
     * Backend host as seen on the outgoing request, with ":port" added unless the port is 80.
     */
    String proxy;

    /**
     * Host of the incoming request, used to map backend addresses back to the name the caller
     * used.
     */
    String dst;


    public HttpProxyImpl(Map<String, String> destSiteMap, HttpClient httpClient) {
        this.httpClient = httpClient;
        this.destSiteMap = destSiteMap;

    }

    @Override
    public void handle(HttpServerRequest httpServerRequest) {
        HttpServerResponse httpServerResponse = httpServerRequest.response();

        log.info("handler:{},short:{}", httpServerRequest.absoluteURI(), httpServerRequest.uri());

        // The whole body is held in memory before the backend is contacted, so nothing streams
        // upward.
        httpServerRequest.bodyHandler(reqTotalBuffer -> {
            httpClient.request(httpServerRequest.method(), httpServerRequest.uri()).onComplete(r -> {
                if (r.succeeded()) {
                    HttpClientRequest httpClientRequest = r.result();
                    log.info("client host:{}", httpClientRequest.getHost());
                    httpClientRequest.response().onComplete(c -> {
                        if (c.succeeded()) {
                            HttpClientResponse httpClientResponse = c.result();
                            // Another request may have set dst meanwhile; this reply maps back to
                            // the host its own request came in under.
                            dst = httpServerRequest.host();
                            // Headers and status must be set before the pipe writes any body
                            // bytes.
                            copyHttpClientResponseHeaderToResponse(httpClientResponse, httpServerResponse);
                            // The pipe ends the server response when the backend body ends.
                            httpClientResponse.pipe().to(httpServerResponse);

                        } else {
                            httpServerResponse.reset();
                            c.cause().printStackTrace();
                        }
                    });
                    // Headers must be in place before send, which writes them together with the
                    // buffered body.
                    copyRequestHeaderToHttpClient(httpServerRequest, httpClientRequest);
                    httpClientRequest.send(reqTotalBuffer);

                } else {
                    httpServerResponse.reset();
                    r.cause().printStackTrace();
                }
            });
        });
    }


    public void copyRequestHeaderToHttpClient(HttpServerRequest httpServerRequest, HttpClientRequest request) {

        // These are set from each request, since clients may reach the proxy under other names.
        proxy = request.getHost();
        // Only port 80 is left out, so backend host b on port 8080 gives proxy "b:8080".
        if (request.getPort() != 80) {
            proxy += ":" + request.getPort();
        }
        dst = httpServerRequest.host();
        log.info("request proxy: {}->dst: {},requestUrl: {}", proxy, dst, proxy + httpServerRequest.uri());
        for (Map.Entry<String, String> header : httpServerRequest.headers()) {
            String key = header.getKey();
            String value = header.getValue();

            if (key.equalsIgnoreCase(HttpHeaderNames.HOST.toString())) {
                value = proxy;
            } else if (key.equalsIgnoreCase(HttpHeaderNames.REFERER.toString()) || key.equalsIgnoreCase(HttpHeaderNames.ORIGIN.toString())) {
                value = value.replace(dst, proxy);
            }

            request.headers().add(key, value);
        }
        log.info(JSONUtil.toJsonStr(httpServerRequest.headers()));
    }

    public void copyHttpClientResponseHeaderToResponse(HttpClientResponse httpClientResponse, HttpServerResponse httpServerResponse) {
        log.info("response proxy:{}->dst:{}", proxy, dst);
        for (Map.Entry<String, String> header : httpClientResponse.headers()) {
            String key = header.getKey();
            String value = header.getValue();
            if (key.equalsIgnoreCase(HttpHeaderNames.LOCATION.toString())) {
                value = value.replace(proxy, dst);

            }
            httpServerResponse.putHeader(key, value);
        }
        // The backend's status code is passed through as is.
        httpServerResponse.setStatusCode(httpClientResponse.statusCode());
    }
}
