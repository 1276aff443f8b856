/*
 * Shows a completion notice after an admin action and offers an OK button back to the page the
 * user came from. Callers such as ServicePage invoke service on the shared instance with their own
 * request. This page reads that request's FM_BACKTO parameter as the OK form's action and an
 * optional FM_MESSAGE request attribute as the heading, falling back to a fixed completion text
 * when no message is set.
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
 * 正常完了ページ
 */
public final
class SuccessPage extends Page {

    /**
     * 構築
     */
    protected SuccessPage() {
    }

    /**
     * サービス
     * @param request 要求
     * @param response 結果
     * @exception IOException 入出力例外が発生した場合
     * @exception ServletException サーブレット例外が発生した場合
     */
    public final void service(HttpServletRequest request, HttpServletResponse response )
        throws IOException, ServletException {

        // Sets the charset so the caller's parameters, read below, decode in the page's charset.
        request.setCharacterEncoding(Glass.CHARSET);
        printPage(request,response);
    }

    /**
     * 画面出力
     * @param request 要求
     * @param response 結果
     * @exception IOException 入出力例外が発生した場合
     */
    private void printPage(HttpServletRequest request, HttpServletResponse response )
        throws IOException {

        // Buffered in memory so Content-Length can be set from the exact byte size.
        DataByteOutputStream out = new DataByteOutputStream(256*5);
        out.setCharsetName(Glass.CHARSET);
        {
            out.printnwl("<!DOCTYPE html>");
            out.printnwl("<html>");
            out.printnwl("<head>");
            out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset="+Glass.CHARSET+"'>");
            out.printnwl("<meta name='robots' content='noindex,nofollow'>");
            out.printnwl("<meta name='robots' content='noarchive'>");
            out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
            out.printnwl("</head>");
            out.printnwl("<body>");
            out.printnwl("<div class='container'>");
            // The return target comes from the caller's request parameters and is escaped because
            // it is placed inside an attribute.
            out.printnwl("<form method='POST' action='"+escapeHtml(request.getParameter(FM_BACKTO))+"'>");
            out.printnwl("<table>");
            out.printnwl("  <tr class='silver'>");
            out.printnwl("    <td><input type='submit' value='OK'></td>");
            out.printnwl("  </tr>");
            out.printnwl("  <tr>");
            out.printnwl("    <td style='padding:15px;'>");
            out.printnwl("      <h1>");
            out.printnwl("        <img src='images/info.gif'>");
            // The message is read from request attributes, which the forwarding code sets, rather
            // than from form parameters.
            String msg = (String)request.getAttribute(FM_MESSAGE);
            if (msg!=null) {
                // A custom message is printed after one leading space; without one, COMPLETE_MSG1
                // is used.
                out.printnwl(" "+msg);
            } else {
                out.printnwl(Label.COMPLETE_MSG1);
            }
            out.printnwl("      </h1>");
            out.printnwl("      <hr size='1' align='left' width='100%'>");
            // COMPLETE_MSG2 follows the rule with or without a custom message.
            out.printnwl(Label.COMPLETE_MSG2);
            out.printnwl("    </td>");
            out.printnwl("  </tr>");
            out.printnwl("</table>");
            out.printnwl("</form>");
            out.printnwl("</div>");
            out.printnwl("</body>");
            out.printnwl("</html>");
        }
        out.flush();
        out.close();

        response.setContentType("text/html; charset="+Glass.CHARSET);
        // The length is the buffered byte count, which is why the page is built before the
        // headers.
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

        // All headers are set before the body bytes are written.
        BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(),0,out.size());
        bout.flush();
    }
}
