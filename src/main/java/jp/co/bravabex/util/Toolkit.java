package jp.co.bravabex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

/**
 * 共通ユーティリティ
 */
public final class Toolkit {

  /**
   * 通信の行区切り (CR LF)
   */
  public static final byte[] NET_SEP_BYTES = {'\r', '\n'};

  // createID が最後に返した値
  private static long lastID = 0L;

  private Toolkit() {
  }

  /**
   * 文字列を int に変換する
   * @param s 文字列
   * @param def 変換できない場合の値
   * @return 前後の空白を除いた数値、または def
   */
  public static int atoi(String s, int def) {
    if (s == null) {
      return def;
    }
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /**
   * 文字列を long に変換する
   * @param s 文字列
   * @param def 変換できない場合の値
   * @return 前後の空白を除いた数値、または def
   */
  public static long atol(String s, long def) {
    if (s == null) {
      return def;
    }
    try {
      return Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /**
   * ディレクトリを作成する（親ディレクトリも含む）
   * @param dir ディレクトリ
   * @return true:ディレクトリが存在する
   */
  public static boolean mkdirs(File dir) {
    return dir.mkdirs() || dir.isDirectory();
  }

  /**
   * ディレクトリを中身ごと削除する
   * @param dir ディレクトリ
   * @return true:ディレクトリが存在しない
   */
  public static boolean rmdirs(File dir) {
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        rmdirs(file);
      }
    }
    dir.delete();
    return !dir.exists();
  }

  /**
   * ファイルをコピーする。コピー元が存在しない場合は何もしない。
   * @param from コピー元
   * @param to コピー先
   * @throws IOException 入出力エラー
   */
  public static void fcopy(File from, File to) throws IOException {
    if (from.exists()) {
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * 最初の区切り文字列より後ろの文字列を返す
   * @param s 文字列
   * @param d 区切り文字列
   * @return 区切り文字列より後ろ。区切り文字列がない場合は空文字列
   */
  public static String backstring(String s, String d) {
    int index = s.indexOf(d);
    return index == -1 ? "" : s.substring(index + d.length());
  }

  /**
   * 最初の区切り文字列より前の文字列を返す
   * @param s 文字列
   * @param d 区切り文字列
   * @return 区切り文字列より前。区切り文字列がない場合は文字列全体
   */
  public static String frontstring(String s, String d) {
    int index = s.indexOf(d);
    return index == -1 ? s : s.substring(0, index);
  }

  /**
   * @param list 文字列リスト
   * @return 配列
   */
  public static String[] toArray(List<String> list) {
    return list.toArray(new String[list.size()]);
  }

  /**
   * @param map Map
   * @return キーの配列
   */
  public static String[] toArray(Map<String, ?> map) {
    return map.keySet().toArray(new String[map.size()]);
  }

  /**
   * 一意で増加するIDを作成する（現在時刻ミリ秒 x 1000 を基にする）
   * @return 10進数のID
   */
  public static synchronized String createID() {
    lastID = Math.max(lastID + 1, System.currentTimeMillis() * 1000L);
    return Long.toString(lastID);
  }
}
