/*
 * Extends the Vert.x Consul CheckOptions with fields naming the app, service, server IP and port,
 * an HTTP check URL and a TCP check address.
 */
package io.gitee.whulyd.proxy.model;

import io.vertx.ext.consul.CheckOptions;

import lombok.Data;

@Data
public class TcpHealthCheckOptions extends CheckOptions {
    private String mainAppName;
    private String serviceName;
    private String serverIp;
    private int listenPort;
    private String httpCheckUrl;

    private String tcpCheckIpPort;
    private Boolean enableTcpCheck;

    /**
     * The only constructor sets all seven added fields and leaves the inherited check settings at
     * their defaults, and Lombok adds the accessors.
     */
    public TcpHealthCheckOptions(String mainAppName, String serviceName, String serverIp, int listenPort, String httpCheckUrl, String tcpCheckIpPort, Boolean enableTcpCheck) {
        this.mainAppName = mainAppName;
        this.serviceName = serviceName;
        this.serverIp = serverIp;
        this.listenPort = listenPort;
        this.httpCheckUrl = httpCheckUrl;
        this.tcpCheckIpPort = tcpCheckIpPort;
        this.enableTcpCheck = enableTcpCheck;
    }
}
