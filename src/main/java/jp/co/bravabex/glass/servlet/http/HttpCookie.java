package jp.co.bravabex.glass.servlet.http;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * HTTP クッキー。<br>
 * このクラスは HTTP クッキーを実装します。<br>
 * サーブレットからブラウザにセッション情報を保存させるためのクッキー情報を保存します。<br>
 * <br>
 * name は属性の名前を、value は属性の値を設定または取得します。<br>
 * 
 */
public class HttpCookie {
	// 属性の名前
	private String name = null;
	// 属性の値
	private String value = null;
	// クッキーの有効期限（分）
	//   -1: expires を出力しない
	//    0: 即時に期限切れ
	//   1-: 期限あり
	private long expires = -1L;
	// クッキーのパス
	private String path = null;
	// クッキーの参照を行えるドメイン
	private String domain = null;
	// GMT normalizing time
	private static SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss ", Locale.US);
	protected static int offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
	
	/**
	 * コンストラクタ。<br>
	 * 
	 * @param name クッキーの属性の名前
	 * @param value クッキーの属性の値
	 */
	public HttpCookie(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	/**
	 * クッキーの名前を返します。<br>
	 * 
	 * @return クッキーの名前
	 */
	public final String getName() {
		return name;
	}
	
	/**
	 * クッキーの値を設定します。
	 * 
	 * @param value クッキーの値
	 */
	protected final void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * クッキーの値を返します。<br>
	 * 
	 * @return クッキーの値
	 */
	public final String getValue() {
		return value;
	}
	
	/**
	 * クッキーの有効期限（分数）を設定します。<br>
	 * 有効期限は Wed, 14-Oct-1998 08:53:50 GMT のようなブラウザが解析できる<br>
	 * 形式に変換して出力されます。<br>
	 * <br>
	 * 例３．<br>
	 * <ul>
	 * <li>-1 - expires を出力しない</li>
	 * <li>0 - すぐに期限切れにする</li>
	 * <li>1 以上 - 設定値（分）後まで有効</li>
	 * </ul>
	 * 
	 * @param expires クッキーの有効期限（分数）
	 */
	public final void setExpires(long expires) {
		this.expires = expires;
	}
	
	/**
	 * クッキーの有効期間を返します。<br>
	 * 
	 * @return クッキーの有効期間
	 */
	public final long getExpires() {
		return expires;
	}
	
	/**
	 * クッキーに保存するディレクトリを設定します。<br>
	 * <br>
	 * パスを設定しなかった場合は、path は出力されません。<br>
	 * 
	 * @param path クッキーに保存するディレクトリ
	 */
	public final void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * クッキーに保存するディレクトリを返します。<br>
	 * 
	 * @return クッキーに保存するディレクトリ
	 */
	public final String getPath() {
		return path;
	}
	
	/**
	 * クッキーの有効なドメインを設定します。<br>
	 * <br>
	 * ドメインを設定しなかった場合は、domain は出力されません。<br>
	 * 
	 * @param domain クッキーの有効ドメイン
	 */
	public final void setDomain(String domain) {
		this.domain = domain;
	}
	
	/**
	 * クッキーの有効なドメインを返します。<br>
	 * 
	 * @return クッキーの有効なドメイン。
	 */
	public final String getDomain() {
		return domain;
	}
	
	/**
	 * このクッキー情報の文字列を返します。<br>
	 * 
	 * @return このクッキー情報
	 */
	@Override
	public final String toString() {
		StringBuilder buf = new StringBuilder(128);
		
		buf.append(this.name);
		buf.append("=");
		buf.append(this.value);
		buf.append(";");
		
		if(this.expires >= 0) {
			if(this.expires == 0) {
				buf.append(" expires=Thu, 01-Jan-1970 00:00:00 GMT;");
			} else {
				Date date = new Date();
				date.setTime(date.getTime() - offset + (this.expires * 60000));
				buf.append(" expires=");
				synchronized(fmt) {
					buf.append(fmt.format(date));
				}
				buf.append(" GMT;");
			}
		}
		
		if(this.path != null) {
			buf.append(" path=");
			buf.append(this.path);
			buf.append(";");
		}
		
		if(this.domain != null) {
			buf.append(" domain=");
			buf.append(this.domain);
			buf.append(";");
		}
		
		return buf.toString();
	}
}
