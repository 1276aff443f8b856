/*
 * Builds an HTTP response and sends it on a buffered socket stream. Status, headers and cookies
 * collect in the inherited header store until flushBuffer writes the status line and every header
 * in one block and marks the response committed. On first use, getWriter and getOutputStream flush
 * those headers before returning a body stream, and the type field allows only one of the two
 * kinds per response. Session cookies, and an expiring cookie for a timed-out session id, are
 * taken from the associated request at flush time. sendRedirect sets a 302 with a Location header,
 * flushes and closes the stream.
 */
package jp.co.bravabex.glass.servlet.http;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.net.ssl.SSLException;

import jp.co.bravabex.glass.http.HttpHeader;

/**
 * HTTP レスポンスクラス
 * 
 */
public final class HttpServletResponse extends HttpHeader {

	// 文字エンコーディング名
	private String charsetName;

	// レスポンスを送信した場合、true
	private boolean isCommitted = false;

	// ソケットの出力ストリーム
	private final BufferedOutputStream out;

	// 文字出力ストリーム
	private PrintWriter writer = null;

	// OutputStream で生成された場合
	private static final int TYPE_OUTPUTSTREAM = 10;
	// Writer で生成された場合
	private static final int TYPE_WRITER = 20;

	// OutputStream か Writer のどちらを生成したか判定
	private int type = -1;

	// HTTP リクエストクラス
	private HttpServletRequest request;

	/**
	 * コンストラクタ
	 * 
	 * @param out
	 *            出力ストリーム
	 * @param request
	 *            HTTP リクエストクラス
	 */
	public HttpServletResponse(
			BufferedOutputStream out,
			HttpServletRequest request) {
		this.out = out;
		this.request = request;
		// Starts as 200 OK; setStatus can replace it until flushBuffer sends the headers.
		setStatus(200, "OK");
		super.setDateHeader("Date", System.currentTimeMillis());
	}

	/**
	 * HTTP レスポンスステータスを設定します。
	 * <p>
	 * 
	 * @param statusCode
	 *            ステータスコード
	 * @param msg
	 *            ステータスメッセージ
	 */
	public final void setStatus(int statusCode, String msg) {
		String codeMsg;
		// A null or empty message keeps only the code, so setStatus(404, null) stores "404". The
		// value lives as a Status header, which flushBuffer turns into the status line.
		if (msg == null || msg.length() == 0) {
			codeMsg = Integer.toString(statusCode);
		} else {
			codeMsg = statusCode + " " + msg;
		}
		super.setHeader("Status", codeMsg);
	}

	// ////////////////////////////////////////////////////////////////////////
	// 以下、 HTTP ヘッダの設定
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * レスポンスのコンテントタイプを設定します。
	 * <p>
	 * 
	 * @param type
	 *            レスポンスタイプ
	 * @throws UnsupportedEncodingException
	 *             不正な文字列を検出
	 */
	public final void setContentType(String type)
			throws UnsupportedEncodingException {
		super.setHeader("Content-Type", type);
		// For "text/html; charset=\"UTF-8\"" the second token lowercases to charset="utf-8". The
		// text after "charset=" is "\"utf-8\"", which the quote stripping below reduces to
		// "utf-8".
		String[] tokens = type.split(";");
		int idx;
		for (int i = 0; i < tokens.length; i++) {
			// Lowercasing means getCharacterEncoding returns the name in lower case, whatever case
			// the caller used.
			String token = tokens[i].trim().toLowerCase();
			if ((idx = token.indexOf("charset=")) == -1) {
				continue;
			}
			// charset を設定
			charsetName = token.substring(idx + 8).trim();
			if (charsetName.startsWith("\"")) {
				charsetName = charsetName.substring(1);
			}
			if (charsetName.endsWith("\"")) {
				charsetName = charsetName
						.substring(0, charsetName.length() - 1);
			}
			// Encoding the name's bytes with that charset throws UnsupportedEncodingException for
			// an unknown name, which is rethrown with the name in the message.
			try {
				// エンコーディング名が有効か検証
				new String(charsetName.getBytes(), charsetName);
			} catch (UnsupportedEncodingException e) {
				throw new UnsupportedEncodingException("Unsupported encoding ("
						+ charsetName + ")");
			}
			// Only the first charset parameter is used; later ones are ignored.
			break;
		}
	}

	/**
	 * レスポンスサイズを設定します。
	 * <p>
	 * 
	 * @param length
	 */
	public final void setContentLength(int length) {
		// Whether this header is present decides if flushBuffer adds "Connection: Close".
		super.setHeader("Content-Length", Integer.toString(length));
	}

	/**
	 * クッキーを設定します。
	 */
	public final void addCookie(HttpCookie cookie) {
		// addHeader rather than setHeader, so each cookie becomes its own Set-Cookie line.
		super.addHeader("Set-Cookie", cookie.toString());
	}

	/**
	 * レスポンスのキャラクタエンコーディング名を返します。
	 * 
	 * @return エンコーディング名.<br>
	 *         未設定の場合、null を返します。
	 */
	public final String getCharacterEncoding() {
		return charsetName;
	}

	/**
	 * レスポンスが送信された状態か true を返します。
	 * 
	 * @return true:送信済み.<br>
	 *         false:未送信<br>
	 */
	public final boolean isCommitted() {
		return isCommitted;
	}

	/**
	 * 指定された URL へリダイレクトします。
	 * 
	 * @param location
	 *            URL
	 * @throws IOException
	 *             URL が無効、または通信状態で異常を検出
	 * @throws IllegalStateException
	 *             既にレスポンスが送信された場合
	 */
	public final void sendRedirect(String location) throws IOException,
			IllegalStateException {
		// A null location is ignored without changing the status or throwing.
		if (location == null) {
			return;
		}

		if (isCommitted) {
			throw new IllegalStateException("Response has already commited");
		}

		boolean isAbsoluteURL = false;
		if (location.startsWith("http://")) {
			isAbsoluteURL = true;
		} else if (location.startsWith("https://")) {
			isAbsoluteURL = true;
		}

		// A relative location is resolved against the request. With request URI "/app/a/page" and
		// location "next", the part up to the last slash ("/app/a") plus "/next" follows the
		// protocol, host and port.
		if (isAbsoluteURL == false) {
			StringBuilder buf = new StringBuilder();
			buf.append(request.getProtocol());
			buf.append(request.getServerName());
			buf.append(":");
			buf.append(request.getServerPort());
			if (location.startsWith("/")) {
				buf.append(location);
			} else {
				String uri = request.getRequestURI();
				buf.append(uri.substring(0, uri.lastIndexOf("/")));
				buf.append("/");
				buf.append(location);
			}
			location = buf.toString();
		}

		setStatus(302, "Moved Temporarily");
		super.setHeader("Location", location);
		// Flushing sends the 302 headers, and closing the stream ends the response, so no body can
		// follow.
		flushBuffer();
		out.close();
	}

	// ////////////////////////////////////////////////////////////////////////
	// 以下、レスポンスの送信
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * 文字出力ストリームを返します。
	 * 
	 * @return 文字出力ストリーム
	 * @throws IOException
	 *             ストリームの生成時に例外が発生
	 * @throws IllegalStateException
	 *             OutputStream を既に取得した場合
	 */
	public final PrintWriter getWriter() throws IOException {
		// TYPE_WRITER with a cached writer returns the same instance without flushing again.
		switch (type) {
		case TYPE_OUTPUTSTREAM:
			throw new IllegalStateException("OutputStream has already been obtained");
		case TYPE_WRITER:
			if(writer != null){
				return writer;
			}
			break;
		default:
			break;
		}
		// The charset comes from setContentType, or the platform default if none was set, so
		// setContentType must run before this to affect the body encoding.
		if (charsetName != null) {
			writer = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(out, charsetName)));
		}else{
			writer = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(out)));
		}
		// Sends the headers now; header changes after this point are never written because
		// flushBuffer returns once committed.
		flushBuffer();
		type = TYPE_WRITER;
		return writer;
	}

	/**
	 * バイト出力ストリームを取得します。
	 * 
	 * @return バイト出力ストリーム
	 * @throws IOException
	 *             ストリームの生成時に例外が発生
	 * @throws IllegalStateException
	 *             Writer を既に取得した場合
	 */
	public final BufferedOutputStream getOutputStream() throws IOException {
		switch (type) {
		case TYPE_OUTPUTSTREAM:
			return out;
		case TYPE_WRITER:
			throw new IllegalStateException("Writer has already been obtained");
		default:
			break;
		}
		// As in getWriter, headers go out before the caller writes body bytes to the same stream.
		flushBuffer();
		type = TYPE_OUTPUTSTREAM;
		return out;
	}

	/**
	 * レスポンスデータを送信します。
	 * 
	 * @throws IOException
	 *             送信中に例外発生を検出
	 */
	public final void flushBuffer() throws IOException {
		// Repeat calls after a successful flush do nothing.
		if(isCommitted){
			return;
		}
		
		if(request != null){
			// セッションのタイムアウトをクッキーに設定
			String timeoutSSID = request.getTimeoutSSID();
			if (timeoutSSID != null) {
				HttpCookie c = new HttpCookie(HttpSession.SESSION_ID, timeoutSSID);
				// クッキーの有効期限を 0 に指定
				c.setExpires(0L);
				// 既存のセッションID を削除
				c.setPath("/" + request.getUserName());
				addCookie(c);
			}
			
			// セッションが存在する場合、セッションクッキーを設定
			HttpSession session = request.grabSession();
			if (session != null) {
				addCookie(session.cookie);
				String path = session.cookie.getPath();
				// For a session cookie on either of these two paths, a second cookie with the same
				// id and expiry is added on the other path, so both paths share the session.
				if ("/kirium".equals(path) || "/plugin".equals(path)) {
					HttpCookie ssoCookie = new HttpCookie(
							HttpSession.SESSION_ID, session.getId());
					ssoCookie.setPath(("/kirium".equals(path) ? "/plugin" : "/kirium"));
					ssoCookie.setExpires(session.cookie.getExpires());
					addCookie(ssoCookie);
				}
			}
		}

		/*
		 * サイズを送信していない場合は "Connection: Close" ヘッダを送信する
		 */
		String contentLength = super.getHeader("Content-Length");
		// Without a length the client cannot tell where the body ends, so the connection is marked
		// to close.
		if (contentLength == null) {
			super.setHeader("Connection", "Close");
		}

		// The status line and headers are assembled in memory and written to the socket stream in
		// one call.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] crlfBytes = "\r\n".getBytes();

		byte[] bytes;
		// ステータスを送信
		String line;
		String codeMsg = super.getHeader("Status");
		if (codeMsg != null) {
			String version;
			// The status line reuses the request's protocol version, or "HTTP/1.0" when there is
			// no request.
			if (request != null) {
				version = request.getVersion();
			} else {
				version = "HTTP/1.0";
			}
			line = version + " " + codeMsg;
			bytes = line.getBytes();
			bout.write(bytes, 0, bytes.length);
			bout.write(crlfBytes, 0, crlfBytes.length);
		}

		// ヘッダを送信
		String[] names = super.getHeaderNames();
		String[] values = null;
		for (int i = 0; i < names.length; i++) {
			values = super.getHeaders(names[i]);
			if (values == null) {
				continue;
			}
			for (int j = 0; j < values.length; j++) {
				// Header lines use the response charset when one is set; the status line always
				// uses the platform default.
				if (charsetName != null) {
					bytes = (names[i] + ": " + values[j] + "\r\n")
							.getBytes(charsetName);
				} else {
					bytes = (names[i] + ": " + values[j] + "\r\n").getBytes();
				}
				bout.write(bytes, 0, bytes.length);
			}
		}

		// An empty line ends the header block.
		bout.write(crlfBytes, 0, crlfBytes.length);
		out.write(bout.toByteArray(), 0, bout.size());

		// isCommitted becomes true only after a successful flush. A SocketException or
		// SSLException is swallowed and leaves it false.
		try {
			out.flush();
			isCommitted = true;
		} catch (SocketException e) {
			// client 側での例外を無視
		} catch (SSLException e) {
			// client 側での例外を無視
		}
	}
}
