/*
 * Accumulates strings as bytes in the inherited ByteArrayOutputStream buffer, encoding each with
 * the charset set by setCharsetName, which is UTF-8 until changed; println and printnwl differ
 * from print only in the line ending appended.
 */
package jp.co.bravabex.io;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 文字列を指定の文字コードでバイト列に書き溜める出力ストリーム
 */
public final class DataByteOutputStream extends ByteArrayOutputStream {

  private String charsetName = "UTF-8";

  /**
   * @param size 初期サイズ
   */
  public DataByteOutputStream(int size) {
    super(size);
  }

  public void setCharsetName(String charsetName) {
    this.charsetName = charsetName;
  }

  public void print(String s) throws UnsupportedEncodingException {
    // String.valueOf turns null into the text "null". An unknown charset name fails here at write
    // time, not in setCharsetName.
    byte[] b = String.valueOf(s).getBytes(charsetName);
    write(b, 0, b.length);
  }

  /**
   * 文字列と行区切り (システム既定) を書く
   */
  public void println(String s) throws UnsupportedEncodingException {
    print(s + System.lineSeparator());
  }

  /**
   * 文字列と改行 (LF) を書く
   */
  public void printnwl(String s) throws UnsupportedEncodingException {
    print(s + "\n");
  }
}
