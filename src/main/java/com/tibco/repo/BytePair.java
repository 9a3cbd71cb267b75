package com.tibco.repo;

/**
 * A pair within a data holding a byte array value.
 **/
public final class BytePair
    extends Pair
{

    /**
     * Construct a Pair object.
     * 
     * @param n
     *            the field id
     * @param v
     *            the field value
     */
    BytePair(String n,byte[] v)
    {
	super(n);
	value = v;
    }

    /**
     * Get the object contained in this Pair.
     * 
     * @return the object contained in this Pair.
     **/
    public Object getValue()
    {
	return value;
    }


    /**
     * Is this pair really a NULL?
     * 
     * @return true if the value is null
     **/
    public boolean nullVal()
    {
	return (null == value);
    }


    /**
     * Get an exact (all new, no shared references) deep copy of this pair.
     * 
     * @return a deeply copied Pair.
     * 
     */
    protected Object clone()
        throws CloneNotSupportedException
    {
	// A null value gives a copy with a null value, so nullVal() still holds after cloning.
	if (null == value) {
	    return new BytePair(name,(byte[])null);
	}

	int len = value.length;
	byte[] replace = new byte[len];

	// Copies the bytes so that changes to the clone never reach the original array.
	System.arraycopy(value,0,replace,0,len);
	return new BytePair(name,replace);
    }


    /**
     * Get the actual field size.
     * 
     * @return the number of bytes used for value storage.
     * 
     */
    protected int size()
    {
	// A null value counts as zero bytes.
	return (null == value)?0:value.length;
    }

    /** all values are bytes. **/
    byte[] value;
}
