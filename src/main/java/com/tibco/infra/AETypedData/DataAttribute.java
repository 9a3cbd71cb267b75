/*
 * Pairs a value with its data type, keeping the type in its own field besides the one DataNode
 * holds.
 */
package com.tibco.infra.AETypedData;

public class DataAttribute extends DataNode
{
    Object m_value;
    DataType m_type;

    public DataAttribute (DataType type, Object value)
    {
        super (type);
        this.m_type = type;
        this.m_value = value;
    }

    public Object getValue() {
        return m_value; 
    }

    /**
     * For container types (class, union, sequence or assocList) the call does nothing and the
     * value stays as it was.
     */
    public void setValue(Object value) 
    {
        if (m_type.isScalar()) 
            this.m_value = value;
    }

    public DataType getDataType()
    {
        return m_type;
    }

    /**
     * Equal when both values are equal or both null and the type names match; hashCode uses only
     * the value, which fits this rule.
     */
    public boolean equals(Object obj)
    {
        if ((!(obj instanceof DataAttribute)))
            return false;
        Object otherValue = ((DataAttribute)obj).getValue();
        return ((this.m_value == null ? otherValue == null : this.m_value.equals(otherValue)) &&
                (this.m_type.equals(((DataAttribute)obj).getDataType())));	
    }

    public int hashCode()
    {
        return (m_value == null ? 0 : m_value.hashCode());
    }
}
