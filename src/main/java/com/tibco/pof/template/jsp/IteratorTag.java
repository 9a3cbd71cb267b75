/*
 * Implements a JSP tag that renders one named iterator of the JspTemplate stored in the request.
 * doStartTag resolves the iterator against the request's template, or against the current
 * iteration of the nearest enclosing IteratorTag. It then hands the iterator to the template's
 * callback handlers, and writes the iterator's source text instead when no handler takes it and
 * the builder allows that. When a template holds several iterators with the same name, doStartTag
 * and doEndTag share a per-request count of finished tags for that name, so successive tags take
 * successive iterators.
 */
package com.tibco.pof.template.jsp;

import com.tibco.pof.template.PrintableString;
import com.tibco.pof.template.TemplateIterator;
import com.tibco.pof.template.impl.TemplateIteratorList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class IteratorTag extends BodyTagSupport {

    /**
     * Set in doStartTag; nested IteratorTags read it through getCurrentIteration.
     */
    JspTemplate m_currentIteration;

    Iterator m_iterations;

    String m_name;

    public void setName(String name) {
        m_name = name;
    }


    @Override
    public int doStartTag() throws JspException {
        try {
            JspTemplate mTemplate = (JspTemplate) pageContext.getRequest().getAttribute(JspTemplate.TEMPLATE_KEY);

            if (mTemplate == null) {
                // Without a template in the request, the tag renders nothing.
                return Tag.SKIP_BODY;
            }

            JspTemplate currentTemplate;
            Tag parentTag = findAncestorWithClass(this, IteratorTag.class);

            if (parentTag == null) {
                currentTemplate = mTemplate;
            }
            else {
                // Nested tags resolve against the nearest enclosing iterator tag's current
                // iteration; other custom tags in between are passed over.
                currentTemplate = ((IteratorTag) parentTag).getCurrentIteration();
            }

            JspTemplateIterator jspTemplateIterator = resolveIterator(currentTemplate);
            // Tags in the body resolve against this iterator's own content.
            m_currentIteration = (JspTemplate) jspTemplateIterator.getParsedTemplate().getTemplate();

            // Output is written to the page's current writer.
            final boolean handled = currentTemplate.tryCallbackHandlers(jspTemplateIterator, pageContext.getOut());

            if (! handled && currentTemplate.getParsedTemplate().getTemplateBuilder().getDisplayElementContentIfNoHandler()) {
                PrintableString printSrc = new PrintableString(jspTemplateIterator.toString());
                printSrc.print(pageContext.getOut());
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace(System.out);
            // After an IOException, the stack trace goes to standard output and the body is
            // evaluated into a buffer instead of being skipped.
            return EVAL_BODY_BUFFERED;
        }

        // On the normal path the body is skipped; the content comes from the handlers or from the
        // fallback above.
        return Tag.SKIP_BODY;
    }

    /**
     * Worked example: if two earlier tags named rows have ended, the count is 2 and nextIndex is
     * 3, so the loop advances twice and the third iterator is returned. A missing map or a missing
     * count gives the first iterator.
     */
    private JspTemplateIterator resolveIterator(JspTemplate currentTemplate) throws JspException {
        TemplateIterator iterator = currentTemplate.getIterator(m_name);

        if (iterator instanceof JspTemplateIterator)
            return (JspTemplateIterator)iterator;
        else if (iterator instanceof TemplateIteratorList) {
            Map processedIterators = (Map) pageContext.getRequest().getAttribute(JspTemplate.ITERATORS_PROCESSED_KEY);

            int nextIndex = 1;

            if (processedIterators != null) {
                Integer processedCount = (Integer) processedIterators.get(m_name);
                if (processedCount != null) {
                    nextIndex = processedCount.intValue() + 1;
                }
            }


            Iterator iteratorArray = ((TemplateIteratorList)iterator).getTemplateIterators().iterator();

            for (int i=1; i < nextIndex; i++) {
                iteratorArray.next();
            }

            JspTemplateIterator jspTemplateIterator = (JspTemplateIterator) iteratorArray.next();

            return jspTemplateIterator;
        }
        else {
            throw new JspException("Non JSP Template iterator of class " + iterator.getClass() + " with name " + iterator.getName() + " passed to jsp template");
        }
    }

    public JspTemplate getCurrentIteration() {
        return m_currentIteration;
    }


    public int doEndTag() throws JspException {
        // The map is created on first use and kept as a request attribute, so the counts persist
        // across every IteratorTag in the request and are keyed by name only.
        Map processedIterators = (Map) pageContext.getRequest().getAttribute(JspTemplate.ITERATORS_PROCESSED_KEY);

        if (processedIterators == null) {
            processedIterators = new HashMap();
            pageContext.getRequest().setAttribute(JspTemplate.ITERATORS_PROCESSED_KEY, processedIterators);
        }

        Integer count = (Integer) processedIterators.get(m_name);

        Integer nextCount;

        if (count != null) {
            nextCount = new Integer(count.intValue() + 1);
        }
        else {
            nextCount = new Integer(1);
        }

        // Incremented on every end tag, including tags whose start found no template.
        processedIterators.put(m_name, nextCount);


        return super.doEndTag();
    }


    /**
     * Runs only when the body was evaluated, which doStartTag requests only after an IOException.
     * The buffered body is copied to the enclosing writer with a trailing line break and then
     * cleared.
     */
    public int doAfterBody() throws JspException {
        try {
            BodyContent bc;
            bc = getBodyContent();                    // get the contents of body
            JspWriter ew = bc.getEnclosingWriter();
            ew.println(bc.getString());
            bc.clearBody();
        }
        catch(IOException ioe) {
            throw new JspException(ioe.toString()); // to end processing
        }

        return Tag.SKIP_BODY;
    }
}
