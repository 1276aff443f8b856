package jp.co.bravabex.util.logging;

/**
 * ログファイルのローテーション種別。DAILY:日毎、SIZE:サイズ上限毎。
 */
public enum Rotation {
  DAILY, SIZE;

  /**
   * @param name 種別名
   * @return 種別。不明または null の場合は null
   */
  public static Rotation toRotation(String name) {
    if (name != null) {
      for (Rotation r : values()) {
        if (r.name().equalsIgnoreCase(name.trim())) {
          return r;
        }
      }
    }
    return null;
  }
}
