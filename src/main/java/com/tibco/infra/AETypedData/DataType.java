/*
 * Describes a data type by its name and the Java class that carries its values.
 */
package com.tibco.infra.AETypedData;

import java.io.Serializable;

public class DataType implements Serializable
{
    String	m_name;
    Class	m_class;

    public DataType (String name, Class myclass)
    {
        this.m_name = name;
        this.m_class = myclass;
    }

    public String getName()
    {
        return m_name;
    }

    public Class getJavaClass()
    {
        return m_class;
    }

    /**
     * Compares names only, so two types with the same name are equal whatever their Java class or
     * subclass.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof DataType))
            return false;
        return (((DataType)obj).getName().equals(this.m_name));
    }

    public boolean isScalar()
    {
        return !(isContainer());
    }

    /**
     * Union, sequence and class types are containers by subclass, while assocList is recognised by
     * its name.
     */
    public boolean isContainer()
    {
        return ( (this instanceof UnionType) || (this instanceof SequenceType) || 
                (this instanceof ClassType)  || (this.getName().equals("assocList")));
    }
}
