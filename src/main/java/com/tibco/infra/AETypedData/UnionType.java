package com.tibco.infra.AETypedData;

import com.tibco.infra.base.GlobalName;

/**
 * A union data type.
 *
 */
public class UnionType extends ClassType {

    /**
     * Construct a new union type.
     * @param name The name of the new union type.
     */
    public UnionType(GlobalName name)
    {
        // A union is declared like a class; its members are those of the class type.
        super(name);
    }
}
