/*
 * Provides an HttpServletRequest that works without a container request. It holds attributes in
 * memory, returns the request URI given at construction, and forwards getRequestDispatcher to the
 * given ServletContext. Most other accessors throw RuntimeException with a message naming the
 * method, while the local and remote address and port methods return null or 0.
 */
package com.tibco.pof.template.jsp;

import java.io.BufferedReader;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class JspDummyHttpServletRequest implements HttpServletRequest {

  /**
   * A Hashtable, so null attribute names throw NullPointerException.
   */
  private Hashtable attributes = new Hashtable();

  /**
   * May be null, in which case getRequestDispatcher throws.
   */
  private ServletContext servletContext = null;

  private String requestUri = null;

  /**
   * Cannot be called from outside; instances come from the public constructor.
   */
  private JspDummyHttpServletRequest() {
  }




  /**
   * Neither argument is checked; a null requestUri is simply returned by getRequestURI.
   */
  public JspDummyHttpServletRequest(ServletContext servletContext, String requestUri) {
    this.servletContext = servletContext;
    this.requestUri = requestUri;
  }


  /**
   * The header, cookie, authentication, method and path accessors from here on throw, so code run
   * against this request must not read them.
   */
  public String getAuthType() {
    throw new RuntimeException("Cannot access method getAuthType");
  }

  public String getContextPath() {
    throw new RuntimeException("Cannot access method getContextPath");
  }

  public Cookie[] getCookies() {
    throw new RuntimeException("Cannot access method getCookies");
  }

  public long getDateHeader(String name) {
    throw new RuntimeException("Cannot access method getDateHeader");
  }

  public String getHeader(String name) {
    throw new RuntimeException("Cannot access method getHeader");
  }

  public Enumeration getHeaderNames() {
    throw new RuntimeException("Cannot access method getHeaderNames");
  }

  public Enumeration getHeaders(String name) {
    throw new RuntimeException("Cannot access method getHeaders");
  }

  public int getIntHeader(String name) {
    throw new RuntimeException("Cannot access method getIntHeader");
  }

  public String getMethod() {
    throw new RuntimeException("Cannot access method getMethod");
  }

  public String getPathInfo() {
    throw new RuntimeException("Cannot access method getPathInfo");
  }

  public String getPathTranslated() {
    throw new RuntimeException("Cannot access method getPathTranslated");
  }

  public String getQueryString() {
    throw new RuntimeException("Cannot access method getQueryString");
  }

  public String getRemoteUser() {
    throw new RuntimeException("Cannot access method getRemoteUser");
  }

  public String getRequestedSessionId() {
    throw new RuntimeException("Cannot access method getRequestedSessionId");
  }

  /**
   * The one piece of request identity available: the string passed at construction.
   */
  public String getRequestURI() {
    return requestUri;
  }

  public StringBuffer getRequestURL() {
    throw new RuntimeException("Cannot access method getRequestURL");
  }

  public String getServletPath() {
    throw new RuntimeException("Cannot access method getServletPath");
  }

  /**
   * Both session accessors throw, so nothing that needs an HttpSession can run with this request.
   */
  public HttpSession getSession() {
    throw new RuntimeException("Cannot access method getSession");
  }

  public HttpSession getSession(boolean create) {
    throw new RuntimeException("Cannot access method getSession(boolean create)");
  }

  public Principal getUserPrincipal() {
    throw new RuntimeException("Cannot access method getUserPrincipal");
  }

  public boolean isRequestedSessionIdFromCookie() {
    throw new RuntimeException("Cannot access method isRequestedSessionIdFromCookie");
  }

  public boolean isRequestedSessionIdFromUrl() {
    throw new RuntimeException("Cannot access method isRequestedSessionIdFromUrl");
  }

  public boolean isRequestedSessionIdFromURL() {
    throw new RuntimeException("Cannot access method isRequestedSessionIdFromURL");
  }

  public boolean isRequestedSessionIdValid() {
    throw new RuntimeException("Cannot access method isRequestedSessionIdValid");
  }

  public boolean isUserInRole(String role) {
    throw new RuntimeException("Cannot access method isUserInRole");
  }

  /**
   * Returns null for a name that was never set or has been removed.
   */
  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  /**
   * Enumerates the current keys of the Hashtable, in no specified order.
   */
  public Enumeration getAttributeNames() {
    return attributes.keys();
  }

  /**
   * The body, encoding, locale and parameter accessors throw as well; there is no request body or
   * query to read.
   */
  public String getCharacterEncoding() {
    throw new RuntimeException("Cannot access method getCharacterEncoding");
  }

  public int getContentLength() {
    throw new RuntimeException("Cannot access method getContentLength");
  }

  public String getContentType() {
    throw new RuntimeException("Cannot access method getContentType");
  }

  public ServletInputStream getInputStream() {
    throw new RuntimeException("Cannot access method getInputStream");
  }

  public Locale getLocale() {
    throw new RuntimeException("Cannot access method getLocale");
  }

  public Enumeration getLocales() {
    throw new RuntimeException("Cannot access method getLocales");
  }

  public String getParameter(String name) {
    throw new RuntimeException("Cannot access method getParameter");
  }

  public Map getParameterMap() {
    throw new RuntimeException("Cannot access method getParameterMap");
  }

  public Enumeration getParameterNames() {
    throw new RuntimeException("Cannot access method getParameterNames");
  }

  public String[] getParameterValues(String name) {
    throw new RuntimeException("Cannot access method getParameterValues");
  }

  public String getProtocol() {
    throw new RuntimeException("Cannot access method getProtocol");
  }

  public BufferedReader getReader() {
    throw new RuntimeException("Cannot access method getReader");
  }

  /**
   * Throws as well, so no file-system path can be resolved through this request.
   */
  public String getRealPath(String path) {
    throw new RuntimeException("Cannot access method getRealPath");
  }

  public String getRemoteAddr() {
    throw new RuntimeException("Cannot access method getRemoteAddr");
  }

  public String getRemoteHost() {
    throw new RuntimeException("Cannot access method getRemoteHost");
  }

  /**
   * The only accessor that needs the context; the path is passed on to the context unchanged.
   */
  public RequestDispatcher getRequestDispatcher(String path) {
    if (servletContext == null) {
      throw new RuntimeException("Cannot access method getRequestDispatcher without specifying a ServletContext. Cannot generate content from an API program.");
    }
    return servletContext.getRequestDispatcher(path);
  }

  public String getScheme() {
    throw new RuntimeException("Cannot access method getScheme");
  }

  public String getServerName() {
    throw new RuntimeException("Cannot access method getServerName");
  }

  public int getServerPort() {
    throw new RuntimeException("Cannot access method getServerPort");
  }

  public boolean isSecure() {
    throw new RuntimeException("Cannot access method isSecure");
  }

  /**
   * Removing a name that is not present does nothing.
   */
  public void removeAttribute(String name) {
    attributes.remove(name);
  }

  /**
   * Hashtable rejects null values, so a null value removes the attribute instead; this matches the
   * servlet rule that setting null is the same as removing.
   */
  public void setAttribute(String name, Object value) {
    if (value == null) {
      attributes.remove(name);
      return;
    }
    attributes.put(name, value);
  }

  public void setCharacterEncoding(String encoding) {
    throw new RuntimeException("Cannot access method setCharacterEncoding");
  }

/**
 * The local and remote address and port methods return null or 0 instead of throwing.
 */
public String getLocalAddr() {
	return null;
}

public String getLocalName() {
	return null;
}

public int getLocalPort() {
	return 0;
}

public int getRemotePort() {
	return 0;
}
}
