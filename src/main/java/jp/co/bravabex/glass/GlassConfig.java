/*
 * Supplies the settings object used by the server, thread pool and logger code. initialize builds
 * the server and user contexts from the configuration directory, plus a thread pool that receives
 * this object, and stores them in static fields shared by every instance. Pool and log settings
 * read and write the ServerInfo of the server context. Network, SSL, worker and file-name settings
 * are fixed: their setters ignore the value and their getters return 0, false or null. initialize
 * must run before any method that goes through serverInfo.
 */
package jp.co.bravabex.glass;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import jp.co.bravabex.net.ServerConfig;
import jp.co.bravabex.net.Workable;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.LoggerConfig;
import jp.co.bravabex.util.logging.Rotation;
import jp.co.bravabex.util.pool.PoolConfig;
import jp.co.bravabex.util.pool.ThreadPool;

import org.xml.sax.SAXException;

/**
 * @see jp.co.bravabex.glass.Glass
 */
public class GlassConfig implements ServerConfig, PoolConfig, LoggerConfig {
  /**
   * Static, so the state set by one call to initialize is seen by every GlassConfig instance.
   */
  private static ServerContext serverContext;
  private static UserContext   userContext;
  private static ServerInfo    serverInfo;

  private static ThreadPool threadPool;

  /**
   * Synchronized because getDenyHosts hands this one map, keyed by string with Long values, to
   * every caller.
   */
  private static final Map<String, Long> denyHostMap =
      Collections.synchronizedMap(new HashMap<String, Long>());

  /**
   * Initial method.
   * @param confDir directory for configations.
   */
  public void initialize(File confDir)
    throws IOException, SAXException, ParserConfigurationException, TransformerConfigurationException {

    serverContext = new ServerContext(confDir);
    userContext   = new UserContext(confDir);

    serverInfo = serverContext.getServerInfo();

    // Created last because ThreadPool receives this object as its PoolConfig, whose count and
    // lifetime getters read serverInfo.
    threadPool = new ThreadPool(this);
  }

  public ServerContext getServerContext() {
    return serverContext;
  }

  public UserContext getUserContext() {
    return userContext;
  }

  public ServerInfo getServerInfo() {
    return serverInfo;
  }

  /**
   * Network settings are not kept here: each of these getters returns null, 0 or false, and each
   * setter drops its value.
   */
  @Override
  public String getServerName() {
    return null;
  }

  @Override
  public void setPort(int port) {
    // ignore.
  }

  @Override
  public int getPort() {
    return 0;
  }

  @Override
  public void setBacklog(int backlog) {
    // ignore.
  }

  @Override
  public int getBacklog() {
    return 0;
  }

  @Override
  public void setTimeout(int sec) {
    // ignore.
  }

  @Override
  public int getTimeout() {
    return 0;
  }

  @Override
  public Workable getWorker() {
    return null;
  }

  @Override
  public final ThreadPool getThreadPool() {
    return threadPool;
  }

  @Override
  public Map<String, Long> getDenyHosts() {
    return denyHostMap;
  }

  @Override
  public boolean isOverSSL() {
    return false;
  }

  @Override
  public SSLSocketFactory getSSLSocketFactory() {
    return null;
  }

  @Override
  public void setMaxCount(int count) {
    serverInfo.setMaxPoolCount(count);
  }

  @Override
  public int getMaxCount() {
    return serverInfo.getMaxPoolCount();
  }

  @Override
  public void setMinCount(int count) {
    serverInfo.setMinPoolCount(count);
  }

  @Override
  public int getMinCount() {
    return serverInfo.getMinPoolCount();
  }

  @Override
  public void setLifeTime(long millisec) {
    // Stored in whole minutes: 300000 ms becomes 5, while 90000 ms becomes 1, after which
    // getLifeTime returns 60000.
    serverInfo.setLifeTime((int) millisec / 60000);
  }

  @Override
  public long getLifeTime() {
    return serverInfo.getLifeTime() * 60000;
  }

  @Override
  public void setLevel(Level level) {
    serverInfo.setLogLevel(level);
  }

  @Override
  public Level getLevel() {
    return serverInfo.getLogLevel();
  }

  @Override
  public void setRotation(Rotation r) {
    serverInfo.setLogRotation(r);
  }

  @Override
  public Rotation getRotation() {
    return serverInfo.getLogRotation();
  }

  @Override
  public void setMaxSize(int size) {
    serverInfo.setMaxLogSize(size);
  }

  @Override
  public int getMaxSize() {
    return serverInfo.getMaxLogSize();
  }

  @Override
  public void setMaxBackup(int count) {
    serverInfo.setMaxLogBackup(count);
  }

  @Override
  public int getMaxBackup() {
    return serverInfo.getMaxLogBackup();
  }

  @Override
  public void setDirectory(String dir) {
    // ignore.
  }

  @Override
  public File getDirectory() {
    // The log directory comes from ServerInfo, and setDirectory ignores its argument.
    return getServerInfo().getLogDirectory();
  }

  @Override
  public void setFileName(String filename) {
    // ignore.
  }

  @Override
  public String getFileName() {
    return null;
  }
}
