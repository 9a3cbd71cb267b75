// Stand-in for a small SAX1 parser driver: a SAX1 Parser (and Locator for line numbers) over the
// JDK's SAX2 parser, without namespace processing.
package com.microstar.xml;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("deprecation")
public class SAXDriver implements Parser, Locator {

    private DocumentHandler documentHandler;
    private DTDHandler dtdHandler;
    private ErrorHandler errorHandler;
    private EntityResolver entityResolver;
    private Locator locator;

    /**
     * Every locale is accepted here and none is passed on to the JDK parser, so its messages stay
     * as that parser makes them. The SAX1 Parser contract says a parser that cannot give the
     * requested locale throws a SAXException, which this stub never does.
     */
    public void setLocale(Locale locale) throws SAXException {
    }

    public void setEntityResolver(EntityResolver resolver) {
        entityResolver = resolver;
    }

    public void setDTDHandler(DTDHandler handler) {
        dtdHandler = handler;
    }

    public void setDocumentHandler(DocumentHandler handler) {
        documentHandler = handler;
    }

    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    public void parse(String systemId) throws SAXException, IOException {
        parse(new InputSource(systemId));
    }

    public void parse(InputSource source) throws SAXException, IOException {
        XMLReader reader;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        Bridge bridge = new Bridge();
        reader.setContentHandler(bridge);
        reader.setDTDHandler(bridge);
        reader.setErrorHandler(bridge);
        reader.setEntityResolver(bridge);
        reader.parse(source);
    }

    public String getPublicId() {
        return locator == null ? null : locator.getPublicId();
    }

    public String getSystemId() {
        return locator == null ? null : locator.getSystemId();
    }

    public int getLineNumber() {
        return locator == null ? -1 : locator.getLineNumber();
    }

    public int getColumnNumber() {
        return locator == null ? -1 : locator.getColumnNumber();
    }

    /** Hands the SAX2 events on to the SAX1 handlers. */
    private class Bridge extends DefaultHandler {
        public void setDocumentLocator(Locator loc) {
            locator = loc;
            if (documentHandler != null) {
                documentHandler.setDocumentLocator(SAXDriver.this);
            }
        }

        public void startDocument() throws SAXException {
            if (documentHandler != null) documentHandler.startDocument();
        }

        public void endDocument() throws SAXException {
            if (documentHandler != null) documentHandler.endDocument();
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (documentHandler == null) return;
            AttributeListImpl list = new AttributeListImpl();
            for (int i = 0; i < atts.getLength(); i++) {
                list.addAttribute(atts.getQName(i), atts.getType(i), atts.getValue(i));
            }
            documentHandler.startElement(qName, list);
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (documentHandler != null) documentHandler.endElement(qName);
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if (documentHandler != null) documentHandler.characters(ch, start, length);
        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            if (documentHandler != null) documentHandler.ignorableWhitespace(ch, start, length);
        }

        public void processingInstruction(String target, String data) throws SAXException {
            if (documentHandler != null) documentHandler.processingInstruction(target, data);
        }

        public void notationDecl(String name, String publicId, String systemId) throws SAXException {
            if (dtdHandler != null) dtdHandler.notationDecl(name, publicId, systemId);
        }

        public void unparsedEntityDecl(String name, String publicId, String systemId, String notation) throws SAXException {
            if (dtdHandler != null) dtdHandler.unparsedEntityDecl(name, publicId, systemId, notation);
        }

        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            return entityResolver == null ? null : entityResolver.resolveEntity(publicId, systemId);
        }

        public void warning(org.xml.sax.SAXParseException e) throws SAXException {
            if (errorHandler != null) errorHandler.warning(e);
        }

        public void error(org.xml.sax.SAXParseException e) throws SAXException {
            if (errorHandler != null) errorHandler.error(e);
        }

        public void fatalError(org.xml.sax.SAXParseException e) throws SAXException {
            if (errorHandler != null) errorHandler.fatalError(e);
            throw e;
        }
    }
}
