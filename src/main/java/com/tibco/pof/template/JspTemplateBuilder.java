/*
 * Parses JSP-style template text into templates and renders them as strings. A single shared
 * builder is created when the class loads and is registered with a variable parser for
 * "<template:variable" tags and nine escape handlers. The static methods send every request
 * through it. Text can be given as a String or read fully from a Reader first, and either form is
 * wrapped in a ParsedJspTemplate together with the servlet request, response and context.
 */
package com.tibco.pof.template;

import com.tibco.pof.template.escape.HtmlEscapeHandler;
import com.tibco.pof.template.escape.JavascriptEscapeHandler;
import com.tibco.pof.template.escape.RVSubjectElementEscapeHandler;
import com.tibco.pof.template.escape.RegexpEscapeHandler;
import com.tibco.pof.template.escape.SQLEscapeHandler;
import com.tibco.pof.template.escape.UrlEscapeHandler;
import com.tibco.pof.template.escape.UrlParameterEscapeHandler;
import com.tibco.pof.template.escape.WapEscapeHandler;
import com.tibco.pof.template.escape.XMLEscapeHandler;
import com.tibco.pof.template.impl.AbstractTemplateBuilder;
import com.tibco.pof.template.impl.TemplateBuilder;
import com.tibco.pof.template.jsp.JspTemplate;
import com.tibco.pof.template.jsp.ParsedJspTemplate;
import com.tibco.pof.template.jsp.VariableParser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JspTemplateBuilder extends AbstractTemplateBuilder {
    /**
     * Assigned only in the static initializer below.
     */
    private static JspTemplateBuilder instance;
    static {
        instance = new JspTemplateBuilder();
        // The parser and escape handlers are registered before instance() can return the builder,
        // because class initialization completes before any static method runs.
        instance.addParser (new VariableParser("<template:variable"));
        instance.addEscapeHandler (new RVSubjectElementEscapeHandler());
        instance.addEscapeHandler (new JavascriptEscapeHandler());
        instance.addEscapeHandler (new HtmlEscapeHandler());
        instance.addEscapeHandler (new RegexpEscapeHandler());
        instance.addEscapeHandler (new SQLEscapeHandler());
        instance.addEscapeHandler (new UrlEscapeHandler());
        instance.addEscapeHandler (new UrlParameterEscapeHandler());
        instance.addEscapeHandler (new WapEscapeHandler());
        instance.addEscapeHandler (new XMLEscapeHandler());
    }

    public static TemplateBuilder instance() {
        return JspTemplateBuilder.instance;
    }

    /**
     * Calls the <code>TemplateBuilder</code> to create a <code>ParsedTemplate</code>.
     * @return a parsed <code>ParsedTemplate</code> from the <code>Template</code> source.
     */
    public ParsedTemplate getParsedTemplate(String source, String namespace, HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException {
        return new ParsedJspTemplate(this, source, namespace, request, response, context);
    }

    /**
     * Reads the reader to its end in chunks of up to 1028 chars and closes it. It then parses the
     * collected text exactly as the String overload does.
     */
    public ParsedTemplate getParsedTemplate(Reader reader, String namespace, HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException {
        StringWriter sw = new StringWriter();
        char[] buf = new char[1028];
        int amt;
        while ((amt=reader.read(buf))!=-1) {
            sw.write(buf, 0, amt);
        }
        reader.close();
        sw.close();
        String source = sw.toString();
        return new ParsedJspTemplate(this, source, namespace, request, response, context);
    }

    public static Template getTemplate(Reader reader, String namespace, HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException {
        if (instance==null) {
            throw new IllegalArgumentException ("No TemplateBuilder has been set.");
        }
        return instance.getParsedTemplate(reader, namespace, request, response, context).getTemplate();
    }

    public static Template getTemplate(String source, String namespace, HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException {
        if (instance==null) {
            throw new IllegalArgumentException ("No TemplateBuilder has been set.");
        }
        // The cast requires the parsed template to yield a JspTemplate, and any other Template
        // type throws ClassCastException.
        return (JspTemplate)instance.getParsedTemplate(source, namespace, request, response, context).getTemplate();
    }

    /**
     * Builds a template, registers the handlers that supply variable values, and renders it. An
     * IOException is rethrown as a RuntimeException whose message is only ex.toString(), with no
     * cause attached.
     */
    public static String toString(String source, String namespace, HttpServletRequest request, HttpServletResponse response, ServletContext context, List callbackHandlers) {
        try {
            Template template = getTemplate(source, namespace, request, response, context);
            template.registerCallbackHandlers(callbackHandlers);
            return template.toString();
        } catch (IOException ex) {
            throw new RuntimeException (ex.toString());
        }
    }

}
