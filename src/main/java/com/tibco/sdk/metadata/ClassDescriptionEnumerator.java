package com.tibco.sdk.metadata;

import java.util.Enumeration;

/**
 * An Enumeration of the class descriptions in the registry, followed by the
 * primitive class descriptions.
 */
class ClassDescriptionEnumerator extends ChainedEnumeration {
    public ClassDescriptionEnumerator(MClassRegistry reg) {
        // Registry classes are enumerated first and the shared primitive table second, in the
        // order of this array.
        this.enumerations =
                new Enumeration[]
                        {
                            reg.values(),
                            MClassRegistry.m_primitiveClassLookupTable.elements(),};

    }
}
