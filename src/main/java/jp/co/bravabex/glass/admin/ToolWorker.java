/*
 * Serves HTTP for the admin tool. work reads requests from one connection in a loop and dispatches
 * GET, POST, HEAD and a custom STOP method. The loop ends when keep-alive ends or the
 * per-connection request limit is reached. doGet maps /glass/ paths either to servlet classes in
 * this package or to files under the home directory. Servlet classes are loaded through a shared
 * class loader and cached in a static map. Files are served only after a canonical-path
 * containment check. init must run before work, because it fills the logger, config and server
 * fields that work and doGet read.
 */
package jp.co.bravabex.glass.admin;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.ServerContext;
import jp.co.bravabex.glass.http.HttpException;
import jp.co.bravabex.glass.http.HttpWorker;
import jp.co.bravabex.glass.servlet.Servlet;
import jp.co.bravabex.glass.servlet.ServletClassLoader;
import jp.co.bravabex.glass.servlet.ServletConfig;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.io.SyntheticInputStream;
import jp.co.bravabex.net.ServerRequest;
import jp.co.bravabex.net.ServerResponse;
import jp.co.bravabex.net.Workable;
import jp.co.bravabex.util.Toolkit;

public final class ToolWorker extends HttpWorker implements ServletConfig {
    /**
     * Shared by every worker and connection. loadServlet synchronizes on this map, so each path
     * key gets one instance, created on its first successful request.
     */
    private final static HashMap<String, Servlet> cache = new HashMap<String, Servlet>();

    private ToolServerConfig config;
    private static ServletClassLoader loader = null;

    static {
        // Built once when the class is initialised, rooted at the absolute path of the home
        // directory.
        String homeDir = Glass.getHomeDir().getAbsolutePath();
        loader = new ServletClassLoader(homeDir);
    }

    /**
     * The new worker is not yet initialised; the logger, config and serverInfo fields stay null
     * until init runs.
     */
    public final Workable newInstance() {
        return new ToolWorker();
    }

    @Override
    public final void init() {
        isKeepAlive = true; // true固定
        logger = super.getLogger();
        // The cast relies on the server having been built from a ToolServerConfig, whose getWorker
        // supplies this class.
        config = (ToolServerConfig) super.getServerConfig();
        serverContext = config.getServerContext();
        serverInfo = ServerContext.getServerInfo();
    }

    @Override
    public final void work(ServerRequest request, ServerResponse response) {
        try {
            ip = request.getRemoteAddr().getHostAddress();
            in = new SyntheticInputStream(request.getInputStream(), true);
            out = response.getOutputStream();

            // Counts requests on this connection. With a maxKeepAliveCount of 100, the 100th
            // request sets isKeepAlive false and the loop ends after answering it.
            int keepAliveCount = 0;
            int maxKeepAliveCount = serverInfo.getMaxKeepAliveCount();

            while (true) {
                InetAddress inetAddr = request.getRemoteAddr();
                // A fresh request object is built for each iteration, reading the next request
                // from the same input stream.
                httpRequest = new HttpServletRequest(in, request);

                // 1.リクエストラインを解析
                String method = httpRequest.getMethod();
                if (method == null) {
                    // A null method ends the connection without sending any response.
                    break;
                }
                requestURI = httpRequest.getRequestURI();
                version = httpRequest.getVersion();

                // 2.HTTP/1.1では、Hostヘッダが必須
                if (version.equalsIgnoreCase("HTTP/1.1")) {
                    if (httpRequest.getHeader("Host") == null) {
                        badRequest(ip + " - Require hostname");
                        break;
                    }
                }

                // 3.メソッド毎に然るべきメソッドを実行
                if (method.equalsIgnoreCase("POST")) {
                    doPost();
                } else if (method.equalsIgnoreCase("GET")) {
                    doGet();
                } else if (method.equalsIgnoreCase("HEAD")) {
                    doHead();
                } else if (method.equalsIgnoreCase("STOP")) {
                    // The address captured at the top of this iteration is passed in so doStop can
                    // restrict STOP to loopback.
                    doStop(inetAddr);
                } else {
                    notImplemented(method);
                }

                // 4.リクエスタが永続的通信を望んでいるか判定する
                keepAliveCount++;
                if (keepAliveCount >= maxKeepAliveCount) {
                    isKeepAlive = false;
                } else {
                    // Below the limit, the keep-alive decision is left to HttpWorker.isKeepAlive.
                    isKeepAlive = super.isKeepAlive();
                }
                logger.debug("Keep-Alive: " + isKeepAlive);

                // 5.in/outストリームを閉じるか、次のループに進む
                if (isKeepAlive == false) {
                    break;
                }

                // 次のループ処理に進む前の準備
                httpRequest = null;
                httpResponse = null;
                requestURI = null;
            }
        } catch (HttpException he) {
            // Every exception handler sits outside the loop, so a malformed request gets a 400 and
            // also ends the connection.
            badRequest("- " + he.getMessage());
        } catch (InterruptedIOException iioe) {
            // どこでこの例外が発生しても無視する。
        } catch (SSLException e) {
            // 接続の一方的な切断などの例外は無視する。
        } catch (IOException ioe) {
        } catch (NullPointerException npe) {
            // NullPointerExceptionは無視する
        } catch (Exception e) {
            // Any other failure is answered with a 500 for the URI being processed and is logged
            // through Glass.error.
            internalServerError(requestURI, e);
            Glass.error("ToolWorker#work:", e);
        } finally {
            // Runs on every exit path. Close failures are swallowed, so free is still called on
            // both request and response.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
            if (request != null) {
                request.free();
            }
            if (response != null) {
                response.free();
            }
        }
    }

    @Override
    protected final void doGet() {
        if (requestURI.equals("/glass")) {
            // Redirected so that relative links in the pages, such as images/style.css and
            // Login.class, resolve under /glass/.
            super.movedPermanently(requestURI);
            return;
        }
        if (requestURI.equals("/glass/")) {
            // The bare directory becomes /glass/Login.class, and loadServlet later derives the
            // class name from that URI.
            requestURI += "Login.class";
        }

        String path;
        if (requestURI.startsWith("/glass/")) {
            path = Toolkit.backstring(requestURI, "/glass/");
        } else if (requestURI.equals("/favicon.ico")) {
            path = "/images/favicon.ico";
        } else {
            // Any URI outside /glass/, other than the favicon, is refused.
            notPermited(requestURI);
            return;
        }

        Servlet servlet;
        // Paths ending in ".class" are tried as admin servlets first; otherwise the path is sent
        // as a file from the home directory, unless loadServlet has already answered an error.
        if (path.endsWith(".class") && (servlet = loadServlet(path)) != null) {
            // The servlet receives the tool config through the request; UserDetailPage reads it
            // back with getGlassConfig.
            httpRequest.setGlassConfig(config);

            // invokeInit runs before every invokeService, including on cached instances.
            super.invokeInit(servlet);
            super.invokeService(servlet);
        } else if (httpResponse == null) {
            // Containment is checked before the home directory is prepended, so a path such as
            // ../x that resolves outside the home directory is refused.
            if (!isWithinDir(Glass.getHomeDir(), path)) {
                notPermited(requestURI);
                return;
            }
            path = Glass.getHomeDir() + File.separator + path;
            super.sendFile(path);
        }
    }

    /**
     * Canonicalising both paths removes . and .. segments, after which the target must equal the
     * base or start with the base plus a separator. The separator stops a base of /srv/glass from
     * accepting /srv/glass2. An IOException counts as outside.
     */
    private static boolean isWithinDir(File baseDir, String path) {
        try {
            String base = baseDir.getCanonicalPath();
            String target = new File(baseDir, path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void doStop(InetAddress inetAddr) {
        // Only loopback callers may stop the server, and not when it runs as an NT service.
        // Shutdown runs on a new thread, so doStop returns at once instead of waiting for it.
        if (inetAddr.isLoopbackAddress() && !Glass.isNTService()) {
            logger.debug("Received stop command");
            Thread daemon = new Thread() {
                public void run() {
                    Glass.shutdown();
                }
            };
            daemon.start();
        } else {
            notAllowed("STOP");
        }
    }

    /**
     * The class name comes from the last segment of requestURI, not from realpath, minus the 6
     * characters of ".class", always in this package: "/glass/UserDetailPage.class" becomes
     * jp.co.bravabex.glass.admin.UserDetailPage. Returns null on failure.
     */
    private Servlet loadServlet(String realpath) {
        final String methodName = "loadServlet";
        Servlet servlet = null;
        String className = null;

        try {
            logger.tracein(methodName);
            // For /glass/Login.class, lastIndexOf("/") is 6, giving "Login.class"; its length 11
            // minus 6 leaves "Login".
            className = requestURI.substring(requestURI.lastIndexOf("/") + 1);
            className = className.substring(0, className.length() - 6);
            className = "jp.co.bravabex.glass.admin." + className;
            logger.debug("ClassName: " + className);

            // Lookup and load happen under one lock, so concurrent requests for the same path
            // cannot create two instances. A failed load stores nothing, so the next request
            // retries it.
            synchronized (cache) {
                servlet = cache.get(realpath);
                if (servlet == null) {
                    // The class needs an accessible no-argument constructor; otherwise the
                    // exception lands in the catch-all below and produces a 500.
                    servlet = (Servlet) loader.loadClass(className).newInstance();
                    cache.put(realpath, servlet);
                }
            }
        } catch (ClassFormatError e) {
            // クラスファイルと判断できないものは無視する。
        } catch (NoClassDefFoundError ncdfe) {
            // クラスファイル内でのクラス参照が解決できなかったことを示す。
            logger.warn("Failed load " + className + ", caused by ClassDefNotFound: "
                    + ncdfe.getMessage());
            notFound(requestURI);
        } catch (ClassNotFoundException cnfe) {
            logger.warn("Failed load " + className + ", caused by ClassNotFound: "
                    + cnfe.getMessage());
            notFound(requestURI);
        } catch (Exception e) {
            internalServerError(requestURI, e);
        }

        logger.debug("Servlet: " + (servlet != null ? "true" : "false"));
        logger.traceout(methodName);
        return servlet;
    }
}
