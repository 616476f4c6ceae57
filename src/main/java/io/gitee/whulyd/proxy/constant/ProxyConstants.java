/*
 * Shared string constants: the Consul service-name prefix and host, the register-center URI, the
 * OS name checked, and environment codes.
 */
package io.gitee.whulyd.proxy.constant;

public interface ProxyConstants {
    String PROXY_AUTO_SERVICE_PREFIX = "guard-service-";
    String MONITOR_AUTO_SERVICE_PREFIX = "guard-service-";
    String PROXY_AUTO_SERVER_ADDR = "127.0.0.1";
    /**
     * Appended to gatewayDomain, just before the appName query, in buildConsulCenter.
     */
    String GATEWAY_REGISTER_URI = "/config/registerCenterList";
    String OS_NAME_LINUX = "LINUX";
    String DEV_IP = "127.0.0.1";
    String DEV_CODE = "dev";
    String PRE_CODE = "pre";
    String PRE_PREFIX_CODE = "pre-";
    String PROD_CODE = "prod";
    String PROD_PREFIX_CODE = "prod-";
    String QA_CODE = "qa";
    String TEST_CODE = "test";
}
