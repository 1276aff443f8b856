/*
 * Serves the admin page for server logging: a form to change log rotation, size, backup count and
 * level, plus a list of log files that can be viewed or cleared. service first requires an
 * existing session whose stored user is an admin, then dispatches on which submit button was
 * pressed. Each handler does its work and re-renders the same page through printPage, or falls
 * back to the shared success, error or timeout pages inherited from Page. showLog hands the file
 * text to printPage through a request attribute, which printPage escapes, renders and removes.
 * File names from the form are resolved against the server's log directory and checked by
 * isInDirectory before any read, truncate or delete.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.GlassConfig;
import jp.co.bravabex.glass.ServerContext;
import jp.co.bravabex.glass.ServerInfo;
import jp.co.bravabex.glass.UserInfo;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.glass.servlet.http.HttpSession;
import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Rotation;

public final class LogPage extends Page
{
    /**
     * Form field names; printPage writes them into the HTML and the handlers read the same names
     * back from the request, so the two must stay in step.
     */
    private final static String FM_LOGNAME = "logName";
    private final static String FM_LOGROTATION = "logRotation";
    private final static String FM_LOGSIZE = "logSize";
    private final static String FM_LOGLEVEL = "logLevel";
    private final static String FM_LOGBACKUP = "logBackup";
    /**
     * Request attribute key carrying the log text from showLog to printPage.
     */
    public final static String FM_LOGMESSAGES = "logMessages";

    /**
     * Radio-button ids; the label elements in printPage hard-code the same values in their for
     * attributes.
     */
    private final static String ID_DAILY = "id_daily";
    private final static String ID_SIZE = "id_size";

    protected LogPage()
    {
        //no-op
    }

    /**
     * Buttons are checked in order button0, button1, button2, so if a request carries more than
     * one, the first found wins. With none, the page is simply rendered.
     */
    @Override
    public final void service(HttpServletRequest request,
                  HttpServletResponse response)
    throws IOException, ServletException
    {
        // The character encoding is set before any parameter is read, so that parameters are
        // decoded with Glass.CHARSET.
        request.setCharacterEncoding(Glass.CHARSET);

        HttpSession session = request.getSession(false);
        if (session == null) {
            super.timeoutPage.service(request, response);
            return;
        }

        // Both a missing login entry and a non-admin user are sent to the timeout page, the same
        // as a missing session.
        UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.glass.tool.Page#loginUser");
        if (loginUserInfo == null || !loginUserInfo.isAdmin()) {
            super.timeoutPage.service(request, response);
            return;
        }

        if (request.getParameter("button0") != null) {
            apply(request, response);
        }
        else if (request.getParameter("button1") != null) {
            showLog(request, response);
        }
        else if (request.getParameter("button2") != null) {
            removeLog(request, response);
        }
        else {
            printPage(request, response);
        }
    }

    /**
     * Copies the four settings from the form into ServerInfo and then calls store on the
     * ServerContext. Any exception, from parsing a value or from store, is logged and answered
     * with the error page instead of the success page.
     */
    private void apply(HttpServletRequest request,
               HttpServletResponse response)
    throws IOException, ServletException
    {
        try {
            GlassConfig config = request.getGlassConfig();
            ServerInfo serverInfo = config.getServerInfo();
            ServerContext serverContext = config.getServerContext();

            serverInfo.setLogRotation(Rotation.toRotation(request.getParameter(FM_LOGROTATION)));
            serverInfo.setMaxLogSize(request.getParameter(FM_LOGSIZE));
            serverInfo.setLogLevel(Level.toLevel(request.getParameter(FM_LOGLEVEL)));
            serverInfo.setMaxLogBackup(request.getParameter(FM_LOGBACKUP));

            // Runs only after all four setters have returned; a throw from an earlier setter skips
            // it.
            serverContext.store();

            super.successPage.service(request, response);
        }
        catch (Exception e) {
            Glass.error("LogPage#apply:", e);
            super.errorPage.service(request, response);
        }
    }

    /**
     * Reads the selected log file into memory and renders the page with its text. A missing
     * parameter, or a name that fails the directory check or does not exist, just re-renders the
     * page without log text.
     */
    private void showLog(HttpServletRequest request,
                 HttpServletResponse response)
    throws IOException, ServletException
    {
        try {
            // getParameter returns only one value, so when several files are selected in the
            // multi-select list only one of them is shown.
            String filename = request.getParameter(FM_LOGNAME);
            if (filename != null) {
                GlassConfig config = request.getGlassConfig();
                ServerInfo serverInfo = config.getServerInfo();

                // The name is appended as given, so it may contain separators or ".." segments;
                // the next line's canonical-path check is what keeps it inside the log directory.
                File file = new File(serverInfo.getLogDirectory() + File.separator + filename);
                if (isInDirectory(new File(serverInfo.getLogDirectory() + File.separator), file) && file.exists()) {
                    // The file is always decoded as UTF-8, whatever Glass.CHARSET is set to.
                    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                    String line = null;
                    StringBuilder buf = new StringBuilder(1024);
                    while ((line = in.readLine()) != null) {
                        buf.append(line);
                        // Each line ends with CRLF in the result, whatever line endings the file
                        // had, including a trailing CRLF after the last line.
                        buf.append("\r\n");
                    }
                    in.close();

                    // printPage reads this attribute, escapes it into the textarea, then removes
                    // it.
                    request.setAttribute(FM_LOGMESSAGES, buf.toString());
                    buf.delete(0, buf.length());
                }
            }

            printPage(request, response);
        }
        catch (Exception e) {
            Glass.error("LogPage#showLog:", e);
            super.errorPage.service(request, response);
        }
    }

    /**
     * Handles every selected name. Each name that passes the directory check and exists is
     * cleared: names ending in .log are truncated to zero length and any other file is deleted.
     * The page is then re-rendered.
     */
    private void removeLog(HttpServletRequest request,
                   HttpServletResponse response)
    throws IOException, ServletException
    {
        try {
            String[] filenames = request.getParameterValues(FM_LOGNAME);
            if (filenames != null) {
                GlassConfig config = request.getGlassConfig();
                ServerInfo serverInfo = config.getServerInfo();

                for (int i = 0; i < filenames.length; i++) {
                    // Ideographic (full-width) spaces are stripped, and a name left empty
                    // afterward is skipped rather than resolving to the directory itself.
                    filenames[i] = filenames[i].replaceAll("\u3000", "");
                    if (filenames[i].length() == 0) {
                        continue;
                    }

                    File file = new File(serverInfo.getLogDirectory() + File.separator + filenames[i]);
                    if (isInDirectory(new File(serverInfo.getLogDirectory() + File.separator), file) && file.exists()) {
                        String filename = file.getName();
                        // the active log file is truncated, rotated backups are deleted
                        if (filename.endsWith(".log")) {
                            // Opening a FileWriter without append mode truncates the file; the
                            // zero-length write leaves it empty.
                            FileWriter out = new FileWriter(file);
                            out.write("", 0, 0);
                            out.close();
                        }
                        else {
                            file.delete();
                        }
                    }
                }
            }

            printPage(request, response);
        }
        catch (Exception e) {
            Glass.error("LogPage#removeLog:", e);
            super.errorPage.service(request, response);
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. For example,
     * with log directory /srv/logs, the name ../conf/a resolves to /srv/conf/a, which does not
     * start with /srv/logs/ and is rejected. Canonicalizing can throw IOException, which the
     * calling handlers catch and turn into the error page.
     */
    private static boolean isInDirectory(File directory, File file)
    throws IOException
    {
        String basePath = directory.getCanonicalPath();
        // The trailing separator stops a sibling such as /srv/logs2/a from matching a base of
        // /srv/logs.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Builds the whole HTML page in memory, then sends it with a Content-Length header and
     * no-cache headers. It checks the session again because it is also reached from the show and
     * remove handlers.
     */
    private void printPage(HttpServletRequest request,
                   HttpServletResponse response)
    throws IOException, ServletException
    {
        HttpSession session = request.getSession(false);
        if (session == null) {
            super.timeoutPage.service(request, response);
            return;
        }

        GlassConfig config = request.getGlassConfig();
        ServerInfo serverInfo = config.getServerInfo();
        ServerContext serverContext = config.getServerContext();

        // The page is built in a growable in-memory buffer, starting at 6400 bytes, so its final
        // size is known before the headers are set.
        DataByteOutputStream out = new DataByteOutputStream(8  * 800);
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

        // Both script functions return false when no log file is selected, and an onClick handler
        // returning false cancels the submit, so Show and Remove post only when something is
        // selected. Remove also requires the user to confirm.
        out.printnwl("<script language='JavaScript'>");
        out.printnwl("function checkDisp(){");
        out.printnwl("  return (document.form1.logName.selectedIndex != -1);");
        out.printnwl("}");
        out.printnwl("function confirmRemove(){");
        out.printnwl("  if (document.form1.logName.selectedIndex != -1) {");
        out.printnwl("    return confirm('" + Label.CONFIRM_REMOVE + "');");
        out.printnwl("  }");
        out.printnwl("  return false;");
        out.printnwl("}");
        out.printnwl("</script>");

        out.printnwl("</head>");

        out.printnwl("<body>");

        out.printnwl("<div class='container'>");
        out.printnwl("<form name='form1' method='POST' action='LogPage.class'>");
        out.printnwl("<input type='hidden' name='backTo' value='LogPage.class'>");

        out.printnwl("<table>");

        out.printnwl("<tr class='silver'>");
        out.printnwl("<td colspan='2'>");
        out.printnwl("<input type='submit' name='button0' value='" + Label.APPLY + "'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        out.printnwl("<tr><td colspan='2'></td></tr>");

        // Any rotation other than DAILY selects the size radio, so exactly one of the two radios
        // is checked.
        boolean isDaily = false;
        boolean isSize = false;
        Rotation rotation = serverInfo.getLogRotation();
        if (rotation.equals(Rotation.DAILY)) {
            isDaily = true;
        }
        else {
            isSize = true;
        }

        out.printnwl("<tr>");
        out.printnwl("<td width='150'>");
        out.print("<img class='icon' src='images/switch.gif'>");
        out.printnwl(Label.LOG_ROTATION);
        out.printnwl("</td>");
        out.printnwl("<td>");
        out.printnwl("<input type='radio'" + (isDaily ? " checked" : "") + " name='" + FM_LOGROTATION + "' id='" + ID_DAILY + "' value='" + Rotation.DAILY + "'>");
        out.printnwl("<label for='id_daily'>" + Label.LOG_DAILY + "</label>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr>");
        out.printnwl("<td></td>");
        out.printnwl("<td>");
        out.printnwl("<input type='radio'" + (isSize ? " checked" : "") + " name='" + FM_LOGROTATION + "' id='" + ID_SIZE + "' value='" + Rotation.SIZE + "'>");
        out.printnwl("<label for='id_size'>" + Label.LOG_SIZE + "</label>");
        // Current size (in KB) and backup count are pre-filled from ServerInfo and come back as
        // the logSize and logBackup parameters that apply reads.
        out.printnwl("<input type='text' size='5' name='" + FM_LOGSIZE + "' value='" + serverInfo.getMaxLogSize() + "'> KB");
        out.printnwl("<input type='text' size='3' name='" + FM_LOGBACKUP + "' value='" + serverInfo.getMaxLogBackup() + "'> " + Label.GENERATION);
        out.printnwl("</td>");
        out.printnwl("</tr>");

        Level level = serverInfo.getLogLevel();
        // Fixed order of choices in the level drop-down; a current level not in this array leaves
        // no option selected, and the browser then shows the first option.
        Level[] levels = {Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE, Level.OFF};

        out.printnwl("<tr>");
        out.printnwl("<td>");
        out.print("<img class='icon' src='images/level.gif'>");
        out.printnwl(Label.LOG_LEVEL);
        out.printnwl("</td>");
        out.printnwl("<td>");
        out.printnwl("<select name='" + FM_LOGLEVEL + "'>");
        for (int i = 0; i < levels.length; i++) {
            out.print("<option");
            if (level.equals(levels[i])) {
                out.print(" selected");
            }
            String strlevel = levels[i].toString();
            out.printnwl(" value='" + strlevel + "'>" + strlevel + "</option>");
        }
        out.printnwl("</select>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        out.printnwl("</table>");

        out.printnwl("</div>");

        out.printnwl("<div class='container'>");
        out.printnwl("<table>");

        out.printnwl("<tr class='silver'>");
        out.printnwl("<td colspan='2'>");
        out.printnwl("<input type='submit' name='button1' value='" + Label.SHOW + "' onClick='return checkDisp()'>");
        out.printnwl("<input type='submit' name='button2' value='" + Label.REMOVE + "' onClick='return confirmRemove()'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        out.printnwl("<tr>");
        out.printnwl("<td width='150'>");
        out.printnwl("<select multiple id='log-file' name='" + FM_LOGNAME + "'>");
        // When listLogfiles returns null, the list is rendered empty.
        File[] files = serverContext.listLogfiles();
        if (files != null) {
            String filename = null;
            // Only the first submitted name is re-selected, matching the single file that showLog
            // displayed.
            String selected = request.getParameter(FM_LOGNAME);
            for (int i = 0; i < files.length; i++) {
                filename = files[i].getName();

                out.print("<option");
                if (filename.equals(selected)) {
                    out.println(" selected");
                }
                out.print(">");
                out.print(filename);
                out.printnwl("</option>");
            }
        }
        out.printnwl("</select>");
        out.printnwl("</td>");

        out.printnwl("<td>");
        out.printnwl("<textarea id='log' wrap='off'>");
        // Present only when showLog ran in this request; for every other action the textarea stays
        // empty.
        String logMessages = (String)request.getAttribute(FM_LOGMESSAGES);
        if (logMessages != null && logMessages.length() != 0) {
            // escape markup so log content cannot close the textarea
            out.printnwl(logMessages.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        // Removed after use so that a later dispatch within the same request does not render the
        // log text again.
        request.removeAttribute(FM_LOGMESSAGES);
        out.printnwl("</textarea>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        out.printnwl("</table>");
        out.printnwl("</form>");
        out.printnwl("</div>");
        out.printnwl("</body>");

        out.printnwl("</html>");
        out.flush();
        out.close();

        // Headers are set only after the body is complete, so setContentLength can use the
        // buffered size.
        response.setContentType("text/html; charset=" + Glass.CHARSET);
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

        // The buffered bytes are written in one call and flushed.
        BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }
}
