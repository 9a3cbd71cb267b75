package com.tibco.sdk.tools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class MNameValuePair
 * Utility class for simple name value pairs.
 */
public class MNameValuePair
	implements Cloneable, Serializable
{
	/**
	 * name component.
	 */
	protected String name;

	/**
	 * value component.
	 */
	protected Object value;

	/**
	 * Disable default constructor.
	 */
    private MNameValuePair()
    {
    }

	/**
	 * Construct name value pair from arguments.
	 *
	 *  @param n - name.
	 *  @param v - value.
	 */
    public MNameValuePair(String n, Object v)
    {
		// No null checks: hashCode later dereferences name, so a null name fails there.
		name  = n;
		value = v;
    }

	/**
	 * Generate a shallow copy of the current object.
	 */
	public Object clone()
		throws CloneNotSupportedException
	{
		// Uses the private constructor instead of super.clone(), so the copy is always exactly
		// MNameValuePair and value is shared, not copied.
		MNameValuePair copy = new MNameValuePair();
		copy.name	= this.name;
		copy.value	= this.value;
		return copy;
	}

	/**
	 * Utility to perform equals operation.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof MNameValuePair)) return false;

		MNameValuePair nvp = (MNameValuePair) obj;

		// Names are compared by value with equals(); the same instance or both null also match.
		if (nvp.name != this.name && (nvp.name == null || !nvp.name.equals(this.name))) return false;
		// Also covers both values being null.
		if (nvp.value == this.value) return true;
		if (null != nvp.value && null != this.value &&
			this.value.equals(nvp.value))
			return true;
		return false;
	}

	/**
	 * Utility to get name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Utility to get value.
	 */
	public Object getValue()
	{
		return value;
	}

	/**
	 * Calculate the hash code for this object.
	 */
	public int hashCode()
	{
		// Example: name "a" (hash 97) with value null gives 97.
		return ( this.name.hashCode() +
			  ( (null == this.value) ? 0 : this.value.hashCode() ) );
	}

	/**
	 * Reads the name and value from an object input stream.
	 *
	 *  @param in - object input stream.
	 */
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// Interning lets deserialized names share String instances.
		name = ((String)in.readObject()).intern();
		value = in.readObject();
	}

	/**
	 * Method used for setting name.
	 */
	public void setName(String n)
	{
		name = n;
	}

	/**
	 * Method used for setting value.
	 */
	public void setValue(Object v)
	{
		value = v;
	}

	/**
	 * Utility to print stringified form of the pair.
	 */
	public String toString()
	{
	  // Byte arrays print as their length only, e.g. "key=byte[16]".
	  if (value instanceof byte[]) return new String(name + "=byte[" + ((byte[])value).length + "]");
		else return new String(name + "=" + value);
	}

	/**
	 * Writes the name and value to an object output stream.
	 *
	 *  @param out - The object output stream.
	 */
	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		out.writeObject(name);
		out.writeObject(value);
	}
}
