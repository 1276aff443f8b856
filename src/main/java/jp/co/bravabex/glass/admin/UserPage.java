/*
 * Serves the administrator's user list. service first requires an existing session whose login
 * entry holds an admin UserInfo; otherwise it hands the request to timeoutPage. It then acts on
 * whichever submit button was posted: edit hands off to another page, remove deletes users, and
 * search and sort buttons store their choice in the session. Except for edit, every branch ends in
 * printPage. printPage reads the stored filters and sort flags back from the session, asks
 * UserContext for the matching users and renders them as an HTML table. The page is built in
 * memory and then written with no-cache headers.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.GlassConfig;
import jp.co.bravabex.glass.UserContext;
import jp.co.bravabex.glass.UserInfo;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.glass.servlet.http.HttpSession;
import jp.co.bravabex.io.DataByteOutputStream;

public final class UserPage extends Page {
	/**
	 * Request parameter carrying the MAC address search text typed into the table header.
	 */
	private static final String FM_F_MACADDRESS = "fMACAddress";
	private static final String FM_F_NAME = "fName";
	/**
	 * Session key for the last MAC address filter; written by service when the MAC search button
	 * is posted and read by printPage on every render, so the filter persists across requests.
	 */
	private static final String SS_MACADDRESS = "jp.co.bravabex.glass.admin.UserPage#macAddress";

	protected UserPage() {
	}

	/**
	 * Requires a session created at login. getSession(false) never creates one, so a missing
	 * session means the user never logged in or it expired.
	 */
	@Override
	public final void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		req.setCharacterEncoding(Glass.CHARSET);
		HttpSession session = req.getSession(false);			
		if (session == null) {
			timeoutPage.service(req, res);
	        return;
		}
		// The same key WebManager writes after a successful login; a non-admin or absent entry
		// falls through to the timeout page below.
		UserInfo loginUserInfo = (UserInfo) session.getAttribute("jp.co.bravabex.glass.tool.Page#loginUser");		
		if (loginUserInfo != null && loginUserInfo.isAdmin()) {			
			try {
				// Each button is a named submit input, so normally only one is present; they are
				// tested in order and the first match wins. Edit returns at once because editUser
				// renders its own response, while the other branches fall through so the list is
				// redrawn with the change.
				if (req.getParameter("button0") != null) {  // 編集
					editUser(req, res, false);
					return;
				} else if (req.getParameter("button1") != null) {  // 削除
					removeUser(req, res);
				} else if (req.getParameter("button2") != null) {  // MACアドレス検索
					// printPage treats a missing or null stored value as an empty filter.
					session.setAttribute(SS_MACADDRESS, req.getParameter(FM_F_MACADDRESS));
				} else if (req.getParameter("button3") != null) {  // 利用者名検索
					session.setAttribute("userName", req.getParameter("userName"));
				} else if (req.getParameter("button4") != null) {  // 印刷実行回数 並び順
					// Buttons 4 to 7 only set a sort direction flag in the session; printPage
					// passes both flags to UserContext.getUsers, which does the ordering.
					session.setAttribute("isPrintCountAsc", false);
				} else if (req.getParameter("button5") != null) {  // 印刷実行回数 並び順
					session.setAttribute("isPrintCountAsc", true);
				} else if (req.getParameter("button6") != null) {  // 印刷ＮＧ回数 並び順
					session.setAttribute("isNgCountAsc", false);
				} else if (req.getParameter("button7") != null) {  // 印刷ＮＧ回数 並び順
					session.setAttribute("isNgCountAsc", true);
				}
				printPage(req, res);
				return;
			} catch (ParserConfigurationException e) {
				throw new ServletException(e);
			} catch (TransformerException e) {
				throw new ServletException(e);
			}
		}
        // Reached when there is no login entry or it is not an administrator.
        timeoutPage.service(req, res);
	}
	
	/**
	 * With no macAddress value, meaning nothing was selected, the list is simply redrawn.
	 * Otherwise the whole request goes to userDetailPage, which receives all macAddress values as
	 * posted.
	 */
	private void editUser(HttpServletRequest req, HttpServletResponse res, boolean isAdmin) throws IOException, ServletException {
		String macAddress = req.getParameter("macAddress");
		if (macAddress == null) {
			printPage(req, res);
		} else {
			userDetailPage.service(req, res);
		}		
	}
	
	/**
	 * Removes every checked user, taking each macAddress value from the row checkboxes. Addresses
	 * that UserContext no longer knows are skipped, and with no values posted nothing is removed.
	 */
	private void removeUser(HttpServletRequest req, HttpServletResponse res) throws IOException, ParserConfigurationException, ServletException, TransformerException {
		HttpSession session = req.getSession(false);			
		if (session == null) {
			timeoutPage.service(req, res);
	        return;
		}
		GlassConfig config = req.getGlassConfig();
		UserContext userContext = config.getUserContext();
		String[] macAddresses = req.getParameterValues("macAddress");
		if (macAddresses != null) {
			for (int i = 0; i < macAddresses.length; i++) {
				UserInfo userInfo = userContext.getUser(macAddresses[i]);
				if (userInfo != null) {
					userContext.removeUser(userInfo);
				}
			}
		}
        // Runs once after the loop, so several removals are written together; it runs even when
        // nothing was removed. The list is then redrawn without the deleted rows.
        userContext.store();
		printPage(req, res);
	}

	// HTML 出力用のエスケープ
	private static String escape(String s) {
		// Null is returned unchanged. Both quote kinds are escaped because the generated markup
		// puts values inside single-quoted attributes; for example "O'Neil <x>" becomes
		// "O&#39;Neil &lt;x&gt;".
		if (s == null) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// JavaScript 文字列リテラル用のエスケープ
	private static String escapeJs(String s) {
		if (s == null) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if ((c < 0x80 && Character.isLetterOrDigit(c)) || c == ':' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
    /**
     * Filter text defaults to "" and both sort flags default to false when the session has no
     * value yet, as on the first visit after login.
     */
    private void printPage(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		HttpSession session = req.getSession(false);			
		if (session == null) {
			timeoutPage.service(req, res);
	        return;
		}
		
        String macAddress = (String) session.getAttribute(SS_MACADDRESS);
        if (macAddress == null) {
        	macAddress = "";
        }
        String userName = (String) session.getAttribute("userName");
        if (userName == null) {
        	userName = "";
        }
        boolean isPrintCountAsc = false;
        Object obj = session.getAttribute("isPrintCountAsc");
        if (obj != null) {
        	// service stores Boolean values under these keys, which is what this cast expects.
        	isPrintCountAsc = (Boolean) obj;
        }
        boolean isNgCountAsc = false;
        obj = session.getAttribute("isNgCountAsc");
        if (obj != null) {
        	isNgCountAsc = (Boolean) obj;
        }
        
		GlassConfig config = req.getGlassConfig();
        UserContext userContext = config.getUserContext();
        
        // The whole page is built in this buffer before anything is sent, so the exact byte count
        // is known for Content-Length.
        DataByteOutputStream out = new DataByteOutputStream(12800);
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
        // Clicking a MAC address link calls setChecked with false on the row checkboxes, adds a
        // hidden macAddress input holding that row's address and clicks the edit button. editUser
        // then receives that address as the selection.
        out.printnwl("function edit(macAddress) {");
        out.printnwl("  setChecked(document.form1.macAddress, false);");
        out.printnwl("  o=document.createElement('input');");
        out.printnwl("  o.setAttribute('type', 'hidden');");
        out.printnwl("  o.name ='macAddress';");
        out.printnwl("  o.checked ='true';");
        out.printnwl("  o.value=macAddress;");
        out.printnwl("  document.form1.appendChild(o);");
        out.printnwl("  document.form1.button0.click();");
        out.printnwl("}");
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
        out.printnwl("<form name='form1' method='POST' action='UserPage.class'>");
        out.printnwl("<table>"); 
        out.printnwl("<tr class='silver'>");
        out.printnwl("<td colspan='8'>");
        // Returning the result of isSelected from onClick lets the browser submit only when it
        // returns true; the remove button adds a confirm dialog on top.
        out.printnwl("<input type='submit' name='button0' value='" + Label.EDIT + "' onClick='return isSelected(document.form1." + "macAddress" + ")'>");
        out.printnwl("<input type='submit' name='button1' value='" + Label.REMOVE + "' onClick='return confirmRemove(document.form1." + "macAddress" + ")'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
		out.printnwl("<tr class='orange'>");
	    // Header checkbox that passes its state to every row checkbox through syncChecked.
	    out.printnwl("<th width='1%'><input type='checkbox' name='allClients' onClick='syncChecked(this, document.form1.macAddress)'></th>");
	    out.printnwl("<th width='1%'>No.</th>");
	    // The current filter is echoed back into the input, escaped for the attribute.
	    out.printnwl("<th width='47%'>" + Label.MAC_ADDRESS + "&nbsp;&nbsp;<input type='text' name='" + FM_F_MACADDRESS + "' size='16' value='" + escape(macAddress) + "'>");    
        out.printnwl("<button type='submit' class='img' name='button2'>");
    	out.printnwl("<img class='icon' src='images/search.png'>");
        out.printnwl("</button>");
	    out.printnwl("</th>");
	    out.printnwl("<th width='47%'>" + Label.NAME + "&nbsp;&nbsp;<input type='text' name='userName' size='16' value='" + escape(userName) + "'>");    
        out.printnwl("<button type='submit' class='img' name='button3'>");
    	out.printnwl("<img class='icon' src='images/search.png'>");
        out.printnwl("</button>");
	    out.printnwl("</th>");
	    out.printnwl("<th width='1%'>" + Label.ARCHIVE + "</th>"); // 文書の保存
	    out.printnwl("<th width='1%'>" + Label.USER_LEVEL + "</th>"); // 利用者レベル
	    out.printnwl("<th width='1%'>" + Label.PRINT_COUNT);
        out.printnwl("<button type='submit' class='img' name='button4'>");
    	out.printnwl("<img src='images/arrow_up.gif'>");
        out.printnwl("</button>");
        out.printnwl("<button type='submit' class='img' name='button5'>");
    	out.printnwl("<img src='images/arrow_down.gif'>");
        out.printnwl("</button>");
	    out.printnwl("</th>"); // 印刷回数(OK)
	    out.printnwl("<th width='1%'>" + Label.NG_COUNT);
        out.printnwl("<button type='submit' class='img' name='button6'>");
    	out.printnwl("<img src='images/arrow_up.gif'>");
        out.printnwl("</button>");
        out.printnwl("<button type='submit' class='img' name='button7'>");
    	out.printnwl("<img src='images/arrow_down.gif'>");
        out.printnwl("</button>");
	    out.printnwl("</th>"); // 印刷回数(NG)
		out.printnwl("</tr>");
	    // Filtering and ordering both happen inside UserContext; this page only renders the list
	    // in the order returned.
	    List<UserInfo> userInfoList = userContext.getUsers(macAddress, userName, isPrintCountAsc, isNgCountAsc);
		int counter = 0;
	    for (UserInfo userInfo : userInfoList) {
	        // counter is incremented when the row number is printed further down, so the first row
	        // tests 0, gets class 'even' and shows No. 1.
	        if (counter % 2 == 0) {
	        	out.printnwl("<tr class='even'>");
	        } else {
	        	out.printnwl("<tr class='odd'>");
	        }       
	        String macAddr = userInfo.getMACAddress();
	        out.print("<td width='20' align='center'>");
	        out.print("<input type='checkbox' name='macAddress' value='" + escape(macAddr) + "'>");
	        out.printnwl("</td>");
	        out.print("<td align='center'>");
	        out.print(Integer.toString(++counter));
	        out.printnwl("</td>");
		        out.print("<td>");
		        // escapeJs makes the address safe inside the double-quoted JS string; its output
		        // contains none of the characters that escape replaces, so the outer escape leaves
		        // it as it is.
		        out.print(String.format("<a href='javascript:void(0)' onClick='edit(\"%s\")'>%s</a>", escape(escapeJs(macAddr)), escape(macAddr)));
		        out.printnwl("</td>");
		        out.print("<td>");
		        out.print(escape(userInfo.getName()));
		        out.printnwl("</td>");
		        out.print("<td align='center'>");
		        if (userInfo.isArchive()) {
		        	out.print("<img src='images/on.gif'>");
		        } else {
		        	out.print("<img src='images/off.gif'>");
		        }
		        out.printnwl("</td>");
		        out.print("<td align='center'>");
		        out.print(Integer.toString(userInfo.getLevel()));  // レベル
		        out.printnwl("</td>");
		        // 印刷回数
		        out.print("<td align='center'>");
		        int printCount = userInfo.getPrintCount();
		        // A count links to HistoryPage only when it is non-zero; dk=ok here and dk=ng
		        // below choose which history is shown for the address in ma.
		        if (printCount != 0) {
			        out.print(String.format("<a href='HistoryPage.class?ma=%s&dk=ok'>", escape(macAddr)));
		        }
		        out.print(Integer.toString(printCount));
		        if (printCount != 0) {
		        	out.print("</a>");
		        }
		        out.printnwl("</td>");
		        // 印刷回数(NG)
		        out.print("<td align='center'>");
		        int ngCount = userInfo.getNGCount();
		        if (ngCount != 0) {
			        out.print(String.format("<a href='HistoryPage.class?ma=%s&dk=ng'>", escape(macAddr)));
		        }
		        out.print(Integer.toString(ngCount));
		        if (ngCount != 0) {
		        	out.print("</a>");
		        }
		        out.printnwl("</td>");
	        out.printnwl("</tr>");
	    }
		out.printnwl("</table>");
        out.printnwl("</form>");		
		out.printnwl("</div>"); 
	    out.printnwl("</body>");
	    out.printnwl("</html>");
	    out.flush();
	    out.close();

	    res.setContentType("text/html; charset=" + Glass.CHARSET);
	    // The length comes from the completed buffer, which is why headers can be set before the
	    // single write below.
	    res.setContentLength(out.size());
	    res.setHeader("Pragma", "no-cache");
	    res.setHeader("Cache-Control", "no-cache");
	    res.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
	    BufferedOutputStream bout = res.getOutputStream();
	    bout.write(out.toByteArray(), 0, out.size());
	    bout.flush();
    }   
}
