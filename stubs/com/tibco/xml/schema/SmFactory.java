// Stand-in for the maker's schema factory: reads XSD documents into a schema space.
package com.tibco.xml.schema;

import com.tibco.xml.schema.channel.SchemaModelProvider;
import com.tibco.xml.schema.impl.XsdSchema;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmFactory {

    private ErrorHandler errorHandler;

    public static SmFactory newInstance() {
        return new SmFactory();
    }

    /** Receives the schema errors; without one every error fails the read. */
    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    /**
     * Reads a schema, adds it to the space and returns it. Imports of namespaces already in the
     * space are read from there; others through the resolver, or from their locations.
     */
    public SmSchema parse(InputSource source, final SmSchemaSpace space, EntityResolver resolver)
            throws SAXException, SmException {
        SmSchema schema;
        try {
            schema = XsdSchema.load(source, new SchemaModelProvider() {
                public SmSchema getSchema(String namespace) {
                    return space == null ? null : space.get(namespace);
                }
            }, resolver, errorHandler);
        } catch (IOException e) {
            throw new SAXException(e);
        }
        if (space != null) {
            space.add(schema);
        }
        return schema;
    }
}
