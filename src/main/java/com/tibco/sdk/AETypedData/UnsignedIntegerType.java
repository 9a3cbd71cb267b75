package com.tibco.sdk.AETypedData;

/**
 * This class represents an unsigned integer data type.
 */
public class UnsignedIntegerType extends DataType {

	/**
	 * Each size is stored in the next larger signed class: ui1 in Short, ui2 in Integer, ui4 and
	 * ui8 in Long.
	 */
	private int	unsignedSize;

	/**
	 * Creates an instance of the class.
	 * 
	 * @param size
	 *            the number of bytes in the data type.
	 */
	public UnsignedIntegerType(int size) {
		super("ui" + (new Integer(size)).toString(), //$NON-NLS-1$
		        (size == 1 ? Short.class : (size == 2 ? Integer.class : (size == 4 ? Long.class : (size == 8 ? Long.class : null)))));

		unsignedSize = size;
	}

	/**
	 * Returns the number of bytes in the data type.
	 * 
	 * @return the number of bytes in the data type.
	 */
	public int getLength() {
		return unsignedSize;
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
		// Negative values of any integer class are rejected before the class checks.
		if ((value instanceof Byte) && ((Byte) value).intValue() < 0) return false;

		if ((value instanceof Short) && ((Short) value).intValue() < 0) return false;

		if ((value instanceof Integer) && ((Integer) value).intValue() < 0) return false;

		if (((value instanceof Long) && ((Long) value).longValue() < 0)) return false;

		// Caps ui1 at 255, ui2 at 65535 and ui4 at 4294967295.
		if ((value instanceof Short) && (unsignedSize == 1) && ((Short) value).intValue() > 0xFF) return false;

		if ((value instanceof Integer) && (unsignedSize == 2) && ((Integer) value).intValue() > 0xFFFF) return false;

		if (((value instanceof Long) && (unsignedSize == 4) && ((Long) value).longValue() > 0xFFFFFFFFL)) return false;

		if (super.isAssignable(value)) return true;

		if (m_class == null) {
			return false;
		}

		// Byte and Short fit every size, Integer needs at least 2 bytes and Long at least 4.
		return ((value instanceof Byte) || (value instanceof Short) || (value instanceof Integer) && unsignedSize >= 2 || (value instanceof Long) && unsignedSize >= 4);
	}

	/**
	 * Creates a value that is an instance of the data type.
	 * <p>
	 * The value is initialized to zero.
	 * 
	 * @return A value that is an instance of the data type
	 */
	public Object construct() {
		return (unsignedSize == 1 ? new Short((short) 0) : (unsignedSize == 2 ?
		        new Integer(0) : (unsignedSize == 4 ? new Long(0) : (unsignedSize == 8 ? new Long(0) : null))));
	}

	/**
	 * Creates a value that is an instance of the data type.
	 * <p>
	 * The value is initialized to the value represented by the string; a negative value yields null.
	 * 
	 * @param value
	 *            the initial value. This value must be assignable to the data type.
	 * @return A value that is an instance of the data type
	 */
	public Object construct(String value) {
		// A leading minus yields null instead of an exception. Non-numeric text throws
		// NumberFormatException unchecked, and a null value throws NullPointerException.
		if (value.startsWith("-")) { //$NON-NLS-1$
			return null;
		}
		return (unsignedSize == 1 ? Short.valueOf(value) : (unsignedSize == 2 ? Integer.valueOf(value) : (unsignedSize == 4 ? Long.valueOf(value) : (unsignedSize == 8 ? Long
		        .valueOf(value) : null))));
	}

	/**
	 * The category for the unsigned integer data type.
	 */
	public final int getCategory() {
		return 12;
	}

}
