/*
 * Reads text lines and raw byte ranges from one stream without a reader in between, so no bytes
 * are buffered away from later binary reads; the optional BufferedInputStream sits below both.
 * readLine maps each byte up to LF to one ISO-8859-1 char, and readFully loops until the requested
 * count arrives.
 */
package jp.co.bravabex.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 行とバイト列を同じストリームから読む入力ストリーム
 */
public final class SyntheticInputStream extends FilterInputStream {

  /**
   * @param in 入力ストリーム
   * @param buffered true: バッファを付ける
   */
  public SyntheticInputStream(InputStream in, boolean buffered) {
    super(buffered ? new BufferedInputStream(in) : in);
  }

  /**
   * LF までを1行として読む (CR は除く)
   * @return ISO-8859-1 の文字列。ストリームの終わりでは null
   */
  public String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream(256);
    int c;
    // CR bytes are dropped anywhere in the line, not only before LF; e.g. "a\rb\r\n" yields "ab".
    while ((c = read()) != -1 && c != '\n') {
      if (c != '\r') {
        line.write(c);
      }
    }
    // A last line without LF is still returned. Null comes only when end of stream is hit before
    // any byte, so an empty line gives "".
    if (c == -1 && line.size() == 0) {
      return null;
    }
    return line.toString("ISO-8859-1");
  }

  /**
   * len バイトを読む
   * @throws EOFException len バイトに満たずにストリームが終わった場合
   */
  public void readFully(byte[] b, int off, int len) throws IOException {
    // read may return fewer bytes than asked, hence the loop; a len of 0 returns at once.
    while (len > 0) {
      int n = read(b, off, len);
      if (n < 0) {
        throw new EOFException();
      }
      off += n;
      len -= n;
    }
  }
}
