package jp.co.bravabex.glass.servlet;

/**
 * サーブレット設定。<br>
 * init メソッドでサーブレットに渡されます。<br>
 * 
 */
public interface ServletConfig {
	/**
	 * 文字列を書き込みます。<br>
	 * 
	 * @param msg 書き込む文字列
	 */
	public void log(String msg);
}
