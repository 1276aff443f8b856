package jp.co.bravabex.util.logging;

/**
 * ログ出力レベル。ERROR から TRACE の順に詳しくなり、OFF は何も出力しない。
 */
public enum Level {
  ERROR, WARN, INFO, DEBUG, TRACE, OFF;

  /**
   * @param name レベル名
   * @return レベル。不明または null の場合は INFO
   */
  public static Level toLevel(String name) {
    if (name != null) {
      for (Level level : values()) {
        if (level.name().equalsIgnoreCase(name.trim())) {
          return level;
        }
      }
    }
    return INFO;
  }
}
