/*
 * Shared host name and IP literals; GatewayProxy checks the loopback one.
 */
package io.gitee.whulyd.proxy.constant;

public interface IpConstant {
    String IP_LOCAL_HOST ="localhost";
    String IP_127_0_0_1 = "127.0.0.1";
    String IP_0_0_0_0 = "0.0.0.0";
}
