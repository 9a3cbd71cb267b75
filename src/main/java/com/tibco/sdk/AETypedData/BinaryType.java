package com.tibco.sdk.AETypedData;

import com.tibco.sdk.MRuntimeException;
import com.tibco.sdk.metadata.MConstructionException;
import com.tibco.sdk.tools.BinaryEncoder;

/**
 * This class represents a binary data type.
 */
public class BinaryType extends DataType {

	/**
	 * -1 means no length limit; the name then stays plain "binary" and isAssignable skips the size
	 * check.
	 */
	private int	byteLength;

	/**
	 * Creates an instance of this data type.
	 * 
	 * @param byteLength
	 *            the number of bytes in this data type.
	 */
	public BinaryType(int byteLength) {
		super("binary", byte[].class); //$NON-NLS-1$

		// A fixed length is appended to the name, so BinaryType(16) is named "binary.16" and
		// equals() tells it apart from "binary".
		if (byteLength != -1) {
			m_name = m_name + "." + (new Integer(byteLength)).toString(); //$NON-NLS-1$
		}

		this.byteLength = byteLength;
	}

	/**
	 * Creates an instance of this data type from the metadata pack representation.
	 * 
	 * @param type
	 *            the data type's metadata pack name.
	 */
	public BinaryType(String type) throws DataTypeException {
		super(type, byte[].class); // $NON-NLS-1$

		try {
			// Everything after the first '.' must parse as an int: "binary.16" gives 16, "binary"
			// gives -1, and "binary.x" fails.
			int start = type.indexOf("."); //$NON-NLS-1$
			int end = -1;

			if (start == -1) {
				byteLength = -1;
			}
			else {
				byteLength = Integer.parseInt(type.substring(start + 1, type.length()));
			}

		}
		catch (Exception e) {
			// Any parse failure, including a null type, is reported as a DataTypeException
			// carrying the type name.
			throw new DataTypeException("AESDKJ-0414", type); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the number of bytes in the data type.
	 * 
	 * @return the number of bytes in the data type.
	 */
	public int getLength() {
		return byteLength;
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
		if (!(value instanceof byte[])) {
			return false;
		}

		// An oversized array throws rather than returning false, so callers see a runtime
		// exception for length violations. Arrays shorter than the limit pass.
		if (byteLength != -1) {
			if (((byte[]) value).length > getLength()) {
				throw new MRuntimeException("AESDKJ-0400", getName()); //$NON-NLS-1$
			}
		}

		return true;
	}

	/**
	 * Creates a value that is an instance of the data type.
	 * <p>
	 * The value is a zero length byte array.
	 * 
	 * @return A value that is an instance of the data type.
	 * @throws MConstructionException
	 *             if the value cannot be constructed.
	 */
	public Object construct() throws MConstructionException {
		return new byte[0];
	}

	/**
	 * Creates a value that is an instance of the data type by decoding the specified string into a byte array.
	 * 
	 * @param value
	 *            the encoded initial value.
	 * @return A value that is an instance of the data type, or null if the string is null or empty.
	 * @throws MConstructionException
	 *             if the string cannot be decoded.
	 */
	public Object construct(String value) throws MConstructionException {
		try {
			// A null or empty string yields null, not a zero length array as construct() does.
			if ((value == null) || (value.equals(""))) //$NON-NLS-1$
			{
				return null;
			}
			return BinaryEncoder.decode(value);
		}

		catch (Exception e) {
			// Decode failures of any kind are reported with the type name only.
			throw new MConstructionException("AESDKJ-0401", getName()); //$NON-NLS-1$
		}
	}

	/**
	 * The category for binary data types.
	 */
	public final int getCategory() {
		return 9;
	}
}
