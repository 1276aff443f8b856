/*
 * Serves an admin-only settings page for server ports, backlogs, timeouts, the daily indexing
 * hour, thread pool sizes, an NG word list and an unlock key list. service lets a request through
 * only with an existing session and an admin login user, then runs the handler for the first
 * submit button name it finds. On a request without the "first" parameter it copies both lists
 * from ServerInfo into the session, and the rendered form always posts first=false, so later posts
 * work on those session copies. The add and remove handlers edit the session lists and redraw the
 * page with printPage. apply instead writes the settings back into ServerInfo, rebinds both
 * servers, reconfigures the thread pool and stores the server context.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.GlassConfig;
import jp.co.bravabex.glass.NGWord;
import jp.co.bravabex.glass.ServerContext;
import jp.co.bravabex.glass.ServerInfo;
import jp.co.bravabex.glass.UnlockKey;
import jp.co.bravabex.glass.UserInfo;
import jp.co.bravabex.glass.index.DocIndexer;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.glass.servlet.http.HttpSession;
import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.net.Server;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.pool.ThreadPool;

public final class ConfigPage extends Page{

  /**
   * Request parameter names that apply reads and printPage writes as input names, so each pair
   * must stay equal; FM_HOUR matches the select named iHour that printPage hard-codes.
   */
  private static final String FM_SCAN_PORT = "scanPort";
  private static final String FM_TOOL_PORT = "toolPort";
  private static final String FM_SCAN_TIMEOUT = "httpTimeout";
  private static final String FM_TOOL_TIMEOUT = "toolTimeout";
  private static final String FM_SESSION_TIMEOUT = "sessionTimeout";
  private static final String FM_SCAN_BACKLOG = "httpBacklog";
  private static final String FM_TOOL_BACKLOG = "toolBacklog";
  private static final String FM_MAX_THREAD = "maxThread";
  private static final String FM_MIN_THREAD = "minThread";
  private static final String FM_MAX_IDLE = "maxIdle";
  private static final String FM_HOUR = "iHour";
  /**
   * Session attribute keys for this session's working copies of the NG word and unlock key lists,
   * which printPage renders and the add and remove handlers edit in place.
   */
  private static final String SS_NGWORDLIST = "ngWordList";
  private static final String SS_UNLOCKKEYLIST = "unlockKeyList";
  /**
   * One comparator of each kind per page instance; both hold no state, so concurrent requests can
   * share them.
   */
  private NGWordComparator ngWordComparator = new NGWordComparator();
  private UnlockKeyComparator unlockKeyComparator = new UnlockKeyComparator();

  protected ConfigPage() {
  }

  @Override
  public final void service(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // Set before any getParameter call so that form values, including Japanese text, are decoded
    // with Glass.CHARSET rather than the container default.
    request.setCharacterEncoding(Glass.CHARSET);
    // getSession(false) never creates a session, so a lost or expired session falls through to the
    // timeout page instead of an empty new session.
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    GlassConfig config = request.getGlassConfig();
    ServerInfo serverInfo = config.getServerInfo();
    // The login user is stored under this key elsewhere; a missing user or one without admin
    // rights gets the same timeout page as a missing session, so none of the handlers below run.
    UserInfo loginUser = (UserInfo) session.getAttribute("jp.co.bravabex.glass.tool.Page#loginUser");
    if (loginUser == null || !loginUser.isAdmin()) {
      timeoutPage.service(request, response);
      return;
    }
    
    // Only the initial GET lacks "first"; it reloads both lists from ServerInfo and so throws away
    // any unsaved add or remove edits left in the session.
    String first = request.getParameter("first");
    if (first == null) {
      session.setAttribute(SS_NGWORDLIST, serverInfo.listNGWords());
      session.setAttribute(SS_UNLOCKKEYLIST, serverInfo.listUnlockKeys());
    }

    // Only one action runs per request, picked in this order; a request naming none of the buttons
    // just redraws the page.
    if (request.getParameter("button0") != null) {
      apply(request, response);
    }
    else if (request.getParameter("button1") != null) {
      indexing(request, response);
    }
    else if (request.getParameter("button2") != null) {
      addNGWord(request, response);
    }
    else if (request.getParameter("button3") != null) {
      removeNGWord(request, response);
    }
    else if (request.getParameter("button4") != null) {
      addUnlockKey(request, response);
    }
    else if (request.getParameter("button5") != null) {
      removeUnlockKey(request, response);
    }
    else {
      printPage(request, response);
    }
  }

  private void apply(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // Any exception below is logged and shown as the error page, but settings already written
    // before the failing step are not rolled back; for example, a rebind failure leaves the new
    // ports in ServerInfo.
    try {
      HttpSession session = request.getSession(false);
      if (session == null) {
        timeoutPage.service(request, response);
        return;
      }
      GlassConfig config = request.getGlassConfig();
      ServerInfo serverInfo = config.getServerInfo();
      ServerContext serverContext = config.getServerContext();
      List<NGWord> ngWordList = (List<NGWord>)session.getAttribute(SS_NGWORDLIST);
      List<UnlockKey> unlockKeyList = (List<UnlockKey>)session.getAttribute(SS_UNLOCKKEYLIST);

      // The setters take the raw parameter strings, so how a blank or non-numeric value is handled
      // depends on ServerInfo.
      serverInfo.setScanPort(request.getParameter(FM_SCAN_PORT));
      serverInfo.setToolPort(request.getParameter(FM_TOOL_PORT));
      serverInfo.setScanBacklog(request.getParameter(FM_SCAN_BACKLOG));
      serverInfo.setToolBacklog(request.getParameter(FM_TOOL_BACKLOG));
      Server scanServer = serverContext.getScanServer();
      Server toolServer = serverContext.getToolServer();
      // The ports are read back from ServerInfo after the setters run, so the servers bind to
      // whatever value ServerInfo ended up holding, not to the raw form text.
      scanServer.rebind(serverInfo.getScanPort());
      toolServer.rebind(serverInfo.getToolPort());

      serverInfo.setScanTimeout(request.getParameter(FM_SCAN_TIMEOUT));
      serverInfo.setToolTimeout(request.getParameter(FM_TOOL_TIMEOUT));
      serverInfo.setHttpSessionTimeout(request.getParameter(FM_SESSION_TIMEOUT));
      serverInfo.setIndexingHour(request.getParameter(FM_HOUR));

      // A missing or non-numeric field becomes -1 and fails the check below; min=2, max=10 sets
      // both, while min=10, max=2 or min=0 leaves both counts unchanged, because the pair is only
      // written together.
      int minThread = Toolkit.atoi(request.getParameter(FM_MIN_THREAD), -1);
      int maxThread = Toolkit.atoi(request.getParameter(FM_MAX_THREAD), -1);
      if (minThread > 0 && maxThread > 0 && maxThread >= minThread) {
        serverInfo.setMinPoolCount(minThread);
        serverInfo.setMaxPoolCount(maxThread);
      }
      serverInfo.setLifeTime(request.getParameter(FM_MAX_IDLE));
      
      ThreadPool threadPool = config.getThreadPool();
      // Called after all pool-related values are set, then store runs last so it sees every change
      // made in this request.
      threadPool.configure();
      serverContext.store();

      successPage.service(request, response);
    }
    catch (Exception e) {
      Glass.error("ConfigPage#apply:", e);
      errorPage.service(request, response);
    }
  }

  private void indexing(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    try {
      HttpSession session = request.getSession(false);
      if (session == null) {
        timeoutPage.service(request, response);
        return;
      }
      GlassConfig config = request.getGlassConfig();
      // tryAcquire does not block, so a second rebuild request gets the warning page at once
      // instead of waiting for a free permit.
      if (DocIndexer.idxSemaphore.tryAcquire()) {
        ThreadPool threadPool = config.getThreadPool();
        // After the permit is taken, the indexer runs on the shared thread pool and the success
        // page is shown without waiting for it to finish.
        threadPool.execute(new DocIndexer(config, true));

        request.setAttribute("message", Label.START_INDEXING);
        successPage.service(request, response);
      }
      else {
        // backTo tells the warning page where to return, matching the hidden backTo field
        // printPage puts in the form.
        request.setAttribute("backTo", "ConfigPage.class");
        request.setAttribute("message", Label.CANCEL_INDEXING);
        warningPage.service(request, response);
      }
    }
    catch (RejectedExecutionException e) {
      // The indexer did not start, so the permit taken for it is given back.
      DocIndexer.idxSemaphore.release();
      // Only a rejected submission is caught here; any other exception from the page services goes
      // to the caller.
      Glass.error("ConfigPage#indexing:", e);
      errorPage.service(request, response);
    }
  }

  private void addNGWord(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    String newWord = request.getParameter("newWord");
    String newLevel = request.getParameter("newLevel");
    // A blank word or level redraws the page unchanged. The level normally comes from the select
    // printPage offers, with values 5 down to 1.
    if (newWord == null || newWord.trim().length() == 0
        || newLevel == null || newLevel.trim().length() == 0) {
      printPage(request, response);
      return;
    }
    NGWord newNGWord = new NGWord(newWord, Integer.parseInt(newLevel));
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    List<NGWord> ngWordList = (List<NGWord>)session.getAttribute(SS_NGWORDLIST);
    // Without a session list, for example if the attribute was dropped, nothing is added and the
    // page is simply redrawn.
    if (ngWordList != null) {
      boolean exists = false;
      // Words match ignoring case. If "Spam" is stored and "spam" is sent with level 2, the stored
      // entry keeps its text "Spam" and only its level becomes 2.
      for (NGWord ngWord: ngWordList) {
        if (newWord.equalsIgnoreCase(ngWord.getText())) {
          ngWord.setLevel(newNGWord.getLevel());
          exists = true;
          break;
        }
      }
      if (!exists) {
        // A new word is appended and the list re-sorted, so the radio indexes printPage draws next
        // follow the sorted order.
        ngWordList.add(newNGWord);
        Collections.sort(ngWordList, ngWordComparator);
      }
    }
    printPage(request, response);
  }

  private void removeNGWord(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
    // wordIndex is the value of the radio button printPage drew, that is, the row's position in
    // the session list when the page was rendered.
    String wordIndex = request.getParameter("wordIndex");
    if (wordIndex == null) {
      printPage(request, response);
      return;
    }
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    List<NGWord> ngWordList = (List<NGWord>)session.getAttribute(SS_NGWORDLIST);
    if (ngWordList != null) {
      try {
        // An index no longer in range, such as one from a stale page, is ignored and the page is
        // redrawn without removing anything.
        ngWordList.remove(Integer.parseInt(wordIndex));
      }
      catch (IndexOutOfBoundsException e) {
      }
    }
    printPage(request, response);
  }

  private void addUnlockKey(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    String newOwner = request.getParameter("newUnlockKeyOwner");
    String newLevel = request.getParameter("newUnlockKeyLevel");
    String newValue = request.getParameter("newUnlockKeyValue");
    // All three fields must be non-blank or the page is redrawn with no change.
    if (newOwner == null || newOwner.trim().length() == 0
        || newLevel == null || newLevel.trim().length() == 0
        || newValue == null || newValue.trim().length() == 0) {
      printPage(request, response);
      return;
    }
    UnlockKey newUnlockKey = new UnlockKey(newOwner, Integer.parseInt(newLevel), newValue);
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    List<UnlockKey> unlockKeyList = (List<UnlockKey>)session.getAttribute(SS_UNLOCKKEYLIST);
    if (unlockKeyList != null) {
      boolean exists = false;
      for (UnlockKey unlockKey: unlockKeyList) {
        // Owners match ignoring case; on a match the existing key takes the new level and value in
        // place and keeps its stored owner spelling.
        if (newOwner.equalsIgnoreCase(unlockKey.getOwner())) {
          unlockKey.setLevel(newUnlockKey.getLevel());
          unlockKey.setValue(newUnlockKey.getValue());
          exists = true;
          break;
        }
      }
      if (!exists) {
        // A new owner's key is appended and the list re-sorted with unlockKeyComparator.
        unlockKeyList.add(newUnlockKey);
        Collections.sort(unlockKeyList, unlockKeyComparator);
      }
    }
    printPage(request, response);
  }

  private void removeUnlockKey(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
    // The index is the unlockKeyIndex radio value from the rendered table, the row position in the
    // session list.
    String keyIndex = request.getParameter("unlockKeyIndex");
    if (keyIndex == null) {
      printPage(request, response);
      return;
    }
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    List<UnlockKey> unlockKeyList = (List<UnlockKey>)session.getAttribute(SS_UNLOCKKEYLIST);
    if (unlockKeyList != null) {
      try {
        // As with NG words, an out-of-range index is silently ignored.
        unlockKeyList.remove(Integer.parseInt(keyIndex));
      }
      catch (IndexOutOfBoundsException e) {
      }
    }
    printPage(request, response);
  }

  private void printPage(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    GlassConfig config = request.getGlassConfig();
    ServerInfo serverInfo = config.getServerInfo();
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    List<NGWord> ngWordList = (List<NGWord>)session.getAttribute(SS_NGWORDLIST);
    List<UnlockKey> unlockKeyList = (List<UnlockKey>)session.getAttribute(SS_UNLOCKKEYLIST);

    // When the indexer is running, the rebuild button is drawn disabled, so the page does not
    // offer a second start.
    boolean isRunning = DocIndexer.isRunning();
    // The whole page is built in memory, starting with 12000 bytes, so that its exact byte length
    // is known for Content-Length before anything is written to the response.
    DataByteOutputStream out = new DataByteOutputStream(12000);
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
    out.printnwl("function check() {");
    out.printnwl("  with (document.form1) {");
    out.printnwl("    return true; // 現在チェックなし");
    out.printnwl("  }");
    out.printnwl("}");
    // The remove buttons submit only when a radio in the given group is selected and the user
    // accepts the confirm dialog; otherwise onClick returns false and the post is cancelled.
    out.printnwl("function confirmRemove(objRadio){");
    out.printnwl("  if (isSelected(objRadio)) {");
    out.printnwl("    return confirm('" + Label.CONFIRM_REMOVE + "');");
    out.printnwl("  }");
    out.printnwl("  return false;");
    out.printnwl("}");
    out.printnwl("</script>");
    out.printnwl("</head>");

    out.printnwl("<body>");
    out.printnwl("<div class='container'>");
    // The form posts back to this page, and the hidden first=false keeps service from reloading
    // the lists and discarding edits in the session.
    out.printnwl("<form name='form1' method='POST' action='ConfigPage.class'>");
    out.printnwl("<input type='hidden' name='backTo' value='ConfigPage.class'>");
    out.printnwl("<input type='hidden' name='first' value='false'>");
    out.printnwl("<table>");
    // ===== [ボタン] ============================
    out.printnwl("<tr class='silver'>");
    out.printnwl("<td colspan='2'>");
    out.printnwl("<input type='submit' name='button0' value='" + Label.APPLY + "' onClick='return check()'>");
    out.printnwl("</td>");
    out.printnwl("</tr>");
    // ===== [セパレータ] ========================
    out.printnwl("<tr><td colspan='2'></td></tr>");

    // ===== [サーバポート] ======================
    out.printnwl("<tr>");
    out.printnwl("<td class='top rh'><img class='icon' src='images/port.gif'>" + Label.PORT + "</td>");
    out.printnwl("<td>");
    out.printnwl("<table style='width:600px;'>");
    out.printnwl("<tr class='orange'>");
    out.printnwl("<th>" + Label.SERVER + "</th>");
    out.printnwl("<th>" + Label.PORT + "</th>");
    out.printnwl("<th>" + Label.BACKLOG + "</th>");
    out.printnwl("<th>" + Label.TIMEOUT + "</th>");
    out.printnwl("<th>" + Label.SESSION_TIMEOUT + "</th>");
    out.printnwl("</tr>");
    out.printnwl("<tr class='even'>");
    out.printnwl("<td>検査</td>");
    out.printnwl("<td>");
    // Current values come straight from ServerInfo, so after a successful apply the redrawn form
    // shows what ServerInfo kept.
    out.printnwl("<input type='text' size='4' maxLength='5' name='" + FM_SCAN_PORT + "' value='" + serverInfo.getScanPort() + "'>");
    out.printnwl("</td>");
    out.printnwl("<td>");
    out.printnwl("<input type='text' size='3' maxLength='3' name='" + FM_SCAN_BACKLOG + "' value='" + serverInfo.getScanBacklog() + "'>");
    out.printnwl("</td>");
    out.printnwl("<td>");
    out.printnwl("<input type='text' size='3' maxLength='3' name='" + FM_SCAN_TIMEOUT + "' value='" + serverInfo.getScanTimeout() + "'>" + Label.SECONDS);
    out.printnwl("</td>");
    out.printnwl("<td></td>");
    out.printnwl("</tr>");
    out.printnwl("<tr class='odd'>");
    out.printnwl("<td>" + Label.ADMIN_TOOL + "</td>");
    out.printnwl("<td>");
    out.printnwl("<input type='text' size='4' maxLength='5' name='" + FM_TOOL_PORT + "' value='" + serverInfo.getToolPort() + "'>");
    out.printnwl("</td>");
    out.printnwl("<td>");
    out.printnwl("<input type='text' size='3' maxLength='3' name='" + FM_TOOL_BACKLOG + "' value='" + serverInfo.getToolBacklog() + "'>");
    out.printnwl("</td>");
    out.printnwl("<td>");
    out.printnwl("<input type='text' size='3' maxLength='3' name='" + FM_TOOL_TIMEOUT + "' value='" + serverInfo.getToolTimeout() + "'>" + Label.SECONDS);
    out.printnwl("</td>");
    out.printnwl("<td><input type='text' size='3' maxLength='3' name='" + FM_SESSION_TIMEOUT + "' value='" + serverInfo.getHttpSessionTimeout() + "'>" + Label.MINUTES);
    out.printnwl("</td>");
    out.printnwl("</tr>");
    out.printnwl("</table>");
    out.printnwl("</td>");
    out.printnwl("</tr>");
    // ===== [セパレータ] ========================
    out.printnwl("<tr><td colspan='2'>&nbsp;</td></tr>");

    // ===== [インデックス] ======================
    int iHour = serverInfo.getIndexingHour();
    out.printnwl("<tr>");
    out.printnwl("<td width='150'>");
    out.print("<img class='icon' src='images/interval.gif'>");
    out.printnwl(Label.INDEXING);
    out.printnwl("</td>");
    out.printnwl("<td>");
    out.printnwl("<select name='iHour'>");
    for (int i = 0; i <= 23; i++) {
      out.printnwl("<option " + (i == iHour ? "selected " : "") + "value='" + i + "'>" + i + "</option>");
    }
    out.printnwl("</select>");
    out.printnwl(Label.HOUR);
    // This button posts button1, which service sends to indexing.
    out.printnwl("&nbsp;&nbsp;<input type='submit'" + (isRunning ? " disabled" : "") + " name='" + "button1" + "' value='" + Label.REBUILD + "'>");
    out.printnwl("</td>");
    out.printnwl("</tr>");
    // ===== [セパレータ] ========================
    out.printnwl("<tr><td colspan='2'>&nbsp;</td></tr>");

    // ===== [スレッドプール] ====================
    out.printnwl("<tr>");
    out.printnwl("<td class='top rh'>");
    out.print("<img class='icon' src='images/thread.gif'>");
    out.printnwl(Label.THREAD);
    out.printnwl("</td>");
    out.printnwl("<td>");
    out.printnwl("  <table style='width:200px; border:none;'>");
    out.printnwl("    <tr>");
    out.printnwl("      <td>" + Label.MAX_THREAD + "</td>");
    out.printnwl("      <td><input type='text' size='3' maxLength='3' name='" + FM_MAX_THREAD + "' value='" + serverInfo.getMaxPoolCount() + "'></td>");
    out.printnwl("    </tr>");
    out.printnwl("    <tr>");
    out.printnwl("      <td>" + Label.MIN_THREAD + "</td>");
    out.printnwl("      <td><input type='text' size='3' maxLength='3' name='" + FM_MIN_THREAD + "' value='" + serverInfo.getMinPoolCount() + "'></td>");
    out.printnwl("    </tr>");
    out.printnwl("    <tr>");
    out.printnwl("      <td>" + Label.MAX_IDLE + "</td>");
    out.printnwl("      <td><input type='text' size='3' maxLength='3' name='" + FM_MAX_IDLE + "' value='" + serverInfo.getLifeTime() + "'>" + Label.MINUTES + "</td>");
    out.printnwl("    </tr>");
    out.printnwl("  </table>");
    out.printnwl("</td>");
    out.printnwl("</tr>");
    // ===== [セパレータ] ========================
    out.printnwl("<tr><td colspan='2'>&nbsp;</td></tr>");

    // ===== [NGワード] ==========================
    out.printnwl("<tr>");
    out.printnwl("<td class='top rh'>");
    out.print("<img class='icon' src='images/ng.gif'>");
    out.printnwl(Label.NG_WORD);
    out.printnwl("</td>");
    out.printnwl("<td>");
    out.print("  <input type='text' name='newWord'>&nbsp;");
    out.printnwl(Label.LEVEL);
    out.printnwl("  <select name='newLevel'>");
    // NG word levels offered are 5 down to 1, with 5 preselected as the first option.
    out.printnwl("  <option value='5'>5</option>");
    out.printnwl("  <option value='4'>4</option>");
    out.printnwl("  <option value='3'>3</option>");
    out.printnwl("  <option value='2'>2</option>");
    out.printnwl("  <option value='1'>1</option>");
    out.printnwl("  </select>");
    out.printnwl("  <input type='submit' name='button2' value='" + Label.ADD + "'>");
    out.printnwl("  <input type='submit' name='button3' value='" + Label.REMOVE + "' " + "onClick='return confirmRemove(document.form1.wordIndex)'>");
    out.printnwl("  <br>");
    out.printnwl("<div style='width:600px; max-height:180px; overflow:scroll;'>");
    out.printnwl("  <table style='margin-top:5px; width:100%;'>");
    out.printnwl("    <tr class='orange'>");
    out.printnwl("      <th style='width:20px'></th>");
    out.printnwl("      <th style='width:60px'>" + Label.LEVEL + "</th>");
    out.printnwl("      <th>" + Label.STRING + "</th>");
    out.printnwl("    </tr>");
    if (ngWordList != null) {
      int index = 0;
      for (NGWord ngWord: ngWordList) {
        // Rows alternate even and odd classes by position; the radio value is that same position,
        // which removeNGWord uses as the list index.
        out.printnwl("<tr class='" + (index % 2 == 0 ? "even" : "odd") + "'>");
        out.printnwl("<td>");
        out.printnwl("<input type='radio' name='wordIndex' value='" + index + "'>");
        out.printnwl("</td>");
        out.printnwl("<td>");
        out.printnwl(Integer.toString(ngWord.getLevel()));
        out.printnwl("</td>");
        out.printnwl("<td>");
        // The word text is HTML-escaped because it is user input shown back on the page; the level
        // is an int and needs no escaping.
        out.printnwl(escapeHtml(ngWord.getText()));
        out.printnwl("</td>");
        out.printnwl("</tr>");
        index++;
      }
    }
    out.printnwl("  </table>");
    out.printnwl("</div>");
    out.printnwl("</td>");
    out.printnwl("</tr>");
    // ===== [セパレータ] ========================
    out.printnwl("<tr><td colspan='2'>&nbsp;</td></tr>");

    // ===== [ロック解除キー] ====================
    out.printnwl("<tr>");
    out.printnwl("<td class='top rh'>");
    out.print("<img class='icon' src='images/unlockkey.png'>");
    out.printnwl(Label.UNLOCKKEY);
    out.printnwl("</td>");
    out.printnwl("<td>");
    out.printnwl(Label.OWNER);
    out.printnwl("  <input type='text' name='newUnlockKeyOwner'>&nbsp;");
    out.printnwl(Label.LEVEL);
    out.printnwl("  <select name='newUnlockKeyLevel'>");
    out.printnwl("  <option value='5'>5</option>");
    out.printnwl("  <option value='4'>4</option>");
    out.printnwl("  <option value='3'>3</option>");
    out.printnwl("  <option value='2'>2</option>");
    out.printnwl("  <option value='1'>1</option>");
    out.printnwl("  </select>&nbsp;");
    out.printnwl(Label.VALUE);
    out.printnwl("  <input type='text' name='newUnlockKeyValue'>&nbsp;");
    out.printnwl("  <input type='submit' name='button4' value='" + Label.ADD + "'>");
    out.printnwl("  <input type='submit' name='button5' value='" + Label.REMOVE + "' " + "onClick='return confirmRemove(document.form1.unlockKeyIndex)'>");
    out.printnwl("  <br>");
    out.printnwl("<div style='width:600px; max-height:180px; overflow:scroll;'>");
    out.printnwl("  <table style='margin-top:5px; width:100%;'>");
    out.printnwl("    <tr class='orange'>");
    out.printnwl("      <th style='width:20px'></th>");
    out.printnwl("      <th style='width:60px'>所有者</th>");
    out.printnwl("      <th style='width:60px'>" + Label.LEVEL + "</th>");
    out.printnwl("      <th>キー</th>");
    out.printnwl("    </tr>");
    if (unlockKeyList != null) {
      int index = 0;
      for (UnlockKey unlockKey: unlockKeyList) {
        out.printnwl("<tr class='" + (index % 2 == 0 ? "even" : "odd") + "'>");
        out.print("<td>");
        out.print("<input type='radio' name='unlockKeyIndex' value='" + index + "'>");
        out.printnwl("</td>");
        out.print("<td>");
        // Owner and key value are escaped like NG word text, since both come from the add form.
        out.print(escapeHtml(unlockKey.getOwner()));
        out.printnwl("</td>");
        out.print("<td>");
        out.print(Integer.toString(unlockKey.getLevel()));
        out.printnwl("</td>");
        out.print("<td>");
        out.print(escapeHtml(unlockKey.getValue()));
        out.printnwl("</td>");
        out.printnwl("</tr>");
        index++;
      }
    }
    out.printnwl("  </table>");
    out.printnwl("</div>");
    out.printnwl("</td>");
    out.printnwl("</tr>");

    out.printnwl("</table>");
    out.printnwl("</form>");
    out.printnwl("</div>");
    out.printnwl("</body>");
    out.printnwl("</html>");
    // The buffer is flushed and closed before size() is read, so the length sent matches the bytes
    // written below.
    out.flush();
    out.close();

    response.setContentType("text/html; charset=" + Glass.CHARSET);
    // Content-Length and the no-cache headers are set before getOutputStream so they go out ahead
    // of the body.
    response.setContentLength(out.size());
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache");
    response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
    BufferedOutputStream bout = response.getOutputStream();
    bout.write(out.toByteArray(), 0, out.size());
    bout.flush();
  }

  /**
   * Orders NG words by level from highest to lowest, then by text with case-sensitive
   * String.compareTo; for example level 5 "b" comes before level 3 "a", and at equal level "Abc"
   * comes before "abc".
   */
  class NGWordComparator implements Comparator<NGWord> {

    @Override
    public int compare(NGWord w1, NGWord w2) {
      if (w1.getLevel() == w2.getLevel()) {
        return w1.getText().compareTo(w2.getText());
      }
      else {
        return w2.getLevel() > w1.getLevel() ? 1 : -1;
      }
    }
  }

  /**
   * Orders unlock keys by level from highest to lowest, then by owner, then by value, each with
   * case-sensitive String.compareTo; two keys are equal only when level, owner and value all
   * match.
   */
  class UnlockKeyComparator implements Comparator<UnlockKey> {

    @Override
    public int compare(UnlockKey k1, UnlockKey k2) {
      if (k1.getLevel() == k2.getLevel()) {
        if (k1.getOwner().equals(k2.getOwner())) {
          return k1.getValue().compareTo(k2.getValue());
        }
        else {
          return k1.getOwner().compareTo(k2.getOwner());
        }
      }
      else {
        return k2.getLevel() > k1.getLevel() ? 1 : -1;
      }
    }
  }
}
