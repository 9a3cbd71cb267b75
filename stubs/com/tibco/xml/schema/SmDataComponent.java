// Stand-in for the maker's schema model: a component that carries data (an element, or a wildcard
// without a name).
package com.tibco.xml.schema;

public interface SmDataComponent extends SmParticleTerm {

    /** The local name; null for a wildcard. */
    String getName();

    /** The type; the same object for the same named type of a schema. */
    SmType getType();
}
