/*
 * Renders a fixed HTML page telling the user the session is no longer valid. The page has a single
 * button that sends the whole browser window back to Login.class. service sets the request charset
 * and then calls printPage. printPage builds the complete page in an in-memory byte buffer, so its
 * exact byte length can be sent as Content-Length before the bytes are written to the response
 * stream.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.io.DataByteOutputStream;

/**
 * タイムアウトページを表示します。
 */
public final class TimeoutPage {

    /**
     * Callers such as UserDetailPage reach this page through a timeoutPage reference and call
     * service whenever their session check fails.
     */
    protected TimeoutPage() {
    }

    public final void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // The charset is set before anything reads parameters, and it matches the charset the page
        // declares in its meta tag.
        request.setCharacterEncoding(Glass.CHARSET);
        printPage(request, response);
    }

    private void printPage(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        DataByteOutputStream out = new DataByteOutputStream(1280);
        out.setCharsetName(Glass.CHARSET);

        out.printnwl("<!DOCTYPE html>");
        out.printnwl("<html>");
        out.printnwl("<head>");
        out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset="
                + Glass.CHARSET + "'>");
        out.printnwl("<meta name='robots' content='noindex,nofollow'>");
        out.printnwl("<meta name='robots' content='noarchive'>");
        out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
        out.printnwl("</head>");
        out.printnwl("<body>");
        out.printnwl("<div class='container'>");
        out.printnwl("<table>");
        out.printnwl("  <tr class='silver'>");
        // window.top targets the top-level window, so a timeout shown inside a frame still
        // replaces the whole page; replace also keeps the expired page out of the history.
        out.printnwl("    <td><input type='button'"
                + " onClick=\"window.top.location.replace('Login.class')\""
                + " value='" + Label.LOGOUT + "'></td>");
        out.printnwl("  </tr>");
        out.printnwl("  <tr>");
        out.printnwl("    <td style='padding:15px;'>");
        out.printnwl("      <h1>");
        out.printnwl("        <img src='images/warning.gif'>");
        out.printnwl(Label.TIMEOUT_MSG1);
        out.printnwl("      </h1>");
        out.printnwl("      <hr size='1' align='left' width='100%'>");
        out.printnwl(Label.TIMEOUT_MSG2);
        out.printnwl("    </td>");
        out.printnwl("  </tr>");
        out.printnwl("</table>");
        out.printnwl("</div>");
        out.printnwl("</body>");
        out.printnwl("</html>");
        // size() and toByteArray() are read only after the buffer is flushed and closed, so
        // Content-Length covers every written byte.
        out.flush();
        out.close();

        // Content-Length is the encoded byte count, not the character count, so multibyte labels
        // are measured correctly; the no-cache headers and a past Expires keep stale copies from
        // being served.
        response.setContentType("text/html; charset=" + Glass.CHARSET);
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

        BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }
}
