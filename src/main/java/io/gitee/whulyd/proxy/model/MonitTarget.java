/*
 * Holds a monitoring target's scheme, IP, port and check interval in seconds, built through the
 * Lombok builder with chainable setters.
 */
package io.gitee.whulyd.proxy.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
@Accessors(chain = true)
public class MonitTarget {

    private String scheme;
    private Integer port;
    private String ip;
    private Integer intervalSeconds;

}
