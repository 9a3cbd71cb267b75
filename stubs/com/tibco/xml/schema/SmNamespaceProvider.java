// Stand-in for the maker's schema model: looks namespaces up by URI.
package com.tibco.xml.schema;

import java.util.Iterator;

public interface SmNamespaceProvider {

    SmNamespace getNamespace(String namespace);

    /** The SmNamespaces known. */
    Iterator getNamespaces();
}
