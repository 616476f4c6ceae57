package io.gitee.whulyd.proxy.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads one YAML file from the classpath. Nested keys are asked for with dots, e.g.
 * "server.tcp-proxy.port"; a missing file or key gives null, or the default.
 */
public class YamlConfig {

  private static String yamlFile;

  private static YamlConfig instance;

  private final Map<?, ?> root;

  private YamlConfig(String file) {
    Map<?, ?> map = null;
    try (InputStream in = YamlConfig.class.getClassLoader().getResourceAsStream(file)) {
      if (in != null) {
        map = new Yaml().load(in);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read " + file, e);
    }
    this.root = map;
  }

  /**
   * Switches the file for every later getInstance().
   */
  public static synchronized void setYamlFile(String file) {
    if (!file.equals(yamlFile)) {
      yamlFile = file;
      instance = null;
    }
  }

  public static synchronized YamlConfig getInstance() {
    if (instance == null) {
      instance = new YamlConfig(yamlFile);
    }
    return instance;
  }

  public String getString(String key) {
    Object node = root;
    for (String part : key.split("\\.")) {
      if (!(node instanceof Map)) {
        return null;
      }
      node = ((Map<?, ?>) node).get(part);
    }
    return node == null ? null : String.valueOf(node);
  }

  public String getString(String key, String defaultValue) {
    String value = getString(key);
    return value == null ? defaultValue : value;
  }
}
