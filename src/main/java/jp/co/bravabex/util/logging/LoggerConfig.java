/*
 * Settings that Logger reads on every write: level, rotation kind, size limit in KB, backup count,
 * directory and file name. Changes take effect from the next logged line.
 */
package jp.co.bravabex.util.logging;

import java.io.File;

/**
 * ロガーの設定。Logger は書き込みの度にこれを読む。
 */
public interface LoggerConfig {
  public void setLevel(Level level);

  public Level getLevel();

  public void setRotation(Rotation r);

  public Rotation getRotation();

  /**
   * @param size サイズ上限 (KB)
   */
  public void setMaxSize(int size);

  public int getMaxSize();

  /**
   * @param count 保持する世代数
   */
  public void setMaxBackup(int count);

  public int getMaxBackup();

  public void setDirectory(String dir);

  public File getDirectory();

  public void setFileName(String filename);

  public String getFileName();
}
