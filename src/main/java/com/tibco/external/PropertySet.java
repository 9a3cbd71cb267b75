/*
 * Declares a mutable map of string properties by name, with listing, lookup, existence test, set
 * and remove.
 */
package com.tibco.external;

import java.util.Collection;

/**
 * A set of named string properties.
 */
public interface PropertySet
{
    public Collection getPropertyNames();

    /**
     * @return the value, or <code>null</code> when the property is not set
     */
    public String getProperty(String key);

    public boolean propertyExists(String key);

    public void setProperty(String key, String value);

    public void removeProperty(String key);
}
