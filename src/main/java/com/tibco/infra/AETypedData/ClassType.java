/*
 * A class type named by its global name, with no Java class.
 */
package com.tibco.infra.AETypedData;

import com.tibco.infra.base.GlobalName;

public class ClassType extends DataType
{
    public ClassType(GlobalName name)
    {
        super(name.toString(), null);
    }
}
