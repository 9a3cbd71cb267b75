// Stand-in for the maker's handler of schema errors: hands them on to a SAX error handler.
package com.tibco.xml.validation.impl;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SchemaErrorHandler implements ErrorHandler {

    private final ErrorHandler target;

    public SchemaErrorHandler(ErrorHandler target) {
        this.target = target;
    }

    public void warning(SAXParseException e) throws SAXException {
        target.warning(e);
    }

    public void error(SAXParseException e) throws SAXException {
        target.error(e);
    }

    public void fatalError(SAXParseException e) throws SAXException {
        target.fatalError(e);
    }
}
