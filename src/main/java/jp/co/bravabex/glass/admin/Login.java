/*
 * Serves the admin login screen and also acts as the logout target: it ends any existing session,
 * logging the user that session held, and then renders a fixed login form. service does the
 * session teardown and then hands off to printPage. printPage builds the whole page in memory and
 * writes it with a Content-Length and no-cache headers. The form posts a fixed user name plus the
 * typed password to WebManager.class, so the password is the only value entered by hand.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.UserInfo;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.glass.servlet.http.HttpSession;
import jp.co.bravabex.io.DataByteOutputStream;

/**
 * Web管理ツールログインページ
 */
public final
class Login extends Page {

    /**
     * 構築
     */
    protected Login() {
    }

    /**
     * サービス
     * 　ログイン情報クリア/初期表示
     * @param request 要求
     * @param response 結果
     * @exception IOException 入出力例外が発生した場合
     * @exception ServletException サーブレット例外が発生した場合
     */
    public final void service(HttpServletRequest request, HttpServletResponse response )
        throws IOException, ServletException {

        // Sets the request charset to the same charset the page announces in its meta tag and
        // Content-Type header.
        request.setCharacterEncoding(Glass.CHARSET);

        //セッション初期化
        HttpSession session = request.getSession(false);
        // getSession(false) returns null instead of creating a session, so a visitor without one
        // goes straight to the form and no empty session is made only to be thrown away.
        if (session!=null) {
            // The key is a literal string rather than a constant of Page. Menu and ServicePage
            // look up the logged-in user under this same literal, so all three must stay in step.
            UserInfo loginUser = (UserInfo)session.getAttribute("jp.co.bravabex.glass.tool.Page#loginUser");
            if (loginUser!=null) {
                // A logout line is written only for a session that actually held a user; it
                // records the client address and that user's MAC address.
                log(request.getRemoteAddr()+" - Logout "+loginUser.getMACAddress());
            }
            // Invalidating drops every stored attribute, so later requests find no user and are
            // sent to login or timeout. This is what makes the menu's logout link end the session.
            session.invalidate();
        }

        // Rendered whether or not a session existed.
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

        // The page is built fully in memory first, so its exact byte size is known for
        // Content-Length before anything is sent.
        DataByteOutputStream out = new DataByteOutputStream(256*10);
        out.setCharsetName(Glass.CHARSET);
        {
            out.printnwl("<!DOCTYPE html>");
            out.printnwl("<html>");
            out.printnwl("<head>");
            out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset="+Glass.CHARSET+"'>");
            out.printnwl("<meta http-equiv='Pragma' content='no-cache'>");
            out.printnwl("<meta http-equiv='Cache-Control' content='no-cache'>");
            out.printnwl("<meta http-equiv='Expires' content='Thu, 01 Dec 1994 16:00:00 GMT'>");
            out.printnwl("<meta name='robots' content='noindex,nofollow'>");
            out.printnwl("<meta name='robots' content='noarchive'>");
            out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
            out.printnwl("<title>GlassPRN Server Manager</title>");
            out.printnwl("<script language='JavaScript'>");
            out.printnwl("function doFocus() {");
            // Focuses the password box on load. The same FM_LOGIN_PWD constant names the input
            // below, so the script and the field stay matched if it changes.
            out.printnwl("  document.form."+FM_LOGIN_PWD+".focus();");
            out.printnwl("}");
            out.printnwl("</script>");
            out.printnwl("</head>");
            out.printnwl("<body onLoad='doFocus();'>");
            out.printnwl("<div id='login'>");
            out.printnwl("  <div id='login-logo'>");
            out.printnwl("    <a href='http://www.vendor.example/'><img src='images/logo.gif'></a>");
            out.printnwl("  </div>");
            out.printnwl("  <div id='login-body'>");
            // Posts to WebManager.class, not back to this page.
            out.printnwl("    <form name='form' method='POST' action='WebManager.class'>");
            // The user name travels in a hidden field, so every login from this form is for the
            // account named administrator.
            out.printnwl("      <input type='hidden' name='"+FM_LOGIN_USER+"' value='administrator'>");
            out.printnwl("      <table>");
            out.printnwl("        <tr>");
            out.printnwl("          <td rowspan='3'><img src='images/login.png'></td>");
            out.printnwl("          <td colspan='2'></td>");
            out.printnwl("        </tr>");
            out.printnwl("        <tr>");
            out.printnwl("          <td>"+Label.PASSWORD+"</td>");
            // maxLength limits input to 15 characters in the browser only. With autocomplete off,
            // the browser does not prefill a saved password.
            out.printnwl("          <td>&nbsp;<input type='password' size='8' maxLength='15' name='"+FM_LOGIN_PWD+"' autocomplete='off'></td>");
            out.printnwl("        </tr>");
            out.printnwl("        <tr>");
            out.printnwl("          <td colspan='2'></td>");
            out.printnwl("        </tr>");
            out.printnwl("        <tr>");
            out.printnwl("          <td colspan='3' class='c'>");
            out.printnwl("            <script type='text/javascript'>");
            out.printnwl("            <!--");
            // The submit button exists only when script runs, so a browser without JavaScript sees
            // the noscript notice and has no button to submit with.
            out.printnwl("              document.write(\"<input type='submit' id='login-btn' value='"+Label.LOGIN+"'>\");");
            out.printnwl("            //-->");
            out.printnwl("            </script>");
            out.printnwl("            <noscript>This web page requires a JavaScript enabled browser.</noscript>");
            out.printnwl("          </td>");
            out.printnwl("        </tr>");
            out.printnwl("      </table>");
            out.printnwl("    </form>");
            out.printnwl("  </div>");
            out.printnwl("  <div id='copyright'>");
            out.printnwl("    Copyright&copy; 2015 Example Corp. All Rights Reserved.&nbsp;");
            out.printnwl("  </div>");
            out.printnwl("</div>");
            out.printnwl("</body>");
            out.printnwl("</html>");
        }
        // The buffer is flushed and closed before size() and toByteArray() are read, so every
        // printed line is counted.
        out.flush();
        out.close();

        response.setContentType("text/html; charset="+Glass.CHARSET);
        // Content-Length is the buffered byte count, which is why the page is built completely
        // before the headers are set.
        response.setContentLength(out.size());
        // These headers mirror the no-cache meta tags in the page, so a cached copy of the form is
        // not reused.
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

        // All headers are set before any body byte is written.
        BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(),0,out.size());
        bout.flush();
    }
}
