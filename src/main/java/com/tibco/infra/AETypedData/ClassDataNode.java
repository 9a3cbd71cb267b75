/*
 * Holds one class instance's attributes keyed by name in a Hashtable, so adding a name again
 * replaces the earlier attribute and insertion order is not kept.
 */
package com.tibco.infra.AETypedData;

import java.util.Hashtable;

public class ClassDataNode extends DataNode
{
    Hashtable m_attributes;

    public ClassDataNode(ClassType type)
    {
        super(type);
        m_attributes = new Hashtable();
    }

    public void addAttribute(String name, DataAttribute attr)
    {
        m_attributes.put(name, attr);
    }

    public void removeAttribute(String name)
    {
        m_attributes.remove(name);
    }

    public int getAttributeCount()
    {
        return m_attributes.size(); 
    }

    /**
     * When no attribute has this name, the null lookup result is dereferenced and
     * NullPointerException is thrown; getAttribute returns null instead.
     */
    public Object getAttributeValue(String name)
    {
        DataAttribute ret = (DataAttribute)m_attributes.get(name);
        return ret.getValue();
    }

    public DataAttribute getAttribute(String name)
    {
        return (DataAttribute)m_attributes.get(name);
    }

    /**
     * Returns the live table, so changes made through it change this node.
     */
    public Hashtable getAttributes()
    {
        return m_attributes;
    }
}
