package com.tibco.pof.template.jsp;

import com.tibco.pof.template.ParsedTemplate;
import com.tibco.pof.template.PrintableString;
import com.tibco.pof.template.Template;
import com.tibco.pof.template.impl.AbstractParsedTemplate;
import com.tibco.pof.template.impl.TemplateBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  This is an implementation of the ParsedTemplate interface that supports JSP specific parsing.
 * 
 */

public class ParsedJspTemplate extends AbstractParsedTemplate implements ParsedTemplate, JspParsingManager{

    /**
     *  This will hold the uri that is included for the JSP parsed template.
     */
    private String               uri                 = null;
    //Request and response are cleared by getTemplate().
    private HttpServletRequest  servletRequest      = null;
    /**
     * Cleared by getTemplate() so this long-lived parsed template does not keep a finished request
     * alive.
     */
    private HttpServletResponse servletResponse     = null;
    private ServletContext       servletContext      = null;

    /**
     * @hidden
     * Create the parsed template and parse the given content.
     * 
     * @param templateBuilder
     * @param templateContent
     * @param uri
     * @param servletRequest
     * @param servletResponse
     * @param servletContext
     * @exception IOException
     */
    public ParsedJspTemplate(TemplateBuilder templateBuilder, String templateContent, String uri, HttpServletRequest servletRequest,
            HttpServletResponse servletResponse, ServletContext servletContext) throws IOException {
        // Parsing runs inside the constructor, so a parse failure means no instance is returned.
        super();
        this.mBuilder = templateBuilder;
        this.uri = uri; 
        this.servletRequest = servletRequest;
        this.servletResponse = servletResponse;
        this.servletContext = servletContext;
        // Starts with an empty end-matcher list, so text before any prefix is kept at the top
        // level.
        parse(this,templateContent, new ArrayList());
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


    /**
     * @hidden
     * @return Returns the uri.
     */

    public String getUri() {
        return uri;
    }

   
    /**
     * Returns a short lifetime JspTemplate to access the content of this ParsedJspTemplate
     * 
     * It is important to free up any possible resources that may be cause by the 
     * servletRequest, servletResponse and servletContext in a subclass.
     */
    public Template getTemplate(){
        // The template takes the request and response before they are cleared; a second call gets
        // a template with null request and response.
        JspTemplate template= new JspTemplate(this);
        //kill any references this template may have to servletRequest stuff so it doesn't ever hold onto it.
        this.servletRequest = null;
        this.servletResponse = null;
        return template;
    }
    /**
     * Returns a short lifetime JspTemplate to access the content of this ParsedJspTemplate
     * with the given request and response.
     * 
     * @param servletRequest
     * @param servletResponse
     */
    public Template getTemplate(HttpServletRequest servletRequest, HttpServletResponse servletResponse ) {
        // Leaves the stored request and response as they are.
        JspTemplate template= new JspTemplate(this, servletRequest, servletResponse);
        return template;
    }
    /**
     * Parse the templateContent. 
     * 
     * @param manager
     * @param templateContent
     * @param endMatchers
     * @return templateContent resulted from the processing.
     * @throws IOException
     */
    public String parse(JspParsingManager manager, String templateContent, List endMatchers) throws IOException{
         
        // Each pass consumes up to and including one element; a parser returning null ends the
        // loop.
        while (((templateContent!=null)&&(templateContent.length()>0))){
            
            JspParser longestParser = null;
            int prefixPosition = -1;
            List parsers = mBuilder.getParsers();
            int nParser = parsers.size();
            // Picks the parser whose prefix occurs earliest; on a tie the first parser in the
            // builder's list wins.
            for(int i=0; i<nParser; i++){
                JspParser parser = (JspParser)parsers.get(i);
                int position = parser.nextPrefix(templateContent, endMatchers);
                if (position != -1){
                    if (prefixPosition == -1) {
                        prefixPosition = position;
                        longestParser = parser;
                    } else if (position < prefixPosition) {
                        prefixPosition = position;
                        longestParser = parser;
                    }
                }
            }
            // No prefix left, so the rest is literal text and parsing stops.
            if (prefixPosition==-1) {
                //if not Expression or Tag found, then use as-is
                manager.append(new PrintableString(templateContent));
                break;
            } else {
                Object currMatcher =null;
                if (endMatchers.size()>0) {
                    currMatcher = endMatchers.get(0);
                } 
                //Text before the prefix is only kept outside the scope of an end matcher.
                if( currMatcher == null) {
                    if (prefixPosition > 0){
                        manager.append(new PrintableString(templateContent.substring(0,prefixPosition)));
                    }
                }
            
                templateContent = longestParser.nextElement(manager,templateContent, prefixPosition, endMatchers); 
                
            }
        }
        
        // Any end matcher still open means a scope was never closed.
        if (endMatchers.size() > 0) {
            throw new IOException("Missing end parser for "+ endMatchers.get(0));
        } 
        // Always returns null; the result is the elements appended to the manager.
        return null;
        
        
    }
  
        


}
