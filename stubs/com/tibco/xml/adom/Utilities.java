// Stand-in for the maker's attribute-DOM parser: builds the element tree with the JDK's SAX parser
// (names as written, xmlns attributes kept as attributes).
package com.tibco.xml.adom;

import com.tibco.xml.adom.impl.DefaultAdom;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Utilities {

    /** Parses a document; its root element is the one child of the returned Adom. */
    public static Adom parse(InputSource source) throws SAXException, IOException {
        DefaultAdom document = new DefaultAdom();
        parse(source, document);
        return document;
    }

    /** Parses a document into the given (empty) document node. */
    public static void parse(InputSource source, final DefaultAdom document) throws SAXException, IOException {
        XMLReader reader;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        reader.setContentHandler(new DefaultHandler() {
            private final ArrayList<DefaultAdom> stack = new ArrayList<DefaultAdom>();
            {
                stack.add(document);
            }

            public void startElement(String uri, String localName, String qName, Attributes atts) {
                DefaultAdom element = new DefaultAdom(qName);
                for (int i = 0; i < atts.getLength(); i++) {
                    element.setAttribute(atts.getQName(i), atts.getValue(i));
                }
                stack.get(stack.size() - 1).appendChild(element);
                stack.add(element);
            }

            public void endElement(String uri, String localName, String qName) {
                stack.remove(stack.size() - 1);
            }

            public void characters(char[] ch, int start, int length) {
                if (stack.size() > 1) {
                    stack.get(stack.size() - 1).appendText(new String(ch, start, length));
                }
            }
        });
        reader.parse(source);
    }
}
