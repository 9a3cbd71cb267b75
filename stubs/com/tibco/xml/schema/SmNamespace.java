// Stand-in for the maker's schema model: the components of one target namespace.
package com.tibco.xml.schema;

public interface SmNamespace {

    /** The target namespace, "" for none. */
    String getNamespace();
}
