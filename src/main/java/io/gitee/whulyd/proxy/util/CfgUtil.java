/*
 * Reads proxy settings through YamlConfig, which is pointed at application.yml when the class
 * loads. Missing keys fall back to fixed defaults. It also records the directory the given class
 * was loaded from.
 */
package io.gitee.whulyd.proxy.util;

import java.util.Properties;

import org.springframework.util.StringUtils;

public class CfgUtil {

  private static Properties properties = new Properties();

  static {
    // 加载默认的yml配置文件
    YamlConfig.setYamlFile("application.yml");
  }

  private static String baseDir;

  public static String getProxyServerIp() {
    return YamlConfig.getInstance().getString("server.tcp-proxy.ip", "0.0.0.0");
  }

  public static int getProxyServerPort() {
    // A non-numeric configured port makes Integer.valueOf throw NumberFormatException.
    return Integer.valueOf(YamlConfig.getInstance().getString("server.tcp-proxy.port", "9799"));
  }

  /**
   * A non-empty configFile switches YamlConfig's file for every later read, not only for this
   * call.
   */
  public static String getGatewayDomain(String configFile) {
    if (StringUtils.hasText(configFile)){
      YamlConfig.setYamlFile(configFile);
    }
    return YamlConfig.getInstance().getString("spring.application.gateway.domain", "127.0.0.1");
  }
  public static String getProperty(String key) {
    return YamlConfig.getInstance().getString(key);
  }

  public static void loadProperties() {

  }


  /**
   * Must run before baseDir(), which otherwise returns null. For /opt/app/proxy.jar the jar name
   * is cut to /opt/app, then the result is /opt/. For /opt/app/classes/ the result is
   * /opt/app/classes/.
   */
  public static void buildBaseDir(Class<?> clazz) {
    String path = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
    if (path.indexOf(".jar") > -1){
      path = path.substring(0,path.lastIndexOf("/"));
    }
    baseDir = path.substring(0,path.lastIndexOf("/")+1);
  }

  public static String baseDir(){
    return baseDir;
  }
}
