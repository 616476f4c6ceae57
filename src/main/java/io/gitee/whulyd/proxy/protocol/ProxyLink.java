/*
 * Holds the settings for one proxied link: a Vert.x NetServer, the port it listens on, and a
 * client IP and port. It extends ProxyOptions, so an instance can be passed wherever Vert.x proxy
 * options are accepted. Instances are created through the nested builder or changed with chained
 * setters. Equality, hashing and toString use only these four fields and never the inherited proxy
 * settings.
 */
package io.gitee.whulyd.proxy.protocol;

import io.vertx.core.net.NetServer;
import io.vertx.core.net.ProxyOptions;

/**
 * The implicit super() call leaves the inherited ProxyOptions values at their defaults; nothing
 * here sets them.
 */
public class ProxyLink extends ProxyOptions {

  private NetServer netServer;
  private Integer listenPort;
  private String clientIp;
  private Integer clientPort;

  /**
   * Package-private, so code outside this package must go through builder(). Any of the four
   * values may be null.
   */
  ProxyLink(final NetServer netServer, final Integer listenPort, final String clientIp, final Integer clientPort) {
    this.netServer = netServer;
    this.listenPort = listenPort;
    this.clientIp = clientIp;
    this.clientPort = clientPort;
  }

  public static ProxyLinkBuilder builder() {
    return new ProxyLinkBuilder();
  }

  public NetServer getNetServer() {
    return this.netServer;
  }

  public Integer getListenPort() {
    return this.listenPort;
  }

  public String getClientIp() {
    return this.clientIp;
  }

  public Integer getClientPort() {
    return this.clientPort;
  }

  /**
   * Each setter returns this typed as ProxyLink, so calls can be chained.
   */
  public ProxyLink setNetServer(final NetServer netServer) {
    this.netServer = netServer;
    return this;
  }

  public ProxyLink setListenPort(final Integer listenPort) {
    this.listenPort = listenPort;
    return this;
  }

  public ProxyLink setClientIp(final String clientIp) {
    this.clientIp = clientIp;
    return this;
  }

  public ProxyLink setClientPort(final Integer clientPort) {
    this.clientPort = clientPort;
    return this;
  }

  /**
   * Compares the four own fields null-safely and never calls super.equals. Two links that differ
   * only in inherited ProxyOptions values therefore compare equal.
   */
  public boolean equals(final Object o) {
    if(o == this) return true;
    if(!(o instanceof ProxyLink)) return false;
    final ProxyLink other = (ProxyLink) o;
    // The reverse canEqual check keeps equality symmetric when a subclass overrides canEqual to
    // refuse plain ProxyLink instances.
    if(!other.canEqual(this)) return false;
    final Object this$listenPort = this.getListenPort();
    final Object other$listenPort = other.getListenPort();
    if(this$listenPort == null ? other$listenPort != null : !this$listenPort.equals(other$listenPort)) return false;
    final Object this$clientPort = this.getClientPort();
    final Object other$clientPort = other.getClientPort();
    if(this$clientPort == null ? other$clientPort != null : !this$clientPort.equals(other$clientPort)) return false;
    final Object this$netServer = this.getNetServer();
    final Object other$netServer = other.getNetServer();
    if(this$netServer == null ? other$netServer != null : !this$netServer.equals(other$netServer)) return false;
    final Object this$clientIp = this.getClientIp();
    final Object other$clientIp = other.getClientIp();
    if(this$clientIp == null ? other$clientIp != null : !this$clientIp.equals(other$clientIp)) return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof ProxyLink;
  }

  /**
   * Uses the same four fields as equals, so equal links hash alike. Each field folds in as
   * result*59 plus its hash, with 43 for null. With all fields null this gives
   * 1→102→6061→357642→21100921.
   */
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $listenPort = this.getListenPort();
    result = result * PRIME + ($listenPort == null ? 43 : $listenPort.hashCode());
    final Object $clientPort = this.getClientPort();
    result = result * PRIME + ($clientPort == null ? 43 : $clientPort.hashCode());
    final Object $netServer = this.getNetServer();
    result = result * PRIME + ($netServer == null ? 43 : $netServer.hashCode());
    final Object $clientIp = this.getClientIp();
    result = result * PRIME + ($clientIp == null ? 43 : $clientIp.hashCode());
    return result;
  }

  public String toString() {
    return "ProxyLink(netServer=" + this.getNetServer() + ", listenPort=" + this.getListenPort() + ", clientIp=" + this.getClientIp() + ", clientPort=" + this.getClientPort() + ")";
  }

  /**
   * Collects values and passes them to the package-private constructor. Fields never set stay
   * null.
   */
  public static class ProxyLinkBuilder {

    private NetServer netServer;
    private Integer listenPort;
    private String clientIp;
    private Integer clientPort;

    ProxyLinkBuilder() {
    }

    public ProxyLinkBuilder netServer(final NetServer netServer) {
      this.netServer = netServer;
      return this;
    }

    public ProxyLinkBuilder listenPort(final Integer listenPort) {
      this.listenPort = listenPort;
      return this;
    }

    public ProxyLinkBuilder clientIp(final String clientIp) {
      this.clientIp = clientIp;
      return this;
    }

    public ProxyLinkBuilder clientPort(final Integer clientPort) {
      this.clientPort = clientPort;
      return this;
    }

    /**
     * May be called repeatedly; each call makes a new ProxyLink from the builder's current values.
     */
    public ProxyLink build() {
      return new ProxyLink(netServer, listenPort, clientIp, clientPort);
    }

    public String toString() {
      return "ProxyLink.ProxyLinkBuilder(netServer=" + this.netServer + ", listenPort=" + this.listenPort + ", clientIp=" + this.clientIp + ", clientPort=" + this.clientPort + ")";
    }
  }
}
