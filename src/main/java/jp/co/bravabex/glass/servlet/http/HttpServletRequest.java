/*
 * Parses one HTTP request from the client stream in the constructor and exposes its parts. The
 * constructor reads the request line, then header lines up to a blank line, then form data from
 * the query string and, for POST, either a multipart body or a body read as ISO-8859-1 text. It
 * then splits the Cookie header, restores a session from the GLASSSSID cookie and works out the
 * host and domain. Parameter values are kept as ISO-8859-1 strings and are re-read in the
 * character encoding only when they are fetched, so setCharacterEncoding must be called before
 * getParameter to take effect.
 */
package jp.co.bravabex.glass.servlet.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.GlassConfig;
import jp.co.bravabex.glass.ServerContext;
import jp.co.bravabex.glass.ServerInfo;
import jp.co.bravabex.glass.http.HttpException;
import jp.co.bravabex.glass.http.HttpHeader;
import jp.co.bravabex.io.SyntheticInputStream;
import jp.co.bravabex.net.IPAddress;
import jp.co.bravabex.net.MultiPartFormData;
import jp.co.bravabex.net.ServerConfig;
import jp.co.bravabex.net.ServerRequest;
import jp.co.bravabex.util.Toolkit;

/**
 * HTTP サーブレットリクエスト。<br>
 * <br>
 * クライアントから受け取ったリクエストライン、ヘッダ、フォームデータ、クッキー、<br>
 * セッションなどの情報を保持します。<br>
 * フォーム情報（GET のクエリ文字列または POST のデータ）は getParameter メソッドと<br>
 * getParameterValues メソッドで得られます。<br>
 * 
 */
public final class HttpServletRequest extends HttpHeader {

	// HTTP バージョン
	private String version = "HTTP/1.0";
	// メソッド
	private String method = null;
	// プロトコル
	private String protocol = "http://";
	// リクエスト URI
	private String uri = null;
	// IP アドレス
	private String ip = null;
	// サーバ名
	private String host = null;
	// ドメイン
	private String domain = null;
	// サーバポート
	private int port = 80;
	// フォームデータ
	private HashMap<String, Object> formData = new HashMap<String, Object>();
	// 属性連想配列
	private HashMap<String, Object> attrMap = new HashMap<String, Object>();
	// マルチパートフォームデータ
	private MultiPartFormData multiPartFormData = null;
	// セッション情報
	private HttpSession session = null;
	// クッキー
	private HttpCookie[] cookies = null;
	// リクエストデータの長さ
	private long contentLength = -1;
	// リクエストデータの型
	private String contentType = null;
	// クエリ
	private String queryString = null;
	// POST データ
	private String postString = null;
	// 設定
	private ServerConfig config = null;
	/**
	 * Passed to every HttpSession that this request restores or creates.
	 */
	private ServerInfo serverInfo = null;
	// 一時ディレクトリ
	private static File tmpdir = null;
	// query 文字エンコーディング
	private String queryCharacterEncoding = null;
	// 文字エンコーディング
	private String characterEncoding = null;
	
	// タイムアウトしたセッション ID
	private String timeoutSSID = null;
	
	/**
	 * コンストラクタ。<br>
	 * 
	 * @param is クライアントから受け取ったストリーム
	 * @param request リクエストからサーバが受け取ったデータ
	 */
	public HttpServletRequest(SyntheticInputStream is, ServerRequest request) throws IOException, HttpException {
		config = request.getServerConfig();
		port = config.getPort();
		// The config is cast to GlassConfig, so any other ServerConfig implementation makes the
		// constructor throw ClassCastException.
		serverInfo = ((GlassConfig)config).getServerContext().getServerInfo();
		ip = request.getRemoteAddr().getHostAddress();
		// リクエストラインの取得
		if(this.setRequestLine(is.readLine()) == false) return;
		
		// ヘッダ情報の取得
		String line = null;
		// Holds the header being assembled, so that continuation lines starting with a space or
		// tab can be appended before the field is stored.
		StringBuilder buf = new StringBuilder(256);
		
		while((line = is.readLine()) != null) {
			
			if(line.length() == 0) {
				// 空行は終了
				if(buf.length() != 0) setHeaderLine(buf.toString());
				break;
				
			} else if(line.startsWith(" ") || line.startsWith("\t")) {
				// 空白やタブで始まる行は直前のヘッダに付け加える
				buf.append(line);
				
			} else {
				// それ以外の行はフィールド
				if(buf.length() != 0) {
					// A new field line flushes the previous one, together with its continuation
					// text, which was appended with its leading whitespace and no separator.
					this.setHeaderLine(buf.toString());
					buf.delete(0, buf.length());
				}
				buf.append(line);
			}
		}
		
		// フォームデータの取得
		if(method != null) {
			
			if(uri != null) {
				int index = uri.indexOf("?");
				// A '?' as the last character counts as no query, so "/a?" leaves queryString
				// null.
				if(index != -1 && index != (uri.length()-1)) {
					// クエリ文字列
					queryString = uri.substring(index+1);
					// The URI was already decoded by setRequestLine, so isDecode is false and only
					// "%20" becomes a space here; an encoded '&' inside a value is already a
					// literal '&' at this point.
					setFormData(queryString, false);
				}
			}
			
			// POSTメソッドの場合はフォームデータを持つ可能性がある
			if(method.equalsIgnoreCase("POST")) {
				String strContentLength = super.getHeader("Content-Length");
				// This replaces the contentLength that setFormData computed from the query with
				// the header value.
				contentLength = Toolkit.atol(strContentLength, contentLength);
				contentType = super.getHeader("Content-Type");
				
				if(contentType == null) {
					contentType = "text/plain";
				}
				
				int length = Toolkit.atoi(strContentLength, 0);
				// A body is read only when the parsed Content-Length is positive.
				if(length > 0) {
					try {
						if(contentType.toLowerCase().startsWith("multipart/form-data")) {
							// The temp directory is looked up once and then shared by all requests
							// through the static field.
							if(tmpdir == null) tmpdir = new File(System.getProperty("java.io.tmpdir"));
							multiPartFormData = new MultiPartFormData(is, tmpdir);
							
						} else {
							ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, 8192));
							byte[] chunk = new byte[Math.min(length, 8192)];
							// Exactly length bytes are copied, in chunks of at most 8192; for
							// example, 20000 is read as 8192, 8192 and 3616.
							int remaining = length;
							while(remaining > 0) {
								int n = Math.min(remaining, chunk.length);
								is.readFully(chunk, 0, n);
								body.write(chunk, 0, n);
								remaining -= n;
							}
							// ISO-8859-1 maps each byte to one char, so getParameterValues can
							// later recover the raw bytes when a character encoding is set.
							setFormData(new String(body.toByteArray(), "iso-8859-1"), true);
						}
					} catch(Exception e) {
						// Read or parse failures are logged, and the request goes on with whatever
						// form data was already stored.
						Glass.error("HttpServletRequest#HttpServletRequest:", e);
					}
				}
			}
		}
		
		//-------------------------------------------
		// クッキーをセット
		//-------------------------------------------
		String strCookies = super.getHeader("Cookie");
		if(strCookies != null) {
			String[] tokens = strCookies.split("\\;"); //[;]
			this.cookies = new HttpCookie[tokens.length];
			int index = -1;
			for(int i = 0; i < tokens.length; i++) {
				index = tokens[i].indexOf("=");
				if(index != -1) {
					if(index == (tokens[i].length()-1)) {
						// A token ending in '=' gets an empty value; for example, "a=1; b=; c"
						// yields a/"1", b/"" and a null slot for "c".
						this.cookies[i] = new HttpCookie(tokens[i].substring(0, index).trim(), "");
					} else {
						this.cookies[i] = new HttpCookie(tokens[i].substring(0, index).trim(),
														 tokens[i].substring(index + 1).trim());
					}
				}
			}
		}
		
		//-------------------------------------------
		// リクエストから HttpSession を取得
		//-------------------------------------------
		if(cookies != null) {
			String name = null;
			String ssid = null;
			for(int i = 0; i < cookies.length; i++) {
				// = を含まないトークンのクッキーは null
				if(this.cookies[i] == null) continue;
				name = this.cookies[i].getName();
				// Only the first GLASSSSID cookie is used; the loop stops there whether or not the
				// session could be restored.
				if(name.equals("GLASSSSID")) {
					ssid = this.cookies[i].getValue();
					try {
						session = new HttpSession(serverInfo, ssid);
						// The cookie path is the first URI segment, the same path getSession gives
						// to new sessions.
						session.cookie.setPath("/"+getUserName());
						break;
						
					} catch(HttpException e) {
						session = null;
						// The rejected id is kept for getTimeoutSSID, and session stays null, so
						// getSession will create a new session.
						timeoutSSID = ssid;
						break;
					}
				}
			}
		}

		//-------------------------------------------
		// 各種リクエスト値をセット
		//-------------------------------------------
		if(uri != null && uri.startsWith(protocol)) {
			// With an absolute URI, the host comes from the URI instead of from the Host header.
			this.host = Toolkit.backstring(uri, protocol);
			this.host = Toolkit.frontstring(this.host, "/");
		} else {
			this.host = super.getHeader("Host");
		}
		
		if(this.host != null) {  // ホスト名, IP アドレス, IP アドレス:ポート番号
			this.host = Toolkit.frontstring(this.host, ":");  // remove port number.
		}
		
		if(this.host == null) {
			if(version.equalsIgnoreCase("HTTP/1.0")) {
				this.domain = null;
			}
		} else {
			// An IP address or "localhost" is used whole as the domain; any other host name goes
			// through Toolkit.backstring on '.'.
			if(IPAddress.isValid(this.host)) {
				this.domain = this.host;
			} else {
				if(this.host.equalsIgnoreCase("localhost")) {
					this.domain = "localhost";
				} else {
					this.domain = Toolkit.backstring(this.host, ".");
				}							
			}
		}
	}
	
	/**
	 * Returns the GLASSSSID value whose session could not be restored, or null if there was none.
	 */
	protected String getTimeoutSSID() {
		return timeoutSSID;
	}
	
	/**
	 * 使用された HTTP メソッドの名前（例えば、GET、POST、またはPUT）を得ます。<br>
	 * 
	 * @return HTTP メソッドの名前
	 */
	public final String getMethod() {
		return method;
	}
	
	/**
	 * リクエストのプロトコル（http://）を返します。<br>
	 * 
	 * @return HTTP のプロトコル
	 */
	public final String getProtocol() {
		return protocol;
	}
	
	/**
	 * URI からクエリ文字列を除去した（プロトコルなどホスト情報を含む場合はそのホスト情報を除去した）リクエスト URI を得ます。<br>
	 * 
	 * @return リクエスト URI
	 */
	public final String getRequestURI() {
		if(uri == null) {
			return null;
		}
		
		String tmpuri = uri;
		
		if(uri.startsWith(protocol)) {
			int index = uri.indexOf("/", protocol.length());
			
			if(index != -1) {
				tmpuri = uri.substring(index);
			} else {
				tmpuri = "/";
			}
		}
		
		int index = tmpuri.indexOf("?");
		
		if(index == -1) {
			return tmpuri;
		} else {
			return tmpuri.substring(0, index);
		}
	}
	
	/**
	 * クライアントの IP アドレスを返します。<br>
	 * 
	 * @return クライアントの IP アドレス
	 */
	public final String getRemoteAddr() {
		return ip;
	}
	
	/**
	 * 使用しているプロトコルのバージョンを得ます。<br>
	 * 
	 * @return バージョン
	 */
	public final String getVersion() {
		return version;
	}
	
	/**
	 * 与えられたフォームのパラメータに対してサーブレットを要求します。<br>
	 * マルチバリュード（同じ名前で複数のパラメータを持つフォーム）に対し、このメソッド<br>
	 * は最初の一つのみを返します。<br>
	 *
	 * @param name パラメータの名前
	 * @return 引数オブジェクト、もしくは、パラメータが存在しない場合は null
	 */
	public final String getParameter(String name) {
		String[] values = this.getParameterValues(name);
		
		// getParameterValues returns an empty array rather than null, so a missing name ends here
		// as null.
		if(values.length == 0) {
			return null;
		} else {
			return values[0];
		}
	}
	
	/**
	 * 与えられたフォームのパラメータの値をすべて文字列の配列で返します。<br>
	 * 文字エンコーディングが設定されていれば、その文字コードで変換します。<br>
	 * 
	 * @param name パラメータの名前 
	 * @return 引数の String の配列
	 */
	public final String[] getParameterValues(String name) {
		ArrayList<String> valueList = null;
		
		if(multiPartFormData != null) {
			valueList = multiPartFormData.getValue(name);
			
		} else {
			// setFormData stores every value as an ArrayList<String>, which is what makes this
			// cast hold.
			valueList = (ArrayList<String>)formData.get(name);
		}
		
		if(valueList == null) {
			return new String[0];  // 空配列
		} else {
			String[] values = Toolkit.toArray(valueList);
			
			if(characterEncoding != null) {
				for(int i = 0; i < values.length; i++) {
					try {
						// Values were decoded as ISO-8859-1, so getBytes("iso-8859-1") returns the
						// original bytes, which are then read in characterEncoding. On failure the
						// error is logged and the value stays as it was.
						values[i] = new String(values[i].getBytes("iso-8859-1"), characterEncoding);
					} catch(Exception e) {
						Glass.error("HttpServletRequest#getParameterValues:", e);
					}
				}
			}
			
			return values;
		}
	}
	
	/**
	 * 受信したリクエストのパラメータ名を返します。<br>
	 * 
	 * @return 受信したリクエストのパラメータ名
	 */
	public final String[] getParameterNames() {
		if(multiPartFormData != null) {
			return multiPartFormData.getFormNames();
		} else {
			return Toolkit.toArray(formData);
		}
	}
	
	/**
	 * 名前が指定されたファイルの File オブジェクトを返します。<br>
	 * このメソッドは、マルチパートフォームデータだけに有効です。<br>
	 * 
	 * @param name ファイルの名前
	 * @return File ファイル、マルチパートでない場合は null
	 */
	public final File getFile(String name) {
		if(this.multiPartFormData == null) {
			return null;
		} else {
			return this.multiPartFormData.getFile(name);
		}
	}
	
	/**
	 * HttpCookie オブジェクトに含まれる個々の指定された配列を返します。<br>
	 * 
	 * @return HttpCookie オブジェクトを含む配列。クッキーがない場合は、null
	 */
	public final HttpCookie[] getCookies() {
		return this.cookies;
	}
	
	/**
	 * 現在のユーザーのためのセッションを返します。<br>
	 * セッションが無いか破棄済みの場合は新しく作成します。<br>
	 * <BR>
	 * このメソッドは getSession(true) メソッドと同じです。<br>
	 * ルートコンテキストパスでは IllegalStateException を発生します。<br>
	 * <br>
	 * @return 現在ユーザーのセッションへの参照 
	 */
	public final HttpSession getSession() {
		// A session whose cookie expiry is 0 counts as gone and is replaced.
		if(session == null || session.cookie.getExpires() == 0) {
			String userName = this.getUserName();
			// getUserName returns "administrator" when the path has no second segment, as in
			// "/index.html", so no session can be made there.
			if("administrator".equals(userName)) {
				throw new IllegalStateException("Cannot create a session at root context path");
			}
			
			session = new HttpSession(serverInfo);  // create new session.
			session.cookie.setPath("/"+userName);
		}
		
		return session;
	}
	
	/**
	 * 現在のユーザーのためのセッションを返します。<br>
	 * パラメータが true の場合、セッションが存在しなければ作成されます。<br>
	 * パラメータが false の場合、セッションが無いか破棄済みであれば null を返します。<br>
	 * 
	 * @param create セッションを作成するとき true
	 * @return 現在ユーザーのセッションへの参照
	 */
	public final HttpSession getSession(boolean create) {
		if(create)
			return this.getSession();
		
		// 'create' is false.
		if(session == null || session.cookie.getExpires() == 0) {
			// Unlike getSession(), this never creates a session, and it reports an expired one as
			// null.
			return null;
		}
		
		return session;
	}
	
	/**
	 * 現在のセッションを作成せずにそのまま返します。<br>
	 * 
	 * @return 現在ユーザーのセッション
	 */
	protected final HttpSession grabSession() {
		// Returns the field as it is, even when its cookie has expired.
		return this.session;
	}
	
	/**
	 * 関連する名前を持つオブジェクト属性にインスタンスの属性を設定します。<br>
	 * 
	 * @param name 属性の名前
	 * @param value 属性の値
	 */
	public final void setAttribute(String name, Object value) {
		attrMap.put(name, value);
	}
	
	/**
	 * 定義された名前を持つオブジェクトと同様に要求属性を返します。<br>
	 * 属性の名前が認識されなければ、このメソッドは null を返します。<br>
	 * 
	 * @param name 属性の名前
	 * @return 関連する名前の属性
	 */
	public final Object getAttribute(String name) {
		return attrMap.get(name);
	}
	
	/**
	 * 現在のユーザーの設定を設定します。<br>
	 * 
	 * @param config 設定
	 */
	public final void setGlassConfig(GlassConfig config) {
		// The config is stored as an ordinary attribute, so it also shows up in getAttributeNames
		// and can be removed by removeAttribute.
		setAttribute("jp.co.bravabex.glass.GlassConfig", config);
	}
	
	/**
	 * 現在のユーザーの設定を返します。<br>
	 * 
	 * @return 設定
	 */
	public final GlassConfig getGlassConfig() {
		return (GlassConfig)getAttribute("jp.co.bravabex.glass.GlassConfig");
	}
	
	/**
	 * 現在可能性のある属性の名前を含む配列を返します。<br>
	 * 
	 * @return 属性名
	 */
	public final String[] getAttributeNames() {
		return Toolkit.toArray(attrMap);
	}
	
	/**
	 * 要求属性を削除します。<br>
	 */
	public final void removeAttribute(String name) {
		attrMap.remove(name);
	}
	
	/**
	 * リクエストのコンテンツの長さを返します。<br>
	 * <br>
	 * 長さが判別されない場合は、-1 を返します。<br>
	 * 
	 * @return コンテンツの長さ
	 */
	public final long getContentLength() {
		return contentLength;
	}
	
	/**
	 * 指定された要求のコンテンツの型を返します。<br>
	 * <br>
	 * 型が存在しない場合、このメソッドは null を返します。<br>
	 * 
	 * @return String この要求のコンテンツの型
	 */
	public final String getContentType() {
		return contentType;
	}
	
	/**
	 * クエリ文字列の文字コードを返します。<br>
	 * <br>
	 * 設定されていない場合は null を返します。<br>
	 * 
	 * @return 文字コード
	 */
	public final String getQueryCharacterEncoding() {
		return queryCharacterEncoding;
	}
	
	/**
	 * クエリ文字列の文字コードを設定します。<br>
	 * <br>
	 * <b>未知の文字コードが入れられていたら UnsupportedEncodingException 例外を発生する</b><br>
	 * <br>
	 * 設定した文字コードは getQueryString を呼び出すときの変換に使われます。<br>
	 * 
	 * @param encName 文字コード
	 */
	public final void setQueryCharacterEncoding(String encName) throws UnsupportedEncodingException {
		// 未知の文字コードが入れられていたら UnsupportedEncodingException 例外を発生する
		new String(encName.getBytes(), encName);
		// The value is assigned only after the check succeeds, so an unknown name keeps the
		// previous encoding.
		queryCharacterEncoding = encName;
	}

	/**
	 * パラメータ値の文字コードを返します。<br>
	 * <br>
	 * 設定されていない場合は null を返します。<br>
	 * 
	 * @return 文字コード
	 */
	public final String getCharacterEncoding() {
		return characterEncoding;
	}
	
	/**
	 * パラメータ値の文字コードを設定します。<br>
	 * <br>
	 * <b>未知の文字コードが入れられていたら UnsupportedEncodingException 例外を発生する</b><br>
	 * <br>
	 * 設定した文字コードは getParameter もしくは getParameterValues を呼び出すときの<br>
	 * 変換に使われます。<br>
	 * 
	 * @param encName 文字コード
	 */
	public final void setCharacterEncoding(String encName) throws UnsupportedEncodingException {
		// 未知の文字コードが入れられていたら UnsupportedEncodingException 例外を発生する
		new String(encName.getBytes(), encName);
		characterEncoding = encName;
	}
	
	/**
	 * 要求が来ているサーバーの名前を返します。<br>
	 * 
	 * @return String サーバーの名前
	 */
	public final String getServerName() {
		return host;
	}
	
	/**
	 * 要求が来ているサーバーのドメインを返します。<br>
	 * 
	 * @return サーバーのドメイン
	 */
	public final String getDomain() {
		return domain;
	}
	
	/**
	 * 要求が来ているポート番号を返します。<br>
	 * 
	 * @return int サーバーのポート
	 */
	public final int getServerPort() {
		return this.port;
	}
	
	/**
	 * このリクエストから取得したクエリ文字列を返します。<br>
	 * <br>
	 * クエリ文字列の変換方法は、setQueryCharacterEncodingメソッドで設定された<br>
	 * 文字集合に依存します。<br>
	 * 
	 * @return String クエリ文字列含む String
	 */
	public final String getQueryString() {
		if(queryString != null && queryCharacterEncoding != null) {
			try {
				// The query is held as ISO-8859-1 text, so its bytes are re-read in the chosen
				// encoding; on failure the untranslated string is returned.
				return new String(queryString.getBytes("iso-8859-1"), queryCharacterEncoding);
			} catch(Exception e) {}
		}
		
		return queryString;
	}
	
	/**
	 * リクエストのフォームデータをバイトとして書き込みます。<br>
	 * 
	 * @param os リクエストの内容を書き込む
	 * @return 書き込んだサイズ（バイト）
	 */
	public final long write(OutputStream os) throws IOException {
		long length = 0;
		
		if(os != null) {
			
			// For multipart, only the multipart data is written. Otherwise postString is written,
			// and for a POST it holds the query first: "/f?a=1" with body "b=2" writes "a=1&b=2".
			if(multiPartFormData != null) {
				// POST Multipart/Formdata
				length = multiPartFormData.write(os);
				
			} else if(postString != null) {
				// POST x-www-form-urlencoded
				byte[] b = postString.getBytes("iso-8859-1");
				os.write(b);
				length = b.length;
			}
		}
		
		return length;
	}
	
	/**************************************************************************/
	/* Private メソッド */
	/**************************************************************************/

	// ヘッダー行のヘッダーデータをセットします。
	private void setHeaderLine(String line) {
		// The line is split at the first ':', so "Host: h:8080" gives name Host and value h:8080.
		int index = line.indexOf(":");
		
		if(index == -1) return;  // 不正なヘッダー行 -> 無視
		
		String name = null;
		String value = null;
		
		try {
			name = line.substring(0, index).trim();       // name
			value = line.substring(index + 1).trim();     // value
			super.setHeader(name, value);
		} catch(Exception e) {
			// 不正なヘッダー行 -> 無視
			Glass.error("HttpServletRequest#setHeaderLine:", e);
		}
	}
	
	/**
	 * 要求 URI からユーザーのコンテキストパスを返します。<br>
	 * 
	 * @return ユーザのコンテキストパス
	 */
	public final String getUserName() {
		// This needs a parsed request line: when uri is null, getRequestURI returns null and this
		// method throws NullPointerException.
		String requestURI = getRequestURI();
		
		if(requestURI.startsWith("/")) {
			requestURI = requestURI.substring(1);
		}
		
		String userName;
		int index = requestURI.indexOf("/");
		
		// For example, "/alice/index.html" gives "alice", while "/alice" and "/" give
		// "administrator".
		if(index != -1) {
			userName = requestURI.substring(0, index);
		} else {
			userName = "administrator";
		}
		
		return userName;
	}
	
	// リクエストラインをセットします。
	private boolean setRequestLine(String reqline) throws HttpException, IOException {
		if(reqline == null) {
			// 途中でソケット切れたとき reqline is null.
			return false;
		}
		
		// " ++" splits on runs of spaces. A result other than three tokens returns false, which
		// makes the constructor stop with method and uri still null.
		String[] tokens = reqline.trim().split(" ++");  //[ ]
		// strict check
		if(tokens == null || tokens.length != 3) {
			return false;
		}
		
		// example: POST / HTTP/1.0
		try {
			method= tokens[0];
			
			// リクエスト URI
			uri = tokens[1];
			// The URI is percent-decoded before the check below, so the query the constructor
			// parses is already decoded.
			uri = decode(uri, "iso-8859-1");

		} catch(Exception e) {
			throw new HttpException("Invalid request "+reqline);
		}
		if(uri.startsWith(protocol) == false && uri.startsWith("/") == false) {
			throw new HttpException("Invalid request "+reqline);
		}
		
		// バージョン
		try {
			version = tokens[2];
			
			if(version.equalsIgnoreCase("HTTP/1.0") == false &&
			   version.equalsIgnoreCase("HTTP/1.1") == false) {
				// Versions other than 1.0 and 1.1, such as "HTTP/2.0", are treated as HTTP/1.0.
				version = "HTTP/1.0";  // default version
			}
		} catch(Exception e) {
			// set default version
			version = "HTTP/1.0";
		}
		
		return true;
	}
	
	// フォームデータをセットします。
	private void setFormData(String data, boolean isDecode) throws IOException {
		if(postString == null) {
			postString = data;
		} else {
			// Each call appends with '&', so query data and body data end up joined in the order
			// they arrived.
			postString += "&" + data;
		}
		// contentLength is recomputed from the joined text, encoded in the platform default
		// charset.
		contentLength = postString.getBytes().length;
		
		String[] tokens = data.split("\\&"); //[&]
		
		int index = -1;
		String name = null;
		String value = null;
		
		for(int i = 0; i < tokens.length; i++) {
			index = tokens[i].indexOf("=");
			// A token without '=' is joined to the previous value: "q=a&b&x=1" gives q=["a&b"] and
			// x=["1"]. A leading token without '=' finds no previous value and is dropped.
			if(index == -1) {
				// 値に & が含まれていた場合、= を含まないトークンは前回の値に連結させる。
				ArrayList<String> array = (ArrayList<String>)formData.get(name);  // 前回値取得
				if(array != null && array.size() != 0) {
					String foreValue = array.get(array.size() - 1);
					String backValue;
					if(isDecode)
						backValue = decode(tokens[i], "iso-8859-1");
					else
						backValue = tokens[i].replaceAll("%20", " ");  // %20 をスペースに戻す。
					value = foreValue + "&" + backValue;  // 連結
					array.set(array.size() - 1, value);  // 値を設定し直す。
				}
				continue;
			}
			
			// 属性の名前
			name = tokens[i].substring(0, index);
			// 値
			value = tokens[i].substring(index + 1);
			
			// Names are always fully decoded, even for query data; only values follow isDecode.
			name = decode(name, "iso-8859-1");
			if(isDecode) value = decode(value, "iso-8859-1");
			else value = value.replaceAll("%20", " ");  // %20 をスペースに戻す。
			ArrayList<String> array = (ArrayList<String>)formData.get(name);
			if(array == null) {
				array = new ArrayList<String>();
			}
			// Repeated names collect all their values in order, so "x=1&x=2" gives ["1","2"].
			array.add(value);
			formData.put(name, array);
		}
	}
	
	// application/x-www-form-urlencoded 形式のデータをデコードします。
	private String decode(String encoded, String charset) throws UnsupportedEncodingException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		char c;
		
		for(int i = 0; i < encoded.length(); i++) {
			c = encoded.charAt(i);
			
			switch(c) {
			case '+':
				bout.write(0x20);
				break;
			// A '%' counts only when two hex digits follow it, so "a%2Bb+c%2" decodes to "a+b
			// c%2".
			case '%':
				// A '%' without two hex digits after it is kept as it is.
				if (i + 2 >= encoded.length() || Character.digit(encoded.charAt(i + 1), 16) == -1
						|| Character.digit(encoded.charAt(i + 2), 16) == -1) {
					bout.write(c);
					break;
				}
				i++;
				int high = Character.digit(encoded.charAt(i), 16) * 16;
				i++;
				int low = Character.digit(encoded.charAt(i), 16);
				bout.write(high + low);
				break;
			default:
				// Other characters are written as one byte each, because
				// ByteArrayOutputStream.write(int) keeps only the low 8 bits.
				bout.write(c);
				break;
			}
		}
		
		// This class always passes ISO-8859-1 here, so each byte becomes one char.
		return new String(bout.toByteArray(), charset);
	}
}
