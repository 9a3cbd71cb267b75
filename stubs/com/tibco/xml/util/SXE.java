// Stand-in for the maker's streaming XML writer: elements, attributes and text go out through a
// StAX XMLStreamWriter over the given Writer. A start tag stays open for attributes until content
// follows; elements are indented by their depth.
package com.tibco.xml.util;

import java.io.Writer;
import java.util.ArrayList;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SXE {

    private final Writer out;
    private final XMLStreamWriter xml;
    /** Names of the open elements, the innermost last. */
    private final ArrayList<String> open = new ArrayList<String>();
    /** Per open element: whether a child element was put on its own line (its end tag then is too). */
    private final ArrayList<Boolean> childLines = new ArrayList<Boolean>();
    /** The innermost start tag is not written yet: attributes may still follow. */
    private boolean pending;
    private final ArrayList<String[]> pendingAttrs = new ArrayList<String[]>();
    /** Nothing is written yet, or the last thing written was a line break. */
    private boolean atLineStart = true;

    public SXE(Writer out) {
        this.out = out;
        try {
            xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        } catch (XMLStreamException e) {
            throw failure(e);
        }
    }

    public void writeHeader(String version, String encoding) {
        try {
            xml.writeStartDocument(encoding, version);
            xml.writeCharacters("\n");
            atLineStart = true;
        } catch (XMLStreamException e) {
            throw failure(e);
        }
    }

    public void writeElem(String name, int index) {
        writeElem(name, index, true);
    }

    /** Opens an element; with indent it starts on a new line, indented by its depth. */
    public void writeElem(String name, int index, boolean indent) {
        closeStart();
        if (indent && !atLineStart) {
            try {
                newLine(open.size());
            } catch (XMLStreamException e) {
                throw failure(e);
            }
            if (!open.isEmpty()) {
                childLines.set(open.size() - 1, Boolean.TRUE);
            }
        }
        open.add(name);
        childLines.add(Boolean.FALSE);
        pending = true;
    }

    public void writeAttr(String name, String value) {
        if (!pending) {
            throw new IllegalStateException("no open start tag for attribute " + name);
        }
        pendingAttrs.add(new String[] {name, value == null ? "" : value});
    }

    public void writeText(String text) {
        writeText(text, false);
    }

    public void writeText(String text, boolean cdata) {
        closeStart();
        if (text == null) {
            return;
        }
        try {
            if (cdata) {
                // "]]>" cannot stand inside one CDATA section, so it is split over two.
                xml.writeCData(text.replace("]]>", "]]]]><![CDATA[>"));
            } else {
                xml.writeCharacters(text);
            }
            atLineStart = text.endsWith("\n");
        } catch (XMLStreamException e) {
            throw failure(e);
        }
    }

    public void writeLineBreak() {
        closeStart();
        try {
            xml.writeCharacters("\n");
            atLineStart = true;
        } catch (XMLStreamException e) {
            throw failure(e);
        }
    }

    /** Completes the open start tag, if any, so that no more attributes go into it. */
    public void closeTag() {
        closeStart();
    }

    /** Closes the named element and every element opened inside it; an unknown name closes the innermost one. */
    public void flush(String name) {
        int idx = open.lastIndexOf(name);
        int target = idx < 0 ? open.size() - 1 : idx;
        while (open.size() > Math.max(target, 0)) {
            endElement();
        }
        flushOut();
    }

    /** Closes every open element and flushes the output. */
    public void flush() {
        while (!open.isEmpty()) {
            endElement();
        }
        flushOut();
    }

    /** The number of open elements. */
    public int getDepth() {
        return open.size();
    }

    private void endElement() {
        try {
            int last = open.size() - 1;
            if (pending) {
                startTag(true);
            } else {
                if (childLines.get(last).booleanValue()) {
                    newLine(last);
                }
                xml.writeEndElement();
            }
            open.remove(last);
            childLines.remove(last);
            atLineStart = false;
        } catch (XMLStreamException e) {
            throw failure(e);
        }
    }

    private void closeStart() {
        if (pending) {
            try {
                startTag(false);
            } catch (XMLStreamException e) {
                throw failure(e);
            }
        }
    }

    private void startTag(boolean empty) throws XMLStreamException {
        String name = open.get(open.size() - 1);
        if (empty) {
            xml.writeEmptyElement(name);
        } else {
            xml.writeStartElement(name);
        }
        for (String[] a : pendingAttrs) {
            xml.writeAttribute(a[0], a[1]);
        }
        pendingAttrs.clear();
        pending = false;
        atLineStart = false;
    }

    private void newLine(int depth) throws XMLStreamException {
        StringBuilder sb = new StringBuilder(depth * 2 + 1).append('\n');
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        xml.writeCharacters(sb.toString());
        atLineStart = false;
    }

    private void flushOut() {
        try {
            xml.flush();
            out.flush();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static IllegalStateException failure(XMLStreamException e) {
        return new IllegalStateException(e.getMessage(), e);
    }
}
