/*
 * Serves the about page, which shows the version, processor count, memory figures, thread pool
 * usage and license details, and lets an administrator submit a new license. service requires an
 * existing session, then calls apply when button0 was submitted and printPage otherwise. apply
 * joins five form fields into a 40-character key, rewrites the key file while keeping its first 32
 * characters, and updates ServerInfo. printPage builds the whole HTML page in memory and then
 * sends it with a content length and no-cache headers.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.GlassConfig;
import jp.co.bravabex.glass.ServerInfo;
import jp.co.bravabex.glass.UserInfo;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.glass.servlet.http.HttpSession;
import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.util.License;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.pool.ThreadPool;

/**
 * アバウト画面プリゼンタクラスです。
 */
public final class AboutPage extends Page {
	/**
	 * Prefix for the five inputs LToken0 to LToken4; the same names are used by the form fields,
	 * the client-side check and apply.
	 */
	private static final String FM_LICENSE_TOKEN = "LToken";

	/** コンストラクタ */
	protected AboutPage() {
		super();
	}

	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		request.setCharacterEncoding(Glass.CHARSET);

		HttpSession session = request.getSession(false);
		// getSession(false) does not create a session, so a request without one goes to the
		// timeout page.
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}

		if (request.getParameter("button0") != null) {
			// 適用ボタンが押された
			apply(request, response);

		} else {
			printPage(request, response);
		}
	}

	private void apply(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			StringBuilder buf = new StringBuilder();
			// Missing fields are skipped and the result is lowercased. For example, five
			// 8-character tokens give exactly 40 characters; any other total simply redisplays the
			// page.
			for (int i = 0; i < 5; i++) {
				String licenseToken = request.getParameter(FM_LICENSE_TOKEN + i);
				if (licenseToken != null) {
					buf.append(licenseToken);
				}
			}
			String license = buf.toString();
			license = license.toLowerCase();
			if (license.length() != 40) {
				// ライセンスの長さが不正な場合は画面を再表示
				printPage(request, response);
				return;
			}

			File keyFile = new File(Glass.getConfDir() + File.separator + "glass.key");
			File backFile = new File(keyFile + "~");
			// A backup copy is taken before the key file is rewritten, so it can be restored if
			// writing fails.
			Toolkit.fcopy(keyFile, backFile);
			BufferedReader in = null;
			PrintWriter out = null;
			try {
				// materialを保持し、新しいライセンスを追記
				in = new BufferedReader(new FileReader(keyFile));
				String line = in.readLine();
				in.close();
				if (line == null || line.length() < 32) {
					throw new IOException("Not found material");
				}
				String material = line.substring(0, 32);
				out = new PrintWriter(new FileWriter(keyFile));
				out.println(material + license);
				out.flush();
				out.close();
				// The backup is removed once the file is written; the in-memory license is updated
				// only after that.
				backFile.delete();

				// ライセンスを更新
				GlassConfig config = request.getGlassConfig();
				ServerInfo serverInfo = config.getServerInfo();
				serverInfo.setLicense(license);

			} catch (IOException e) {
				// ファイルを元に戻す
				try {
					if (in != null) {
						in.close();
					}
				} catch (Throwable te) {
				}
				try {
					if (out != null) {
						out.close();
					}
				} catch (Throwable te) {
				}
				Toolkit.fcopy(backFile, keyFile);
				backFile.delete();
				// The rethrown IOException reaches the outer catch, which logs it and shows the
				// error page. The success page appears only when both the file write and the
				// ServerInfo update finish.
				throw e;
			}
			successPage.service(request, response);

		} catch (Exception e) {
			Glass.error("AboutPage#apply:", e);
			errorPage.service(request, response);
		}
	}

	private void printPage(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}

		// Reads the logged-in user from the session; a missing user is treated like an expired
		// session.
		UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.glass.tool.Page#loginUser");
		if (loginUserInfo == null) {
			timeoutPage.service(request, response);
			return;
		}
		boolean isAdmin = loginUserInfo.isAdmin();

		GlassConfig config = request.getGlassConfig();
		ServerInfo serverInfo = config.getServerInfo();

		// The whole page is buffered first, so its byte count can be set as the content length
		// before anything is sent.
		DataByteOutputStream out = new DataByteOutputStream(2560);
		out.setCharsetName(Glass.CHARSET);
		out.printnwl("<!DOCTYPE html>");
		out.printnwl("<html>");

		// Head部
		out.printnwl("<head>");
		out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset=" + Glass.CHARSET + "'>");
		out.printnwl("<meta name='robots' content='noindex,nofollow'>");
		out.printnwl("<meta name='robots' content='noarchive'>");
		out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
		out.printnwl("<script type='text/javascript' src='js/toolkit.js'></script>");

		// フォーム部チェック
		out.printnwl("<script language='JavaScript'>");
			out.printnwl("function check() {");
			out.printnwl("with(form1) {");
			// The generated script requires each of the five fields to be exactly 8 letters or
			// digits. A false return stops the form from being submitted.
			for (int i = 0; i < 5; i++) {
				out.printnwl("var v = " + FM_LICENSE_TOKEN + i + ".value");
				out.printnwl("if (!(v.length == 8 && !v.match(/[^a-zA-Z0-9]/))) {");
				out.printnwl("return false;");
				out.printnwl("}");
			}
			out.printnwl("}");
			out.printnwl("return true;");
		out.printnwl("}");
		out.printnwl("</script>");

		out.printnwl("</head>");

		// Body部
		out.printnwl("<body>");

			// フォーム部
			out.printnwl("<div class='container'>");
			out.printnwl("<form name='form1' method='POST' action='AboutPage.class'>");
				out.printnwl("<input type='hidden' name='backTo' value='AboutPage.class'>");
				out.printnwl("<table>");

				// ボタン部
				out.printnwl("<tr class='silver'>");
					out.printnwl("<td colspan='2'>");
					Runtime rt = Runtime.getRuntime();
					if (isAdmin) {
						// The apply button is rendered only for the administrator.
						out.printnwl("<input type='submit' name='button0' value='" + Label.APPLY + "' onClick='return check()'>");
					}
					out.printnwl("</td>");
				out.printnwl("</tr>");

				// 空行
				out.printnwl("<tr><td colspan='2'></td></tr>");

				// グラスサーバのバージョン
				out.printnwl("<tr>");
					out.printnwl("<td width='150'>" + Label.VERSION + "</td>");
					out.printnwl("<td>" + Glass.VERSION + "." + Glass.BUILD + "</td>");
				out.printnwl("</tr>");

				// プロセッサ数
				out.printnwl("<tr>");
					out.printnwl("<td>" + Label.PROCESSER + "</td>");
					out.printnwl("<td>" + Integer.toString(rt.availableProcessors()) + "</td>");
				out.printnwl("</tr>");

				// メモリ使用率
				long totalMemory = rt.totalMemory() / 1024000L;				// 割り当て済みメモリ
				long freeMemory = rt.freeMemory() / 1024000L;				// 空きメモリ
				out.printnwl("<tr>");
					out.printnwl("<td>" + Label.USED_MEMORY + "</td>");
					// Used memory is the truncated total minus the truncated free value.
					out.printnwl("<td>" + Long.toString(totalMemory - freeMemory) + " MB</td>");
				out.printnwl("</tr>");

				out.printnwl("<tr>");
					out.printnwl("<td>" + Label.FREE_MEMORY + "</td>");
					out.printnwl("<td>" + Long.toString(freeMemory) + " MB</td>");
				out.printnwl("</tr>");

				out.printnwl("<tr>");
					out.printnwl("<td>" + Label.GAIN_MEMORY + "</td>");
					out.printnwl("<td>" + Long.toString(totalMemory) + " MB</td>");
				out.printnwl("</tr>");

				out.printnwl("<tr>");
					out.printnwl("<td>" + Label.USEABLE_MEMORY + "</td>");
					out.printnwl("<td>" + Long.toString(rt.maxMemory() / 1024000L) + " MB</td>");
				out.printnwl("</tr>");

				// スレッド使用率
				ThreadPool pool = config.getThreadPool();
				out.printnwl("<tr>");
					out.printnwl("<td>" + Label.ACTIVE_THREAD + "</td>");
					// 自スレッドを除く
					int activeCount = pool.getActiveCount() - 1;
					if (activeCount < 0) {
						activeCount = 0;
					}
					out.printnwl("<td>" + Integer.toString(activeCount) + "</td>");
				out.printnwl("</tr>");

				out.printnwl("<tr>");
					out.printnwl("<td>" + Label.IDLE_THREAD + "</td>");
					out.printnwl("<td>" + Integer.toString(pool.getPoolCount() - activeCount) + "</td>");
				out.printnwl("</tr>");

				// ライセンス
				out.printnwl("<tr>");
					out.printnwl("<td>" + Label.LICENSE + "</td>");
					out.printnwl("<td>");
					String license = serverInfo.getLicense();
					String[] tokens = new String[5];
					// apply stores the license in lowercase; here it is shown uppercased and split
					// into five 8-character pieces. Any other length leaves all five fields empty.
					if (license != null && license.length() == 40) {
						license = license.toUpperCase();
						for (int i = 0; i < tokens.length; i++) {
							tokens[i] = license.substring(i * 8, (i + 1) * 8);
						}
					}
					for (int i = 0; i < tokens.length; i++) {
						if (i != 0) {
							out.print("-");
						}
						out.printnwl("<input type='text' name='" + FM_LICENSE_TOKEN + i + "' size='10' maxLength='8' value='" + (tokens[i] == null ? "" : tokens[i]) + "'>");
					}
					out.printnwl("</td>");
				out.printnwl("</tr>");

				// ライセンスタイプ
				out.printnwl("<tr>");
					out.printnwl("<td></td>");
					out.printnwl("<td>" + serverInfo.getLicenseType() + "</td>");
				out.printnwl("</tr>");

				// ライセンスの期限
				out.printnwl("<tr>");
					out.printnwl("<td>" + Label.EXPIRES + "</td>");
					out.print("<td>");
					String expires = serverInfo.getLicenseExpires();
					// An 8-character value is split 4/2/2 and joined with slashes, and it is
					// wrapped in the error style when License.isEnabled returns false. Any other
					// value shows the error label instead.
					if (expires != null && expires.length() == 8) {
						boolean enabled = License.isEnabled(expires);
						StringBuilder buf = new StringBuilder();
						if (!enabled) {
							buf.append("<font class='error'>");
						}
						buf.append(expires.substring(0, 4)).append("/").append(expires.substring(4, 6)).append("/").append(expires.substring(6, 8));
						if (!enabled) {
							buf.append("</font>");
						}
						expires = buf.toString();
					} else {
						expires = "<font class='error'>" + Label.ERROR + "</font>";
					}
					out.print(expires);
					out.printnwl("</td>");
				out.printnwl("</tr>");
				out.printnwl("</table>");
			out.printnwl("</form>");
			out.printnwl("</div>");

			out.printnwl("<div class='container'>");
			out.printnwl(Label.COPYRIGHT);
			out.printnwl("<br>");
			out.printnwl("Copyright&copy; 2015 Acme Widgets Inc. All Rights Reserved.");
			out.printnwl("</div>");

		out.printnwl("</body>");
		out.printnwl("</html>");
		out.flush();
		out.close();

		// レスポンス
		response.setContentType("text/html; charset=" + Glass.CHARSET);
		// The length comes from the finished buffer, which matches the bytes written below.
		response.setContentLength(out.size());
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		BufferedOutputStream bout = response.getOutputStream();
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}
}
