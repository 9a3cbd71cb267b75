/*
 * Declares a list of named values that is also MData, cloneable and serializable. Entries can be
 * set, read and removed by name, by position, or by name with a position. The list can be counted
 * overall or per name, tested for names, values and null markers, and written out as XML text or
 * an MTree.
 */
package com.tibco.sdk.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.MTree;
import com.tibco.sdk.tools.MNameValuePair;

import java.io.Serializable;
import java.util.Vector;

public interface MAssocList extends MData, Cloneable, Serializable
{
	public void append(String key, Object value)
			throws MException;

	public void set(String key, Object value)
			throws MException;

	public Object get(String key)
			throws MException;

	public void setAt(String key, Object value, int index)
			throws MException;

	/**
	 * getAt returns an MNameValuePair, so a positional read gives the name together with the
	 * value, unlike get, which returns only the value.
	 */
	public MNameValuePair getAt(int index)
			throws MException;

	public MNameValuePair getAt(String key, int index)
			throws MException;

	public void clear();

	public Object remove(String key)
			throws MException;

	public Object removeAt(int removeNumber)
			throws MException;

	public Object removeAt(String name, int index)
			throws MException;

	public int getCount()
			throws MException;

	public int getCount(String key)
			throws MException;

    public int size()
            throws MException;

    public int size(String key)
            throws MException;

    
	public boolean isEmpty();

	public boolean containsKey(String key);

	public boolean containsValue(Object value);

	public boolean equals(Object object);

	public int hashCode();

	public String toString();

	public void setRegistry(MClassRegistry registry);

	public MClassRegistry getRegistry();

	/**
	  * Determines whether a name is associated with a null value in this list.
	  */
	public boolean isNullData(String key)
		throws MException;

	public void setNullData(String key)
		throws MException;

	public String toXML()
			throws MException;

	public MTree serializeTree()
			throws MException;

	/**
	 * Clears out an entry.
	 */
	public void clearEntry(String key);

	/**
	  * Returns the association list entry vector.
	  */
	public Vector getEntries();
}
