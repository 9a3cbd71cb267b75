/*
 * Custom JSP tag that writes a template variable into the page when its end tag is reached. The
 * container passes attributes through the setters. doEndTag then takes the JspTemplate that
 * JspTemplate.handleInclude binds to the request under TEMPLATE_KEY, and switches to the current
 * iteration of the nearest enclosing IteratorTag if there is one. It looks up the variable by the
 * name composed from the attributes. Output comes from the template's callback handlers, or else
 * from the variable's own text when the builder allows it.
 */
package com.tibco.pof.template.jsp;

import com.tibco.pof.template.PrintableString;
import com.tibco.pof.template.TemplateVariable;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 *  This will represent the JSP Variable Tag
 * 
 */
public class VariableTag extends TagSupport {
    /**
     * Set by every setter except setName, so a tag with only a name looks up that name unchanged.
     */
    private boolean attributesSet   = false;
    private String  name            = null;
    private String  iterator        = null;
    private String  type            = null;
    private String  argument        = null;
    private String  escape          = null;
    private String  length          = null;
    private String  defaultValue    = null;
    private String  format          = null;
    
    public void setName(String name) {
        this.name = name;
    }
    public void setIterator(String iterator) {
        attributesSet = true;
        this.iterator = iterator;
    }
    public void setType(String type) {
        attributesSet = true;
        this.type = type;
    }
    public void setArgument(String argument) {
        attributesSet = true;
        this.argument = argument;
    }
    public void setEscape(String escape) {
        attributesSet = true;
        this.escape = escape;
    }
    public void setLength(String length) {
        attributesSet = true;
        this.length = length;
    }
    public void setDefault(String defaultValue) {
        attributesSet = true;
        this.defaultValue = defaultValue;
    }
    public void setFormat(String format) {
        attributesSet = true;
        this.format = format;
    }
    
    private String getVariableName(){
        if (!attributesSet){
            return name;
        } else {
            return getVariableName(name, iterator, type, argument, escape, length, defaultValue, format);
        }
        
    }

    /**
     * When an iterator is given, the name moves into the argument slot, replacing any argument
     * passed in, and the name becomes an underscore plus the lowercased iterator. For iterator
     * "Rows" and name "title", the result is _rows('title',,,,). An empty iterator leaves the name
     * in place but still adds the five comma-separated slots.
     */
    public static String getVariableName(String name, String iterator, String type, 
                                     String argument, String escape, String length, 
                                     String defaultValue, String format){
        if (iterator==null && argument==null && escape==null && length==null 
                                && defaultValue==null && format==null && type == null) {
            return name;
        } else {
            StringBuffer buf = new StringBuffer(111);

            if ((iterator != null) && iterator.length()>0){
                
                argument = name;
                name = "_"+iterator.toLowerCase();
            }
            buf.append(name);
            if (type != null){
                //append type
                buf.append(".");
                buf.append(type);
                
            }
            buf.append('(');
            if (argument != null){
                buf.append('\'');
                buf.append(argument);
                buf.append('\'');
            } 
            buf.append(',');

            if (escape != null){
                buf.append(escape);
            }
            
            buf.append(',');

            if (length != null){
                buf.append(length);
            }

            buf.append(',');

            if (defaultValue != null){
                buf.append('\'');
                buf.append(defaultValue);
                buf.append('\'');
            }

            buf.append(',');

            if (format != null){
                buf.append('\'');
                buf.append(format);
                buf.append('\'');
            }
            

            buf.append(')');
            
            return buf.toString();
        }

        
        
       
    }
    public int doEndTag() throws JspException {
        
        try {
            
            //This will be JspTemplate, since it is set at the Template level and will have
            //IteratorTag set during iterations
            
            JspTemplate template = (JspTemplate)pageContext.getRequest().getAttribute(JspTemplate.TEMPLATE_KEY);            
            
            // Outside an include made by JspTemplate, no template is bound, so the tag writes
            // nothing.
            if (template == null) {
                return TagSupport.SKIP_BODY;
            }
            // The nearest enclosing iterator tag, if any; other custom tags in between are passed
            // over.
            Tag iteratorTag = findAncestorWithClass(this, IteratorTag.class);
            JspTemplate iteratorTemplate = (iteratorTag == null)?template:((IteratorTag)iteratorTag).getCurrentIteration();
            
            TemplateVariable var = iteratorTemplate.getVariable(getVariableName());
            
            // A false result means no handler wrote the variable; its text is then printed only if
            // the builder's flag asks for it.
            if ( iteratorTemplate.tryCallbackHandlers(var,pageContext.getOut()) == false) {
                //this is ensure an orphan tag will remain unchanged
                if(iteratorTemplate.getParsedTemplate().getTemplateBuilder().getDisplayElementContentIfNoHandler()){
                    PrintableString ps = new PrintableString(var.toString());
                    ps.print(pageContext.getOut());
                }
            }
            // Processing of the rest of the page continues.
            return TagSupport.EVAL_PAGE;
            
        } catch (IOException ioe) {
            JspWriter out = pageContext.getOut();
            // The error text is written to the page on a best-effort basis; a failure there is
            // swallowed so the JspException below is still thrown.
            try{
                out.print(ioe.toString());
            } catch(Exception e) {
                // do nothing
            }
            throw new JspException(ioe.toString());
        }
    }
}
