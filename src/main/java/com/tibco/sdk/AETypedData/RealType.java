package com.tibco.sdk.AETypedData;

import com.tibco.sdk.metadata.MConstructionException;

/**
 * This class represents a real number data type.
 */

public class RealType extends DataType {

	/**
	 * Only 4 and 8 map to Float and Double; other lengths leave the class null.
	 */
	private int	realLength;

	/**
	 * Creates an instance of the real data type.
	 * 
	 * @param length
	 *            the number of bytes in the real data type.
	 */
	public RealType(int length) {
		super("r" + (new Integer(length)).toString(), //$NON-NLS-1$
		        (length == 4 ? Float.class : (length == 8 ? Double.class : null)));

		realLength = length;
	}

	/**
	 * Returns the number of bytes in the data type.
	 * 
	 * @return the number of bytes in the data type.
	 */
	public int getLength() {
		return realLength;
	}

	/**
	 * Tests to see if a specified value can be assigned to the data type.
	 * <p>
	 * 
	 * @param value
	 *            the value to be tested.
	 * @return true if the specified value can be assigned to the data type, false otherwise.
	 */
	public boolean isAssignable(Object value) {
		// Exact class match first, then the widening rules.
		if (super.isAssignable(value)) return true;

		if (m_class == null) {
			return false;
		}

		// Every integer type but Long is accepted for both sizes. Long fits only r8, and Double is
		// never widened into r4.
		return ((value instanceof Float) || (value instanceof Byte) || (value instanceof Short) || (value instanceof Integer) || (value instanceof Long) && realLength >= 8);
	}

	/**
	 * Creates a value that is an instance of the data type.
	 * <p>
	 * The value is initialized to zero.
	 * 
	 * @return A value that is an instance of the data type
	 * @throws MConstructionException
	 *             if the value cannot be constructed.
	 */
	public Object construct() throws MConstructionException {
		// Lengths other than 4 or 8 return null.
		return realLength == 4 ? new Float(0.0) : (realLength == 8 ? new Double(0.0) : null);
	}

	/**
	 * Creates a value that is an instance of the data type.
	 * <p>
	 * The value is initialized to the value represented by the string.
	 * 
	 * @param value
	 *            the initial value. This value must be assignable to the data type.
	 * @return A value that is an instance of the data type
	 * @throws MConstructionException
	 *             if the string does not represent a number.
	 */
	public Object construct(String value) throws MConstructionException {
		try {
			// A null string throws inside the constructor and is reported as
			// MConstructionException.
			return (realLength == 4 ? new Float(value) : (realLength == 8 ? new Double(value) : null));
		}
		catch (Exception e) {
			throw new MConstructionException("AESDKJ-0401", getName()); //$NON-NLS-1$

		}
	}

	/**
	 * The category for the real data type.
	 */
	public final int getCategory() {
		return 14;
	}

}
