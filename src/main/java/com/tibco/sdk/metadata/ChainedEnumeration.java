package com.tibco.sdk.metadata;

import java.util.Enumeration;

/**
 * An Enumeration implementation that provides a transparent view of
 * the contents of an array of other Enumeration objects.
 *
 */
class ChainedEnumeration implements Enumeration
{
	Enumeration[] enumerations;
	int current = 0;

	/**
	 * Checks if this <code>Enumeration</code> object has more elements.
	 */
	public boolean hasMoreElements()
	{
		// Exhausted enumerations are skipped by advancing current and checking again; the array
		// must be set before use.
		if (current >= enumerations.length)
			return false;
		if (enumerations[current].hasMoreElements())
		{
			return true;
		}
		current++;
		return hasMoreElements();
	}

	/**
	 * Returns the next element of this <code>Enumeration</code> object.
	 */
	public Object nextElement()
	{
		// Relies on hasMoreElements having moved current past exhausted enumerations first.
		return enumerations[current].nextElement();
	}
}
