/*
 * Implements RequestCtx for HTTP calls, leaving subclasses to supply the servlet, its request and
 * its response; getLocales stays abstract.
 */
package com.tibco.external.authplugin;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The context of an HTTP request: the servlet with its request and response.
 */
public abstract class HttpRequestCtx implements RequestCtx
{
    public abstract HttpServletRequest getRequest();

    public abstract HttpServletResponse getResponse();

    public abstract HttpServlet getServlet();
}
