/*
 * Builds parsed templates from strings or readers through one shared builder that recognizes
 * variables written between %% marks and carries a fixed set of escape handlers. Reader input is
 * read fully into a string first, so both paths end in a ParsedStringTemplate bound to this
 * builder. The static getTemplate methods and toString all go through the shared builder, and
 * toString registers the caller's callback handlers before it renders.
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
import com.tibco.pof.template.string.ParsedStringTemplate;
import com.tibco.pof.template.string.VariableParser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.List;

/** 
 * A <code>StringTemplateBuilder</code> builds Template objects
 * from Strings and Readers.
 *  
 */
public class StringTemplateBuilder extends AbstractTemplateBuilder {
	/**
	 * The instance exists before the static block runs, so the block's parser and handlers are
	 * added to this same object.
	 */
	static private StringTemplateBuilder defaultBuilder = new StringTemplateBuilder();
	static {
		// Opening and closing delimiters are both %%, matching variables written as %%title%%.
		defaultBuilder.addParser(new VariableParser("%%", "%%"));
		defaultBuilder.addEscapeHandler(new RVSubjectElementEscapeHandler());
		defaultBuilder.addEscapeHandler(new JavascriptEscapeHandler());
		defaultBuilder.addEscapeHandler(new HtmlEscapeHandler());
		defaultBuilder.addEscapeHandler(new RegexpEscapeHandler());
		defaultBuilder.addEscapeHandler(new SQLEscapeHandler());
		defaultBuilder.addEscapeHandler(new UrlEscapeHandler());
		defaultBuilder.addEscapeHandler(new UrlParameterEscapeHandler());
		defaultBuilder.addEscapeHandler(new WapEscapeHandler());
		defaultBuilder.addEscapeHandler(new XMLEscapeHandler());
	}

	/**
	 * Returns the shared builder itself, so any parser or handler a caller adds to it also affects
	 * every later static getTemplate and toString call.
	 */
	static public TemplateBuilder instance() {
		return defaultBuilder;
	}

	public ParsedTemplate getParsedTemplate(String str) throws IOException {
		return new ParsedStringTemplate(this, str);
	}
	
	public ParsedTemplate getParsedTemplate(Reader r) throws IOException {
        StringWriter s = new StringWriter();

        // Each read may fill only part of the buffer, so only nread characters are written each
        // time, until read returns -1.
        char buf[] = new char[1028];
        int nread;
        while ((nread = r.read(buf)) != -1) {
            s.write(buf,0,nread);
        }

        // The caller's reader is closed once fully read, so it cannot be reused afterwards.
        r.close();
        s.close();
		return new ParsedStringTemplate(this, s.toString());
	}
    
    static public Template getTemplate(String template) throws IOException {
		if (defaultBuilder == null) {
			throw new IllegalArgumentException("No TemplateBuilder has been set.");
		}
		return defaultBuilder.getParsedTemplate(template).getTemplate();
    }
    
    static public Template getTemplate(Reader reader) throws IOException {
		if (defaultBuilder == null) {
			throw new IllegalArgumentException("No TemplateBuilder has been set.");
		}
		return defaultBuilder.getParsedTemplate(reader).getTemplate();
    }
	
	/**
	 * Utility method to get a string to be returned based on using
	 * the provided template and callback handlers.
	 * 
	 * @param t a template
	 * @param callbackHandlers a list of callback handlers
	 * @return the rendered string
	 */
	static public String toString(String t, List callbackHandlers) {
		try {
			Template template = getTemplate(t);
			// Handlers must be registered before toString, because rendering is when they are
			// asked for values.
			template.registerCallbackHandlers(callbackHandlers);
			return template.toString();
		} catch (IOException e) {
			// Only the message text of the IOException is kept, so the cause and its stack trace
			// are not attached.
			throw new RuntimeException(e.toString());
		}
	}
}
