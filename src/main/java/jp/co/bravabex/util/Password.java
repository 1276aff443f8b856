/*
 * Encrypts strings with AES in ECB mode with PKCS5 padding and hex-encodes the result; unconv
 * reverses this. The key is the 16-byte MD5 digest of the material given to initKey, so it is a
 * 128-bit AES key. initKey must run before conv or unconv. toHex is also used by License for its
 * check digits.
 */
package jp.co.bravabex.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * パスワードの暗号化と復号化 (AES)。鍵は initKey に渡す原資から作る。
 */
public final class Password {

  private SecretKeySpec key = null;

  /**
   * 鍵を初期化する
   * @param material 鍵の原資
   */
  public void initKey(String material) {
    key = new SecretKeySpec(digest(material), "AES");
  }

  /**
   * 暗号化する
   * @param plain 平文
   * @return 暗号文（16進数）
   */
  public String conv(String plain) {
    try {
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key);
      // The output is a multiple of 16 bytes, i.e. 32 hex characters per block; e.g. a 5-byte
      // input pads to one block and gives 32 hex characters.
      return toHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Password#conv: " + e.getMessage(), e);
    }
  }

  /**
   * 復号化する
   * @param encrypted 暗号文（16進数）
   * @return 平文
   */
  public String unconv(String encrypted) {
    try {
      // An odd-length string silently drops its last character.
      byte[] b = new byte[encrypted.length() / 2];
      for (int i = 0; i < b.length; i++) {
        // Bad hex digits throw NumberFormatException; like a wrong key or a padding error, it is
        // rethrown as IllegalArgumentException.
        b[i] = (byte) Integer.parseInt(encrypted.substring(i * 2, i * 2 + 2), 16);
      }
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, key);
      return new String(cipher.doFinal(b), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | NumberFormatException e) {
      throw new IllegalArgumentException("Password#unconv: " + e.getMessage(), e);
    }
  }

  /**
   * @param s 文字列
   * @return MD5 ダイジェスト（16進数32文字）
   */
  public static String md5digest(String s) {
    // Same digest as the AES key, so md5digest(material) is the hex form of the key initKey
    // builds.
    return toHex(digest(s));
  }

  private static byte[] digest(String s) {
    try {
      return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  static String toHex(byte[] b) {
    StringBuilder buf = new StringBuilder(b.length * 2);
    for (byte x : b) {
      // Masks to 0..255 so negative bytes print as two digits, e.g. -1 gives "ff".
      buf.append(String.format("%02x", x & 0xff));
    }
    return buf.toString();
  }
}
