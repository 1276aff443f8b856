/*
 * Shows a paged list of archived documents kept in the session and handles downloading, removing
 * and paging through them. service refreshes the session list from the docList request attribute
 * unless the request carries the first parameter. Every form post and download link produced here
 * sends that parameter, and service then dispatches on whichever button parameter is present.
 * Removal runs while holding the DocIndexer semaphore, deleting stored records, files and index
 * entries, and is refused with a warning page when the semaphore cannot be acquired. Paging moves
 * beginIndex in steps of DISP_COUNT, and printPage renders that slice.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.GlassConfig;
import jp.co.bravabex.glass.ServerInfo;
import jp.co.bravabex.glass.UserContext;
import jp.co.bravabex.glass.index.DocIndexer;
import jp.co.bravabex.glass.index.ScoredDocument;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.glass.servlet.http.HttpSession;
import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.util.Toolkit;

public final class ArchiveListPage extends Page {
    // number of displayed record
    private static final int DISP_COUNT = 50;
    // parameters
    private static final String FM_DOCLIST = "docList";
    /**
     * beginIndex travels as a hidden form field and, after prev, next or remove, as a request
     * attribute that printPage prefers over the parameter.
     */
    private static final String FM_BEGIN_INDEX = "beginIndex";
    // session attribute
    private static final String SS_DOCLIST = ArchiveListPage.class.getCanonicalName() + "#docList";

    protected ArchiveListPage() {
	}

    @Override
	public final void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		request.setCharacterEncoding(Glass.CHARSET);
		HttpSession session = request.getSession(false);
		if (session == null) {
		    timeoutPage.service(request, response);
		    return;
		}

		// Without first, the page was entered from elsewhere: a new list in the docList attribute
		// replaces the session copy, and a missing session list is set to an empty one so
		// printPage can take its size.
		String first = request.getParameter("first");
		if (first == null) {
		    ArrayList<ScoredDocument> docList = (ArrayList<ScoredDocument>) request.getAttribute(FM_DOCLIST);
		    // A request without a new search result (a reload) keeps the list already shown.
		    if (docList != null) {
		        session.setAttribute(SS_DOCLIST, docList);
		    } else if (session.getAttribute(SS_DOCLIST) == null) {
		        session.setAttribute(SS_DOCLIST, new ArrayList<ScoredDocument>());
		    }
		}
		
	
		// The button parameters are tested in this order, so if several arrive only the first
		// match runs.
		if (request.getParameter("button1") != null) {
		    // download
		    download(request, response);
		} else if (request.getParameter("button2") != null) {
		    // remove
		    remove(request, response);
		} else if (request.getParameter("button3") != null) {
		    // back to archive-page
		    back(request, response);
		} else if (request.getParameter("button4") != null) {
		    // previous record
		    prev(request, response);
		} else if (request.getParameter("button5") != null) {
		    // next record
		    next(request, response);
		} else {
		    // print record page
		    this.printPage(request, response);
		}
    }

    /**
     * Streams the PDF named by the selected row's url field as an attachment; an index at or past
     * the list end sends nothing at all.
     */
    @SuppressWarnings("unchecked")
	private void download(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		HttpSession session = request.getSession(false);
		if (session == null) {
		    timeoutPage.service(request, response);
		    return;
		}

		// -1 is the default given to atoi, so a missing or unparsable index just redisplays the
		// list.
		int index = Toolkit.atoi(request.getParameter("index"), -1);
		if (index == -1) {
		    this.printPage(request, response);
		    return;
		}
	
		ArrayList<ScoredDocument> docList = (ArrayList<ScoredDocument>) session.getAttribute(SS_DOCLIST);
		if (docList != null && index < docList.size()) {
		    ScoredDocument sdoc = docList.get(index);
		    File file = new File(sdoc.getField("url"));
		    // A record whose file is gone produces a warning page that leads back to ArchivePage.
		    if (!file.exists()) {
                    log("File not found (" + file.getAbsolutePath() + ")");
                    // jump to the warning-page
                    request.setAttribute("backTo", "ArchivePage.class");
                    request.setAttribute("message", Label.NOFILE_RECORDONLY);
                    warningPage.service(request, response);
                    return;
		    }
		    
		    String docName = sdoc.getField("docName");
		    // The download name always ends in .pdf, e.g. a docName of report is sent as
		    // report.pdf.
		    if (!docName.endsWith(".pdf")) docName = docName + ".pdf";
		    response.setContentType("application/pdf");
		    response.setHeader("Content-Disposition", "attachment;filename=\"" + docName + "\"");
		    response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

		    BufferedInputStream bin = null;
		    BufferedOutputStream bout = null;		    
		    try {
                bin = new BufferedInputStream(new FileInputStream(file));
                bout = new BufferedOutputStream(response.getOutputStream(), 8192);

                byte[] buff = new byte[8192];                
                int length = 0;
                // Copies in 8192-byte chunks until read returns -1; a failure mid-copy is printed,
                // and the finally block still closes both streams.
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

    @SuppressWarnings("unchecked")
	private void remove(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		HttpSession session = request.getSession(false);
		if (session == null) {
		    timeoutPage.service(request, response);
		    return;
		}

		// tryAcquire does not wait: if no permit is available, nothing is removed and the warning
		// page below is shown instead.
		if (DocIndexer.idxSemaphore.tryAcquire()) {
		    try {
	    		ArrayList<ScoredDocument> docList = (ArrayList<ScoredDocument>) session.getAttribute(SS_DOCLIST);
	    		if (docList != null) {
	    		    String index[] = request.getParameterValues("index");
	    		    if (index == null) {
	    			   this.printPage(request, response);
                       return;
	    		    }
	
	    		    GlassConfig config = request.getGlassConfig();
	    		    UserContext userContext = config.getUserContext();
	    		    
	    		    // Indexes are handled last to first. Checkboxes are rendered in ascending
	    		    // order, so with rows 3 and 7 checked, 7 is removed before 3; removing 3 first
	    		    // would shift the old row 7 to position 6 and delete the wrong entry.
	    		    int lastIndex = index.length - 1;
	    		    for (int i = 0; i < index.length; i++) {
	        			int idx = Toolkit.atoi(index[lastIndex - i], -1);
	        			if (idx != -1) {
	                            // The entry leaves the session list before the url and id checks,
	                            // so a record lacking either vanishes from the list while nothing
	                            // else is deleted.
	                            ScoredDocument sdoc = docList.remove(idx);
	
	                            String url = sdoc.getField("url");
	                            String id = sdoc.getField("id");
	                            if (url == null || id == null) continue;
	
	                            try {
	                                // Deletes the stored record first, then the PDF and text
	                                // files, then the index entry. File and index failures are
	                                // only logged, but an exception sends the error page and stops
	                                // the remaining selections.
	                                userContext.deleteDocument(Long.parseLong(id));
	                                
	                                // remove pdf-file
	                                File pdfFile = new File(url);
	                                if (pdfFile.exists()) {
                                    	if (!pdfFile.delete()) {
                                            log("Failed to delete file (" + pdfFile.getPath() + ")");
                                    		    }
	                                }
	
	                                // remove text-file
	                                File txtFile = new File(url.replaceAll("\\.pdf$", ".txt"));
	                                if (txtFile.exists()) {
                                    	if (!txtFile.delete()) {
                                            log("Failed to delete file (" + txtFile.getPath() + ")");
                                    		}
	                                }
	    
	                                // remove index
	                                String macAddress = sdoc.getField("macAddress");			    
	                                // The index directory is chosen by the record's macAddress
	                                // field.
	                                File indexDir = ServerInfo.getIndexDirectory(macAddress);
	                                if (!DocIndexer.remove(indexDir, id)) {
                                    	    log("Index not removed (" + id + ")");
	                                }
	                            } catch (Exception e) {
	                                Glass.error("ArchiveListPage#remove: url (" + url + ")", e);
	                                // jump to the error page
	                                request.setAttribute("errorBackto", "ArchivePage.class");
	                                errorPage.service(request, response);
	                                return;
	                            }
	        			   }
	    		    	   }
	    		   }
	
	    		// return to the first page
	    		request.setAttribute(FM_BEGIN_INDEX, Integer.toString(0));
	    		printPage(request, response);
			} finally {
        	   // Released in finally, so the early returns and any exception above still free the
        	   // permit.
        	   DocIndexer.idxSemaphore.release();
		    }
		    return;
		}
	
		// jump to the warning-page
		request.setAttribute("backTo", "ArchivePage.class");
		request.setAttribute("message", Label.CANCEL_REMOVE);
		warningPage.service(request, response);
    }

    private void back(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		archivePage.service(request, response);
    }

    /**
     * Steps back one page and clamps at zero, e.g. beginIndex 30 gives 30 - 50 = -20, which
     * becomes 0.
     */
    private void prev(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String strBeginIndex = request.getParameter(FM_BEGIN_INDEX);
		int index = Toolkit.atoi(strBeginIndex, 0);
		// previous N record
		index -= DISP_COUNT;
		if (index < 0) index = 0;
		
		request.setAttribute(FM_BEGIN_INDEX, Integer.toString(index));
		this.printPage(request, response);
    }

    /**
     * No upper bound is applied here; printPage's loop stops at the list size, and the Next button
     * is shown only when more rows exist.
     */
    private void next(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String strBeginIndex = request.getParameter(FM_BEGIN_INDEX);
		int index = Toolkit.atoi(strBeginIndex, 0);
		// next N record
		index += DISP_COUNT;
	
		request.setAttribute(FM_BEGIN_INDEX, Integer.toString(index));
		this.printPage(request, response);
    }

    @SuppressWarnings("unchecked")
	private void printPage(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
	
		ArrayList<ScoredDocument> docList = (ArrayList<ScoredDocument>) session.getAttribute(SS_DOCLIST);
		int docCount = docList.size();
	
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
		out.printnwl("function confirmRemove(objCheckbox) {");
		out.printnwl("  if (isSelected(objCheckbox)) {");
		out.printnwl("    return confirm('" + Label.CONFIRM_REMOVE + "');");
		out.printnwl("  }");
		out.printnwl("  return false;");
		out.printnwl("}");
		out.printnwl("</script>");
		
		out.printnwl("</head>");

		out.printnwl("<body>");
		
		out.printnwl("<div class='container'>");
		
		out.printnwl("<form name='form1' method='POST' action='ArchiveListPage.class'>");
		// This hidden field makes every post from the form skip service's list refresh; any value
		// works because only its presence is tested.
		out.printnwl("<input type='hidden' name='first' value='false'>");
		out.printnwl("<table>");
		
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td colspan='6'>");
		out.printnwl("<input type='submit' name='button2' value='" + Label.REMOVE + "' onClick='return confirmRemove(document.form1.index)'>");
		out.printnwl("<input type='submit' name='button3' value='" + Label.BACK + "'>");
		out.printnwl("</td>");			
		out.printnwl("</tr>");
		
		out.printnwl("<tr class='orange'>");
		out.print("<th width='20'>");
		out.print("<input type='checkbox' name='allIndex' onClick='syncChecked(this, document.form1.index)'>");
		out.printnwl("</th>");
		out.printnwl("<th>" + Label.DOCNAME + "</td>");
		out.printnwl("<th>印刷者</th>");
		out.printnwl("<th width='100'>" + Label.PRINT_DATE + "</th>");
		out.printnwl("<th width='100'>" + Label.SCORE + "</th>");
		out.printnwl("</tr>");

		// The attribute set by prev, next or remove takes precedence over the posted hidden field.
		String strBeginIndex = (String)request.getAttribute(FM_BEGIN_INDEX);
		if (strBeginIndex == null) strBeginIndex = request.getParameter(FM_BEGIN_INDEX);
		int beginIndex = Toolkit.atoi(strBeginIndex, 0);
	
		try {
		    DecimalFormat df = new DecimalFormat("0.00");
		    
		    out.printnwl("<input type='hidden' name='beginIndex' value='" + beginIndex + "'>");
	
		    int color = 0;
		    // Shows rows beginIndex through beginIndex + 49, e.g. 50 to 99 for beginIndex 50,
		    // stopping early at the list end.
		    for (int i = beginIndex; i < docList.size() && i < beginIndex + DISP_COUNT; i++) {
    			ScoredDocument sdoc = docList.get(i);
    			
    			// color counts rows shown on this page, not list positions, so the first row of
    			// every page gets the even class.
    			out.printnwl("<tr class='" + ((color % 2 == 0) ? "even" : "odd") + "'>");
    			color++;
    			
    			out.print("<td align='center' width='20'>");
    			// The checkbox value is the absolute list position, which remove uses directly as
    			// a list index.
    			out.print("<input type='checkbox' name='index' value='" + i + "'>");
    			out.printnwl("</td>");
    
    			out.print("<td>");
    			// The link sends first=1 so the download request keeps the session list, and
    			// button1 routes it to download.
    			out.print(String.format("<a href='ArchiveListPage.class?%s=1&%s=1&%s=%d'>%s</a>", "button1", "first", "index", i, escapeHtml(sdoc.getField("docName"))));
    			out.printnwl("</td>");
    			out.printnwl("<td>" + escapeHtml(sdoc.getField("macAddress")) + "</td>");
    			
    			// The date field's first eight characters are split 4/2/2 with slashes, e.g.
    			// abcdefgh becomes abcd/ef/gh. A shorter value throws, and the catch then skips
    			// the remaining rows and the paging buttons.
    			String date = sdoc.getField("date");
    			StringBuilder buf = new StringBuilder();
    			buf.append(date.substring(0, 4));
    			buf.append("/");
    			buf.append(date.substring(4, 6));
    			buf.append("/");
    			buf.append(date.substring(6, 8));
    			date = buf.toString();
    			out.printnwl("<td>" + date + "</td>");
    			
    			// Scores are shown with two decimals, e.g. 0.456 becomes 0.46.
    			out.printnwl("<td>" + df.format(sdoc.getScore()) + "</td>");
    			out.printnwl("</tr>");
		    }
	
		    // make tail of the table (paging-function)
		    out.printnwl("<tr>");
		    out.printnwl("<td colspan='6' align='right'>");
		    // Prev appears only beyond the first page, and Next only when rows remain after this
		    // slice; e.g. 120 documents at beginIndex 100 show Prev but not Next.
		    if (docCount != 0 && beginIndex > 0) {
                out.printnwl("<input type='submit' name='button4' value='" + Label.PREV + "'>");
		    }
		    if (docCount > beginIndex + DISP_COUNT) {
                out.printnwl("<input type='submit' name='button5' value='" + Label.NEXT + "'>");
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
		
		out.flush();
		out.close();

		// prepare response
		response.setContentType("text/html; charset=" + Glass.CHARSET);
		// The length is taken from the finished buffer, so the header matches the bytes written
		// below.
		response.setContentLength(out.size());
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		BufferedOutputStream bout = response.getOutputStream();
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
    }
    
}
