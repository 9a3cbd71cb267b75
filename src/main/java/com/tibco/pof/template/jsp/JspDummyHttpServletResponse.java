/*
 * Stands in for an HTTP servlet response when a template's output has to go to a plain stream:
 * JspTemplate.print(OutputStream) wraps one in an HttpResponseInterceptor together with the
 * caller's stream. Only getOutputStream, getContentType and setCharacterEncoding work. Every
 * header, status, buffer, locale, writer and URL-encoding method throws a RuntimeException naming
 * itself, so code that uses the response for anything beyond body bytes fails at once instead of
 * being silently ignored.
 */
package com.tibco.pof.template.jsp;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A response that only supports collecting output through its output stream.
 */
public class JspDummyHttpServletResponse implements HttpServletResponse {
  /**
   * Inner, non-static stream class, so each instance belongs to an enclosing response; bytes
   * written to it are kept in memory and passed nowhere else.
   */
  public class JspDummyServletOutputStream extends ServletOutputStream {

    /**
     * Grows as needed and keeps every byte written for the life of the stream, since nothing here
     * resets it.
     */
    ByteArrayOutputStream m_baos = new ByteArrayOutputStream();

    public JspDummyServletOutputStream() {
    }

    /**
     * This is the only write method overridden. The array forms inherited from OutputStream fall
     * back to it one byte at a time, so all body output lands in the buffer.
     */
    public void write(int b) {

       m_baos.write(b);

    }
  }
  
	/**
	 * Created once per response, so repeated getOutputStream calls share one stream and one
	 * buffer.
	 */
	private JspDummyServletOutputStream servletOutputStream = new JspDummyServletOutputStream();
	
	/**
	 * Like the methods that follow, this fails fast with an unchecked exception rather than
	 * recording anything.
	 */
	public void addCookie(Cookie cookie) {
		throw new RuntimeException("Cannot access method addCookie");
	}
	
	public void addDateHeader(String name, long date) {
		throw new RuntimeException("Cannot access method addDateHeader");
	}
	
	public void addHeader(String name, String value) {
		throw new RuntimeException("Cannot access method addHeader");
	}
	
	public void addIntHeader(String name, int value) {
		throw new RuntimeException("Cannot access method addIntHeader");
	}
	
	public boolean containsHeader(String name) {
		throw new RuntimeException("Cannot access method containsHeader");
	}
	
	public String encodeRedirectUrl(String url) {
		throw new RuntimeException("Cannot access method encodeRedirectUrl");
	}
	
	public String encodeRedirectURL(String url) {
		throw new RuntimeException("Cannot access method encodeRedirectURL");
	}
	
	public String encodeUrl(String url) {
		throw new RuntimeException("Cannot access method encodeUrl");
	}
	
	public String encodeURL(String url) {
		throw new RuntimeException("Cannot access method encodeURL");
	}
	
	public void sendError(int sc) {
		throw new RuntimeException("Cannot access method sendError");
	}
	
	public void sendError(int sc, String msg) {
		throw new RuntimeException("Cannot access method sendError(int,String)");
	}
	
	public void sendRedirect(String location) {
		throw new RuntimeException("Cannot access method sendRedirect");
	}
	
	public void setDateHeader(String name, long date) {
		throw new RuntimeException("Cannot access method setDateHeader");
	}
	
	public void setHeader(String name, String value) {
		throw new RuntimeException("Cannot access method setHeader");
	}
	
	public void setIntHeader(String name, int value) {
		throw new RuntimeException("Cannot access method setIntHeader");
	}
	
	public void setStatus(int sc) {
		throw new RuntimeException("Cannot access method setStatus");
	}
	
	public void setStatus(int sc, String sm) {
		throw new RuntimeException("Cannot access method setStatus(int,String)");
	}
	
	public void flushBuffer() {
		throw new RuntimeException("Cannot access method flushBuffer");
	}
	
	public void resetBuffer() {
		throw new RuntimeException("Cannot access method resetBuffer");
	}
	
	public int getBufferSize() {
		throw new RuntimeException("Cannot access method getBufferSize");
	}
	
	public String getCharacterEncoding() {
		throw new RuntimeException("Cannot access method getCharacterEncoding");
	}
	
	public Locale getLocale() {
		throw new RuntimeException("Cannot access method getLocale");
	}
	
	public ServletOutputStream getOutputStream() {
		return servletOutputStream;
	}
	
	/**
	 * Character output is refused; callers must write bytes through getOutputStream.
	 */
	public PrintWriter getWriter() {
		throw new RuntimeException("Cannot access method getWriter");
	}
	
	public boolean isCommitted() {
		throw new RuntimeException("Cannot access method isCommitted");
	}
	
	public void reset() {
		throw new RuntimeException("Cannot access method reset");
	}
	
	public void setBufferSize(int size) {
		throw new RuntimeException("Cannot access method setBufferSize");
	}
	
	public void setContentLength(int len) {
		throw new RuntimeException("Cannot access method setContentLength");
	}
	
	public void setContentType(String type) {
		throw new RuntimeException("Cannot access method setContentType");
	}
	
	public void setLocale(Locale loc) {
		throw new RuntimeException("Cannot access method setLocale");
	}

	/**
	 * Reports no content type, because setContentType never stores one.
	 */
	public String getContentType() {
		return null;
	}
	/**
	 * Accepts and ignores the charset instead of throwing, so callers that set an encoding before
	 * writing can go on.
	 */
	public void setCharacterEncoding(java.lang.String charset){}
}
