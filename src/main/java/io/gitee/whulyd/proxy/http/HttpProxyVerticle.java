/*
 * Runs one HTTP reverse proxy per port as a Vert.x verticle and registers it in Consul as a
 * TCP-checked service. launch builds the verticle and deploys it on a new Vertx. It records the
 * verticle in the static proxyInfo map and the static httpProxyVerticle slot, and registers with
 * Consul only after deployment succeeds. Vert.x then calls init, which checks dest and puts
 * proxyPort and the parsed URI into the context config. Next it calls start, which points an
 * HttpClient at the dest host and port and hands every request on proxyPort to HttpProxy. stop and
 * closeProxy deregister the Consul service; stop also drops the map entry.
 */
package io.gitee.whulyd.proxy.http;

import cn.hutool.core.date.DateUtil;

import io.netty.util.internal.StringUtil;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.consul.CheckOptions;
import io.vertx.ext.consul.ConsulClient;
import io.vertx.ext.consul.ConsulClientOptions;
import io.vertx.ext.consul.ServiceOptions;
import io.vertx.ext.web.Router;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.gitee.whulyd.proxy.constant.ProxyConstants.PROXY_AUTO_SERVER_ADDR;
import static io.gitee.whulyd.proxy.constant.ProxyConstants.PROXY_AUTO_SERVICE_PREFIX;

/**
 * Lombok generates the accessors used by launch and closeProxy. It also generates a field-based
 * equals, which proxyInfo.remove(proxyPort, verticle) relies on instead of identity.
 */
@Data
public class HttpProxyVerticle extends AbstractVerticle {
    private static final Logger log = LoggerFactory.getLogger(HttpProxyVerticle.class);
    private ConsulClient consulClient;
    HttpServer proxyHttpServer;
    private Integer proxyPort;
    private String serviceName;
    private String serviceId;
    private String destSite;
    private String scheme;
    private Map<String, String> destSiteMap;
    /**
     * Holds only the most recently launched verticle; each launch overwrites it.
     */
    private static HttpProxyVerticle httpProxyVerticle;
    /**
     * Keyed by proxy port. Launching the same port again replaces the earlier entry.
     */
    public static ConcurrentHashMap<Integer, HttpProxyVerticle> proxyInfo = new ConcurrentHashMap<>();

    public static HttpProxyVerticle getHttpProxyVerticle() {
        return httpProxyVerticle;
    }

    public static void setHttpProxyVerticle(HttpProxyVerticle httpProxyVerticle) {
        HttpProxyVerticle.httpProxyVerticle = httpProxyVerticle;
    }

    public static ConcurrentHashMap<Integer, HttpProxyVerticle> getProxyInfo() {
        return proxyInfo;
    }

    /**
     * Both calls use the same serviceId. The check removal is not awaited, and the service
     * removal's outcome is only printed.
     */
    public static void deregisterService(ConsulClient consulClient, String serviceId) {
        consulClient.deregisterCheck(serviceId);
        consulClient.deregisterService(serviceId)
                .onComplete(res -> {
                    if (res.succeeded()) {
                        System.out.println("Service successfully deregistered:" + serviceId);
                    } else {
                        res.cause().printStackTrace();
                    }
                });
    }

    /**
     * Does nothing for an unknown port. It only deregisters from Consul: the HTTP server keeps
     * running and the map entry stays. Any exception is rethrown wrapped in a RuntimeException.
     */
    public static void closeProxy(Integer proxyPort) {
        HttpProxyVerticle httpProxyVerticle = proxyInfo.get(proxyPort);
        if (httpProxyVerticle != null) {
            log.info("== stopping proxy:{} ==", proxyPort);
            try {
                deregisterService(httpProxyVerticle.getConsulClient(), httpProxyVerticle.getServiceId());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns before deployment finishes. For example, serviceName "order" and port 9001 give the
     * service name "guard-service-order" and the id "guard-service-order-9001".
     */
    public static AbstractVerticle launch(String serviceName, Integer proxyPort, String dest) {
        log.info("========= HttpProxy start =========");
        serviceName = PROXY_AUTO_SERVICE_PREFIX + serviceName;
        HttpProxyVerticle verticle = new HttpProxyVerticle();
        verticle.setProxyPort(proxyPort);
        verticle.setDestSite(dest);
        verticle.setServiceName(serviceName);
        // Adding the port makes the id distinct for each proxy of the same service name.
        verticle.setServiceId(verticle.getServiceName() + "-" + proxyPort);
        Vertx vertx = Vertx.vertx();
        // Deployment is asynchronous; Consul registration below waits until it has succeeded.
        Future<String> deployment = vertx.deployVerticle(verticle);
        setHttpProxyVerticle(verticle);
        //consul registry
        ConsulClientOptions options = new ConsulClientOptions().setHost(PROXY_AUTO_SERVER_ADDR);
        CheckOptions checkOptions = new CheckOptions()
                .setTcp(PROXY_AUTO_SERVER_ADDR + ":" + proxyPort)
                .setInterval("5s");
        Map<String, String> meta = new HashMap<>();
        meta.put("dest", dest);
        meta.put("proxyPort", String.valueOf(proxyPort));
        ServiceOptions opts = new ServiceOptions()
                .setCheckOptions(checkOptions)
                .setName(verticle.getServiceName())
                .setId(verticle.getServiceId())
                .setMeta(meta)
                .setTags(Arrays.asList("checkType=tcp", "type=自动", "createBy=kongcloud-proxy", "createTime=" + DateUtil.now()))
                .setAddress(PROXY_AUTO_SERVER_ADDR)
                .setPort(proxyPort);
        ConsulClient consulClient = ConsulClient.create(vertx, options);
        // If registration fails, the inner onFailure calls closeProxy to deregister. If deployment
        // fails, the outer onFailure removes the entry only while it still equals this verticle,
        // so a newer proxy on the same port is kept.
        deployment.onSuccess(id -> consulClient.registerService(opts)
                .onComplete(res -> {
                    if (res.succeeded()) {
                        System.out.println("Service successfully registered");
                    } else {
                        res.cause().printStackTrace();
                    }
                })
                .onFailure(cause -> {
                    closeProxy(proxyPort);
                })).onFailure(cause -> proxyInfo.remove(proxyPort, verticle));
        verticle.setConsulClient(consulClient);
        // The entry exists from this point, even before deployment finishes, and is dropped if the
        // deployment fails.
        proxyInfo.put(proxyPort, verticle);
        return verticle;
    }

    @Override
    public void stop() throws Exception {
        // Deregistration comes before the map entry is removed, because closeProxy looks the
        // verticle up in proxyInfo.
        closeProxy(this.proxyPort);
        proxyInfo.remove(this.getProxyPort());
        super.stop();
    }

    /**
     * With an empty or unparsable dest this stops, closes its Vertx and fails the deployment
     * without calling super.init, so start() is not called. Otherwise proxyPort and the parsed URI
     * go into the context config for start().
     */
    @Override
    public void init(Vertx vertx, Context context) {
        String dest = this.getDestSite();
        Integer proxyPort = this.getProxyPort();
        // proxyPort is stored before dest is checked, so the config holds it even when init fails.
        context.config().put("proxyPort", proxyPort);
        if (StringUtil.isNullOrEmpty(dest)){
            log.info("启动参数未设置!");
            try {
                this.stop();
                vertx.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            throw new IllegalArgumentException("dest: " + dest);
        }
        log.info("application port:{},dest:{} ", proxyPort, dest);
        URI proxyUri;
        try {
            proxyUri = new URI(dest);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            try {
                this.stop();
                vertx.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            throw new IllegalArgumentException("dest: " + dest);
        }
        context.config().put("proxyUri", proxyUri);
        log.info("init:{}", proxyUri.getHost());
        super.init(vertx, context);
    }

    public void start() {
        Integer proxyPort = this.getProxyPort();
        // This URI is the one init put into the context config.
        URI proxyUri = (URI) this.config().getValue("proxyUri");
        // The comparison is case-sensitive, so only the exact scheme "https" turns on TLS.
        boolean https = proxyUri.getScheme().equals("https");
        if (https){
            this.setScheme("https");
        }else{
            this.setScheme("http");
        }
        HttpServer httpServer = vertx.createHttpServer();
        Router router = Router.router(vertx);

        router.get("/aaa").handler(routerContext -> {
            routerContext.request();
            HttpServerResponse response = routerContext.response();
            response.putHeader("content-type", "text/plain; charset=UTF-8");
            response.end("adafa");
        });
        router.get("/bbb").handler(routerContext -> {
            routerContext.request();
            HttpServerResponse response = routerContext.response();
            response.putHeader("content-type", "text/plain; charset=UTF-8");
            response.end("给前段的响应信息");
        });
        HttpClientOptions httpClientOptions = new HttpClientOptions();
        httpClientOptions.setDefaultHost(proxyUri.getHost());
        httpClientOptions.setSsl(https);
        // Connect timeout in milliseconds for each connection to the destination.
        httpClientOptions.setConnectTimeout(1500);
        Integer port = proxyUri.getPort() == -1 ? 80 : proxyUri.getPort();
        if(https && proxyUri.getPort() == -1){
            port = 443;
        }
        httpClientOptions.
                setDefaultPort(port)
                .setLogActivity(true);
        HttpClient httpClient = vertx.createHttpClient(httpClientOptions);
        // Each start creates a new empty map. The handler gets the same map instance, so entries
        // added to destSiteMap later are visible to it.
        this.destSiteMap = new HashMap<>();
        HttpProxy httpProxy = HttpProxy.reverseProxy(destSiteMap, httpClient);
        // A server-level exception, such as a client resetting its connection, is only printed:
        // the HttpClient stays open for every later proxied request.
        httpServer.exceptionHandler(ex -> {
            ex.printStackTrace();
        }).requestHandler(httpProxy).listen(proxyPort);
        this.setProxyHttpServer(httpServer);
        log.info("httpServer.actualPort={}", httpServer.actualPort());
    }
}
