// Stand-in for the maker's schema space: the schemas of a set of target namespaces, one each.
package com.tibco.xml.schema.impl;

import com.tibco.xml.schema.SmException;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmSchemaSpace;
import com.tibco.xml.validation.impl.SchemaErrorHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultSchemaSpace implements SmSchemaSpace {

    private final Map<String, SmSchema> schemas = new LinkedHashMap<String, SmSchema>();
    private SchemaErrorHandler errorHandler;

    public synchronized SmSchema get(String namespace) {
        return schemas.get(namespace == null ? "" : namespace);
    }

    public synchronized void add(SmSchema schema) throws SmException {
        SmSchema old = schemas.get(schema.getNamespace());
        if (old != null && old != schema) {
            throw new SmException("namespace " + schema.getNamespace() + " already has a schema"
                    + (old.getLocation().length() == 0 ? "" : " from " + old.getLocation()));
        }
        schemas.put(schema.getNamespace(), schema);
    }

    public synchronized Iterator getSchemas() {
        return new ArrayList<SmSchema>(schemas.values()).iterator();
    }

    /** Receives the errors of schemas read into this space. */
    public void setErrorHandler(SchemaErrorHandler handler) {
        errorHandler = handler;
    }

    public SchemaErrorHandler getErrorHandler() {
        return errorHandler;
    }
}
