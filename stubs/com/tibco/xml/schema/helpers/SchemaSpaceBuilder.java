// Stand-in for the maker's schema-space builder: reads a list of schema locations (any element
// with a "location", "schemaLocation" or "href" attribute) and the schemas it names.
package com.tibco.xml.schema.helpers;

import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmFactory;
import com.tibco.xml.schema.SmSchemaSpace;
import com.tibco.xml.validation.SchemaMap;
import com.tibco.xml.validation.impl.SchemaMapImpl;
import com.tibco.xml.validation.schema.CachedSchemaSpace;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SchemaSpaceBuilder {

    private static final String[] LOCATION_ATTRIBUTES = {"location", "schemaLocation", "href"};

    /** The schemas named by the list, each in its own namespace; relative locations against the list's system id or the working directory. */
    public static SmSchemaSpace parseSchemaSpace(InputSource list, EntityResolver resolver, ErrorHandler handler)
            throws SAXException {
        CachedSchemaSpace space = new CachedSchemaSpace();
        SmFactory factory = SmFactory.newInstance();
        factory.setErrorHandler(handler);
        Element root;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            root = dbf.newDocumentBuilder().parse(list).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        }
        URI base = list.getSystemId() != null ? URI.create(list.getSystemId()) : new File("").getAbsoluteFile().toURI();
        NodeList elements = root.getElementsByTagName("*");
        for (int i = -1; i < elements.getLength(); i++) {
            Element e = i < 0 ? root : (Element) elements.item(i);
            for (String attr : LOCATION_ATTRIBUTES) {
                String location = e.getAttribute(attr);
                if (location.length() > 0) {
                    try {
                        factory.parse(new InputSource(base.resolve(location.replace('\\', '/')).toString()), space, resolver);
                    } catch (SmException ex) {
                        throw new SAXException(ex.getMessage(), ex);
                    }
                    break;
                }
            }
        }
        return space;
    }

    /** The same schemas as a validation schema map. */
    public static SchemaMap parseSchemaMap(InputSource list, EntityResolver resolver, ErrorHandler handler)
            throws SAXException {
        return new SchemaMapImpl((CachedSchemaSpace) parseSchemaSpace(list, resolver, handler));
    }
}
