package io.gitee.whulyd.proxy.util;

import cn.hutool.core.net.NetUtil;

public class IpUtils {

  /**
   * This host's IP address, as hutool finds it.
   */
  public static String getHostIp() {
    return NetUtil.getLocalhostStr();
  }
}
