/*
 * Holds one served HTTP service: its name and id, destination site, scheme, listen port, TCP ports
 * to check and main app name. It is built through the Lombok builder.
 */
package io.gitee.whulyd.proxy.model;

import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

@Builder
@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Accessors(chain = true)
public class ReactiveHttpServer {
    private String serviceName;
    private String serviceId;
    private String destSite;
    private String scheme;
    private Integer listenPort;
    private Set<String> tcpCheckPorts;
    private String mainAppName;
}
