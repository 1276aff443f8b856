package jp.co.bravabex.glass.servlet.http;

import java.io.Serializable;
import java.util.HashMap;

/**
 * HttpSessionAttribute クラス
 * 
 */
public final class HttpSessionAttribute implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	// セッションの存続期間
	private long bounds = 0;

	// セッション属性用の Map
	private HashMap<String, Object> map = new HashMap<String, Object>();

	/**
	 * コンストラクタ
	 * <p>
	 * 明示的にインスタンス生成を許可しない
	 */
	protected HttpSessionAttribute() {
	}

	/**
	 * セッションの存続期間を設定します。
	 * 
	 * @param milis
	 *            有効期限(ミリ秒)
	 */
	public final void setBounds(long milis) {
		// Absolute time in epoch milliseconds. The default of 0 means an entry that never gets a
		// deadline is dropped by the next sweep.
		this.bounds = milis;
	}

	/**
	 * セッションの存続期間を返す
	 * 
	 * @return 有効期限(ミリ秒)
	 */
	public final long getBounds() {
		return this.bounds;
	}

	/**
	 * Map にセッション属性を設定します。
	 * 
	 * @param name
	 *            プロパティ名
	 * @param value
	 *            プロパティ値
	 */
	public final synchronized void setValue(String name, Object value) {
		// Requests of the same session may run at once, so the map is used under this object's lock.
		this.map.put(name, value);
	}

	/**
	 * Map からセッション属性を取得します。
	 * 
	 * @param name
	 *            プロパティ名
	 * @return プロパティ値
	 */
	public final synchronized Object getValue(String name) {
		return this.map.get(name);
	}

	/**
	 * Map から指定されたセッション属性を削除します。
	 * 
	 * @param name
	 *            プロパティ名
	 * @return 削除された属性値
	 */
	public final synchronized Object removeValue(String name) {
		return this.map.remove(name);
	}

	/**
	 * Map をクリアします。
	 */
	public final synchronized void clear() {
		// clear empties the attributes, so a session holding this object sees no more values.
		this.map.clear();
	}
}
