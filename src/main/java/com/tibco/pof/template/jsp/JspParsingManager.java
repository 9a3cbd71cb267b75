package com.tibco.pof.template.jsp;

import com.tibco.pof.template.ParsedTemplate;
import com.tibco.pof.template.Printable;
import com.tibco.pof.template.SubstitutionElement;

import java.io.IOException;
import java.util.List;

/**
 * @hidden
 * The parsing manager interface
 * 
 */
public interface JspParsingManager extends ParsedTemplate{
    /**
     * Parse the templateContent. 
     * 
     * @param manager
     * @param templateContent
     * @param endMatchers
     * @return templateContent resulted from the processing.
     * @exception IOException
     */
    String parse(JspParsingManager manager, String templateContent, List endMatchers) throws IOException;

    /**
     * Adds a fixed piece of output to the parsed content, in parse order.
     */
    void append(Printable printable);
    
    /**
     * Adds a variable element that is resolved when the template is printed.
     */
    void append(SubstitutionElement element);
    
    /**
     * Allows a parser to add extra parser to the list or nested parsing items
     * @param list
     */
    void append(List list);
}
