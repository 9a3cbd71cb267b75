// Stand-in for the maker's target-namespace cache: documents by location, namespaces by URI.
package com.tibco.xml.tns.cache;

import com.tibco.xml.tns.parse.TnsDocument;

import java.util.Iterator;

public interface TnsDocumentProvider {

    /** The document read from that location, or null. */
    TnsDocument getDocument(String uri);

    /** A document of that target namespace that is an instance of the kind, or null. */
    Object getNamespace(String namespace, Class kind);

    /** One document of each namespace that is an instance of the kind. */
    Iterator getNamespaces(Class kind);
}
