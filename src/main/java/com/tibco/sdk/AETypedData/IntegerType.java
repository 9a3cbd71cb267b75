package com.tibco.sdk.AETypedData;

import com.tibco.sdk.metadata.MConstructionException;

/**
 * This class represents an integer data type.
 */
public class IntegerType extends DataType {

	/**
	 * Only 1, 2, 4 and 8 map to a java class; other sizes leave it null, and construct returns
	 * null.
	 */
	private int	integerSize;

	/**
	 * Create an instance of the integer data type.
	 * 
	 * @param size
	 *            the number of bytes in the integer data type.
	 */
	public IntegerType(int size) {
		super("i" + (new Integer(size)).toString(), //$NON-NLS-1$
		        (size == 1 ? Byte.class : (size == 2 ? Short.class : (size == 4 ? Integer.class : (size == 8 ? Long.class : null)))));

		integerSize = size;
	}

	/**
	 * Returns the number of bytes in the data type.
	 * 
	 * @return the number of bytes in the data type.
	 */
	public int getLength() {
		return integerSize;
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
		// Exact class match first; the widening checks below cover smaller integer types.
		if (super.isAssignable(value)) return true;

		if (m_class == null) {
			return false;
		}

		// Byte fits every size, Short needs at least 2 bytes and Integer at least 4; Long only
		// matches i8 through the class check.
		return ((value instanceof Byte) || (value instanceof Short) && integerSize >= 2 || (value instanceof Integer) && integerSize >= 4);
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
		// Byte gets a string zero because Byte has no int constructor.
		return (integerSize == 1 ? new Byte("0") : (integerSize == 2 ? new Short((short) 0) : (integerSize == 4 ? new Integer(0) : (integerSize == 8 ? new Long(0) : null)))); //$NON-NLS-1$
	}

	/**
	 * Creates a value that is an instance of the data type.
	 * 
	 * The value is initialized to the value represented by the string.
	 * 
	 * @param value
	 *            the initial value. This value must be assignable to the data type.
	 * @return A value that is an instance of the data type, or null if the string is null or empty
	 * @throws MConstructionException
	 *             if the string does not represent a number of the data type.
	 */

	public Object construct(String value) throws MConstructionException {
		// A null or empty string yields null rather than zero.
		if ((value == null) || (value.equals(""))) //$NON-NLS-1$
		{
			return null;
		}

		try {
			// Out of range text such as "300" for i1 fails parsing and becomes
			// MConstructionException.
			return (integerSize == 1 ? new Byte(value) : (integerSize == 2 ? Short.valueOf(value) : (integerSize == 4 ? Integer.valueOf(value) : (integerSize == 8 ? Long.valueOf(value)
			        : null))));
		}
		catch (Exception e) {
			throw new MConstructionException("AESDKJ-0401", getName()); //$NON-NLS-1$
		}

	}

	/**
	 * The category for the integer data type.
	 */
	public final int getCategory() {
		return 12;
	}
}
