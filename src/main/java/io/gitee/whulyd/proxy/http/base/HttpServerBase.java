/*
 * Registers an HTTP proxy verticle as a Consul service and deregisters it again. The Consul host
 * comes from the gateway domain combined with the main app name, with any http or https scheme
 * stripped. The domain is taken first from a system property, then from the profile's YAML file,
 * then from the default config. Registration builds a service id of the form name-port, tags that
 * include the user tags added through addTag, and either an HTTP or a TCP health check. Instances
 * are shared through the static connectionInfo map, keyed by listen port: shutdown reads it, and
 * stop removes the entry afterwards. getPort and getServiceName return fixed defaults that
 * subclasses can override.
 */
package io.gitee.whulyd.proxy.http.base;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Assert;

import io.gitee.whulyd.proxy.GatewayProxy;
import io.gitee.whulyd.proxy.model.ReactiveHttpServer;
import io.gitee.whulyd.proxy.model.TcpHealthCheckOptions;
import io.gitee.whulyd.proxy.util.CfgUtil;
import io.gitee.whulyd.proxy.util.IpUtils;
import io.netty.util.internal.StringUtil;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.ext.consul.CheckOptions;
import io.vertx.ext.consul.ConsulClient;
import io.vertx.ext.consul.ConsulClientOptions;
import io.vertx.ext.consul.ServiceOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.util.StringUtils;

@Data
@Slf4j
public class HttpServerBase extends AbstractVerticle implements HttpServerBaseInter {
    /**
     * SERVICE_SEP splits one parseServer entry into name and port, and SERVICE_LIST_SEP splits the
     * entries apart.
     */
    public static final String SERVICE_SEP = "/";
    public static final String SERVICE_LIST_SEP = ",";
    private boolean loginStatus;
    private ConsulClient consulClient;
    /**
     * Extra Consul tags in name=value form, appended to the tag list of every registration made by
     * both build methods.
     */
    private Set<String> userTag = new HashSet<>();
    private HttpServer proxyHttpServer;
    private ReactiveHttpServer reactiveHttpServer;
    /**
     * This map is static, so all instances share it; shutdown finds a server here by listen port,
     * and stop removes its entry.
     */
    public static ConcurrentHashMap<Integer, HttpServerBase> connectionInfo = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<Integer, HttpServerBase> getProxyInfo() {
        return connectionInfo;
    }

    //----------------可重载或扩展----------------------------------------------
    public String getProfile(){
        //如果Springboot工程使用profile的方式部署，则可以通过System.getProperties()获取当前的Profile
        Properties environment = System.getProperties();
        // Returns null when the property is unset, which makes getDomainFromConfigFile skip the
        // profile-specific file.
        String value = environment.getProperty("spring.profiles.active");
        System.out.println(value);
        return value;
    }

    /**
     * 获取网关域名：优先取系统属性，其次取profile对应的配置文件，最后取默认配置
     */
    private String getDomainFromConfigFile(String profile) {
        // A system property overrides any configuration file.
        String envGateway = System.getProperty("spring.application.gateway.domain");
        if (StringUtils.hasText(envGateway)) {
            return envGateway;
        }
        if (StringUtils.hasText(profile)) {
            // For example, profile dev reads application-dev.yml.
            String configFile = String.format("application-%s.yml", profile);
            String gatewayDomain = CfgUtil.getGatewayDomain(configFile);
            if (StringUtils.hasText(gatewayDomain)) {
                return gatewayDomain;
            }
        }
        return CfgUtil.getGatewayDomain("");
    }

    /**
     * 根据自身的服务名获取Consul的地址
     */
    public String buildConsulCenter(String appName) {
        String gatewayDomain = this.getDomainFromConfigFile(getProfile());
        log.info("gatewayDomain={}", gatewayDomain);
        String newAddress = GatewayProxy.buildConsulCenter(gatewayDomain, appName);
        if (newAddress.startsWith("http://")) {
            newAddress = newAddress.replace("http://", "");
        }
        if (newAddress.startsWith("https://")) {
            newAddress = newAddress.replace("https://", "");
        }
        log.info("newAddress={}", newAddress);
        return newAddress;
    }

    /**
     * consul服务注册并配置健康检查（http GET或tcp）
     */
    public ConsulClient buildConsulClientWithHealthCheck(Vertx vertx,
                                                         TcpHealthCheckOptions tcpHealthCheckOptions) {

        // Defaults the check interval to 5s, writing it back into the caller's options object.
        if (tcpHealthCheckOptions.getInterval() == null) {
            tcpHealthCheckOptions.setInterval("5s");
        }
        ConsulClientOptions options = new ConsulClientOptions()
                .setHost(this.buildConsulCenter(tcpHealthCheckOptions.getMainAppName())).setTimeout(10000L);
        //增加健康检查service
        CheckOptions checkOptions = new CheckOptions().setHttp(tcpHealthCheckOptions.getHttpCheckUrl())
                .setInterval(tcpHealthCheckOptions.getInterval());
        // With TCP enabled, the HTTP check built just above is discarded; otherwise an HTTP check
        // URL is required, and Assert throws if it is blank.
        if (tcpHealthCheckOptions.getEnableTcpCheck()) {
            checkOptions = new CheckOptions().setTcp(tcpHealthCheckOptions.getTcpCheckIpPort())
                    .setInterval(tcpHealthCheckOptions.getInterval());
        } else {
            Assert.isTrue(StringUtils.hasText(tcpHealthCheckOptions.getHttpCheckUrl()));
        }
        //服务元数据
        Map<String, String> meta = new HashMap<>();
        List<String> tagList = new ArrayList<>();
        // For example, service api on port 9000 gets the id api-9000.
        String serviceId = this.makeServiceId(tcpHealthCheckOptions.getServiceName(), tcpHealthCheckOptions.getListenPort());
        log.info("========= HttpProxy starting,serviceId:{}=========", serviceId);

        // createTime comes from DateUtil.now() at call time, so each registration carries its own
        // timestamp.
        tagList.addAll(Arrays.asList("createBy=" + tcpHealthCheckOptions.getMainAppName(), "checkType=" + (tcpHealthCheckOptions.getEnableTcpCheck() ? "tcp" : "http"), "serviceId=" + serviceId, "type = 自动", "createTime = " + DateUtil.now()));
        tagList.addAll(this.getUserTag());
        meta.put("listenPort", String.valueOf(tcpHealthCheckOptions.getListenPort()));
        // orinName is this instance's getServiceName, which can differ from the service name being
        // registered.
        meta.put("orinName", this.getServiceName());

        // A missing server IP falls back to the host IP and is written back into the options.
        if (tcpHealthCheckOptions.getServerIp() == null) {
            tcpHealthCheckOptions.setServerIp(IpUtils.getHostIp());
        }

        ServiceOptions opts = new ServiceOptions()
                .setCheckOptions(checkOptions)
                .setName(tcpHealthCheckOptions.getServiceName())
                .setId(serviceId)
                .setMeta(meta)
                .setTags(tagList)
                .setAddress(tcpHealthCheckOptions.getServerIp())
                .setPort(tcpHealthCheckOptions.getListenPort());

        ConsulClient consulClient = ConsulClient.create(vertx, options);
        Assert.isTrue(consulClient != null);
        // Registration is asynchronous, so the client is returned before Consul answers; on
        // failure the else branch and onFailure both run, and only onFailure calls shutdown.
        consulClient.registerService(opts).onComplete(res -> {
                    if (res.succeeded()) {
                        log.info("----Service successfully registered:{} ----", tcpHealthCheckOptions.getListenPort());
                    } else {
                        log.error("Service register failed @ {}", tcpHealthCheckOptions.getListenPort());
                        res.cause().printStackTrace();
                    }
                }).onFailure(cause -> {
                    log.error("Service register failed @ {}", tcpHealthCheckOptions.getListenPort());
                    this.shutdown(tcpHealthCheckOptions.getListenPort());
                }
        );
        return consulClient;
    }


    //mainAppName，主应用的服务名
    public ConsulClient buildConsulClient(Vertx vertx, String mainAppName, String serviceName, String serverIp, Integer listenPort) {

        // Same flow as the health-check variant, but the check is always TCP on
        // serverIp:listenPort every 5s, and there is no assertion on the client.
        if (serverIp == null) {
            serverIp = IpUtils.getHostIp();
        }
        ConsulClientOptions options = new ConsulClientOptions()
                .setHost(this.buildConsulCenter(mainAppName)).setTimeout(10000L);
        //增加健康检查service
        CheckOptions checkOptions = new CheckOptions().setTcp(serverIp + ":" + listenPort).setInterval("5s");
        //服务元数据
        Map<String, String> meta = new HashMap<>();
        List<String> tagList = new ArrayList<>();
        String serviceId = this.makeServiceId(serviceName, listenPort);
        log.info("========= HttpProxy starting,serviceId:{}=========", serviceId);

        tagList.addAll(Arrays.asList("createBy=" + mainAppName, "checkType=tcp", "serviceId=" + serviceId, "type = 自动", "createTime = " + DateUtil.now()));
        tagList.addAll(this.getUserTag());
        meta.put("listenPort", String.valueOf(listenPort));
        meta.put("orinName", this.getServiceName());

        ServiceOptions opts = new ServiceOptions()
                .setCheckOptions(checkOptions)
                .setName(serviceName)
                .setId(serviceId)
                .setMeta(meta)
                .setTags(tagList)
                .setAddress(serverIp)
                .setPort(listenPort);

        ConsulClient consulClient = ConsulClient.create(vertx, options);
        consulClient.registerService(opts).onComplete(res -> {
                    if (res.succeeded()) {
                        log.info("----Service successfully registered:{} ----", listenPort);
                    } else {
                        log.error("Service register failed @ {}", listenPort);
                        res.cause().printStackTrace();
                    }
                }).onFailure(cause -> {
                    log.error("Service register failed @ {}", listenPort);
                    // Shuts down using the listen port of reactiveHttpServer, not the listenPort
                    // argument.
                    this.shutdown(this.getReactiveHttpServer().getListenPort());
                }
        );
        return consulClient;
    }


    /**
     * Joins with a hyphen; a null name or port appears as the text null.
     */
    public String makeServiceId(String serviceName, Integer listenPort) {
        StringBuffer sb = new StringBuffer("");
        sb.append(serviceName).append("-").append(listenPort);
        return sb.toString();
    }

    protected Future<Void> deregisterService(ConsulClient consulClient, String serviceId) {

        // The check is removed before the service; neither call waits for the other. The returned
        // future completes with the service deregistration.
        consulClient.deregisterCheck(serviceId);
        // The caller gets the future of the service deregistration only; the check deregistration
        // is not tracked.
        return consulClient.deregisterService(serviceId).onComplete(res -> {
                    if (res.succeeded()) {
                        log.info("Service successfully deregistered:{}", serviceId);
                    } else {
                        res.cause().printStackTrace();
                    }
                }
        );
    }

    /**
     * Does nothing if no server is stored for the port. The id is built as guard-service- plus
     * that server's getServiceName and getPort, so the defaults give guard-service-demo-8888. The
     * id is deregistered twice, through the stored client and through a fresh client with default
     * options, which is closed once its deregistration completes.
     */
    protected void shutdown(Integer listenPort) {
        HttpServerBase httpServerBase = this.connectionInfo.get(listenPort);
        if (httpServerBase != null) {
            ConsulClient consulClient = ConsulClient.create(vertx);
            String serviceId = this.makeServiceId("guard-service-" + httpServerBase.getServiceName(), httpServerBase.getPort());
            log.info("====stopping server:{},serviceId:{}====", listenPort, serviceId);
            try {
                deregisterService(httpServerBase.getConsulClient(), serviceId);
                deregisterService(consulClient, serviceId).onComplete(res -> consulClient.close());
            } catch (Exception e) {
                // Only exceptions thrown while issuing the calls land here; asynchronous failures
                // surface in the futures instead.
                throw new RuntimeException(e);
            }
        }

    }

    public boolean deregisterService(String serviceId) {
        // A null or blank id returns false without contacting Consul.
        if (!StringUtils.hasText(serviceId)) {
            return false;
        }
        // Each call creates a new Vertx instance, closed once Consul answers. It returns true once
        // the requests are issued, before Consul answers.
        Vertx vertx = Vertx.vertx();
        ConsulClient consulClient = ConsulClient.create(vertx);
        try {
            deregisterService(consulClient, serviceId).onComplete(res -> vertx.close());
            return true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses name/port pairs, for example a/8080,b/8081 gives {a=8080, b=8081}. Null or empty
     * input returns null, and at least one slash is required, else Assert throws. A later
     * duplicate name overwrites an earlier one, and a non-numeric port throws
     * NumberFormatException.
     */
    public Map<String, Integer> parseServer(String serviceConfig) {
        if (StringUtil.isNullOrEmpty(serviceConfig)) {
            return null;
        }
        Assert.isTrue(serviceConfig.contains(SERVICE_SEP));
        Map<String, Integer> map = new HashMap<>();
        if (!serviceConfig.contains(SERVICE_LIST_SEP)) {
            // A single entry such as a/8080 gets a trailing comma, and split drops the trailing
            // empty piece, leaving one entry.
            serviceConfig = serviceConfig + SERVICE_LIST_SEP;
        }
        String[] entries = serviceConfig.split(SERVICE_LIST_SEP);
        for (String entry : entries) {
            if (StringUtil.isNullOrEmpty(entry)) {
                continue;
            }
            String[] nameAndPort = entry.split(SERVICE_SEP);
            map.put(nameAndPort[0], Integer.valueOf(nameAndPort[1]));
        }
        return map;
    }


    /**
     * For example, addTag("env", "dev") stores env=dev; the set collapses duplicates, and the same
     * live set is returned.
     */
    public Set<String> addTag(String name, String value) {
        if (this.getUserTag() == null) {
            this.setUserTag(new HashSet<>());
        }
        StringBuffer str = new StringBuffer(name);
        str.append("=" + value);
        Set<String> tagList = this.getUserTag();
        tagList.add(str.toString());
        this.setUserTag(tagList);
        return tagList;
    }

    /**
     * Both launch overloads return this without starting anything; subclasses supply the real
     * behaviour.
     */
    public HttpServerBase launch(String mainAppName, String serviceName, Integer listenPort) {
        return this;
    }

    public HttpServerBase launch(String mainAppName, ReactiveHttpServer reactiveHttpServer) {
        return this;
    }

    @Override
    public void stop() throws Exception {
        // Deregisters before removing the map entry, because shutdown looks the server up in
        // connectionInfo.
        this.shutdown(this.getReactiveHttpServer().getListenPort());
        this.connectionInfo.remove(this.getReactiveHttpServer().getListenPort());
        super.stop();
    }

    @Override
    public void init(final Vertx vertx, final Context context) {
        super.init(vertx, context);
    }

    @Override
    public Integer getPort() {
        // Fixed default; shutdown uses it when building the service id to deregister.
        return 8888;
    }

    @Override
    public String getServiceName() {
        return "demo";
    }

    @PreDestroy
    public void destroy() throws Exception {
        // Only logs the port and service name; deregistration happens in stop, not here.
        log.info("destroy:{},{}", this.getPort(), this.getServiceName());
    }
}
