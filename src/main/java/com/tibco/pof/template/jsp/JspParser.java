package com.tibco.pof.template.jsp;

import com.tibco.pof.template.impl.TemplateParser;

import java.io.IOException;
import java.util.List;

/**
 * Parser for a JSP variable.
 * 
 */
public interface JspParser extends TemplateParser{

    /**
     * This function will return position of the prefix of this
     * parser for the parser to continue.
     * @param templateContent
     * @param endMatchers List of tags to be matched to end this scope
     * @return Position of the prefix or -1 if not found
     */
    int nextPrefix(String templateContent, List endMatchers);
    
    /**
     * Get a next element from the value specified
     * @param manager the parsing manager
     * @param value
     * @param prefixPosition Position where the prefix matched
     * @param endMatchers End tag(s) needs to be matched before the scoping tag is ended
     * @return null if failed
     */
    String nextElement(JspParsingManager manager, String value, int prefixPosition, List endMatchers) throws IOException;
}
