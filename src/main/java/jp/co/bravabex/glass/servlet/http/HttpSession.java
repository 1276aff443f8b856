/*
 * Represents a client session as a handle on one static map, shared by all sessions, from session
 * id to an HttpSessionAttribute that holds attribute values and the expiry time. One constructor
 * creates a new id and entry; the other attaches to an existing id and fails if its entry is gone.
 * Each attribute method looks the entry up again by id, so after invalidate or the sweep removes
 * it, reads return null and writes are dropped.
 */
package jp.co.bravabex.glass.servlet.http;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.bravabex.glass.ServerInfo;
import jp.co.bravabex.glass.http.HttpException;
import jp.co.bravabex.util.Password;

/**
 * HttpSession クラス
 * 
 */
public final class HttpSession implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	// ログインユーザー
	public static final String LOGIN_USER = "jp.co.bravabex.glass.tool.Page#loginUser";

	// セッションクッキー
	protected HttpCookie cookie = null;

	// クッキー・セッションID
	public static final String SESSION_ID = "GLASSSSID";

	// セッションの有効時間
	public static final int DEFAULT_EXPIRES = 15;

	// セッション属性 Map
	private static final Map<String, HttpSessionAttribute> ssMap = Collections
			.synchronizedMap(new HashMap<String, HttpSessionAttribute>());

	// セッションID 生成用の乱数
	private static final SecureRandom RANDOM = new SecureRandom();

	// 現在のセッション
	private String ssid;

	// 新規セッション判定
	private boolean isNew;

	// セッションマネージャ
	private static HttpSessionManager ssManager = new HttpSessionManager(ssMap);

	/**
	 * セッションを新規作成します。
	 * 
	 * @param serverInfo
	 *            サーバ設定情報
	 */
	protected HttpSession(ServerInfo serverInfo) {
		// The id input is the current time plus two hex-formatted secure random longs, hashed by
		// Password.md5digest.
		long time = System.currentTimeMillis();

		// セッションIDを時刻と乱数から MD5 ハッシュで生成
		String t = Long.toString(time)
				+ Long.toHexString(RANDOM.nextLong())
				+ Long.toHexString(RANDOM.nextLong());
		try {
			ssid = Password.md5digest(t);

		} catch (Throwable cause) {
			// If hashing throws anything, the unhashed input plus its identity hash code is used
			// as the id.
			ssid = t + System.identityHashCode(t);
		}
		this.cookie = new HttpCookie(SESSION_ID, ssid);
		this.isNew = true;
		HttpSessionAttribute attr = new HttpSessionAttribute();
		ssMap.put(ssid, attr);

		// The timeout from the server settings is taken as minutes by setBounds.
		setBounds(serverInfo.getHttpSessionTimeout());
	}

	/**
	 * セッションを生成します。
	 * 
	 * @param serverInfo
	 *            サーバ設定情報
	 * @param ssid
	 *            セッションID
	 * @throws HttpException
	 *             セッションタイムアウトを検知
	 */
	protected HttpSession(ServerInfo serverInfo, String ssid)
			throws HttpException {
		this.cookie = new HttpCookie(SESSION_ID, ssid);
		this.isNew = false;

		// Holding the map's lock keeps the lookup and expiry refresh from interleaving with the
		// sweep task, which locks the same map.
		synchronized (ssMap) {
			HttpSessionAttribute attr = ssMap.get(ssid);
			if (attr == null) {
				// An id missing from the map was invalidated or swept as expired, or was never
				// issued.
				throw new HttpException("Http session timeout");
			}
			this.ssid = ssid;
			setBounds(serverInfo.getHttpSessionTimeout());
		}
	}

	/**
	 * セッション ID を返す
	 */
	public final String getId() {
		return this.ssid;
	}

	/**
	 * 新規のセッションか判定します。
	 * 
	 * @return true:新規セッション
	 */
	public final boolean isNew() {
		return this.isNew;
	}

	/**
	 * セッション属性を設定します。
	 * 
	 * @param name
	 *            プロパティ名
	 * @param value
	 *            プロパティ値
	 * @throws NotSerializableException
	 *             プロパティ値が Serializable ではない場合
	 */
	public final void setAttribute(String name, Object value)
			throws NotSerializableException {
		// Once the session entry is gone, the value is silently discarded.
		HttpSessionAttribute attr = ssMap.get(ssid);
		if (attr != null) {
			attr.setValue(name, value);
		}
	}

	/**
	 * セッション属性を取得します。
	 * 
	 * @param name
	 *            プロパティ名
	 * @return プロパティ値
	 */
	public final Object getAttribute(String name) {
		HttpSessionAttribute attr = ssMap.get(ssid);
		if (attr == null) {
			return null;
		}
		return attr.getValue(name);
	}

	/**
	 * 指定されたセッション属性を削除します。
	 */
	public final void removeAttribute(String name) {
		HttpSessionAttribute attr = ssMap.get(ssid);
		if (attr != null) {
			attr.removeValue(name);
		}
	}

	/**
	 * このセッションを破棄します。
	 */
	public final void invalidate() {
		// Zero minutes removes the entry and clears its attributes at once, and sets the cookie
		// expiry to 0.
		setBounds(0L);
	}

	/**
	 * セッションの存続期間を設定します。
	 * 
	 * @param min
	 *            存続時間(分)
	 * @throws IllegalArgumentException
	 *             セッションの存続期間が無効な場合
	 */
	private void setBounds(long min) throws IllegalArgumentException {
		// Negative durations are rejected; zero means end the session now.
		if (min < 0L) {
			throw new IllegalArgumentException("Invalid session expires");
		}
		cookie.setExpires(min);
		HttpSessionAttribute attr = null;
		if (min == 0L) {
			attr = ssMap.remove(this.ssid);
			if (attr != null) {
				attr.clear();
			}
			attr = null;
		} else {
			attr = ssMap.get(ssid);
			if (attr != null) {
				// The expiry is absolute milliseconds. With 15 minutes it is now + 15 * 60 * 1000
				// = now + 900000, and the sweep task compares it against the clock.
				attr.setBounds(System.currentTimeMillis() + (min * 60 * 1000));
			}
		}
	}
}
