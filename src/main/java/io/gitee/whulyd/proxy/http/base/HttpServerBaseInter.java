/*
 * Declares the port and service name each HTTP server supplies.
 */
package io.gitee.whulyd.proxy.http.base;

/**
 * 各种http服务的接口
 */
public interface HttpServerBaseInter {
    Integer getPort();
    String getServiceName();
}
