// Stand-in for the maker's schema map: the schemas that an instance is validated against.
package com.tibco.xml.validation;

import java.util.Collection;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

public interface SchemaMap {

    /** Reads a schema into the map; schema errors go to the error handler. */
    void addSchema(InputSource source) throws SchemaException;

    boolean hasSchema(String namespace);

    void setErrorHandler(ErrorHandler handler);

    /** The SmSchemas held. */
    Collection getSchemas();
}
