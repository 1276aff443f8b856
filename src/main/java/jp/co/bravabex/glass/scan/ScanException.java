package jp.co.bravabex.glass.scan;

/**
 * ScanServer例外
 */
public final class ScanException extends Exception {
  /** SerialVersionUID */
  private static final long serialVersionUID = 1L;
  
  /** コンストラクタ */
  public ScanException() { }
  
  /**
   * コンストラクタ
   * @param msg メッセージ
   */
  public ScanException(String msg) {
    super(msg);
  }
  
  /**
   * コンストラクタ
   * @param cause 例外原因
   */
  public ScanException(Throwable cause) {
    // Keeps the original failure as the cause, so its stack trace stays with this exception.
    super(cause);
  } 
}
