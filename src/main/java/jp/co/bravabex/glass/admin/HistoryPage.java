/*
 * Shows a paged history of documents recorded for one terminal, and lets the user download a
 * document's PDF, delete selected documents, and page forward or back. service keeps the terminal
 * number "ma" and document kind "dk" in the session, then dispatches on whichever submit button
 * parameter is present. Listing actions load up to DISP_COUNT records through
 * UserContext.selectDocument, store them under SS_DOCLIST, and call printPage, which renders that
 * session list. download and remove act only on ids found in that stored list, so a list must have
 * been shown first. back clears all three session attributes.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import jp.co.bravabex.glass.DocInfo;
import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.GlassConfig;
import jp.co.bravabex.glass.ServerInfo;
import jp.co.bravabex.glass.UserContext;
import jp.co.bravabex.glass.index.DocIndexer;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.glass.servlet.http.HttpSession;
import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.util.Toolkit;

public final class HistoryPage extends Page {

  /**
   * Row limit passed to every selectDocument call, so one page holds at most 50 documents.
   */
  private static final int DISP_COUNT = 50;
  private static final String FM_ID = "Id";
  private static final String FM_BEGIN_ID = "beginId";
  private static final String FM_END_ID = "endId";
  /**
   * Session key for the list currently on screen; printPage takes its paging bounds from the first
   * and last entries of this list.
   */
  private static final String SS_DOCLIST = "jp.co.bravabex.glass.admin.HistoryPage#docList";

  protected HistoryPage() {
  }

  @Override
  public final void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // Encoding is set before any parameter is read so that multibyte values decode correctly.
    request.setCharacterEncoding(Glass.CHARSET);
    HttpSession session = request.getSession(false);
    // getSession(false) never creates a session, so an expired or missing session goes to the
    // timeout page.
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    GlassConfig config = request.getGlassConfig();
    UserContext userContext = config.getUserContext();
    // 端末番号
    String macAddress = request.getParameter("ma");
    {
      // A supplied value replaces the remembered one; otherwise the session value is used, so form
      // posts that carry no "ma" still target the same terminal.
      if (macAddress != null) session.setAttribute("ma", macAddress);
      else macAddress = (String)session.getAttribute("ma");
    }
    // 資料種別
    String docKind = request.getParameter("dk");
    {
      if (docKind != null) session.setAttribute("dk", docKind);
      else docKind = (String)session.getAttribute("dk");
    }
    // PDFダウンロードボタン
    if (request.getParameter("button0") != null) {
      // Buttons are tested in this order, so if several button parameters arrive together only the
      // first match runs.
      download(request, response);
    // 削除ボタン
    } else if (request.getParameter("button4") != null) {
      remove(request, response);
    // 一覧に戻るボタン
    } else if (request.getParameter("button5") != null) {
      back(request, response);
    // 前へボタン
    } else if (request.getParameter("button6") != null) {
      prev(request, response);
    // 次へボタン
    } else if (request.getParameter("button7") != null) {
      next(request, response);
    // それ以外
    } else {
      boolean isNG = "ng".equals(docKind);
      // Initial view: the query starts from id 0 with ">=", so the id bound does not narrow it;
      // "ng" selects the non-printable kind.
      List<DocInfo> docList = userContext.selectDocument(macAddress, 0L, ">=", DISP_COUNT, true, isNG);
      session.setAttribute(SS_DOCLIST, docList);
      printPage(request, response);
    }
  }

  private void download(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    // -1 is the fallback when the Id parameter is absent or unparsable, in which case the current
    // list is simply redrawn.
    long id = Toolkit.atol(request.getParameter(FM_ID), -1L);
    if (id == -1L) {
      printPage(request, response);
      return;
    }
    List<DocInfo> docList = (List<DocInfo>)session.getAttribute(SS_DOCLIST);
    for (DocInfo docInfo : docList) {
      // Only an id present in the displayed list is served; an id not in the list writes nothing
      // to the response.
      if (id != docInfo.getId()) continue;
      File pdfFile = docInfo.getPdfFile();
      // A record with no PDF file shows a warning that leads back to UserPage.class.
      if (pdfFile == null) {
        // 一覧に戻る
        request.setAttribute("backTo", "UserPage.class");
        request.setAttribute("message", Label.NOFILE_RECORDONLY);
        warningPage.service(request, response);
        return;
      }
      String docName = docInfo.getName();
      // The download name always ends in .pdf, e.g. "report" becomes "report.pdf" while
      // "report.pdf" is left as is.
      if (docName.endsWith(".pdf") == false) {
        docName += ".pdf";
      }
      response.setContentType("application/pdf");
      response.setHeader("Content-Disposition", "attachment;filename=\""+ docName +"\"");
      response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
      BufferedInputStream bin = null;
      BufferedOutputStream bout = null;
      try {
        bin = new BufferedInputStream(new FileInputStream(pdfFile));
        bout = new BufferedOutputStream(response.getOutputStream(), 8192);
        byte[] buff = new byte[8192];
        int length = 0;
        // Copies in 8192-byte chunks until read returns -1 at end of file.
        while ((length = bin.read(buff, 0, buff.length)) != -1) {
          bout.write(buff, 0, length);
        }
        bout.flush();
      } catch (Throwable t) {
        t.printStackTrace();
      } finally {
        if (bin != null) bin.close();
        if (bout != null) bout.close();
      }
    }
  }

  private void remove(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // HttpSessionの取得
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    // UserContextの取得
    GlassConfig config = request.getGlassConfig();
    UserContext userContext = config.getUserContext();
    // getParameterValues collects every checked box named Id; null means nothing was selected.
    String[] idArray = request.getParameterValues(FM_ID);
    // 選択されていない
    if (idArray == null) {
      // 再表示
      printPage(request, response);
      return;
    }
    // DocInfoを取得
    List<DocInfo> docList = (List<DocInfo>)session.getAttribute(SS_DOCLIST);
    String macAddress = (String)session.getAttribute("ma");
    // 選択された資料の削除
    for (int i = 0; i < idArray.length; i++) {
      for (DocInfo docInfo : docList) {
        // A non-numeric id makes Long.parseLong throw NumberFormatException out of this method;
        // ids not in the session list are skipped.
        long id = Long.parseLong(idArray[i]);
        if (id != docInfo.getId()) continue;
        // DBから削除
        userContext.deleteDocument(id);
        File pdfFile = docInfo.getPdfFile();
        if (pdfFile != null) {
          // PDFファイルの削除
          if (pdfFile.exists()) {
            if (pdfFile.delete() == false ) {
              log("Failed to delete file (" + pdfFile.getPath() +")");
            }
          }
          // テキストファイルの削除
          File txtFile = new File(pdfFile.getPath().replaceAll("\\.pdf$", ".txt"));
          if (txtFile.exists()) {
            if (txtFile.delete() == false ) {
              log("Failed to delete file (" + txtFile.getPath() +")");
            }
          }
          // インデックスから削除
          File indexDir = ServerInfo.getIndexDirectory(macAddress);
          // The index lives in a per-terminal directory and is removed by the id string as
          // submitted.
          if (DocIndexer.remove(indexDir, idArray[i]) == false) {
            log("Index not removed (" + idArray[i] +")");
          }
        }
        // Stops scanning the list once the selected id has been handled.
        break;
      }
    }
    // Reloads from the hidden beginId of the page just shown, with "<=" so that first id stays
    // included and the view does not jump after rows disappear; 0 is the fallback.
    long beginId = Toolkit.atol(request.getParameter(FM_BEGIN_ID), 0L);
    // 資料種別
    String docKind = (String)session.getAttribute("dk");
    boolean isNG = "ng".equals(docKind);
    docList = userContext.selectDocument(macAddress, beginId, "<=", DISP_COUNT, true, isNG);
    // DocInfo格納
    session.setAttribute(SS_DOCLIST, docList);
    // 再表示
    printPage(request, response);
  }

  /**
   * No timeout check is made here; whether or not a session exists, the user list page is shown.
   */
  private void back(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // セッション属性の削除
    HttpSession session = request.getSession(false);
    if (session != null) {
      session.removeAttribute("ma");
      session.removeAttribute("dk");
      session.removeAttribute(SS_DOCLIST);
    }
    // 一覧表示へ遷移
    userPage.service(request, response);
  }

  /**
   * Loads records with ids greater than the current page's first id, the same condition printPage
   * counted to decide whether to show this button.
   */
  private void prev(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // HttpSessionの取得
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    // UserContextの取得
    GlassConfig config = request.getGlassConfig();
    UserContext userContext = config.getUserContext();
    // beginIdの取得
    long beginId = Toolkit.atol(request.getParameter(FM_BEGIN_ID), 0L);
    // 端末番号の取得
    String macAddr = (String)session.getAttribute("ma");
    // 資料種別の取得
    String docKind = (String)session.getAttribute("dk");
    boolean isNG = "ng".equals(docKind);
    // 履歴の取得
    List<DocInfo> docList = userContext.selectDocument(macAddr, beginId, ">", DISP_COUNT, false, isNG);
    // DocInfo格納
    session.setAttribute(SS_DOCLIST, docList);
    // 再表示
    printPage(request, response);
  }

  /**
   * Loads records with ids below the current page's last id, matching the hasNext count in
   * printPage.
   */
  private void next(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // HttpSessionの取得
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    // UserContextの取得
    GlassConfig config = request.getGlassConfig();
    UserContext userContext = config.getUserContext();
    // endIdの取得
    long endId = Toolkit.atol(request.getParameter(FM_END_ID), 0L);
    // 端末番号の取得
    String macAddress = (String)session.getAttribute("ma");
    // 資料種別の取得
    String docKind = (String)session.getAttribute("dk");
    boolean isNG = "ng".equals(docKind);
    // 履歴の取得
    List<DocInfo> docList = userContext.selectDocument(macAddress, endId, "<", DISP_COUNT, true, isNG);
    // DocInfo格納
    session.setAttribute(SS_DOCLIST, docList);
    // 再表示
    printPage(request, response);
  }

  private void printPage(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    // UserContextの取得
    GlassConfig config = request.getGlassConfig();
    UserContext userContext = config.getUserContext();
    // 端末番号の取得
    String macAddress = (String)session.getAttribute("ma");
    // 資料種別の取得
    String docKind = (String)session.getAttribute("dk");
    boolean isNG = "ng".equals(docKind);
    // 資料一覧の取得
    List<DocInfo> docList = (List<DocInfo>)session.getAttribute(SS_DOCLIST);

    // The whole page is built in memory so that the exact content length is known before anything
    // is written.
    DataByteOutputStream out = new DataByteOutputStream(12000);
    out.setCharsetName(Glass.CHARSET);

    out.printnwl("<!DOCTYPE html>");
    out.printnwl("<html>");
    out.printnwl("<head>");
    out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset="+ Glass.CHARSET +"'>");
    out.printnwl("<meta http-equiv='Pragma' content='no-cache'>");
    out.printnwl("<meta http-equiv='Cache-Control' content='no-cache'>");
    out.printnwl("<meta http-equiv='Expires' content='Thu, 01 Dec 1994 16:00:00 GMT'>");
    out.printnwl("<meta name='robots' content='noindex,nofollow'>");
    out.printnwl("<meta name='robots' content='noarchive'>");
    out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
    out.printnwl("<script type='text/javascript' src='js/toolkit.js'></script>");
    out.printnwl("<script language='JavaScript'>");
    out.printnwl("function confirmRemove(objCheckbox) {");
    out.printnwl("  if (isSelected(objCheckbox)) {");
    out.printnwl("    return confirm('"+ Label.CONFIRM_REMOVE +"');");
    out.printnwl("  }");
    out.printnwl("  return false;");
    out.printnwl("}");
    out.printnwl("</script>");
    out.printnwl("</head>");
    out.printnwl("<body>");
    out.printnwl("<div class='container'>");
    out.printnwl("<form name='form1' method='POST' action='HistoryPage.class'>");
    out.printnwl("<table>");
    out.printnwl("<tr class='silver'>");
    out.printnwl("<td colspan='3'>");
    // Submits only if at least one Id checkbox is ticked and the user confirms; otherwise the
    // handler returns false and the post is cancelled.
    out.printnwl("<input type='submit' name='button4' value='"+ Label.REMOVE +"' onClick='return confirmRemove(document.form1.Id)'>");
    out.printnwl("<input type='submit' name='button5' value='"+ Label.BACK +"'>");
    out.printnwl("</td>");
    out.printnwl("</tr>");
    out.printnwl("<tr class='orange'>");
    out.print("<th width='20'>");
    out.print("<input type='checkbox' name='allIndex' onClick='syncChecked(this, document.form1.Id)'>");
    out.printnwl("</th>");
    out.printnwl("<th>"+ Label.DOCNAME +"</td>");
    out.printnwl("<th width='100'>"+ Label.PRINT_DATE +"</th>");
    out.printnwl("</tr>");

    boolean hasPrev = false;
    boolean hasNext = false;
    // 前へ・次へボタンの表示有無を判定及びhiddenタグの出力
    if (docList != null && docList.size() > 0) {
      // beginIdの取得
      DocInfo docInfo = docList.get(0);
      long beginId = docInfo.getId();
      hasPrev = userContext.countDocument(macAddress, beginId, ">", isNG) > 0;
      out.printnwl("<input type='hidden' name='"+ FM_BEGIN_ID +"' value='"+ beginId +"'>");
      // endIdの取得
      docInfo = docList.get(docList.size() - 1);
      long endId = docInfo.getId();
      hasNext = userContext.countDocument(macAddress, endId, "<", isNG) > 0;
      out.printnwl("<input type='hidden' name='"+ FM_END_ID +"' value='"+ endId +"'>");
    }

    // Rendering errors are logged and the closing tags are still written, so a partial table is
    // sent rather than no page.
    try {
      // 一覧表示
      int color = 0;
      for (DocInfo docInfo : docList) {
        // Rows alternate even/odd classes from a counter starting at 0.
        out.printnwl("<tr class='"+ (color % 2 == 0 ? "even" : "odd") + "'>");
        color++;
        // チェックボックス
        out.print("<td align='center' width='20'>");
        out.print("<input type='checkbox' name='Id' value='"+ docInfo.getId() +"'>");
        out.printnwl("</td>");
        // 資料名
        out.print("<td>");
        // 印刷可能資料のみリンクを出力
        if (isNG == false) {
          // Non-NG documents get a GET link carrying button0, so service dispatches it to
          // download; ma and dk travel in the query string and refresh the session values.
          out.print(String.format("<a href='HistoryPage.class?ma=%s&dk=%s&%s=1&"+ FM_ID +"=%s'>", escapeHtml(macAddress), escapeHtml(docKind), "button0", docInfo.getId()));
        }
        out.print(escapeHtml(docInfo.getName()));
        if (isNG == false) {
          out.print("</a>");
        }
        out.printnwl("</td>");

        // 日付(yyyymmdd->yyyy/mm/dd)
        String date = docInfo.getDate();
        StringBuilder buf = new StringBuilder();
        buf.append(date.substring(0, 4));
        buf.append("/");
        buf.append(date.substring(4, 6));
        buf.append("/");
        buf.append(date.substring(6, 8));
        date = buf.toString();
        out.printnwl("<td>"+ date +"</td>");
        out.printnwl("</tr>");
      }
      // 前へ・次へボタンの表示
      out.printnwl("<tr>");
      out.printnwl("<td colspan='6' align='right'>");
      // 前へボタン
      if (hasPrev) {
        out.printnwl("<input type='submit' name='button6' value='"+ Label.PREV +"'>");
      }
      // 次へボタン
      if (hasNext) {
        out.printnwl("<input type='submit' name='button7' value='"+ Label.NEXT +"'>");
      }
    } catch (Exception e) {
      Glass.error("ArchiveListPage#printPage:", e);
    }
    out.printnwl("</td>");
    out.printnwl("</tr>");

    out.printnwl("</table>");
    out.printnwl("</form>");
    out.printnwl("</div>");
    out.printnwl("</body>");
    out.printnwl("</html>");
    // The buffer is closed before its size is read, and all response headers are set after the
    // page is complete.
    out.flush();
    out.close();

    response.setContentType("text/html; charset=" + Glass.CHARSET);
    response.setContentLength(out.size());
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache");
    response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
    OutputStream bout = response.getOutputStream();
    // Exactly out.size() bytes are written, matching the declared content length.
    bout.write(out.toByteArray(), 0, out.size());
    bout.flush();
  }
}
