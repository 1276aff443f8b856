/*
 * Sends a fixed HTML page containing only an empty footer div on a white background, styled by the
 * shared stylesheet and encoded in Glass.CHARSET. The request is not read. The page is built in an
 * in-memory buffer and sent with an exact Content-Length; unlike the error and archive pages, it
 * sets no no-cache headers.
 */
package jp.co.bravabex.glass.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.servlet.ServletException;
import jp.co.bravabex.glass.servlet.http.HttpServletRequest;
import jp.co.bravabex.glass.servlet.http.HttpServletResponse;
import jp.co.bravabex.io.DataByteOutputStream;

public final class FooterPage extends Page
{
	protected FooterPage()
	{
		super();
	}

	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException
	{
		// The initial buffer capacity is only a starting size; the length sent comes from
		// out.size() after close.
		DataByteOutputStream out = new DataByteOutputStream(0x230);
		out.setCharsetName(Glass.CHARSET);
	
		out.printnwl("<!DOCTYPE html>");
		out.printnwl("<html>");
		out.printnwl("<head>");
		out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset=" + Glass.CHARSET + "'>");
		out.printnwl("<meta name='robots' content='noindex,nofollow'>");
		out.printnwl("<meta name='robots' content='noarchive'>");
		out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
		out.printnwl("</head>");
		out.printnwl("<body style='background-color:white;'>");
		out.printnwl("<div id='footer'>&nbsp;</div>");
		out.printnwl("</body>");
		out.printnwl("</html>");
	
		out.flush();
		out.close();
	
		// Content-Length is taken from the closed buffer, so it matches the bytes written to the
		// response below.
		response.setContentType("text/html; charset=" + Glass.CHARSET);
		response.setContentLength(out.size());
		BufferedOutputStream bout = response.getOutputStream();
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}
}
