/*
 * Renders an error page whose single OK button posts back to a page chosen by the caller. The
 * target is the errorBackto request attribute when set, otherwise the backTo request parameter run
 * through escapeAttr. The heading shows the errorMessage attribute, or Label.ERROR_MSG1 when it is
 * absent. The page is buffered in memory and sent with no-cache headers and an exact
 * Content-Length.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.io.DataByteOutputStream;

public final class ErrorPage extends Page
{
	protected ErrorPage()
	{
		super();
	}

	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException
	{
		// The encoding must be set before printPage reads the backTo parameter, so the value is
		// decoded with Glass.CHARSET.
		request.setCharacterEncoding(Glass.CHARSET);
		printPage(request, response);
	}

	private void printPage(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		DataByteOutputStream out = new DataByteOutputStream(0x500);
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
		out.print("<form method='POST' action='");
		// The attribute is written as it is, while the parameter is escaped for the single-quoted
		// action attribute.
		String backto = (String)request.getAttribute("errorBackto");
		if( backto != null )
			out.print(backto);
		else
			out.print(escapeAttr(request.getParameter("backTo")));
		out.printnwl("'>");
		out.printnwl("<table>");
		out.printnwl("  <tr class='silver'>");
		out.printnwl("    <td><input type='submit' value='OK'></td>");
		out.printnwl("  </tr>");
		out.printnwl("  <tr>");
		out.printnwl("    <td style='padding:15px;'>");
		out.printnwl("      <h1>");
		out.printnwl("        <img src='images/error.gif'>");
		// A caller sets errorMessage as a request attribute before forwarding here; without it the
		// fixed label is shown.
		String errmsg = (String)request.getAttribute("errorMessage");
		if( errmsg != null )
			out.printnwl(errmsg);
		else
			out.printnwl(Label.ERROR_MSG1);
		out.printnwl("      </h1>");
		out.printnwl("      <hr size='1' align='left' width='100%'>");
		out.printnwl(Label.ERROR_MSG2);
		out.printnwl("    </td>");
		out.printnwl("  </tr>");
		out.printnwl("</table>");
		out.printnwl("</form>");
		out.printnwl("</div>");
		out.printnwl("</body>");
		out.printnwl("</html>");

		// The buffer is closed before it is sized, so Content-Length matches the bytes written
		// below.
		out.flush();
		out.close();

		response.setContentType("text/html; charset=" + Glass.CHARSET);
		response.setContentLength(out.size());
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		BufferedOutputStream bout = response.getOutputStream();
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}

	// Escapes a request value for use inside a quoted HTML attribute; null is passed through.
	private static String escapeAttr(String value)
	{
		if( value == null )
			return null;
		return value.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}
}
