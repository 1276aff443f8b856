/*
 * Renders the admin tool's navigation tree for a logged-in user and falls back to the login screen
 * otherwise. service checks for a session and a stored user; if either is missing, it delegates
 * the whole response to the shared Login instance, which also ends any session it finds. printPage
 * builds the tree in memory. Links to the management pages open in the frame named _body, and the
 * help link opens a new window in a language chosen from Glass.LANG_CODE. Logout reloads the top
 * window on the login page, and the service entry appears only on Windows.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Locale;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.UserInfo;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.glass.servlet.http.HttpSession;
import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.util.OSInfo;

/**
 * Web管理ツールメニューページ
 */
public final
class Menu extends Page {

    /**
     * 構築
     */
    protected Menu() {
    }

    /**
     * サービス
     *   ログイン判定/初期表示
     * @param request 要求
     * @param response 結果
     * @exception IOException 入出力例外が発生した場合
     * @exception ServletException サーブレット例外が発生した場合
     */
    public final void service(HttpServletRequest request, HttpServletResponse response )
        throws IOException, ServletException {

        // Sets the request charset to the charset the page declares.
        request.setCharacterEncoding(Glass.CHARSET);
        // getSession(false) avoids creating a session only to find it empty.
        HttpSession session = request.getSession(false);
        // No session means not logged in, and Login writes its form into this same response.
        if (session==null) {
            //未ログイン
            login.service(request,response);
            // The return keeps the menu from also being written after the login page.
            return;
        }

        //ログイン情報
        UserInfo loginUser = (UserInfo)session.getAttribute("jp.co.bravabex.glass.tool.Page#loginUser");
        // A session can exist with no user stored under the shared key. That case is treated the
        // same as no session, and Login then invalidates it.
        if (loginUser==null) {
            //未ログイン
            login.service(request,response);
            // The return stops the menu from being appended to the login page.
            return;
        }
        //ログイン済み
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
        DataByteOutputStream out = new DataByteOutputStream(3600);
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
            out.printnwl("<div id='menu-logo'>");
            out.printnwl("<img src='images/glass.gif' width='140' height='33'>");
            out.printnwl("</div>");
            out.printnwl("<div id='menu'>");
            out.printnwl("<img id='corner' src='images/corner.gif'>");
            out.printnwl("<div id='tree'>");
            // Each tree row is assembled from several print calls, one each for the link, the icon
            // and the label, and is ended by a printnwl of the closing tag.
            out.print("<a href='AboutPage.class' target='_body'>");
            out.print("<img class='icon' src='images/root.gif'>");
            out.print(Label.HOME);
            out.printnwl("</a><br>");
            // Every row after the first starts with the treeline1 connector; only the last row,
            // logout, uses treeline2.
            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='ConfigPage.class' target='_body'>");
            out.print("<img class='icon' src='images/server.gif'>");
            out.print(Label.CONFIG);
            out.printnwl("</a><br>");
            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='AdminPage.class' target='_body'>");
            out.print("<img class='icon' src='images/admin.gif'>");
            out.print(Label.ADMIN);
            out.printnwl("</a><br>");
            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='UserPage.class' target='_body'>");
            // Unlike the other rows, this label is written inline instead of coming from Label.
            out.print("<img class='icon' src='images/client.gif'>クライアント");
            out.printnwl("</a><br>");
            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='ArchivePage.class' target='_body'>");
            out.print("<img class='icon' src='images/archive.gif'>");
            out.print(Label.SEARCH);
            out.printnwl("</a><br>");
            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='LogPage.class' target='_body'>");
            out.print("<img class='icon' src='images/log.gif'>");
            out.print(Label.LOG);
            out.printnwl("</a><br>");
            // The service registration entry is added only when OSInfo reports Windows; on any
            // other platform the tree skips straight to the manual link.
            if (OSInfo.getName()==OSInfo.OSName.WINDOWS) {
                out.print("<img class='wire' src='images/treeline1.gif'>");
                out.print("<a href='ServicePage.class' target='_body'>");
                out.print("<img class='icon' src='images/ntservice.gif'>");
                out.print(Label.SERVICE);
                out.printnwl("</a><br>");
            }
            out.print("<img class='wire' src='images/treeline1.gif'>");
            // Chooses the manual folder: jp when Glass.LANG_CODE equals the Java language code for
            // Japanese, "ja", and en for any other value; "de", for example, also gets en.
            out.print("<a href='docs/"+(Glass.LANG_CODE.equals(Locale.JAPANESE.getLanguage())?"jp":"en")+"/index.html' target='_blank'>");
            out.print("<img class='icon' src='images/help.gif'>");
            out.print(Label.MANUALDOCS);
            out.printnwl("</a><br>");
            out.print("<img class='wire' src='images/treeline2.gif'>");
            // target _top replaces the whole window with the login page, whose service ends the
            // session. The href comes from the class's simple name, so it reads Login.class.
            out.print("<a href='"+Login.class.getSimpleName()+".class"+"' target='_top'>");
            out.print("<img class='icon' src='images/logout.gif'>");
            out.print(Label.LOGOUT);
            out.printnwl("</a>");
            out.printnwl("</div>");
            out.printnwl("</div>");
            out.printnwl("<img id='corner-rev' src='images/corner-rev.gif'>");
            out.printnwl("<div id='menu-footer'>&nbsp;</div>");
            out.printnwl("</body>");
            out.printnwl("</html>");
        }
        // Flushed and closed before size() and toByteArray() are read, so every line is counted.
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
