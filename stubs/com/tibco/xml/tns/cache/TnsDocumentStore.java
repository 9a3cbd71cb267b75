// Stand-in for the maker's target-namespace cache: receives documents as they are added, changed
// and removed.
package com.tibco.xml.tns.cache;

import org.xml.sax.InputSource;

public interface TnsDocumentStore {

    /** A document (content and system id) added or changed. */
    void documentAddedOrChanged(InputSource source);

    /** A document added or changed, known to be of that target namespace. */
    void documentAddedOrChanged(InputSource source, String namespace);

    void documentRemoved(String uri);
}
