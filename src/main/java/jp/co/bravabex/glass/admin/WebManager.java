/*
 * Handles administrator login and the first screen after it. An empty login name, or a name and
 * password that fail UserContext.verify, sends the request to the login page. A successful login
 * discards any existing session and opens a new one. The user's UserInfo is stored in it under the
 * key UserPage later checks. The reply is a frameset whose frames each load their own page.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.GlassConfig;
import jp.co.bravabex.glass.UserContext;
import jp.co.bravabex.glass.UserInfo;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.glass.servlet.http.HttpSession;
import jp.co.bravabex.io.DataByteOutputStream;

public final class WebManager extends Page {

	protected WebManager() {		
	}

	@Override
	public final void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		req.setCharacterEncoding(Glass.CHARSET);
		GlassConfig config = req.getGlassConfig();
		UserContext userContext = config.getUserContext();

		String loginUser = req.getParameter("loginUser");
		// A blank or whitespace-only name shows the login form without any credential check.
		if (loginUser == null || loginUser.trim().length() == 0) {
			// ログイン画面
			login.service(req, res);
			return;
		}
		String ip = req.getRemoteAddr();
		// Both failed and successful attempts are logged with the remote address and the submitted
		// name.
		if (! userContext.verify(loginUser, req.getParameter("loginPwd"), true)) {
			log(ip + " - Login failure " + loginUser);
			login.service(req, res);
			return;
		} else {
			log(ip + " - Login " + loginUser);
		}

		// Looked up only after verify succeeded; it is this object that UserPage tests with
		// isAdmin.
		UserInfo loginUserInfo = userContext.getUser(loginUser);
        // A login always starts a new session, so an id known before it is no longer valid.
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        // getSession() without an argument creates the fresh session after the old one was
        // invalidated above.
        session = req.getSession();
        session.setAttribute("jp.co.bravabex.glass.tool.Page#loginUser", loginUserInfo);
		printPage(res);
	}
	
	/**
	 * Outer frameset puts a 175-pixel menu beside a column split into a 73-pixel header, a body
	 * frame named _body that starts on AboutPage, and a 35-pixel footer. The markup is buffered
	 * first so Content-Length can be set from its size.
	 */
	private void printPage(HttpServletResponse res) throws IOException {
		DataByteOutputStream out = new DataByteOutputStream(640);
        out.setCharsetName(Glass.CHARSET);
        out.printnwl("<!DOCTYPE html>");
        out.printnwl("<html>");
        out.printnwl("<head>");
        out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset=" + Glass.CHARSET + "'>");
        out.printnwl("<meta name='robots' content='noindex,nofollow'>");
        out.printnwl("<meta name='robots' content='noarchive'>");
        out.printnwl("<title>GlassPRN Server Manager</title>");
        out.printnwl("</head>");
        out.printnwl("<frameset cols='175,*' frameborder='0' border='0' framespacing='0'>");
        out.printnwl("<frame src='Menu.class' marginwidth='10' marginheight='0' scrolling='no' noresize height='100%'>");
        out.printnwl("<frameset rows='73,*,35' frameborder='0' border='0' framespacing='0'>");
        out.printnwl("<frame src='HeaderPage.class' name='header' scrolling='no' noresize>");
        out.printnwl("<frame src='AboutPage.class' name='_body' noresize>");
        out.printnwl("<frame src='FooterPage.class' name='footer' noresize>");
        out.printnwl("</frameset>");
        out.printnwl("</frameset>");
        out.printnwl("</html>");
        out.flush();
        out.close();

        res.setContentType("text/html; charset=" + Glass.CHARSET);
	    res.setContentLength(out.size());
	    res.setHeader("Pragma", "no-cache");
	    res.setHeader("Cache-Control", "no-cache");
	    res.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
	    BufferedOutputStream bout = res.getOutputStream();
	    bout.write(out.toByteArray(), 0, out.size());
	    bout.flush();
	}
}
