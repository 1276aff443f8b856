/*
 * Keeps one Logger per name in a static registry, so configure and getLogger reach the same
 * instance in either order. Each write checks the level against the current config and builds a
 * timestamped line. It then creates the directory, rotates the file if needed and appends the
 * line, opening and closing the file every time. Without a config the level is OFF and nothing is
 * written. I/O errors go to standard error, not to the caller.
 */
package jp.co.bravabex.util.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 名前付きロガー。設定 (LoggerConfig) のディレクトリとファイル名に UTF-8 で1行ずつ書く。
 * レベルとローテーションは書き込みの度に設定から読む。
 * ローテーションしたファイルは DAILY では name.yyyyMMdd、SIZE では name.1 から name.n となる。
 */
public final class Logger {

  private static final Map<String, Logger> loggers = new HashMap<String, Logger>();

  /**
   * Null until configure runs for this name; getLevel treats null as OFF.
   */
  private LoggerConfig config = null;

  private Logger() {
  }

  /**
   * ロガーに設定を与える
   * @param name ロガー名
   * @param config 設定
   */
  public static synchronized void configure(String name, LoggerConfig config) {
    getLogger(name).config = config;
  }

  /**
   * @param name ロガー名
   * @return ロガー。設定がないうちは何も書かない
   */
  public static synchronized Logger getLogger(String name) {
    Logger logger = loggers.get(name);
    if (logger == null) {
      logger = new Logger();
      loggers.put(name, logger);
    }
    return logger;
  }

  /**
   * 行の先頭に付ける日時を追加する
   * @param buf バッファ
   */
  public static void appendPrefix(StringBuilder buf) {
    // A new SimpleDateFormat per call, since the class is not thread-safe and this static method
    // takes no lock.
    buf.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()));
  }

  /**
   * @return 設定のレベル。設定がない場合は OFF
   */
  public Level getLevel() {
    LoggerConfig c = config;
    // Reads the field once so the null check and getLevel use the same config.
    return c == null || c.getLevel() == null ? Level.OFF : c.getLevel();
  }

  public void error(String msg) {
    write(Level.ERROR, msg);
  }

  public void warn(String msg) {
    write(Level.WARN, msg);
  }

  public void info(String msg) {
    write(Level.INFO, msg);
  }

  public void debug(String msg) {
    write(Level.DEBUG, msg);
  }

  public void tracein(String method) {
    write(Level.TRACE, "IN  " + method);
  }

  public void traceout(String method) {
    write(Level.TRACE, "OUT " + method);
  }

  private synchronized void write(Level level, String msg) {
    Level current = getLevel();
    // Enum order is ERROR, WARN, INFO, DEBUG, TRACE, so a line is written when its level comes at
    // or before the configured one; e.g. INFO writes ERROR, WARN and INFO and drops DEBUG and
    // TRACE.
    if (current == Level.OFF || level.compareTo(current) > 0) {
      return;
    }
    StringBuilder buf = new StringBuilder(128);
    appendPrefix(buf);
    buf.append(" ").append(level).append(" ").append(msg).append(System.lineSeparator());
    // The byte length is taken before rotation so the SIZE check counts the line about to be
    // appended.
    byte[] line = buf.toString().getBytes(StandardCharsets.UTF_8);
    File dir = config.getDirectory();
    // The mkdirs result is ignored; a missing directory shows up as an IOException when the file
    // is opened.
    dir.mkdirs();
    File file = new File(dir, config.getFileName());
    try {
      rotate(file, line.length);
      // Append mode. Reopening per line means a renamed file is replaced by a new one on the next
      // write.
      OutputStream out = new FileOutputStream(file, true);
      try {
        out.write(line);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      System.err.println("Logger: " + file + " (" + e.getMessage() + ")");
    }
  }

  private void rotate(File file, int length) {
    // An empty or missing file is never rotated, so a single line larger than the limit is still
    // written.
    if (!file.exists() || file.length() == 0) {
      return;
    }
    if (config.getRotation() == Rotation.SIZE) {
      // The limit is in KB; e.g. a MaxSize of 100 allows up to 102400 bytes including the new
      // line.
      if (file.length() + length <= config.getMaxSize() * 1024L) {
        return;
      }
      int max = config.getMaxBackup();
      // The oldest backup is deleted, then each .i moves to .i+1 from the top down so nothing is
      // overwritten; e.g. with MaxBackup 3, .3 is deleted, .2 becomes .3, .1 becomes .2 and the
      // current file becomes .1.
      new File(file.getPath() + "." + max).delete();
      for (int i = max - 1; i >= 1; i--) {
        new File(file.getPath() + "." + i).renameTo(new File(file.getPath() + "." + (i + 1)));
      }
      file.renameTo(new File(file.getPath() + ".1"));
    } else {
      // Any rotation other than SIZE, including null, is handled as daily.
      SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
      String day = f.format(new Date(file.lastModified()));
      // Rotates only when the file was last modified on a day other than today, and names it after
      // that day.
      if (!day.equals(f.format(new Date()))) {
        file.renameTo(new File(file.getPath() + "." + day));
      }
    }
  }
}
