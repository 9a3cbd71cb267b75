/*
 * Read-only view of a property attribute: its name, type name, path and value.
 */
package com.tibco.sdk;

public interface MPropertyAttribute
{

    public String getName();

    public String getTypeName();

    public String getPath();

    public Object getValue();
}
