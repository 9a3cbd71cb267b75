/*
 * Chains the registry's class descriptions with the keys of its shared primitive class lookup
 * table.
 */
package com.tibco.sdk.metadata;

import java.util.Enumeration;

class PrimitiveClassEnumeration extends ChainedEnumeration
{
    public PrimitiveClassEnumeration(MClassRegistry mClassRegistry)
    {
        enumerations = new Enumeration[]{mClassRegistry.getClassDescriptions(), MClassRegistry.m_primitiveClassLookupTable.keys()};
    }
}
