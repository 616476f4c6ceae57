package io.gitee.whulyd.proxy.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class CfgUtilTest {

  @Test
  void readsNestedKeysDefaultsAndSwitchesFile() {
    assertEquals("http://127.0.0.1:9000", CfgUtil.getGatewayDomain("application.yml"));
    assertEquals(9801, CfgUtil.getProxyServerPort());
    assertEquals("0.0.0.0", CfgUtil.getProxyServerIp());
    assertEquals("http://localhost:9100", CfgUtil.getGatewayDomain("application-other.yml"));
    assertEquals(9799, CfgUtil.getProxyServerPort());
    assertEquals("127.0.0.1", CfgUtil.getGatewayDomain("application-missing.yml"));
    // Switches back to application.yml so later tests see the default file.
    CfgUtil.getGatewayDomain("application.yml");
  }

  @Test
  void baseDirOfAJarIsTheFolderAboveItsOwn() throws Exception {
    // Test.class is loaded from the JUnit jar, so its code source is a jar file and the expected
    // base directory is the folder above the jar's own, plus "/".
    CfgUtil.buildBaseDir(Test.class);
    File jar = new File(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    assertEquals(jar.getParentFile().getParent() + "/", CfgUtil.baseDir());
  }
}
