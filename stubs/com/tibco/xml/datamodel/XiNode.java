// Stand-in for the maker's XML node tree: elements with their attributes, namespace declarations
// and children (elements and text).
package com.tibco.xml.datamodel;

import com.tibco.xml.data.primitive.ExpandedName;

import java.util.Iterator;

public interface XiNode {

    /** The element's or attribute's name; a namespace declaration's prefix as local name; null for text. */
    ExpandedName getName();

    /** An element's text (that of all its descendants); the value of any other node. */
    String getStringValue();

    /** Sets the value (its lexical form): an element's content becomes that text. */
    void setAtomicValue(Object value);

    void appendChild(XiNode child);

    /** The child elements and text nodes (XiNodes). */
    Iterator getChildren();

    /** The attribute nodes. */
    Iterator getAttributes();

    /** The namespace declaration nodes of this element. */
    Iterator getNamespaces();
}
