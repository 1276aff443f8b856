package jp.co.bravabex.glass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravabex.util.License;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Rotation;

/**
 * サーバ情報
 */

public class ServerInfo {

  // サーバポートのデフォルト値
  public static final int DEFAULT_PORT_SCAN = 12000;
  public static final int DEFAULT_PORT_TOOL = 9000;

  // サーバポート
  private int scanPort = DEFAULT_PORT_SCAN;
  private int toolPort = DEFAULT_PORT_TOOL;

  // サーババックログ
  private int scanBacklog = 32;
  private int toolBacklog = 32;

  // 同時実行上限値
  private int maxPoolCount = 20;

  // 初期スレッドプール数
  private int minPoolCount = 10;

  // スレッド生存時間
  private int lifeTime = 5;

  // 同時Keep-Alive数の上限値
  private int maxKeepAliveCount = 32;

  // セッションタイムアウト
  private int httpSessionTimeout = 30;

  private int httpBufferSize = 16;

  // ホームディレクトリ
  public static File homeDir = Glass.getHomeDir();

  // データベースディレクトリ
  public static File dbDir = new File(homeDir + File.separator + "db");

  // エラー出力ディレクトリ
  public static File errsDir = new File(homeDir + File.separator + "hterrs");

  // ログ保存先ディレクトリ
  public static File logDir = new File(homeDir + File.separator + "log");

  // プリント保存先ディレクトリ
  public static File printDir = new File(homeDir + File.separator + "print");

  // サーバタイムアウト
  private int scanTimeout = 30;

  private int toolTimeout = 30;

  // 文書内容インデキシング時刻
  private int indexingHour = 1;

  // 禁止ワードリスト
  private List<NGWord> ngWordList = new ArrayList<NGWord>();

  // ロック解除キーリスト
  private List<UnlockKey> unlockKeyList = new ArrayList<UnlockKey>();

  // インデキシング最終実施時刻
  private long lastIndexedTimeMillis = 0L;

  // ログファイル
  private String scanLogFileName = "scan.log";

  private String toolLogFileName = "tool.log";

  // ログ詳細レベル
  private Level logLevel = Level.INFO;

  // ログファイルローテーション種別
  private Rotation logRotation = Rotation.DAILY;

  // ログサイズ上限 (KB)
  private int maxLogSize = 1024;

  // ログ保持数上限
  private int maxLogBackup = 5;

  // ライセンス
  private String license = null;
  private boolean isLimitedLicense = true;
  private String licenseType = null;
  private String licenseExpires = null;

  // JVMオプション
  private String jvmOptions = "";

  /**
   * サーバ名を取得する
   * @return サーバ名
   */

  public final String getServerName() {
    return "GlassPrintScanner";
  }

  /**
   * タイムアウトを設定する
   * @param sec スキャン・タイムアウト(秒)
   */

  public final void setScanTimeout(int sec) {
    // Zero or negative values are ignored and the previous timeout kept.
    if(sec > 0) {
      scanTimeout = sec;
    }
  }

  /**
   * 同時実行上限値を設定する
   * @param count 上限値
   */

  public void setMaxPoolCount(int count) {
    if(count > 0)
      maxPoolCount = count;
  }

  /**
   * 同時実行上限値を設定する
   * @param count 上限値
   */

  public final void setMaxPoolCount(String count) {
    // A fallback leaves the current limit unchanged.
    setMaxPoolCount(Toolkit.atoi(count, maxPoolCount));
  }

  /**
   * 同時実行上限値を取得する
   * @return 上限値
   */

  public int getMaxPoolCount() {
    return maxPoolCount;
  }

  /**
   * 最小実行数を設定する
   * @param count 最小実行数
   */

  public void setMinPoolCount(int count) {
    if(count > 0)
      minPoolCount = count;
  }

  /**
   * 最小実行数を設定する
   * @param count 最小実行数
   */

  public final void setMinPoolCount(String count) {
    // A fallback leaves the current minimum unchanged.
    setMinPoolCount(Toolkit.atoi(count, minPoolCount));
  }

  /**
   * 最小実行数を取得する
   * @return 最小実行数
   */

  public int getMinPoolCount() {
    return minPoolCount;
  }

  /**
   * 生存時間（分）を設定する
   * @param min 生存時間（分）
   */

  public final void setLifeTime(int min) {
    if(min > 0) {
      lifeTime = min;
    }
  }

  /**
   * 生存時間（分）を設定する
   * @param min 生存時間（分）
   */

  public final void setLifeTime(String min) {
    // Passing the current value as atoi's fallback means a fallback leaves the setting unchanged.
    // Most String setters below use the same pattern.
    setLifeTime(Toolkit.atoi(min, lifeTime));
  }

  /**
   * 生存時間（分）を取得する
   * @return 生存時間（分）
   */

  public final int getLifeTime() {
    return lifeTime;
  }

  /**
   * タイムアウトを設定する
   * @param sec スキャン・タイムアウト(秒)
   */

  public final void setScanTimeout(String sec) {
    setScanTimeout(Toolkit.atoi(sec, scanTimeout));
  }

  /**
   * タイムアウトを取得する
   * @return スキャン・タイムアウト(秒)
   */

  public final int getScanTimeout() {
    return scanTimeout;
  }

  /**
   * タイムアウトを設定する
   * @param sec ツール・タイムアウト(秒)
   */

  public final void setToolTimeout(int sec) {
    if(sec > 0) {
      toolTimeout = sec;
    }
  }

  /**
   * タイムアウトを設定する
   * @param sec ツール・タイムアウト(秒)
   */

  public final void setToolTimeout(String sec) {
    setToolTimeout(Toolkit.atoi(sec, toolTimeout));
  }

  /**
   * タイムアウトを取得する
   * @return ツール・タイムアウト(秒)
   */

  public final int getToolTimeout() {
    return toolTimeout;
  }

  /**
   * データベース保存先ディレクトリを取得する
   * @return データベース保存先ディレクトリ
   */

  public final File getDBDirectory() {
    return dbDir;
  }

  /**
   * プリント保存先ディレクトリを取得する
   * @param macAddress MACアドレス
   * @return プリント保存先ディレクトリ
   */

  public final static File getMACDirectory(String macAddress) {
    // The address is upper-cased so both cases map to one directory, e.g. 00-1a-2b becomes
    // <print>/00-1A-2B. A null address throws NullPointerException.
    StringBuilder buf = new StringBuilder(256);
    buf.append(printDir);
    buf.append(File.separator);
    buf.append(macAddress.toUpperCase());
    return new File(buf.toString());
  }

  /**
   * インデキシング保存先ディレクトリを取得する
   * @param macAddress MACアドレス
   * @return インデキシング保存先ディレクトリ
   */

  public final static File getIndexDirectory(String macAddress) {
    // Same base path as getMACDirectory, with an index subdirectory appended.
    StringBuilder buf = new StringBuilder(256);
    buf.append(printDir);
    buf.append(File.separator);
    buf.append(macAddress.toUpperCase());
    buf.append(File.separator);
    buf.append("index");
    return new File(buf.toString());
  }

  /**
   * ログ保存先ディレクトリを取得する
   * @return ログ保存先ディレクトリ
   */

  public final File getLogDirectory() {
    return logDir;
  }

  /**
   * エラーログ保存先ディレクトリを取得する
   * @return エラーログ保存先ディレクトリ
   */

  public final File getErrsDirectory() {
    return errsDir;
  }

  /**
   * ポート番号を設定する
   * @param port ポート番号 (0-65535)
   */

  public final void setScanPort(int port) {
    // Values outside 0-65535 are ignored; 0 is accepted.
    if(port >= 0 && port <= 65535) {
      scanPort = port;
    }
  }

  /**
   * ポート番号を設定する
   * @param port ポート番号 (0-65535)
   */

  public final void setScanPort(String port) {
    setScanPort(Toolkit.atoi(port, scanPort));
  }

  /**
   * ポート番号を取得する
   * @return ポート番号 (0-65535)
   */

  public final int getScanPort() {
    return scanPort;
  }

  /**
   * ポート番号を設定する
   * @param port ポート番号 (0-65535)
   */

  public final void setToolPort(int port) {
    if(port >= 0 && port <= 65535) {
      toolPort = port;
    }
  }

  /**
   * ポート番号を設定する
   * @param port ポート番号 (0-65535)
   */

  public final void setToolPort(String port) {
    setToolPort(Toolkit.atoi(port, toolPort));
  }

  /**
   * ポート番号を取得する
   * @return ポート番号 (0-65535)
   */

  public final int getToolPort() {
    return toolPort;
  }

  /**
   * バックログを設定する
   * @param backlog バックログ
   */

  public final void setScanBacklog(int backlog) {
    // Zero or negative backlogs are ignored.
    if(backlog > 0) {
      scanBacklog = backlog;
    }
  }

  /**
   * バックログを設定する
   * @param backlog バックログ
   */

  public final void setScanBacklog(String backlog) {
    setScanBacklog(Toolkit.atoi(backlog, scanBacklog));
  }

  /**
   * バックログを取得する
   * @return バックログ
   */

  public final int getScanBacklog() {
    return scanBacklog;
  }

  /**
   * バックログを設定する
   * @param backlog バックログ
   */

  public final void setToolBacklog(int backlog) {
    if(backlog > 0) {
      toolBacklog = backlog;
    }
  }

  /**
   * バックログを設定する
   * @param backlog バックログ
   */

  public final void setToolBacklog(String backlog) {
    setToolBacklog(Toolkit.atoi(backlog, toolBacklog));
  }

  /**
   * バックログを取得する
   * @return バックログ
   */

  public final int getToolBacklog() {
    return toolBacklog;
  }

  /**
   * インデキシング実施時刻を設定する
   * @param hour 時刻（0-23）
   */

  public final void setIndexingHour(int hour) {
    // Hours outside 0-23 are ignored and the previous hour kept.
    if(hour >= 0 && hour <= 23) {
      indexingHour = hour;
    }
  }

  /**
   * インデキシング実施時刻を設定する
   * @param hour 時刻（0-23）
   */

  public final void setIndexingHour(String hour) {
    setIndexingHour(Toolkit.atoi(hour, indexingHour));
  }

  /**
   * インデキシング実施時刻を取得する
   * @return 時刻（0-23）
   */

  public final int getIndexingHour() {
    return indexingHour;
  }

  /**
   * 禁止ワードリストを設定する
   * @param ngWordList 禁止ワードリスト
   */

  public void setNGWordList(List<NGWord> ngWordList) {
    // The list is stored by reference, not copied, so later changes to it or to the list from
    // listNGWords() are what store() writes.
    this.ngWordList = ngWordList;
  }

  /**
   * 禁止ワードリストを取得する
   * @return 禁止ワードリスト
   */

  public List<NGWord> listNGWords() {
    return ngWordList;
  }

  /**
   * ロック解除キーリストを設定する
   * @param unlockKeyList ロック解除キーリスト
   */

  public void setUnlockKeyList(List<UnlockKey> unlockKeyList) {
    // Stored by reference like the NG word list; store() writes whatever this list holds at that
    // moment.
    this.unlockKeyList = unlockKeyList;
  }

  /**
   * ロック解除キーリストを取得する
   * @return ロック解除キーリスト
   */

  public List<UnlockKey> listUnlockKeys() {
    return unlockKeyList;
  }

  /**
   * インデキシング最終実施時刻を設定する
   * @param millis 時刻
   */

  public final void setLastIndexedTimeMillis(long millis) {
    // Any long is accepted, including 0 and negative values.
    lastIndexedTimeMillis = millis;
  }

  /**
   * インデキシング最終実施時刻を設定する
   * @param millis 時刻
   */

  public final void setLastIndexedTimeMillis(String millis) {
    setLastIndexedTimeMillis(Toolkit.atol(millis, lastIndexedTimeMillis));
  }

  /**
   * インデキシング最終実施時刻を取得する
   * @return 時刻
   */

  public final long lastIndexedTimeMillis() {
    return lastIndexedTimeMillis;
  }

  /**
   * スキャン・ログファイル名を設定する
   * @param filename ログファイル名
   */

  public final void setScanLogFileName(String filename) {
    scanLogFileName = filename;
  }

  /**
   * スキャン・ログファイル名を取得する
   * @return ログファイル名
   */

  public final String getScanLogFileName() {
    return scanLogFileName;
  }

  /**
   * ツール・ログファイル名を設定する
   * @param filename ログファイル名
   */

  public final void setToolLogFileName(String filename) {
    toolLogFileName = filename;
  }

  /**
   * ツール・ログファイル名を取得する
   * @return ログファイル名
   */

  public final String getToolLogFileName() {
    return toolLogFileName;
  }

  /**
   * ログレベルを設定する
   * @param level ログレベル
   */

  public final void setLogLevel(Level level) {
    logLevel = level;
  }

  /**
   * ログレベルを設定する
   * @param level ログレベル
   */

  public final void setLogLevel(String level) {
    setLogLevel(Level.toLevel(level));
  }

  /**
   * ログレベルを取得する
   * @return ログレベル
   */

  public final Level getLogLevel() {
    return logLevel;
  }

  /**
   * ログ・ローテーション種別をセットする
   * @param r ログ・ローテーション種別
   */

  public final void setLogRotation(Rotation r) {
    // A null rotation keeps the current one, DAILY by default.
    if(r != null) logRotation = r;
  }

  /**
   * ログ・ローテーション種別を取得する
   * @return ログ・ローテーション種別
   */

  public final Rotation getLogRotation() {
    return logRotation;
  }

  /**
   * ログ・サイズ上限を設定する
   * @param size サイズ上限 (KB)
   */

  public final void setMaxLogSize(int size) {
    if(size > 0) maxLogSize = size;
  }

  /**
   * ログ・サイズ上限を設定する
   * @param size サイズ上限 (KB)
   */

  public final void setMaxLogSize(String size) {
    setMaxLogSize(Toolkit.atoi(size, maxLogSize));
  }

  /**
   * ログ・サイズ上限を取得する
   * @return サイズ上限 (KB)
   */

  public final int getMaxLogSize() {
    return maxLogSize;
  }

  /**
   * 保持数上限を設定する
   * @param count 保持数上限
   */

  public void setMaxLogBackup(int count) {
    if(count > 0)
      maxLogBackup = count;
  }

  /**
   * 保持数上限を設定する
   * @param count 保持数上限
   */

  public final void setMaxLogBackup(String count) {
    setMaxLogBackup(Toolkit.atoi(count, maxLogBackup));
  }

  /**
   * 保持数上限を取得する
   * @return 保持数上限
   */

  public int getMaxLogBackup() {
    return maxLogBackup;
  }

  /**
   * スキャン通信の SSL 設定（SSL 未対応のため何もしない）
   * @param b 無視される
   */

  public final void setScanOverSSL(boolean b) {
  }

  /**
   * スキャン通信の SSL 設定（SSL 未対応のため何もしない）
   * @param s 無視される
   */

  public final void setScanOverSSL(String s) {
  }

  /**
   * スキャン通信が SSL か確認する
   * @return 常に false
   */

  public final boolean isScanOverSSL() {
    // Always false; both SSL setters ignore their argument.
    return false;
  }

  /**
   * ツール通信の SSL 設定（SSL 未対応のため何もしない）
   * @param b 無視される
   */

  public final void setToolOverSSL(boolean b) {
  }

  /**
   * ツール通信の SSL 設定（SSL 未対応のため何もしない）
   * @param s 無視される
   */

  public final void setToolOverSSL(String s) {
  }

  /**
   * ツール通信が SSL か確認する
   * @return 常に false
   */

  public final boolean isToolOverSSL() {
    return false;
  }

  /**
   * 同時Keep-Alive数の上限値を設定する
   * @param count 同時Keep-Alive数
   */

  public final void setMaxKeepAliveCount(int count) {
    if(count > 0) {
      maxKeepAliveCount = count;
    }
  }

  /**
   * 同時Keep-Alive数の上限値を設定する
   * @param count 同時Keep-Alive数
   */

  public final void setMaxKeepAliveCount(String count) {
    setMaxKeepAliveCount(Toolkit.atoi(count, maxKeepAliveCount));
  }

  /**
   * 同時Keep-Alive数の上限値を取得する
   * @return 同時Keep-Alive数
   */

  public final int getMaxKeepAliveCount() {
    return maxKeepAliveCount;
  }

  /**
   * セッションタイムアウト（分）を設定する
   * @param min セッションタイムアウト（分）
   */

  public final void setHttpSessionTimeout(int min) {
    if(min > 0) {
      httpSessionTimeout = min;
    }
  }

  /**
   * セッションタイムアウト（分）を設定する
   * @param min セッションタイムアウト（分）
   */

  public final void setHttpSessionTimeout(String min) {
    setHttpSessionTimeout(Toolkit.atoi(min, httpSessionTimeout));
  }

  /**
   * セッションタイムアウト（分）を取得する
   * @return セッションタイムアウト（分）
   */

  public final int getHttpSessionTimeout() {
    return httpSessionTimeout;
  }

  public final void setHttpBufferSize(String size) {
    // -1 lies outside the accepted 1-9999 range, so a fallback from atoi is rejected and the
    // previous size kept.
    int s = Toolkit.atoi(size, -1);
    if(s > 0 && s <= 9999) {
      httpBufferSize = s;
    }
  }

  public final int getHttpBufferSize() {
    return httpBufferSize;
  }

  /**
   * JVMオプションを設定する
   * @param options JVMオプション
   */

  public final void setJVMOptions(String options) {
    if(options != null) {
      jvmOptions = options;
    }
  }

  /**
   * JVMオプションを取得する
   * @return JVMオプション
   */

  public final String getJVMOptions() {
    return jvmOptions;
  }

  /**
   * ライセンスをセットする
   * @param license ライセンス
   */

  public void setLicense(String license) {
    // Only REGULAR clears the print limit; TRY and PERSONAL keep it on. Any other type clears the
    // license, type and expiry and leaves the limit on.
    String type = License.getType("GPS", license);
    if("REGULAR".equals(type)) {
      isLimitedLicense = false;
      this.license = license;
      licenseType = "Standard";
      licenseExpires = License.getExpires("GPS", license);
    } else if("TRY".equals(type)) {
      isLimitedLicense = true;
      this.license = license;
      licenseType = "Trial";
      licenseExpires = License.getExpires("GPS", license);
    } else if("PERSONAL".equals(type)) {
      isLimitedLicense = true;
      this.license = license;
      licenseType = "Personal";
      licenseExpires = License.getExpires("GPS", license);
    } else {
      isLimitedLicense = true;
      this.license = null;
      licenseType = null;
      licenseExpires = null;
    }
  }

  /**
   * ライセンスを取得する
   * @return ライセンス
   */

  public String getLicense() {
    return license;
  }

  /**
   * ライセンスの印字制限を確認する
   * @return true:制限, false:制限なし
   */

  public boolean isLimitedLicense() {
    return isLimitedLicense;
  }

  /**
   * ライセンス種別を取得する
   * @return "Standard":標準, "Trial":試用, "Personal":個人
   */

  public String getLicenseType() {
    return licenseType;
  }

  /**
   * ライセンスの有効期限を取得する
   * @return 有効期限
   */

  public String getLicenseExpires() {
    return licenseExpires;
  }
}
