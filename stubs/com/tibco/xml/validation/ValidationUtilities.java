// Stand-in for the maker's validation helpers: a validator over a schema map that reports to a handler.
package com.tibco.xml.validation;

import com.tibco.sax.SaxSupport;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

public class ValidationUtilities {

    public static XMLValidator createValidator(SchemaMap map, ErrorHandler handler)
            throws SAXException, ParserConfigurationException {
        XMLValidator validator = new XMLValidator(SaxSupport.getXMLReader());
        validator.setSchemaMap(map);
        validator.setErrorHandler(handler);
        return validator;
    }
}
