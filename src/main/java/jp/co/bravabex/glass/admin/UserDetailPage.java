/*
 * Shows and edits one user's record in the admin tool, with the user chosen by MAC address.
 * service first requires a session and a logged-in user, and sends the timeout page otherwise. It
 * then takes the MAC address from the request, falling back to the session, and stores that
 * address and the looked-up user in the session. Finally it dispatches: button1 applies the posted
 * form, button2 returns to the user list, and anything else renders the form. The form posts back
 * to this class, so apply and printPage work from the session values service just stored.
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

/**
 * ユーザの詳細情報を表示します。
 */
public final class UserDetailPage extends Page {

    /**
     * These names are shared by the rendered inputs and the parameters apply reads, so both sides
     * must change together.
     */
    private static final String FM_ISARCHIVE = "isArchive";
    private static final String FM_LEVEL = "level";
    /**
     * Session key for the user looked up in service; printPage reads the user back from it.
     */
    private static final String SS_USER_INFO = "jp.co.bravabex.glass.admin.UserDetailPage#userInfo";

    protected UserDetailPage() {
    }

    @Override
    public final void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        request.setCharacterEncoding(Glass.CHARSET);
        // getSession(false) never creates a session, so a request without one is answered with the
        // timeout page.
        HttpSession session = request.getSession(false);
        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }
        GlassConfig config = request.getGlassConfig();
        UserContext userContext = config.getUserContext();

        // A session without a login user under this key is also treated as a timeout.
        UserInfo loginUserInfo = (UserInfo) session
                .getAttribute("jp.co.bravabex.glass.tool.Page#loginUser");
        if (loginUserInfo == null) {
            timeoutPage.service(request, response);
            return;
        }

        String macAddress = request.getParameter("macAddress");
        // A first visit brings macAddress as a parameter, and submits carry it in the hidden
        // field; the session copy is the fallback when neither is present.
        if (macAddress == null) {
            macAddress = (String) session.getAttribute("jp.co.bravabex.glass.admin.Page#macAddress");
        }
        UserInfo userInfo = userContext.getUser(macAddress);
        // Both values are stored before dispatch so the handlers can read them. userInfo may be
        // null, and printPage handles that case.
        session.setAttribute("jp.co.bravabex.glass.admin.Page#macAddress", macAddress);
        session.setAttribute(SS_USER_INFO, userInfo);

        // Only the submit button that was clicked is sent, so the presence of its name selects the
        // action.
        if (request.getParameter("button1") != null) {
            apply(request, response);
        } else if (request.getParameter("button2") != null) {
            back(request, response);
        } else {
            printPage(request, response);
        }
    }

    /**
     * Reloads the user by the session's MAC address, copies the name, archive flag and level from
     * the form, and saves with updateUser. Any exception is logged and answered with the error
     * page, for example parseInt on a missing level, or no user for that address. Success leads to
     * the success page.
     */
    private void apply(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        try {
            HttpSession session = request.getSession(false);
            if (session == null) {
                timeoutPage.service(request, response);
                return;
            }
            GlassConfig config = request.getGlassConfig();
            UserContext userContext = config.getUserContext();

            // MACアドレス(not modify)
            String macAddress = (String) session.getAttribute("jp.co.bravabex.glass.admin.Page#macAddress");
            UserInfo userInfo = userContext.getUser(macAddress);
            // ユーザ名
            String name = request.getParameter("name");
            userInfo.setName(name);
            // アーカイブフラグ
            boolean isArchive = Boolean.valueOf(request.getParameter(FM_ISARCHIVE));
            userInfo.setArchive(isArchive);
            // レベル
            int level = Integer.parseInt(request.getParameter(FM_LEVEL));
            userInfo.setLevel(level);

            userContext.updateUser(userInfo);

            successPage.service(request, response);
        } catch (Exception e) {
            Glass.error("UserDetailPage#apply:", e);
            errorPage.service(request, response);
        }
    }

    private void back(HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        // The user list renders within this same response, with no redirect.
        userPage.service(request, response);
    }

    /**
     * Renders from the session values stored by service rather than from the request, buffering
     * the whole page so Content-Length can be set before writing.
     */
    private void printPage(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        // セッションオブジェクトを取得
        String macAddress = (String) session.getAttribute("jp.co.bravabex.glass.admin.Page#macAddress");
        UserInfo userInfo = (UserInfo) session.getAttribute(SS_USER_INFO);

        // 出力ストリームを準備
        DataByteOutputStream out = new DataByteOutputStream(6000);
        out.setCharsetName(Glass.CHARSET);

        out.printnwl("<!DOCTYPE html>");
        out.printnwl("<html>");
        out.printnwl("<head>");
        out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset="
                + Glass.CHARSET + "'>");
        out.printnwl("<meta http-equiv='Pragma' content='no-cache'>");
        out.printnwl("<meta http-equiv='Cache-Control' content='no-cache'>");
        out.printnwl("<meta http-equiv='Expires' content='Thu, 01 Dec 1994 16:00:00 GMT'>");
        out.printnwl("<meta name='robots' content='noindex,nofollow'>");
        out.printnwl("<meta name='robots' content='noarchive'>");
        out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
        out.printnwl("<script type='text/javascript' src='js/toolkit.js'></script>");
        out.printnwl("</head>");
        out.printnwl("<body>");
        out.printnwl("<div class='container'>");
        out.printnwl("<form name='form1' method='POST' action='UserDetailPage.class'>");
        out.printnwl("<input type='hidden' name='backTo' value='UserPage.class'>");
        out.printnwl("<table>");
        out.printnwl("<tr class='silver'>");
        out.printnwl("<td colspan='2'>");
        out.printnwl("<input type='submit' name='button1' value='" + Label.APPLY + "'>");
        out.printnwl("<input type='submit' name='button2' value='" + Label.BACK + "'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr><td colspan='2'></td></tr>");
        out.printnwl("<tr>");
        out.printnwl("<td width='150'>");
        out.print("<img class='icon' src='images/macaddr.gif'>");
        out.printnwl(Label.MAC_ADDRESS);
        out.printnwl("</td>");
        out.printnwl("<td>");
        // The address is shown read-only and echoed into a hidden field that service reads on
        // submit. Both copies are escaped because the value can come from the request.
        out.print(escape(macAddress));
        out.printnwl("<input type='hidden' name='macAddress' value='" + escape(macAddress) + "'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        // A missing user or name renders an empty text box.
        String name = userInfo != null ? userInfo.getName() : null;
        if (name == null) {
            name = "";
        }
        out.printnwl("<tr>");
        out.printnwl("<td>");
        out.print("<img class='icon' src='images/user.gif'>");
        out.print(Label.NAME);
        out.printnwl("</td>");
        out.print("<td>");
        // maxLength limits input only in the browser; apply stores whatever name arrives.
        out.print("<input type='text' name='name' size='25' maxLength='15'" + " value='"
                + escape(name) + "'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr>");
        out.printnwl("<td>");
        out.print("<img class='icon' src='images/archive.gif'>");
        out.printnwl(Label.ARCHIVE);
        out.printnwl("</td>");
        out.printnwl("<td>");
        out.print("<input type='checkbox' ");
        if (userInfo != null && userInfo.isArchive()) {
            out.print("checked ");
        }
        out.printnwl("name='" + FM_ISARCHIVE + "' id='" + FM_ISARCHIVE + "'" + " value='true'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr>");
        out.printnwl("<td>");
        out.print("<img class='icon' src='images/level.gif'>");
        out.printnwl(Label.USER_LEVEL);
        out.printnwl("</td>");
        out.printnwl("<td>");
        out.print("<select name='" + FM_LEVEL + "'>");
        int level;
        if (userInfo != null) {
            level = userInfo.getLevel();
            // Options run from 5 down to 1 and mark the user's level; level 3 marks the third
            // option. A level outside 1 to 5 marks none, so browsers show 5. With no user the
            // select stays empty, a submit then sends no level, and apply ends on the error page.
            for (int i = 5; i >= 1; i--) {
                out.printnwl("<option" + (i == level ? " selected" : "") + " value='" + i + "'>" + i
                        + "</option>");
            }
        }
        out.print("</select>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("</table>");
        out.printnwl("</form>");
        out.printnwl("</div>");
        out.printnwl("</body>");
        out.printnwl("</html>");
        out.flush();
        out.close();

        response.setContentType("text/html; charset=" + Glass.CHARSET);
        // As in the timeout page, the length is the size of the encoded buffer, and the cache
        // headers repeat the meta tags at the HTTP level.
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

        // バッファの内容を出力
        BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }

    /**
     * HTMLの特殊文字をエスケープします。nullはそのまま返します。
     */
    private static String escape(String value) {
        // Replaces the five characters that can end a text node or a quoted attribute; the single
        // quote matters because every attribute here is single-quoted. "O'Neil & Co" becomes
        // "O&#39;Neil &amp; Co".
        if (value == null) {
            return null;
        }
        // Each replacement only grows the builder beyond its initial length, so a single pass
        // handles any input; an empty string returns empty.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
