// Stand-in for the maker's schema model: one schema document (with what it includes) and its
// global components.
package com.tibco.xml.schema;

import com.tibco.xml.tns.parse.TnsDocument;
import com.tibco.xml.util.NamespaceCounter;

public interface SmSchema extends SmNamespace, TnsDocument {

    /** Component kinds for getComponent. */
    int TYPE = 0;
    int ELEMENT = 1;
    int MODEL_GROUP = 2;

    /** The system id it was read from, "" if none. */
    String getLocation();

    /** The global component of that kind and local name (SmType, SmElement or SmModelGroup), or null. */
    Object getComponent(int kind, String name);

    /** Lets the counter record the namespaces and forms that this schema uses. */
    void accept(NamespaceCounter counter) throws SmException;
}
