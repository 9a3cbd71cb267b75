package com.tibco.sdk;

import java.util.Enumeration;

/**
 * Container of named properties and sub-containers, read by name or path. The overloads that take
 * a default value, plus getPath, getRegistry and the getString and getValue accessors, declare no
 * MException, so callers need no try block for them. Every mutating call (append, set, delete,
 * lock) and the count and lookup methods by name declare MException. Callers must handle it there.
 */
public interface MProperties
{

    /**
     * Append new basic element to this container.
     */
    public void append(String name, Object value)
            throws MException;

    /**
     *  Return an Enumeration of sub-containers within this container.
     */
    public Enumeration elements(String name)
            throws MException;

    /**
     *  Get this property or sub-container value.
     */
    public Object get(String name)
            throws MException;

    /**
     *  Get this property value and hide its value if requested.
     */
    public Object get(String name, boolean hideValue)
            throws MException;

    /**
     *  Get this property value and return default if necessary
     */
    public Object get(String name, Object defaultValue);

    /**
     *  Get number of subcontainers of the same element name.
     */
    public int getCount(String name)
            throws MException;

    /**
     *  Get full path of this container.
     */
    public String getPath();

    /**
     *  Get number of elements this container has.
     */
    public int countOf(String name)
            throws MException;

    /**
     *  Shortcut to this property's registry
     */
    public MPropertiesRegistry getRegistry();

    /**
     *  Get this property value as a string.
     */
    public java.lang.String getString(String path);

    /**
     *  Get this property value as a string and return default if value is
     *  not found.
     */
    public String getString(String path, String defaultValue);

    /**
     *  Get this property value as a string.
     */
    public String getValue(String path);

    /**
     *  Get this property value as a string and return default if no value
     *  is found.
     */
    public String getValue(String path, String defaultValue);

    /**
     *  Return true if changed
     */
    public boolean isChanged();

    /**
     *  True if property does not have any children.
     */
    public boolean isEmpty();

    /**
     *  return true if registry is locked.
     */
    public boolean isLocked();

    /**
     *  Returns true if the properties are writable.
     */
    public boolean isWritable();

    /**
     *  Lock this property.
     */
    public void lock()
            throws MException;

    /**
     *  Set element's value.
     */
    public void set(String name, Object value)
            throws MException;

    /**
     * Set the empty flag.
     */
    public void setEmpty(boolean empty);

    /**
     *  Delete all of the fields that have the given name.
     */
    public void delete(String name)
            throws MException;
}
