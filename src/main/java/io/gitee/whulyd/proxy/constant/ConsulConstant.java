/*
 * Holds the fallback register-center address used by GatewayProxy.buildConsulCenter.
 */
package io.gitee.whulyd.proxy.constant;

public interface ConsulConstant {
    String CONSUL_ADDR_LOCAL = "http://localhost";
}
