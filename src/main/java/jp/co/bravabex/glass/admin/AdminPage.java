/*
 * Serves the administrator password form. service checks for a session and for an admin login
 * user, then loads the user record named "administrator" into a request attribute. If the form was
 * submitted it calls apply, otherwise printPage. printPage reads the record back from that
 * attribute, so service must set it before any rendering. apply validates the two password fields,
 * converts and stores a new password through the user context, and forwards to the success, error
 * or timeout page.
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

public final class AdminPage extends Page {
	/** confirm password */
	private static final String FM_CONF_PASSWORD = "confPassword";
	/** user information */
	private static final String FM_USER_INFO = "userInfo";
	
	protected AdminPage() {
	}

	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		request.setCharacterEncoding(Glass.CHARSET);
		// getSession(false) never creates a session, so a request without one is treated as
		// expired rather than starting a new session.
		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}

		GlassConfig config = request.getGlassConfig();
		UserContext userContext = config.getUserContext();
		// Only a session login user with the admin flag may continue; a missing or non-admin user
		// gets the same timeout page as a missing session.
		UserInfo loginUser = (UserInfo) session.getAttribute("jp.co.bravabex.glass.tool.Page#loginUser");
		if (loginUser == null || !loginUser.isAdmin()) {
			timeoutPage.service(request, response);
			return;
		}
		
		// The record edited is always the one named "administrator", whichever admin user is
		// logged in.
		UserInfo userInfo = userContext.getUser("administrator");
		request.setAttribute(FM_USER_INFO, userInfo);
		
		// Only the submit button is named button0, so its presence separates a form submission
		// from a first display.
		if (request.getParameter("button0") != null) {
			this.apply(request, response);
		} else {
			this.printPage(request, response);
		}
	}
	
	/**
	 * Any exception inside the try, including one from storing the user context, is logged and
	 * falls through to the error page; only a completed store reaches the success page.
	 */
	private void apply(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			HttpSession session = request.getSession(false);
			if (session == null) {
				timeoutPage.service(request, response);
				return;
			}
		
			String pw = request.getParameter("password");
			String conf_pw = request.getParameter(FM_CONF_PASSWORD);
			// Empty or differing fields just redisplay the form with no message, e.g. "abc"
			// against "abd"; the browser-side check normally rejects these before submission.
			if (pw.length() == 0 || conf_pw.length() == 0 || !pw.equals(conf_pw)) {
				this.printPage(request, response);
				return;
			}

			GlassConfig config = request.getGlassConfig();
			UserContext userContext = config.getUserContext();

			UserInfo userInfo = userContext.getUser("administrator");
			
			// Eight asterisks is the placeholder printPage puts in both fields when a password
			// exists, so submitting it untouched keeps the stored password.
			if (!pw.equals("********")) {
				// The typed value is passed through the Glass password converter, and only the
				// converted result is set on the user record.
				pw = Glass.getPassword().conv(pw);
				userInfo.setPassword(pw);
			}

			// store runs even when the placeholder was submitted and nothing on the record
			// changed.
			userContext.store();

		    // jump to the succeeded page
			successPage.service(request, response);
			return;
		} catch (Exception e) {				
			Glass.error("AdminPage#apply:", e);
		}
		
		// display the error page
		errorPage.service(request, response);
	}
	

	private void printPage(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}

		// Set by service before any call here, including the redisplay from apply.
		UserInfo userInfo = (UserInfo)request.getAttribute(FM_USER_INFO);
		
		// The page is built in memory first so its exact byte length can be sent as
		// Content-Length.
		DataByteOutputStream out = new DataByteOutputStream(6000);
		out.setCharsetName(Glass.CHARSET);
		out.printnwl("<!DOCTYPE html>");
		out.printnwl("<html>");
		out.printnwl("<head>");
		out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset=" + Glass.CHARSET + "'>");
		out.printnwl("<meta http-equiv='Pragma' content='no-cache'>");
		out.printnwl("<meta http-equiv='Cache-Control' content='no-cache'>");
		out.printnwl("<meta http-equiv='Expires' content='Thu, 01 Dec 1994 16:00:00 GMT'>");
		out.printnwl("<meta name='robots' content='noindex,nofollow'>");
		out.printnwl("<meta name='robots' content='noarchive'>");
		out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
		out.printnwl("<script type='text/javascript' src='js/toolkit.js'></script>");
		
		out.printnwl("<script language='JavaScript'>");
		out.printnwl("function checkValue(){");
		out.printnwl("  with (document.form1) {");
		out.printnwl("    var pass = password.value;");
		// The placeholder is exempt from validation here, matching apply's handling of it.
		out.printnwl("    if (pass != '********') {");
		out.printnwl("      if (!isValidPassword(pass)) {");
		out.printnwl("        alert('" + Label.INVALID_PW + "');");
		out.printnwl("        return false;");
		out.printnwl("      }");
		out.printnwl("    }");
		out.printnwl("    var confpass = " + FM_CONF_PASSWORD + ".value;");
		out.printnwl("    if (confpass != '********') {");
		out.printnwl("      if (!isValidPassword(confpass)) {");
		out.printnwl("        alert('" + Label.INVALID_PW + "');");
		out.printnwl("        return false;");
		out.printnwl("      }");
		out.printnwl("    }");
		out.printnwl("    if (pass != confpass) {");
		out.printnwl("      alert('" + Label.NOT_MATCH_PW + "');");
		out.printnwl("      return false;");
		out.printnwl("    }");
		out.printnwl("    return true;");
		out.printnwl("  }");
		out.printnwl("}");
		out.printnwl("</script>");
		
		out.printnwl("</head>");

		out.printnwl("<body>");
		
		out.printnwl("<div class='container'>");
		
		out.printnwl("<form name='form1' method='POST' action='AdminPage.class'>");
		out.printnwl("<input type='hidden' name='backTo' value='AdminPage.class'>");
		
		out.printnwl("<table>");
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td colspan='2'>");
		out.printnwl("<input type='submit' name='button0' value='" + Label.APPLY + "' onClick='return checkValue()'>");
		out.printnwl("</td>");			
		out.printnwl("</tr>");
				
		out.printnwl("<tr><td colspan='2'></td></tr>");
		
		out.printnwl("<tr>");
		out.print("<td width='150'>");
		out.print("<img class='icon' src='images/password.gif'>");
		out.print(Label.PASSWORD);
		out.printnwl("</td>");
		out.print("<td><input type='password' size='25' maxLength='15' name='");
		out.print("password");
		out.print("'");
		// Any non-empty stored password is shown only as eight asterisks; an empty one leaves the
		// field blank, so a new value has to be typed before apply accepts it.
		String pw1 = userInfo.getPassword();
		if (pw1.length() != 0) pw1 = "********";
		out.print(" value='" + pw1 + "'");
		out.printnwl(" autocomplete='off'></td>");
		out.printnwl("</tr>");

		out.printnwl("<tr>");
		out.print("<td width='150'>");
		out.print(Label.CONFIRM_PW);
		out.printnwl("</td>");
		out.print("<td><input type='password' size='25' maxLength='15' name='");
		out.print(FM_CONF_PASSWORD);
		out.print("'");
		String pw2 = userInfo.getPassword();
		if (pw2.length() != 0) pw2 = "********";
		out.print(" value='" + pw2 + "'");
		out.printnwl(" autocomplete='off'></td>");
		out.printnwl("</tr>");
		
		out.printnwl("</table>");
		
		out.printnwl("</form>");
		out.printnwl("</div>");
		out.printnwl("</body>");
		out.printnwl("</html>");
		
		out.flush();
		out.close();

		// prepare response
		response.setContentType("text/html; charset=" + Glass.CHARSET);
		// size is read after close, so it counts every byte written above.
		response.setContentLength(out.size());
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		BufferedOutputStream bout = response.getOutputStream();
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}
	
}
