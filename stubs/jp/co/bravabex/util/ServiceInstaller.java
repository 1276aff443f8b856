package jp.co.bravabex.util;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the maker's ServiceInstaller, which wraps a native Windows library
 * (installer.dll) over the Windows service manager. No such host is here, so this class only
 * keeps the registered services in memory: a new registration and the removal of a registered
 * service answer true, anything else false. It installs no service.
 */
public final class ServiceInstaller {

  private static final Set<String> services = new HashSet<String>();

  /**
   * @param libpath path of the native library (not loaded by this stand-in)
   */
  public static void initialize(String libpath) {
  }

  public boolean regist(String name, String description, String executePath, String appName, String jarPath) {
    synchronized (services) {
      return services.add(name + "/" + appName);
    }
  }

  public boolean unregist(String name, String appName) {
    synchronized (services) {
      return services.remove(name + "/" + appName);
    }
  }
}
