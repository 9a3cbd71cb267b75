/*
 * Wraps one object with a use count: get returns the object and adds one, while release takes one
 * away, reports whether none remain, and throws IllegalArgumentException when the count is already
 * zero.
 */
package com.tibco.pof.util;

public class ObjectReference
{
	public ObjectReference(Object ref)
	{
		this.ref = ref;
	}

	public Object get()
	{
		count++;
		return ref;
	}

	public boolean release()
	{
		if (count <= 0)
		{
			throw new IllegalArgumentException();
		}
		count--;
		return count <= 0;
	}

	public boolean isEmpty()
	{
		return count <= 0;
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof ObjectReference)
		{
			return super.equals(obj);
		}
		else
		{
			return obj == ref;
		}
	}

	public int getCount()
	{
		return count;
	}

	int count = 0;

	Object ref;
}
