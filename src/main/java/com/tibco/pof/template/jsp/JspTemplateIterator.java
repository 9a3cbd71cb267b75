package com.tibco.pof.template.jsp;

import com.tibco.pof.template.ParsedTemplate;
import com.tibco.pof.template.impl.TemplateIteratorImpl;

/**
 *  This is an Iterator that will iterate over a collection of templates.
 * This should be used only within a JspTemplate
 * 
 */
public class JspTemplateIterator extends TemplateIteratorImpl {
    /**
     * @param iteratorName
     * @param bindingName
     */
    public JspTemplateIterator(String iteratorName, String bindingName) {
        // Takes the iterator and binding names unchanged from the caller.
        super(iteratorName, bindingName);
    }

    /**
     * Package-private access to the content parsed for one iteration.
     */
    ParsedTemplate getParsedTemplate() {
        return mIteratorContent;
    }
}
