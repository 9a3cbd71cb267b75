// Stand-in for the maker's schema model: a set of schemas, one per target namespace.
package com.tibco.xml.schema;

import java.util.Iterator;

public interface SmSchemaSpace {

    /** The schema of that target namespace, or null. */
    SmSchema get(String namespace);

    /** Adds a schema; fails when another schema already holds its namespace. */
    void add(SmSchema schema) throws SmException;

    /** The SmSchemas held. */
    Iterator getSchemas();
}
