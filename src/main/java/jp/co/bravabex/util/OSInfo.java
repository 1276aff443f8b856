/*
 * Classifies the running platform from system properties: the OS family from the os.name prefix,
 * and the JVM's bitness from sun.arch.data.model, falling back to os.arch.
 */
package jp.co.bravabex.util;

/**
 * 実行中のOSの情報
 */
public final class OSInfo {

  /**
   * OSの種類
   */
  public enum OSName {
    WINDOWS, LINUX, MAC, OTHER
  }

  private OSInfo() {
  }

  /**
   * @return OSの種類
   */
  public static OSName getName() {
    String name = System.getProperty("os.name", "").toLowerCase();
    if (name.startsWith("windows")) {
      return OSName.WINDOWS;
    } else if (name.startsWith("linux")) {
      return OSName.LINUX;
    } else if (name.startsWith("mac")) {
      return OSName.MAC;
    }
    return OSName.OTHER;
  }

  /**
   * @return JVMのビット数 (32 or 64)
   */
  public static int getBit() {
    String model = System.getProperty("sun.arch.data.model");
    if (model != null) {
      // Any value other than "64" counts as 32.
      return "64".equals(model) ? 64 : 32;
    }
    // Looks for "64" anywhere, e.g. "amd64" gives 64 and "x86" gives 32.
    return System.getProperty("os.arch", "").contains("64") ? 64 : 32;
  }
}
