package jp.co.bravabex.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * ライセンス。40文字の [a-z0-9]:
 * 種別1文字 + 有効期限 yyyyMMdd + 乱数7文字 + アプリ名と前16文字の SHA-1 ダイジェスト先頭24文字。
 */
public final class License {

  private static final String TYPES = "tpr";
  private static final String[] TYPE_NAMES = {"TRY", "PERSONAL", "REGULAR"};
  private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom RANDOM = new SecureRandom();

  private License() {
  }

  /**
   * ライセンスを生成する
   * @param app アプリ名
   * @param type 種別 (TRY, PERSONAL, REGULAR)
   * @param expires 有効期限 (yyyyMMdd)
   * @return ライセンス
   */
  public static String generate(String app, String type, String expires) {
    int t = Arrays.asList(TYPE_NAMES).indexOf(type);
    if (t == -1 || !expires.matches("[0-9]{8}")) {
      throw new IllegalArgumentException("License#generate: " + type + " " + expires);
    }
    StringBuilder body = new StringBuilder(16);
    body.append(TYPES.charAt(t)).append(expires);
    while (body.length() < 16) {
      body.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
    }
    return body + check(app, body.toString());
  }

  /**
   * @param app アプリ名
   * @param license ライセンス
   * @return 種別。そのアプリの正しいライセンスでない場合は null
   */
  public static String getType(String app, String license) {
    if (license == null || !license.matches("[a-z0-9]{40}")
        || !license.substring(16).equals(check(app, license.substring(0, 16)))) {
      return null;
    }
    int t = TYPES.indexOf(license.charAt(0));
    return t == -1 ? null : TYPE_NAMES[t];
  }

  /**
   * @param app アプリ名
   * @param license ライセンス
   * @return 有効期限 (yyyyMMdd)。正しいライセンスでない場合は null
   */
  public static String getExpires(String app, String license) {
    return getType(app, license) == null ? null : license.substring(1, 9);
  }

  /**
   * @param expires 有効期限 (yyyyMMdd)
   * @return true: 今日が有効期限以前
   */
  public static boolean isEnabled(String expires) {
    if (expires == null || !expires.matches("[0-9]{8}")) {
      return false;
    }
    return expires.compareTo(new SimpleDateFormat("yyyyMMdd").format(new Date())) >= 0;
  }

  private static String check(String app, String body) {
    try {
      byte[] b = MessageDigest.getInstance("SHA-1").digest((app + body).getBytes(StandardCharsets.UTF_8));
      return Password.toHex(b).substring(0, 24);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
