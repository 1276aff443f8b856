/*
 * Contract from which Server reads the port, backlog, read timeout in seconds, thread name, thread
 * pool and a worker per connection; the deny-host and SSL getters are not read by Server.
 */
package jp.co.bravabex.net;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import jp.co.bravabex.util.pool.ThreadPool;

/**
 * サーバの設定
 */
public interface ServerConfig {
  public String getServerName();

  public void setPort(int port);

  public int getPort();

  public void setBacklog(int backlog);

  public int getBacklog();

  /**
   * @param sec 通信タイムアウト (秒)
   */
  public void setTimeout(int sec);

  public int getTimeout();

  /**
   * @return 接続毎の新しいワーカー
   */
  public Workable getWorker();

  public ThreadPool getThreadPool();

  public Map<String, Long> getDenyHosts();

  public boolean isOverSSL();

  public SSLSocketFactory getSSLSocketFactory();
}
