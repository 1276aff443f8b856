/*
 * Renders a one-screen warning. The text comes from the request attribute "message", and its OK
 * button posts to the URL in the request attribute "backTo". Both attributes are set by whatever
 * code forwards a request here.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.io.DataByteOutputStream;

public final class WarningPage extends Page {
	protected WarningPage() {
	}

	@Override
	public final void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		req.setCharacterEncoding(Glass.CHARSET);
        printPage(req, res);
        return;
	}
	
    private void printPage(HttpServletRequest req, HttpServletResponse res) throws IOException {
        DataByteOutputStream out = new DataByteOutputStream(1280);
        out.setCharsetName(Glass.CHARSET);
        out.printnwl("<!DOCTYPE html>");
        out.printnwl("<html>");
        out.printnwl("<head>");
        out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset=" + Glass.CHARSET + "'>");
        out.printnwl("<meta name='robots' content='noindex,nofollow'>");
        out.printnwl("<meta name='robots' content='noarchive'>");
        out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
        out.printnwl("</head>");
        out.printnwl("<body>");
        out.printnwl("<div class='container'>");
        // If "backTo" is unset, string concatenation writes the word null as the form action.
        out.printnwl("<form method='POST' action='" + req.getAttribute("backTo") + "'>");
        out.printnwl("<table>");
        out.printnwl("  <tr class='silver'>");
        out.printnwl("    <td><input type='submit' value='OK'></td>");
        out.printnwl("  </tr>");
        out.printnwl("  <tr>");
        out.printnwl("    <td style='padding:15px;'>");
        out.printnwl("      <h1>");
        out.printnwl("        <img src='images/warning.gif'>");
        // The message is optional; without it the heading holds only the warning icon.
        String msg = (String) req.getAttribute("message");
        if (msg != null) {
        	out.printnwl(msg);
        }
        out.printnwl("      </h1>");
        out.printnwl("      <hr size='1' align='left' width='100%'>");
        // The fixed label text follows the separator on every warning.
        out.printnwl(Label.WARNING_MSG);
        out.printnwl("    </td>");
        out.printnwl("  </tr>");
        out.printnwl("</table>");
        out.printnwl("</form>");
        out.printnwl("</div>");
        out.printnwl("</body>");
        out.printnwl("</html>");
        out.flush();
        out.close();

        res.setContentType("text/html; charset=" + Glass.CHARSET);
        // Known only after the whole page has been buffered and closed, which is why output is
        // built before any header is set.
        res.setContentLength(out.size());
        res.setHeader("Pragma", "no-cache");
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
        BufferedOutputStream bout = res.getOutputStream();
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }
}
