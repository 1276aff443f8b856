package jp.co.bravabex.glass.scan;

import jp.co.bravabex.glass.GlassConfig;
import jp.co.bravabex.glass.ServerInfo;
import jp.co.bravabex.net.Workable;

/**
 * Scanサーバ情報
 */
public final class ScanServerConfig extends GlassConfig {
  /** サーバ情報 */
  private ServerInfo serverInfo = getServerInfo();
  
  /**
   * コンストラクタ
   */
  public ScanServerConfig() { }
  
  //--------------------
  // 基本情報
  //--------------------
  /**
   * サーバ名を取得
   * @return ServerName
   */
  public String getServerName() { return "SCAN"; }

  /**
   * ワーカーを取得
   * @return Workable
   */
  public Workable getWorker() {
    // Each call returns a new worker, because ScanWorker keeps per-connection streams in instance
    // fields.
    return new ScanWorker();
  }
  
  //--------------------
  // 基本情報の上書き
  //--------------------
  /**
   * サーバポートを設定
   * @param port コネクションポート
   */
  public final void setPort(int port) {
    // Port, backlog, timeout and log file name are stored in the ServerInfo taken at construction,
    // under its Scan-specific properties, not in this object.
    serverInfo.setScanPort(port);
  }
  
  /**
   * サーバポートを取得
   * @return Port
   */
  public final int getPort() {
    return serverInfo.getScanPort();
  }
  
  /**
   * サーババックログを設定
   * @param backlog バックログ
   */
  public void setBacklog(int backlog) {
    serverInfo.setScanBacklog(backlog);
  }
  
  /**
   * サーババックログを取得
   * @return Backlog
   */
  public int getBacklog() {
    return serverInfo.getScanBacklog();
  }

  /**
   * タイムアウト値(秒)を設定
   * @param sec タイムアウト値(秒)
   */
  public void setTimeout(int sec) {
    // The value is in seconds.
    serverInfo.setScanTimeout(sec);
  }
  
  /**
   * タイムアウト値(秒)を取得
   * @return Timeout
   */
  public final int getTimeout() {
    return serverInfo.getScanTimeout();
  }
  
  //--------------------
  // ServerInfoの上書き
  //--------------------
  /**
   * ログファイル名を設定
   * @param filename ログファイル名
   */
  public final void setFileName(String filename) {
    serverInfo.setScanLogFileName(filename);
  }
  
  /**
   * ログファイル名を取得
   * @return FileName
   */
  public final String getFileName() {
    return serverInfo.getScanLogFileName();
  }
  
  /**
   * SSL有効/無効を取得
   * @return SSL有効/無効
   */
  public boolean isOverSSL() {
    // Read-only here; this class never sets SSL.
    return serverInfo.isScanOverSSL();
  }
}
