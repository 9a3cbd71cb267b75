package com.tibco.infra.AETypedData;

/**
 * An attribute associated with a name such as a class member.
 *
 */
public class NamedDataAttribute extends DataAttribute {

    /**
     * Name under which this attribute is known, such as a class member name.
     */
    String m_name;

    /**
     * Construct a named DataAttribute with the given name, DataType, and value.
     *
     * @param name The name.
     * @param type The type.
     * @param value The value.
     */
    public NamedDataAttribute(String name, DataType type, Object value)
    {
        super(type, value);
        m_name = name;
    }

    /**
     * Construct a named DataAttribute with a given name and value
     * from a given DataAttribute.
     *
     * @param name the name of the new attribute
     * @param attribute the attribute to copy
     */
    public NamedDataAttribute(String name, DataAttribute attribute)
    {
        // Shares the type and value references of the given attribute; the value object is not
        // duplicated.
        super(attribute.m_type, attribute.m_value);
        m_name = name;
    }

    /**
     * Get the name of this attribute.
     *
     * @return The name.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Set the name of this attribute.
     *
     * @param name The new name.
     */
    public void setName(String name)
    {
        m_name = name;
    }
}
