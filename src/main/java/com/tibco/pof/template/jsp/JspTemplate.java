package com.tibco.pof.template.jsp;

import com.tibco.pof.template.ParsedTemplate;
import com.tibco.pof.template.impl.AbstractTemplate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is an implementation of a Template for single use in the JSP server environment.
 * 
 * The intended way, in server mode, to print will now use print(Writer)
 * 
 */
public class JspTemplate extends AbstractTemplate {
    /**
     * Request attribute under which the template being printed is bound during an include;
     * VariableTag reads it back.
     */
    static String    TEMPLATE_KEY          = "com.tibco.pof.template.jsp._TIBCOTEMPLATE";
    static String    ITERATORS_PROCESSED_KEY= "com.tibco.pof.template.jsp._PROCESSEDITERATORS";
    private HttpServletRequest  servletRequest      = null;
    private HttpServletResponse servletResponse     = null;
    private ServletContext       servletContext      = null;
    private String               uri                 = null;
    private String               jspVirtualDir       = null;
    private String               jspRootDir          = null;
    
    

    /**
     *  This will create a template for single use in the JSP server environment.
     * The servlet information is taken from the parsed template.
     */
    
    public JspTemplate(ParsedTemplate parsedContent) {
        
        // Both constructors cast to ParsedJspTemplate, so any other ParsedTemplate fails here with
        // a ClassCastException.
        mParsedContent  = parsedContent;
        uri             = ((ParsedJspTemplate)parsedContent).getUri();
        servletRequest    = ((ParsedJspTemplate)parsedContent).getServletRequest();
        servletResponse  = ((ParsedJspTemplate)parsedContent).getServletResponse();
        servletContext   = ((ParsedJspTemplate)parsedContent).getServletContext();
    }
    /**
     * This will create a template for single use in the JSP server environment
     * with the given request and response.
     */
    public JspTemplate(ParsedTemplate parsedContent,   HttpServletRequest servletRequest, 
                       HttpServletResponse servletResponse ) {
        // Takes the uri and context from the parsed template, but the request and response passed
        // in here replace the stored ones.
        mParsedContent  = parsedContent;
        uri             = ((ParsedJspTemplate)parsedContent).getUri();
        this.servletRequest    = servletRequest;
        this.servletResponse  = servletResponse;
        servletContext   = ((ParsedJspTemplate)parsedContent).getServletContext();
    }
    public HttpServletRequest getServletRequest() {
        return servletRequest;
    }
    public HttpServletResponse getServletResponse(){
        return servletResponse;
    }

    /**
     * If ServletContext is defined it will use this ServletContext to resolve request dispatcher.
     */
    public ServletContext      getServletContext(){
        return servletContext;
    }
    public String getUri() {
        return uri;
    }
    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * This will set the servletRequest and servletResponse.
     */
    public void setServletInfo(HttpServletRequest servletRequest, HttpServletResponse servletResponse ){
        this.servletRequest     = servletRequest;
        this.servletResponse    = servletResponse;
        
    }
    /**
     * @hidden
     * Set the root directory
     * 
     * @param jspRootDir
     */
    public void setJspRootDir(String jspRootDir) {
        // Stored as an absolute path so the prefix check in resolveURL compares like with like.
        this.jspRootDir = new File(jspRootDir).getAbsolutePath();
            
    }
    /**
     * @hidden
     * Get the root directory
     */
    public String getJspRootDir() { 
        return jspRootDir;
    }
    /**
     * Virtual directory prefixed to the uri when including.
     * @param jspVirtualDir
     */
    public void setJspVirtualDir(String jspVirtualDir){
        this.jspVirtualDir = jspVirtualDir;
    }
    public String getJspVirtualDir(){
        return jspVirtualDir;
    }
    
    private void printHelper(Writer writer) throws IOException{

        // The resolved path is built only inside resolveURL; the include below still uses the uri
        // field unchanged.
        resolveURL(uri);
        handleInclude(writer);
            
        
    }
    /**
     * Prints the template, including the uri through the servlet container when one is set.
     */
    public void print(Writer writer)  throws IOException {
        
        // Without a uri there is nothing to dispatch, so the parsed content is printed directly.
        if (uri == null){
            super.print(writer);
        } else {

            printHelper(writer);
        }
        
    }
    /**
     * When a uri is set, the output of the include is written to the given stream
     * through a HttpResponseInterceptor.
     */    
    public void print(OutputStream os)  throws IOException {
        if (uri == null){
            super.print(os);
        } else {
            // The dummy response only collects bytes; the interceptor routes the include output to
            // the given stream.
            JspDummyHttpServletResponse dummyResponse = new JspDummyHttpServletResponse();
            HttpResponseInterceptor decorator = new HttpResponseInterceptor( dummyResponse,  os);
            printHelper(decorator.getWriter());
        }

    }
    /**
     * The encoding is only used when no uri is set; the include path ignores it.
     */
    public void print(OutputStream os, String encoding)  throws IOException {
        if (uri == null){
            super.print(os, encoding);
        } else {
            JspDummyHttpServletResponse dummyResponse = new JspDummyHttpServletResponse();
            HttpResponseInterceptor decorator = new HttpResponseInterceptor( dummyResponse,  os);
            printHelper(decorator.getWriter());
            
        }
    }    
 
    /**
     * This will include the output of the uri into the given writer.
     * @hidden
     */

    private void handleInclude(Writer writer) throws IOException{
        try {
            
            // The include needs a live request and response; a template from getTemplate() has
            // them only if the parsed template still held them.
            if (servletRequest == null ||  servletResponse == null){
                throw new IOException("Needs to call setServletInfo(HttpServletRequest request, HttpServletResponse response) first.");
            }

            /**
             * Keep any template already bound to the request and restore it when done.
             */
            JspTemplate templateSaved = (JspTemplate)(servletRequest.getAttribute(TEMPLATE_KEY));
            // Bound before the include so VariableTag instances inside the included page can find
            // this template.
            servletRequest.setAttribute(TEMPLATE_KEY,this);
                
            // Replaces the field, so each print wraps the response again around the previous
            // wrapper.
            servletResponse = new HttpResponseInterceptor(servletResponse,writer);
            RequestDispatcher requestDispatcher = null;
            String includeUri = uri;
            if ( jspVirtualDir != null &&  jspVirtualDir.length()>0) {
                // Avoids a doubled prefix, e.g. dir "/app" and uri "/app/a.jsp" stays as is, while
                // "/a.jsp" becomes "/app/a.jsp".
                if (uri.startsWith(jspVirtualDir)){
                    //no op
                } else {
                    includeUri = jspVirtualDir+uri;
                }
            }
            // The context resolves the path from the web application root; the request fallback
            // also accepts paths relative to the current request.
            if (servletContext != null){
                requestDispatcher = servletContext.getRequestDispatcher(includeUri);
            } else {
                requestDispatcher = servletRequest.getRequestDispatcher(includeUri);
            }
            if (requestDispatcher == null) {
                throw new IOException("Servlet container cannot return a request dispatcher");
            }
            requestDispatcher.include(servletRequest, servletResponse);
            // The earlier template is put back only when one existed; otherwise this template
            // stays bound after the include.
            if (templateSaved != null){
               servletRequest.setAttribute(TEMPLATE_KEY,templateSaved); 
            }
             
        } catch (ServletException se) {
            // ServletException is not declared by print, so it is rethrown unchecked.
            throw new RuntimeException(se);
        }
    }
    
    

    /**
     * Builds a root-prefixed path with forward slashes, e.g. root "/r" and "a\b.jsp" give
     * "/r/a/b.jsp", but keeps it only in the local variable.
     */
    private void resolveURL(String url) throws IOException {
        if ((url != null) && (jspRootDir != null) && !url.startsWith(jspRootDir)) {
            if (jspRootDir.endsWith("/") || jspRootDir.endsWith("\\")) {
                url = jspRootDir + url;
            } else {
                url = jspRootDir + "/" + url;
            }
        }
        // make sure its not like foo\test.jsp
        url = url.replace('\\', '/');
    }
    
}
