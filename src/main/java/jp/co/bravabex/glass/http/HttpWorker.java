/*
 * A per-connection HTTP worker that calls a servlet's init, service and destroy methods by
 * reflection, sends a static file, and writes error and redirect responses. Each response path
 * builds an HttpServletResponse over the shared output stream `out` and the current `httpRequest`.
 * It sets the Server header and, from `isKeepAlive` and the request's version, the connection
 * headers. Failures in reflection or file sending go to internalServerError, which unwraps
 * InvocationTargetException and sends a 500 through sendError. sendError reuses any response
 * already built, always closes the connection, and serves a page named after the status code when
 * one exists.
 */
package jp.co.bravabex.glass.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.ServerContext;
import jp.co.bravabex.glass.ServerInfo;
import jp.co.bravabex.glass.servlet.Servlet;
import jp.co.bravabex.glass.servlet.ServletConfig;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.io.SyntheticInputStream;
import jp.co.bravabex.net.GenericWorker;
import jp.co.bravabex.net.ServerRequest;
import jp.co.bravabex.net.ServerResponse;
import jp.co.bravabex.util.logging.Logger;

/**
 * HTTPワーカークラス。
 * <p/>
 * Servlet の init/service/destroy メソッドのディスパッチ、
 * 実ファイルの送信、エラー応答の送信を行う。
 *
 * @see jp.co.bravabex.glass.ServerContext
 */
public class HttpWorker extends GenericWorker implements ServletConfig {

    /**
     * クライアントのIPアドレス
     */
    protected String ip;

    /**
     * HTTPリクエスト文字列
     */
    protected String requestURI;

    /**
     * 入力ストリーム
     */
    protected SyntheticInputStream in = null;

    /**
     * 出力ストリーム
     */
    protected BufferedOutputStream out;

    /**
     * HTTPリクエストオブジェクト
     */
    protected HttpServletRequest httpRequest;

    /**
     * HTTPレスポンスオブジェクト
     */
    protected HttpServletResponse httpResponse = null;

    /**
     * キープアライブフラグ
     */
    protected boolean isKeepAlive = true;

    /**
     * ドメイン名
     */
    protected String domain = null;

    /**
     * ServerContextオブジェクト
     */
    protected ServerContext serverContext;

    /**
     * ServerInfoオブジェクト
     */
    protected ServerInfo serverInfo;

    /**
     * HTTPプロトコルバージョン
     */
    protected String version = "HTTP/1.0";

    /**
     * ロガー
     */
    protected Logger logger;

    /**
     * この処理はサポートされていない。
     */
    public void work(ServerRequest request, ServerResponse response) {
    }

    /**
     * ログファイルに文字列を出力する。
     */
    public void log(String msg) {
        // Writes at info level; `logger` must be assigned before this or any method below runs,
        // since every path logs through it.
        logger.info(msg);
    }

    /**
     * キープアライブの有効化・無効化を判定し、その結果を返す。
     * (クライアントのバージョンとHTTPリクエストヘッダを参照する)
     *
     * @return キープアライブが有効な場合は true
     */
    protected final boolean isKeepAlive() {
        // A Connection: Close already set on the response, for example by sendError or by a
        // servlet, overrides anything the request asks for; a null response means none has been
        // built yet.
        if (httpResponse != null) {
            String conn = httpResponse.getHeader("Connection");
            if (conn != null) {
                if (conn.equalsIgnoreCase("Close")) {
                    return false;
                }
            }
        }
        // `httpRequest` must be non-null here. The version tested below is the `version` field,
        // not the request's own version. Example: with "HTTP/1.1" and no Connection header the
        // result is true; with "HTTP/1.0" and "keep-alive" it is also true, because the match
        // ignores case.
        String connection = httpRequest.getHeader("Connection");
        // バージョンが HTTP/1.1 の場合、Connection ヘッダが Close でなければキープアライブが有効。
        if (version.equalsIgnoreCase("HTTP/1.1")) {
            if (connection != null) {
                if (connection.equalsIgnoreCase("Close")) {
                    return false;
                }
            }
            return true;
        }
        // Connection ヘッダが入っていない場合、キープアライブ無効。
        if (connection == null) {
            return false;
        }
        // Connection ヘッダが Close の場合、キープアライブ無効。
        if (connection.equalsIgnoreCase("Close")) {
            return false;
        }
        // Connection ヘッダが Keep-Alive の場合、キープアライブ有効。
        if (connection.equalsIgnoreCase("Keep-Alive")) {
            return true;
        }
        // Any other Connection value on a non-1.1 version, such as "Upgrade", disables keep-alive.
        return false;
    }

    /**
     * Servlet のサポートをする
     */
    protected void doPost() {
        // POST is handled exactly as GET, so a subclass that overrides doGet changes both.
        doGet();
    }

    /**
     * Servlet のサポートをする
     */
    protected void doGet() {
    }

    /**
     * Servlet のサポートをする
     */
    protected void doHead() {
        // HEAD is answered with 405 unless a subclass overrides doHead.
        notAllowed("HEAD");
    }

    /**
     * Servlet が持つ init メソッドをディスパッチする。
     */
    protected void invokeInit(Servlet servlet) {
        String methodName = "invokeInit";
        try {
            logger.tracein(methodName);
            Class c = servlet.getClass();
            // getMethod finds only a public init(ServletConfig), declared or inherited. This
            // worker is passed as the config because the class implements ServletConfig.
            Method method = c.getMethod("init", new Class[]{ServletConfig.class});
            Object[] args = new Object[]{this};
            method.invoke(servlet, args);
        } catch (Exception e) {
            // A failure sends a 500 to the client. internalServerError logs the unwrapped cause,
            // and Glass.error logs the raw exception as well.
            internalServerError(requestURI, e);
            Glass.error("HttpWorker#invokeInit:", e);
        }
        // Runs on both the success and failure paths, because the catch does not return.
        logger.traceout(methodName);
    }

    /**
     * Servlet が持つ service メソッドをディスパッチする。
     */
    protected void invokeService(Servlet servlet) {
        final String methodName = "invokeService";
        try {
            logger.tracein(methodName);
            // A fresh response replaces any earlier one, so headers set on a previous response do
            // not carry over into this one.
            httpResponse = new HttpServletResponse(out, httpRequest);
            httpResponse.setHeader("Server", serverInfo.getServerName());
            // Only HTTP/1.0 clients get explicit Keep-Alive headers. When keep-alive is off, every
            // version gets Connection: Close. Example: a tool timeout of 15 and a maximum count of
            // 100 give "timeout=15 max=100".
            if (isKeepAlive) {
                if (httpRequest.getVersion().equalsIgnoreCase("HTTP/1.0")) {
                    httpResponse.setHeader("Keep-Alive", "timeout=" + serverInfo.getToolTimeout() + " max=" + serverInfo.getMaxKeepAliveCount());
                    httpResponse.setHeader("Connection", "Keep-Alive");
                }
            } else {
                httpResponse.setHeader("Connection", "Close");
            }
            Class c = servlet.getClass();
            Class[] paramTypes = new Class[]{HttpServletRequest.class, HttpServletResponse.class};
            Method method = c.getMethod("service", paramTypes);
            Object[] args = new Object[]{httpRequest, httpResponse};
            // The servlet receives the same request and response objects held in the fields, so
            // headers it sets are visible to isKeepAlive() afterwards.
            method.invoke(servlet, args);
            // Logged as 200 whenever the servlet returns without throwing; the status the servlet
            // set is not read.
            logger.info(ip + " - " + version + " 200 OK " + requestURI);
        } catch (NoClassDefFoundError err) {
            notFound(requestURI);
        } catch (Exception e) {
            internalServerError(requestURI, e);
            Glass.error("HttpWorker#invokeService:", e);
        }
        logger.traceout(methodName);
    }

    /**
     * Servlet が持つ destroy メソッドをディスパッチする。
     */
    protected void invokeDestroy(Servlet servlet) {
        try {
            Class c = servlet.getClass();
            // Null parameter types and arguments select and call the public no-argument destroy().
            Method method = c.getMethod("destroy", (Class[]) null);
            method.invoke(servlet, (Object[]) null);
        } catch (Exception e) {
            internalServerError(requestURI, e);
            Glass.error("HttpWorker#invokeDestroy:", e);
        }
    }

    /**
     * リクエストに対応する実ファイルをコネクションに送信する。
     */
    protected void sendFile(String realpath) {
        final String methodName = "sendFile";
        try {
            logger.tracein(methodName);
            File file = new File(realpath);
            // A path starting with "." (such as "./x" or "../x") is answered with 404, the same as
            // a file that does not exist. traceout is called here because the return skips the one
            // at the end.
            if (realpath.startsWith(".") || !file.exists()) {
                notFound(requestURI);
                logger.traceout(methodName);
                return;
            }
            final long fileLength = file.length();
            httpResponse = new HttpServletResponse(out, httpRequest);
            httpResponse.setStatus(200, "OK");
            httpResponse.setDateHeader("Last-Modified", file.lastModified());
            // The length is cast to int, so for a file longer than Integer.MAX_VALUE bytes the
            // declared Content-Length wraps.
            httpResponse.setContentLength((int) fileLength);
            httpResponse.setHeader("Server", serverInfo.getServerName());
            httpResponse.setContentType(serverContext.getContentType(file));
            if (isKeepAlive) {
                if (httpRequest.getVersion().equalsIgnoreCase("HTTP/1.0")) {
                    httpResponse.setHeader("Keep-Alive", "timeout=" + serverInfo.getToolTimeout() + " max=" + serverInfo.getMaxKeepAliveCount());
                    httpResponse.setHeader("Connection", "Keep-Alive");
                }
            } else {
                httpResponse.setHeader("Connection", "Close");
            }
            // Headers are flushed first so that the file bytes follow them directly on `out`. A
            // zero-length file sends headers only.
            httpResponse.flushBuffer();
            if (fileLength != 0) {
                BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
                // The buffer holds getHttpBufferSize() times 1000 bytes; for example, a setting of
                // 8 gives 8000 bytes.
                byte[] buff = new byte[serverInfo.getHttpBufferSize() * 1000];
                int length = 0;
                try {
                    while ((length = bin.read(buff, 0, buff.length)) != -1) {
                        out.write(buff, 0, length);
                    }
                } finally {
                    // Closed also when the client has gone and the write fails.
                    bin.close();
                }
                // `out` is flushed but not closed, so the connection stays open for keep-alive.
                out.flush();
            }
            logger.info(ip + " - " + version + " 200 OK " + requestURI);
        } catch (SocketException e) {
            ; // ignore
        } catch (Exception e) {
            // Any other failure, including a file read error, becomes a 500 through sendError.
            internalServerError(requestURI, e);
        }
        logger.traceout(methodName);
    }

    /**
     * コネクションにエラー情報を送信する。
     *
     * @param sc  ステータスコード
     * @param msg レスポンス文字列
     */
    protected void sendError(int sc, String msg) {
        // A response built earlier for this request is reused, and the status and headers below
        // overwrite its values; otherwise a new one is made.
        if (httpResponse == null) {
            httpResponse = new HttpServletResponse(out, httpRequest);
        }
        httpResponse.setStatus(sc, msg);
        httpResponse.setHeader("Server", serverInfo.getServerName());
        // Every error response closes the connection.
        httpResponse.setHeader("Connection", "Close");
        if (sc == 401) {
            // For 401 the realm is the request URI; for example, "/docs" gives Basic
            // realm="/docs".
            httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"" + requestURI + "\"");
        }
        try {
            logger.info(ip + " - " + version + " " + sc + " " + msg);
            // The custom page is looked up as <errs directory>/<status code>.html; for example,
            // 404 gives 404.html.
            File file = new File(serverInfo.getErrsDirectory() + File.separator + sc + ".html");
            if (file.exists()) {
                // The file is decoded as UTF-8, and the same charset is declared in Content-Type.
                final String charset = "UTF-8";
                httpResponse.setContentType("text/html; charset=" + charset);
                // These two no-cache headers and an Expires date in the past keep clients and
                // proxies from caching error pages.
                httpResponse.setHeader("Pragma", "no-cache");
                httpResponse.setHeader("Cache-Control", "no-cache");
                httpResponse.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
                PrintWriter w = httpResponse.getWriter();
                BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
                String line;
                while ((line = r.readLine()) != null) {
                    w.println(line);
                }
                r.close();
                w.flush();
                w.close();
            } else {
                // With no page, only the status line and headers are sent, and `out` is closed,
                // ending the connection.
                httpResponse.flushBuffer();
                out.flush();
                out.close();
            }
        } catch (SocketException e) {
            ; // ignore
        } catch (Exception e) {
            Glass.error("HttpWorker#sendError:", e);
        }
    }

    /**
     * 正しくないリクエストをクライアントに返す
     *
     * @param message エラーメッセージ
     */
    protected void badRequest(String message) {
        // The text is passed to setStatus and logged as it stands; for example, "missing Host"
        // gives "Bad Request missing Host".
        sendError(400, "Bad Request " + message);
    }

    /**
     * アクセスが禁止されている旨をクライアントに返す
     *
     * @param uri URI
     */
    protected void notPermited(String uri) {
        sendError(403, "Forbidden " + uri);
    }

    /**
     * ファイルが見つからない旨をクライアントに返す
     *
     * @param uri URI
     */
    protected void notFound(String uri) {
        sendError(404, "Not Found " + uri);
    }

    /**
     * メソッドが許可されていない場合に、その旨をクライアントに返す
     *
     * @param method メソッド名 (GET/POST/HEAD ...)
     */
    protected void notAllowed(String method) {
        // The method name comes first, as in "HEAD Not Allowed".
        sendError(405, method + " Not Allowed");
    }

    /**
     * サポートされていない旨をクライアントに返す
     *
     * @param method メソッド名 (GET/POST/HEAD ...)
     */
    protected void notImplemented(String method) {
        sendError(501, "Not Implemented " + method);
    }

    /**
     * 内部サーバエラーである旨をクライアントに返す
     *
     * @param uri URI
     * @param e   例外
     */
    protected void internalServerError(String uri, Exception e) {
        Throwable t;
        // InvocationTargetException wraps what the servlet method itself threw, so its cause is
        // logged instead of the reflection wrapper.
        if (e instanceof InvocationTargetException) {
            t = e.getCause();
        } else {
            t = e;
        }
        Glass.error("HttpWorker#internalServerError:", t);
        sendError(500, "Internal Server Error " + uri);
    }

    /**
     * URIが移動した旨をクライアントに返す。
     *
     * @param uri 移動先URI ("/" の前までの文字列)
     */
    protected void movedPermanently(String uri) {
        StringBuilder buf = new StringBuilder(64);
        String protocol = httpRequest.getProtocol();
        buf.append(protocol);
        buf.append(httpRequest.getServerName());
        int port = httpRequest.getServerPort();
        if (protocol.equalsIgnoreCase("http://") && port != 80) {
            buf.append(":");
            buf.append(port);
        }
        buf.append(uri);
        // The trailing slash is added here, so callers pass the path without it.
        buf.append("/");
        // The redirect has no body. Connection is Close, and `out` is closed after the headers are
        // flushed.
        httpResponse = new HttpServletResponse(out, httpRequest);
        httpResponse.setStatus(301, "Moved Permanently");
        httpResponse.setHeader("Connection", "Close");
        httpResponse.setHeader("Location", buf.toString());
        httpResponse.setHeader("Server", serverInfo.getServerName());
        httpResponse.setDateHeader("Date", System.currentTimeMillis());
        try {
            logger.info(ip + " - " + version + " 301 Moved Permanently");
            httpResponse.flushBuffer();
            out.flush();
            out.close();
        } catch (SocketException e) {
            ; // ignore
        } catch (Exception e) {
            Glass.error("HttpWorker#movedPermanently:", e);
        }
    }

}
