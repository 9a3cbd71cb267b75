// Stand-in for the maker's schema map over a schema space.
package com.tibco.xml.validation.impl;

import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmFactory;
import com.tibco.xml.schema.impl.DefaultSchemaSpace;
import com.tibco.xml.validation.SchemaException;
import com.tibco.xml.validation.SchemaMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SchemaMapImpl implements SchemaMap {

    private final DefaultSchemaSpace space;
    private ErrorHandler errorHandler;

    public SchemaMapImpl(DefaultSchemaSpace space) {
        this.space = space;
    }

    public void addSchema(InputSource source) throws SchemaException {
        SmFactory factory = SmFactory.newInstance();
        factory.setErrorHandler(errorHandler != null ? errorHandler : space.getErrorHandler());
        try {
            factory.parse(source, space, null);
        } catch (SAXException e) {
            throw new SchemaException("cannot read schema" + (source.getSystemId() == null ? "" : " " + source.getSystemId())
                    + ": " + e.getMessage(), e);
        } catch (SmException e) {
            throw new SchemaException(e.getMessage(), e);
        }
    }

    public boolean hasSchema(String namespace) {
        return space.get(namespace) != null;
    }

    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    public Collection getSchemas() {
        Collection list = new ArrayList();
        for (Iterator it = space.getSchemas(); it.hasNext();) {
            list.add(it.next());
        }
        return list;
    }
}
