/*
 * Read-only view of a property element: its name and path forms, its child elements, and lookup of
 * a named child by occurrence together with that name's count.
 */
package com.tibco.sdk;

import java.util.Enumeration;

public interface MPropertyElement
{

    public Enumeration elements();

    public Object get(String name,
                      int occurence);

    public int getCount(String name);

    public String getName();

    public String getPathString();

    public String getPath();

    public String getFullName();
}
