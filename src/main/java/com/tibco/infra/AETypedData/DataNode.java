/*
 * Base of the data tree nodes, carrying the DataType each was built with.
 */
package com.tibco.infra.AETypedData;

public abstract class DataNode
{
    DataType m_type;

    public DataNode (DataType type)
    {
        this.m_type = type;
    }

    public DataType getDataType()
    {
        return m_type;
    }
}
