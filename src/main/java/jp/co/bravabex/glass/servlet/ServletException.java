package jp.co.bravabex.glass.servlet;

/**
 * サーブレットエラー
 * 
 */
public class ServletException extends Exception {
	private static final long serialVersionUID = 1;
	
	/**
	 * デフォルトのコンストラクタ。<br>
	 */
	public ServletException() {
		super();
	}

	/**
	 * コンストラクタ。<br>
	 * 
	 * @param msg エラーの説明
	 */
	public ServletException(String msg) {
		super(msg);
	}

	/**
	 * コンストラクタ。<br>
	 * 
	 * @param rootCause 発生した例外が指定の例外
	 */
	public ServletException(Throwable rootCause) {
		super(rootCause);
	}
	
	/**
	 * コンストラクタ。<br>
	 * 
	 * @param msg エラーの説明
	 * @param rootCause 発生した例外が指定の例外
	 */
	public ServletException(String msg, Throwable rootCause) {
		super(msg, rootCause);
	}

	/**
	 * 例外の原因を返します。<br>
	 * 
	 * @return 例外の原因
	 */
	public final Throwable getRootCause() {
		return super.getCause();
	}
}
