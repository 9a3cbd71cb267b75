/*
 * Holds a named value with a type string and a mark flag. Name and type are interned when read
 * back from a stream, and the type constants are interned, so names and types can be compared with
 * ==. writeObject stores only the name and the value, and readObject rebuilds the type from the
 * value's class. Equality and hashing look inside byte arrays. clone copies byte arrays and clones
 * Assoc values, but shares Strings and GlobalNames.
 */
package com.tibco.infra.repository;

import com.tibco.infra.base.GlobalName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class AssocPair implements Serializable, Cloneable
{
	private AssocPair()
	{
	}

	protected AssocPair(String name, Object value, String type)
	{
		this.name = name;
		this.value = value;
		// type must not be null, since intern() is called on it here; the name is stored as given
		// and is not interned.
		this.type = type.intern();
		isMarked = false;
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * With unescapeDots, each backslash directly before a dot is dropped, so a\.b becomes a.b. A
	 * backslash before any other character is kept.
	 */
	public String getName(boolean unescapeDots)
	{
		if (unescapeDots)
		{
			if (null == name)
				return null;
			int namelen = name.length();
			StringBuffer newname = new StringBuffer(namelen);
			for (int i = 0; i < namelen; ++i)
				if (i < (namelen - 1) &&
					name.charAt(i) == '\\' &&
					name.charAt(i+1) == '.')
					newname.append(name.charAt(++i));
				else
					newname.append(name.charAt(i));
			return newname.toString();
		}
		else
			return name;
	}

	public Object getValue()
	{
		return this.value;
	}

	public String getType()
	{
		return this.type;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setValue(Object value, String type)
	{
		this.value = value;
		this.type = type;
	}

	public boolean getIsMarked()
	{
		return isMarked;
	}

	public void setIsMarked(boolean mark)
	{
		isMarked = mark;
	}

	public String toString()
	{
		if (value instanceof byte[])
			return name + "=byte["+((byte[])value).length+"]";
		else
			return name + "=" + value;
	}

	public int hashCode()
	{
		// A byte array adds the sum of its bytes, so {1,2,3} adds 6. Arrays that are equal element
		// by element then hash alike, which matches equals.
		int hash = name.hashCode();
		if (value instanceof byte[])
		{
			byte[] valArr = (byte[])value;
			for (int i=0;i<valArr.length;i+=1)
				hash += valArr[i];
		}
		else if (value != null)
			hash += value.hashCode();
		return hash;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof AssocPair)) return false;
		AssocPair other = (AssocPair)obj;
		// Names are compared by identity, so equal names only match when both pairs hold the same
		// instance, as interned strings do.
		if (other.name != name) return false;
		if (other.value == value) return true;
		if (other.value == null || value == null) return false;
		if (other.value instanceof byte[])
		{
			if (!(value instanceof byte[])) return false;
			byte[] otherArr = (byte[])other.value;
			byte[] thisArr = (byte[])value;
			if (otherArr.length != thisArr.length) return false;
			for (int i=0;i<otherArr.length;i+=1)
			{
				if (otherArr[i] != thisArr[i]) return false;
			}
			return true;
		}
		return other.value.equals(value);
	}

	public boolean equals(Object obj, String timeZone)
	{
		if (!(obj instanceof AssocPair)) return false;
		AssocPair other = (AssocPair)obj;
		if (other.name != name) return false;
		if (other.value == value) return true;
		if (other.value == null || value == null) return false;
		if (other.value instanceof byte[])
		{
			if (!(value instanceof byte[])) return false;
			byte[] otherArr = (byte[])other.value;
			byte[] thisArr = (byte[])value;
			if (otherArr.length != thisArr.length) return false;
			for (int i=0;i<otherArr.length;i+=1)
			{
				if (otherArr[i] != thisArr[i]) return false;
			}
			return true;
		}
		// GlobalName and Assoc values decide equality themselves, given the time zone. Only the
		// other pair's value type is checked to choose this path.
		if (other.value instanceof GlobalName) return ((GlobalName)other.value).equals(value, timeZone);
		if (other.value instanceof Assoc) return ((Assoc)other.value).equals(value, timeZone);
		return other.value.equals(value);
	}

	protected Object clone() throws CloneNotSupportedException
	{
		AssocPair copy = new AssocPair();
		copy.name = name;
		// Strings, GlobalNames and null are shared, and a byte array gets a fresh copy. Any other
		// value is cast to Assoc and cloned, so a value of another type throws ClassCastException.
		// isMarked is not copied and stays false in the copy.
		if ((value instanceof String) || (value instanceof GlobalName) || (null == value))
			copy.value = value;
		else if (value instanceof byte[])
		{
			int len = ((byte[]) value).length;
			copy.value = new byte[len];
			System.arraycopy(value, 0, copy.value, 0, len);
		}
		else
			copy.value = ((Assoc)value).clone();
		copy.type = type;
		return (Object) copy;
	}

	// You must use these when changing Pair types or looking for them!
	public static final String strName = (new String("String")).intern();
	public static final String byteArrayName = (new String("byte[]")).intern();
	public static final String globalNameName = (new String("GlobalName")).intern();
	public static final String assocName = (new String("Assoc")).intern();

	private void readObject(ObjectInputStream stream)
		throws IOException, ClassNotFoundException
	{
		// Type is not written; it is rebuilt from the value's class as one of the interned type
		// constants, and stays null when the value is null.
		name = ((String)(stream.readObject())).intern();
		value = stream.readObject();
		if (value instanceof String)
			type = strName;
		else if (value instanceof byte[])
			type = byteArrayName;
		else if (value instanceof GlobalName)
			type = globalNameName;
		else if (value instanceof Assoc)
			type = assocName;
		else if (null != value)
			type = value.getClass().getName();
	}

	/**
	 * Writes only the name and then the value, the order readObject reads them in; isMarked is not
	 * written and comes back false.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		stream.writeObject(name);
		stream.writeObject(value);
	}

	protected String name;
	protected Object value;
	protected String type;
	protected boolean isMarked;
}
