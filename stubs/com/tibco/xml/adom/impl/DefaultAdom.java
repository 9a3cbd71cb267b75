// Stand-in for the maker's attribute-DOM node: an element (or, without a name, a document) with
// its attributes in order and its child elements and text in order.
package com.tibco.xml.adom.impl;

import com.tibco.xml.adom.Adom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultAdom implements Adom {

    private final String name;
    private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
    /** Child elements (DefaultAdom) and text runs (StringBuilder) in document order. */
    private final ArrayList<Object> children = new ArrayList<Object>();
    private boolean hasElements;

    /** A document node. */
    public DefaultAdom() {
        this(null);
    }

    public DefaultAdom(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAttribute(String attrName, String value) {
        attributes.put(attrName, value);
    }

    public void appendChild(DefaultAdom child) {
        children.add(child);
        hasElements = true;
    }

    public void appendText(String text) {
        Object last = children.isEmpty() ? null : children.get(children.size() - 1);
        if (last instanceof StringBuilder) {
            ((StringBuilder) last).append(text);
        } else {
            children.add(new StringBuilder(text));
        }
    }

    public Adom getAdom(String childName) {
        for (Object child : children) {
            if (child instanceof DefaultAdom && ((DefaultAdom) child).name.equals(childName)) {
                return (DefaultAdom) child;
            }
        }
        return null;
    }

    public String getValue(String path) {
        if (path.startsWith("@")) {
            return attributes.get(path.substring(1));
        }
        DefaultAdom node = this;
        for (String step : path.split("/")) {
            node = (DefaultAdom) node.getAdom(step);
            if (node == null) {
                return null;
            }
        }
        return node.getText();
    }

    public Iterator getContent(String childName) {
        List<Object> content = new ArrayList<Object>();
        if (childName == null) {
            for (Map.Entry<String, String> a : attributes.entrySet()) {
                content.add("@" + a.getKey());
                content.add(a.getValue());
            }
            if (!hasElements && name != null) {
                content.add("#value");
                content.add(getText());
            }
        }
        for (Object child : children) {
            if (child instanceof DefaultAdom) {
                DefaultAdom element = (DefaultAdom) child;
                if (childName == null) {
                    content.add(element.name);
                } else if (!element.name.equals(childName)) {
                    continue;
                }
                // Below a document node the root element always stands as an Adom.
                boolean simple = name != null && element.attributes.isEmpty() && !element.hasElements;
                content.add(simple ? element.getText() : element);
            } else if (childName == null && hasElements) {
                content.add("#text");
                content.add(child.toString());
            }
        }
        return content.iterator();
    }

    /** The text directly inside this element. */
    private String getText() {
        StringBuilder sb = new StringBuilder();
        for (Object child : children) {
            if (child instanceof StringBuilder) {
                sb.append((StringBuilder) child);
            }
        }
        return sb.toString();
    }

    public String toString() {
        return name == null ? "#document" : name;
    }
}
