/*
 * Reports a type name that cannot be parsed, taking its message from the AETypedDataMessages
 * bundle by key, with an optional argument for the {0} slot.
 */
package com.tibco.infra.AETypedData;

import com.tibco.infra.base.CoreException;

public class DataTypeFormatException extends CoreException
{
    static final String defaultBundle =
        "com.tibco.infra.AETypedData.AETypedDataMessages";

    public DataTypeFormatException(String key)
    {
        super(defaultBundle, key);
    }

    public DataTypeFormatException(String key, String arg0)
    {
        super(defaultBundle, key, new String [] {arg0});
    }
}
