/*
 * Reads one multipart/form-data body from the stream: it takes the boundary from the first line,
 * copies bytes until the closing boundary, then splits the copy into parts. Field values are kept
 * per name in arrival order. A part with a filename is written to a temp file and its filename is
 * stored as the value. The copied bytes are kept so write can send the body again.
 */
package jp.co.bravabex.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.bravabex.io.SyntheticInputStream;
import jp.co.bravabex.util.Toolkit;

/**
 * multipart/form-data の本文。最初の行の区切りから終わりの区切りの行までを読む。
 * 値は ISO-8859-1 の文字列として、ファイルは一時ディレクトリに保存して持つ。
 */
public final class MultiPartFormData {

  private final byte[] body;

  private final Map<String, ArrayList<String>> values = new LinkedHashMap<String, ArrayList<String>>();

  private final Map<String, File> files = new HashMap<String, File>();

  public MultiPartFormData(SyntheticInputStream in, File tmpdir) throws IOException {
    String delimiter = in.readLine();
    if (delimiter == null || !delimiter.startsWith("--")) {
      throw new IOException("MultiPartFormData: no boundary");
    }
    // end is the closing boundary with the CRLF before it; reading stops right after it.
    byte[] end = ("\r\n" + delimiter + "--").getBytes(StandardCharsets.ISO_8859_1);
    // all starts as the first boundary line rebuilt with a leading CRLF. Every boundary in the
    // buffer then has the same "\r\n--b" form, and the parts loop needs no special first case.
    byte[] all = ("\r\n" + delimiter + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
    int n = all.length;
    all = Arrays.copyOf(all, 8192);
    // After each byte, only the last end.length bytes are compared, so the scan stops exactly when
    // the closing boundary has just been read. The buffer doubles when full.
    while (n < end.length || indexOf(all, end, n - end.length, n) == -1) {
      int c = in.read();
      if (c == -1) {
        throw new IOException("MultiPartFormData: unexpected end of body");
      }
      if (n == all.length) {
        all = Arrays.copyOf(all, n * 2);
      }
      all[n++] = (byte) c;
    }
    // Consumes the rest of the closing line, leaving the stream after the body.
    in.readLine(); // 終わりの区切りに続く CRLF
    // A CRLF takes the place of the line end just consumed. Dropping the first 2 bytes then gives
    // the body starting at the first boundary; e.g. for boundary "--b" it ends with "--b--\r\n".
    all = Arrays.copyOf(all, n + 2);
    System.arraycopy(Toolkit.NET_SEP_BYTES, 0, all, n, 2);
    body = Arrays.copyOfRange(all, 2, all.length);

    byte[] sep = ("\r\n" + delimiter).getBytes(StandardCharsets.ISO_8859_1);
    // Trace with boundary "--b" and all = "\r\n--b\r\nH\r\n\r\nv\r\n--b--\r\n" (22 bytes): sep is
    // 5 bytes and pos starts at 7 ('H'). next is 13, so the part is "H\r\n\r\nv". pos becomes 20,
    // which equals the limit 22 - 7 + 5, and the loop ends. The +2 skips the CRLF after each
    // boundary.
    int pos = sep.length + 2;
    while (pos < all.length - end.length + sep.length) {
      int next = indexOf(all, sep, pos, all.length);
      // ISO-8859-1 maps each byte to one char, so parsePart can turn file content back into the
      // same bytes.
      parsePart(new String(all, pos, next - pos, StandardCharsets.ISO_8859_1), tmpdir);
      pos = next + sep.length + 2;
    }
  }

  private void parsePart(String part, File tmpdir) throws IOException {
    // Headers end at the first blank line; a part without one is skipped.
    int split = part.indexOf("\r\n\r\n");
    if (split == -1) {
      return;
    }
    String name = null;
    String filename = null;
    // Header names match case-insensitively; if several Content-Disposition lines exist, the last
    // one wins.
    for (String header : part.substring(0, split).split("\r\n")) {
      if (header.toLowerCase().startsWith("content-disposition:")) {
        name = param(header, "name");
        filename = param(header, "filename");
      }
    }
    // Parts with no name parameter are ignored.
    if (name == null) {
      return;
    }
    String content = part.substring(split + 4);
    if (filename != null) {
      // Files are removed at JVM exit. A second file under the same name replaces the first in
      // files, while values keeps both file names.
      File file = File.createTempFile("upload", ".tmp", tmpdir);
      file.deleteOnExit();
      OutputStream out = new FileOutputStream(file);
      try {
        // Encoding back with ISO-8859-1 restores the part's original bytes.
        out.write(content.getBytes(StandardCharsets.ISO_8859_1));
      } finally {
        out.close();
      }
      files.put(name, file);
      content = filename;
    }
    ArrayList<String> list = values.get(name);
    if (list == null) {
      list = new ArrayList<String>();
      values.put(name, list);
    }
    list.add(content);
  }

  private static String param(String header, String key) {
    for (String token : header.split(";")) {
      token = token.trim();
      // The token must start with "name=", so "filename=..." does not match when key is "name".
      if (token.startsWith(key + "=")) {
        String value = token.substring(key.length() + 1);
        // Surrounding double quotes are stripped; a lone quote character stays as is.
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
          value = value.substring(1, value.length() - 1);
        }
        return value;
      }
    }
    return null;
  }

  private static int indexOf(byte[] b, byte[] pattern, int from, int to) {
    outer:
    for (int i = from; i <= to - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (b[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  /**
   * @param name フォーム名
   * @return 値の一覧。ファイルの場合はファイル名。ない場合は null
   */
  public ArrayList<String> getValue(String name) {
    return values.get(name);
  }

  public String[] getFormNames() {
    // Names come in order of first appearance, because values is a LinkedHashMap.
    return Toolkit.toArray(values);
  }

  /**
   * @param name フォーム名
   * @return 一時ディレクトリに保存したファイル。ない場合は null
   */
  public File getFile(String name) {
    return files.get(name);
  }

  /**
   * 本文のバイト列を書く
   * @return 書いたバイト数
   */
  public long write(OutputStream out) throws IOException {
    // Writes the copy rebuilt in the constructor, not the stream, so it can be called more than
    // once.
    out.write(body);
    return body.length;
  }
}
