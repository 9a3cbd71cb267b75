// Stand-in for the maker's attribute-DOM: an element tree read from XML, asked for children by
// name, "@attr" values and text.
package com.tibco.xml.adom;

import java.util.Iterator;

public interface Adom {

    /** The first child element of that name, or null. */
    Adom getAdom(String name);

    /**
     * "@name" gives the attribute's value; a child element's name (or a path "a/b") gives the text
     * of the first such element, "" when it is empty; null when there is none.
     */
    String getValue(String path);

    /**
     * With a name: the values of the child elements of that name. With null: names and values in
     * turn, first "@attr" for each attribute, then each child element's name, and "#value" for the
     * text of an element without child elements or "#text" for the text between child elements.
     * A child element without attributes and child elements stands as its text (a String), any
     * other as an Adom.
     */
    Iterator getContent(String name);
}
