/*
 * Keeps a process-wide map from listen port to the HTTP server running on it. It uses a
 * ConcurrentHashMap, so threads can add and remove entries at the same time.
 */
package io.gitee.whulyd.proxy.reactive;

import io.gitee.whulyd.proxy.http.base.HttpServerBase;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 用来管理http服务器实例holder
 */
public class ServerInstanceHolder{

  public static ConcurrentHashMap<Integer, HttpServerBase> getInstanceHolder() {
    return instanceHolder;
  }

  private static ConcurrentHashMap<Integer,HttpServerBase> instanceHolder = new ConcurrentHashMap<>();

  /**
   * Adding a port that is already present replaces the earlier server. A null port or server
   * throws NullPointerException.
   */
  public static void addInstance(Integer listenPort, HttpServerBase httpServerBase) {
    instanceHolder.put(listenPort, httpServerBase);
  }

  public static void removeInstance(Integer listenPort) {
    instanceHolder.remove(listenPort);
  }


}
