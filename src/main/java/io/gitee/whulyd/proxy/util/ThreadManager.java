/*
 * Shares one cached thread pool across the process; it creates threads on demand and reuses idle
 * ones.
 */
package io.gitee.whulyd.proxy.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {

  private static final ExecutorService executorService = Executors.newCachedThreadPool();

  public static ExecutorService singleton() {
    return executorService;
  }
}
