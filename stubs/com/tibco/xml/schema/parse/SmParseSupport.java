// Stand-in for the maker's schema parse helper: reads one XSD document into a schema.
package com.tibco.xml.schema.parse;

import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.channel.SchemaModelProvider;
import com.tibco.xml.schema.impl.XsdSchema;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmParseSupport {

    /**
     * Reads a schema. Imports of namespaces that the provider holds are read from there, others
     * through the resolver or from their locations. Errors go to the handler; without one every
     * error fails the read. The options (such as "NO_EXTENDED_CHECKS") ask for no more than the
     * standard checks, which are always made.
     */
    public static SmSchema parseSchema(InputSource source, SchemaModelProvider provider, Object unused,
            EntityResolver resolver, ErrorHandler handler, String options) throws SAXException, IOException {
        return XsdSchema.load(source, provider, resolver, handler);
    }
}
