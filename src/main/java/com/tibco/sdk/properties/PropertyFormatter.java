package com.tibco.sdk.properties;

import com.tibco.sdk.MPropertyAttribute;
import com.tibco.sdk.MPropertyElement;
import com.tibco.sdk.MPropertyText;

import java.util.Enumeration;
import java.util.Vector;

/** <P>A simple utility for conversion of {@link MPropertyElement} 
  * trees to an XML Serialization.
  */
  
public class PropertyFormatter
{
    /** Our current element nesting depth. */
    private int depth = -1;

    /** The underlying StringBuffer for our output. */
    private StringBuffer s = new StringBuffer();
    
    /** Should we provide indented output, instead of being compressed. */
    private boolean indented = false;


    /** Create a new PropertyFormatter object.
      */
    public PropertyFormatter(boolean indented)
    {
      // Output builds up across calls until toString() is called.
      this.indented = indented;
    }
    
    /** Accumulate to our string buffer the representation of
      * the specified attribute.
      */
    public void appendAttribute(MPropertyAttribute attr)
    {
        // Produces ` name = "value"`, with spaces around '=', using the value's string form.
        s.append(' ');
        s.append(attr.getName());
        s.append(" = \"");
        s.append(attr.getValue());
        s.append("\"");
    }

    /** Accumulate to our string buffer the representation of
      * the specified element.
      */
    public void appendElement(MPropertyElement elem)
    {
        // depth starts at -1, so the outermost element is at level 0 with no indent.
        depth++;
        appendIndent();

        String name = elem.getName();
        // Children are split so that all attributes go into the start tag before any nested
        // content, whatever order the enumeration gives.
        Enumeration e = elem.elements();
        Vector attrs = new Vector();
        Vector elems = new Vector();
        
        while (e.hasMoreElements())
            {
            Object obj = e.nextElement();
            if (obj instanceof MPropertyAttribute)
                attrs.addElement(obj);
            else
                elems.addElement(obj);
            }

        s.append('<');
        s.append(name);

        e = attrs.elements();
        while (e.hasMoreElements())
            {
            Object obj = e.nextElement();
            if (obj instanceof MPropertyAttribute)
            appendAttribute((MPropertyAttribute)obj);
        }

        // A separate closing tag is always written, even when there are no children.
        s.append('>');
        appendNewline();

        e = elems.elements();
        while (e.hasMoreElements())
        {
            Object obj = e.nextElement();
            if (obj instanceof MPropertyElement)
                appendElement((MPropertyElement)obj);
            else
            if (obj instanceof MPropertyText)
               appendText((MPropertyText)obj);
        }

        appendIndent();
        s.append("</");
        s.append(name);
        s.append('>');
        appendNewline();
        
        // Restoring depth keeps sibling elements at the same indent.
        depth--;
    }

    /** Issue indenting appropriate to the current depth 
      * (if in indented mode).
      */
    protected void appendIndent()
    {
        // Four spaces per nesting level.
        if (indented)
            for (int i=0; i<depth; i++)
                s.append("    ");
    }

    /** Issue a newline (if in indented mode).
      */
    protected void appendNewline()
    {
        if (indented)
            s.append('\n');
    }

    /** Accumulate to our current string buffer the character data
      * specified.
      */
    public void appendText(MPropertyText text)
    {
      // Text is appended with no indent or newline, even in indented mode.
      s.append(text.getText());
    }
    
    public String toString()
    {
      return s.toString();
    }
}
