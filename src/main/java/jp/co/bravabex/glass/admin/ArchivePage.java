/*
 * Serves the archive search screen to logged-in users and runs the searches it submits. service
 * checks that the session holds the login user, then either renders the blank search form
 * (printPage) or, when button0 is present, runs select. select builds a Lucene query from the
 * year, month, day, document-name and body fields. It searches the index of one MAC address, or of
 * every address the user context lists when the field is "*", while holding
 * DocIndexer.idxSemaphore. It then hands up to MAX_FETCH_COUNT hits to archiveListPage as request
 * attributes. The FM_ constants name both the form fields printPage writes and the parameters
 * select reads.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.GlassConfig;
import jp.co.bravabex.glass.ServerInfo;
import jp.co.bravabex.glass.UserContext;
import jp.co.bravabex.glass.UserInfo;
import jp.co.bravabex.glass.index.DocIndexer;
import jp.co.bravabex.glass.index.ScoredDocument;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.glass.servlet.http.HttpSession;
import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.util.Toolkit;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

public final class ArchivePage extends Page
{
	/**
	 * Cap on the total number of hits across all searched indexes, not per index; select subtracts
	 * each index's hit count from it.
	 */
	private static final int	MAX_FETCH_COUNT		= 200;
	private static final String	FM_S_MACADDRESS		= "sMACAddress";
	private static final String	FM_S_YEAR			= "sYear";
	private static final String	FM_S_MONTH			= "sMonth";
	private static final String	FM_S_DATE			= "sDate";
	private static final String	FM_S_DOCNAME		= "sDocName";
	private static final String	FM_S_BODY			= "sBody";
	/**
	 * Request attribute names passed to archiveListPage; select always sets the begin index to 0.
	 */
	private static final String	FM_BEGIN_INDEX		= "beginIndex";
	private static final String	FM_DOCLIST			= "docList";

	protected ArchivePage()
	{
		super();
	}

	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException
	{
		request.setCharacterEncoding(Glass.CHARSET);
		HttpSession session = request.getSession(false);
		if( session == null )
		{
			timeoutPage.service(request, response);
			return;
		}
		// The login user is stored under this session key; a session without it gets the same
		// timeout page as a missing session.
		UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.glass.tool.Page#loginUser");
		if( loginUserInfo == null )
		{
			timeoutPage.service(request, response);
			return;
		}

		// Only the search submit button is named button0, so its presence marks a search
		// submission rather than a plain request for the form.
		if( request.getParameter("button0") != null )
			select(request, response);
		else
			printPage(request, response);
	}

	private void select(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException
	{
		try
		{
			HttpSession session = request.getSession(false);
			if( session == null )
			{
				timeoutPage.service(request, response);
				return;
			}

			GlassConfig config = request.getGlassConfig();
			String macAddress = request.getParameter(FM_S_MACADDRESS);
			List<String> macAddrList = new ArrayList<String>();
			// "*" (surrounding whitespace ignored) expands to every MAC address from the user
			// context; any other value is searched as a single, untrimmed address.
			if( macAddress.trim().equals("*") )
			{
				UserContext userContext = config.getUserContext();
				macAddrList = userContext.listMACAddress();
			}
			else
			{
				macAddrList.add(macAddress);
			}

			String y = request.getParameter(FM_S_YEAR);
			y = DocIndexer.cleanseQuery(y);
			// Only digits and the wildcards * and ? survive, so the remaining length decides how
			// the year is filled out to four characters.
			y = y.replaceAll("[^0-9*?]", "");
			String date;
			// Short years are prefixed to make four characters: "7" becomes "2007", "13" and "013"
			// both become "2013", and an empty year becomes "2???", matching any year starting
			// with 2.
			switch( y.length() )
			{
			case 0:
				date = "2???";
				break;
			case 1:
				date = "200" + y;
				break;
			case 2:
				date = "20" + y;
				break;
			case 3:
				date = "2" + y;
				break;
			default:
				// Four or more characters are kept only when Toolkit.atoi with fallback -1 gives
				// something other than -1; otherwise the year falls back to "2???".
				date = (Toolkit.atoi(y, -1) != -1 ? y : "2???");
				break;
			}
			String mm = request.getParameter(FM_S_MONTH);
			mm = mm.trim();
			// An empty month or day becomes "??". For example, year "13", month "05" and an empty
			// day give the date term "201305??". The form's two-digit option values keep the
			// pattern aligned.
			date += (mm.length() == 0 ? "??" : mm);
			String dd = request.getParameter(FM_S_DATE);
			dd = dd.trim();
			date += (dd.length() == 0 ? "??" : dd);

			String docName = request.getParameter(FM_S_DOCNAME);
			docName = DocIndexer.cleanseQuery(docName);
			String body = request.getParameter(FM_S_BODY);
			body = DocIndexer.cleanseQuery(body);

			CJKAnalyzer analyzer = new CJKAnalyzer(Glass.LUCENE_VERSION);
			BooleanQuery query = new BooleanQuery();
			StringBuilder buf = new StringBuilder(256);
			// Terms without a field prefix default to the body field and are analysed with
			// CJKAnalyzer; every clause added to the query is MUST, so all must match.
			QueryParser queryParser = new QueryParser(Glass.LUCENE_VERSION, "body", analyzer);
			query.add(queryParser.parse("date:" + date), BooleanClause.Occur.MUST);
			if( docName.length() != 0 )
			{
				// Each space-separated word becomes its own quoted phrase, and the phrases are
				// ANDed, so "a b" yields docName:"a" AND docName:"b". buf is cleared afterwards so
				// it starts empty for the body clause and for the per-index log lines.
				String[] tokens = docName.split(" ");
				for( int i = 0; i < tokens.length; i++ )
				{
					if( i != 0 )
						buf.append(" AND ");
					buf.append("docName:\"").append(tokens[i]).append("\"");
				}
				docName = buf.toString();
				buf.delete(0, buf.length());
				query.add(queryParser.parse(docName), BooleanClause.Occur.MUST);
			}
			if( body.length() != 0 )
			{
				String[] tokens = body.split(" ");
				for( int i = 0; i < tokens.length; i++ )
				{
					if( i != 0 )
						buf.append(" AND ");
					buf.append("body:\"").append(tokens[i]).append("\"");
				}
				body = buf.toString();
				buf.delete(0, buf.length());
				query.add(queryParser.parse(body), BooleanClause.Occur.MUST);
			}
			// From here on docName and body hold the built query strings, not the raw input.
			log("Select archived document (date:" + date + " docName:" + docName + " body:" + body + ")");

			ArrayList<ScoredDocument> docList = new ArrayList<ScoredDocument>();
			int fetchCount = MAX_FETCH_COUNT;
			// tryAcquire does not wait. If the semaphore is already held, no search runs and a
			// cancel warning is shown instead; its button returns to this page.
			if( DocIndexer.idxSemaphore.tryAcquire() )
			{
				try
				{
					// Indexes are searched in list order, and each search asks only for the hits
					// still allowed. For example, 150 hits from the first address leave 50 for the
					// next. Reaching the cap breaks out, so later addresses are not searched.
					for( String macAddr:macAddrList )
					{
						// buf gathers one log line per address, ending in "done", "limited", "not
						// found index" or "error"; the finally block writes and clears it.
						buf.append(macAddr);
						buf.append(" ...");
						IndexSearcher searcher = null;
						try
						{
							File indexDir = ServerInfo.getIndexDirectory(macAddr);
							searcher = new IndexSearcher(FSDirectory.open(indexDir));
							TopDocs topDocs = searcher.search(query, fetchCount);
							ScoreDoc[] hits = topDocs.scoreDocs;
							for( ScoreDoc hit:hits )
							{
								ScoredDocument doc = new ScoredDocument(searcher.doc(hit.doc), hit.score);
								docList.add(doc);
							}
							fetchCount -= hits.length;
							if( fetchCount <= 0 )
							{
								buf.append("limited");
								break;
							}
							buf.append("done");
						}
						catch( IndexNotFoundException e )
						{
							// An address without an index is only noted in the log, and the loop
							// goes on to the next address.
							buf.append("not found index");
						}
						catch( Exception e )
						{
							// Any other failure is rethrown after logging and abandons the whole
							// search. The outer catch then shows errorPage, and the enclosing
							// finally still releases the semaphore.
							buf.append("error");
							throw e;
						}
						finally
						{
							log(buf.toString());
							buf.delete(0, buf.length());
							if( searcher != null )
							{
								try
								{
									// The searcher is closed on every iteration, including after
									// the cap break or a rethrow; an IOException on close is
									// ignored.
									searcher.close();
								}
								catch( IOException e )
								{
								}
							}
						}
					}
					// Reached only after every address has been searched or the cap was hit; the
					// hits are in address order, then score order within each index.
					request.setAttribute(FM_BEGIN_INDEX, Integer.toString(0));
					request.setAttribute(FM_DOCLIST, docList);
					archiveListPage.service(request, response);
				}
				finally
				{
					// This release pairs with the successful tryAcquire; the else branch never
					// acquired the semaphore and so does not release it.
					DocIndexer.idxSemaphore.release();
				}
			}
			else
			{
				request.setAttribute("backTo", "ArchivePage.class");
				request.setAttribute("message", Label.CANCEL_SEARCH);
				warningPage.service(request, response);
			}
		}
		catch( Exception e )
		{
			// Any failure in select, including a query that QueryParser cannot parse, is logged
			// and shown through errorPage.
			Glass.error("ArchivePage#select:", e);
			errorPage.service(request, response);
		}
	}

	private void printPage(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException
	{
		HttpSession session = request.getSession(false);
		if( session == null )
		{
			timeoutPage.service(request, response);
			return;
		}

		// The search button is rendered disabled while DocIndexer.isRunning() reports true.
		boolean isRunning = DocIndexer.isRunning();
		// The whole page goes into an in-memory buffer first, so its byte size is known for
		// Content-Length before anything is written to the response.
		DataByteOutputStream out = new DataByteOutputStream(0x3200);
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
		// Client-side check that blocks submission when the MAC address field is blank.
		out.printnwl("function checkAccount(account){");
		out.printnwl("  if (trim(account).length == 0) {");
		out.printnwl("    alert('" + Label.INVALID_MACADDRESS + "');");
		out.printnwl("    return false;");
		out.printnwl("  }");
		out.printnwl("  return true;");
		out.printnwl("}");
		out.printnwl("</script>");
		out.printnwl("</head>");
		out.printnwl("<body onLoad='setArchive()'>");
		out.printnwl("<div class='container'>");
		out.printnwl("<form name='form2' method='POST' action='ArchivePage.class'>");
		out.printnwl("<table>");
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td colspan='2'>");
		out.printnwl(String
				.format(
						"<input type='submit' name='%s' value='%s' %s onClick='return checkAccount(%s.value)'>",
						"button0", Label.SEARCH, (isRunning ? " disabled" : ""), FM_S_MACADDRESS));
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr><td colspan='2'></td></tr>");
		out.printnwl("<tr>");
		out.printnwl("<td width='150'>");
		out.print("<img class='icon' src='images/macaddr.gif'>");
		out.printnwl(Label.MAC_ADDRESS);
		out.printnwl("</td>");
		out.printnwl("<td>");
		// Defaults to "*", which select expands to every listed MAC address.
		out.printnwl("<input type='text' name='" + FM_S_MACADDRESS + "' value='*'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td width='150'>");
		out.print("<img class='icon' src='images/calendar.gif'>");
		out.printnwl(Label.PRINT_DATE);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.printnwl("<input type='text' size='5' maxLength='4' name='" + FM_S_YEAR + "' value=''>");
		out.printnwl("/");
		out.printnwl("<select name='" + FM_S_MONTH + "'>");
		out.printnwl("<option value=''></option>");
		// Month and day values are zero-padded to two digits (5 becomes "05"), so the date term
		// select builds keeps its year-month-day positions.
		for( int i = 1; i <= 12; i++ )
			out.printnwl("<option value='" + (i < 10 ? "0" : "") + i + "'>" + i + "</option>");
		out.printnwl("</select>");
		out.printnwl("/");
		out.printnwl("<select name='" + FM_S_DATE + "'>");
		out.printnwl("<option value=''></option>");
		for( int i = 1; i <= 31; i++ )
			out.printnwl("<option value='" + (i < 10 ? "0" : "") + i + "'>" + i + "</option>");
		out.printnwl("</select>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td width='150'>");
		out.print("<img class='icon' src='images/subject.gif'>");
		out.printnwl(Label.DOCNAME);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.printnwl("<input type='text' size='42' maxLength='40' name='" + FM_S_DOCNAME + "' value=''>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td width='150'>");
		out.print("<img class='icon' src='images/space.gif'>");
		out.printnwl(Label.BODY);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.printnwl("<input type='text' size='42' maxLength='40' name='" + FM_S_BODY + "' value=''>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td colspan='2'>");
		out.printnwl("<img class='icon' src='images/comment.gif'><font class='tips'>" + Label.SELECT_TIPS1 + "</font><br>");
		out.printnwl("<img class='icon' src='images/comment.gif'><font class='tips'>" + Label.SELECT_TIPS2 + "</font><br>");
		out.printnwl("<img class='icon' src='images/comment.gif'><font class='tips'>" + Label.SELECT_TIPS3 + "</font><br>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("</form>");
		out.printnwl("</div>");
		out.printnwl("</body>");
		out.printnwl("</html>");

		out.flush();
		out.close();

		// Headers are set after the buffer is closed, so out.size() is the final byte count.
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
