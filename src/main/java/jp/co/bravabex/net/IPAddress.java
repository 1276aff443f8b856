package jp.co.bravabex.net;

/**
 * IPアドレス
 */
public final class IPAddress {

  private IPAddress() {
  }

  /**
   * @param s 文字列
   * @return true: ドット区切りの IPv4 アドレス
   */
  public static boolean isValid(String s) {
    if (s == null || !s.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
      return false;
    }
    for (String part : s.split("\\.")) {
      if (Integer.parseInt(part) > 255) {
        return false;
      }
    }
    return true;
  }
}
