package jp.co.bravabex.glass.servlet;

/**
 * サーブレットをロードするための情報。<br>
 * <br>
 * ロード済みのサーブレットのインスタンスと最終更新日時を保持します。<br>
 * 
 */
public class ServletInfo {
	// サーブレットの Servlet インスタンス
	private Servlet instance = null;
	// 最終更新日時（ミリ秒）
	private long lastModified = 0;
	
	/**
	 * コンストラクタです。<br>
	 */
	public ServletInfo() {
	}

	/**
	 * ロードしたサーブレット設定します。<br>
	 * 
	 * @param instance ロードしたサーブレット
	 */
	public void setInstance(Servlet instance) {
		this.instance = instance;
	}
	
	/**
	 * ロードしたサーブレットを返します。<br>
	 * 
	 * @return ロードしたサーブレット
	 */
	public Servlet getInstance() {
		return instance;
	}
	
	/**
	 * 最終更新日時を設定します。<br>
	 * 
	 * @param lastModified 最終更新日時
	 */
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	/**
	 * このサーブレットの最終更新日を返します。
	 * 
	 * @return 最終更新日
	 */
	public long getLastModified() {
		return this.lastModified;
	}
}
