package com.tibco.sdk.AETypedData;

import com.tibco.sdk.MRuntimeException;
import com.tibco.sdk.metadata.MConstructionException;

import java.util.StringTokenizer;

/**
 * This class represents a character array data type.
 */
public class CharType extends DataType {

	/**
	 * The number after "char." in the name; a length of 1 maps to Character, anything larger to
	 * String.
	 */
	private int	charLength;

	/**
	 * Creates an instance of this data type.
	 * 
	 * @param charLength
	 *            the maximum number of characters in the data type.
	 */
	public CharType(int charLength) {
		// The name is always "char.N", even for N of 1, so it matches the key "char.1" in the type
		// table.
		super("char." + (new Integer(charLength)).toString(), //$NON-NLS-1$
		        charLength == 1 ? Character.class : String.class);

		this.charLength = charLength;
	}

	/**
	 * Creates an instance of this data type from the metadata pack representation.
	 * 
	 * @param type
	 *            the data type's metadata pack name.
	 * 
	 * @throws DataTypeException
	 *             if the string does not represent a valid character data type.
	 */
	public CharType(String type) throws DataTypeException {
		// The class starts as Character and switches to String below once the parsed length
		// exceeds 1.
		super(type, Character.class);

		StringTokenizer t = new StringTokenizer(type, "."); //$NON-NLS-1$
		try {
			String data_type = t.nextToken();
			String length = null;
			// A name with no '.' throws here, and a non-numeric length throws in parseInt; both
			// become DataTypeException.
			length = t.nextToken();

			charLength = Integer.parseInt(length);
			m_name = type;
			if (charLength > 1) {
				m_class = String.class;
			}

		}
		catch (Exception e) {
			throw new DataTypeException("AESDKJ-0414", type); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the maximum number of characters in the data type.
	 * 
	 * @return the maximum number of characters in the data type
	 */
	public int getLength() {
		return charLength;
	}

	/**
	 * Tests to see if a specified value can be assigned to the data type.
	 * <p>
	 * The value can be assigned to the data type if one of the following is true:
	 * <ul>
	 * <li>the value is a character, the data type is a character array and the array contains one character,</li>
	 * <li>the value is a string, the data type is a character array and the length of the string is less than or equal to the number of characters in the array.
	 * </ul>
	 * 
	 * @param value
	 *            the value to be tested.
	 * @return true if the specified value can be assigned to the data type, false otherwise.
	 */
	public boolean isAssignable(Object value) {
		// Null is accepted before any length check.
		if (value == null) return true;

		int length = getLength();
		// A Character only fits a length of 1; for longer types it throws instead of returning
		// false.
		if (value instanceof Character) {
			if (length == 1) {
				return true;
			}
			else {
				throw new MRuntimeException("AESDKJ-0400", getName()); //$NON-NLS-1$
			}
		}

		// A one character String fits a length 1 type even though the java class is Character.
		if ((value instanceof String) && length == 1 && ((String) value).length() == 1) {
			return true;
		}

		// Strings longer than the limit throw; shorter or equal ones fall through to the class
		// check.
		if ((value instanceof String) && length < ((String) value).length()) {
			throw new MRuntimeException("AESDKJ-0400", getName()); //$NON-NLS-1$
		}

		return super.isAssignable(value);
	}

	/**
	 * Creates a value that is an instance of the data type. This method initializes a string to an empty string and a character to the new line character.
	 * 
	 * @return A value that is an instance of the data type
	 * @throws MConstructionException
	 *             if the value cannot be constructed.
	 */
	public Object construct() throws MConstructionException {
		// A length 1 type defaults to a newline character; longer types default to an empty
		// string.
		return (charLength == 1) ? new Character('\n') : ""; //$NON-NLS-1$

	}

	/**
	 * Creates a value that is an instance of the data type. A single character string yields a Character for a length 1 type; otherwise the value yields the string, cut to the
	 * maximum number of characters of the data type.
	 * 
	 * @return A value that is an instance of the data type, or null if the string is null or empty
	 * @throws MConstructionException
	 *             if the data type name does not carry a valid length.
	 */
	public Object construct(String value) throws MConstructionException {
		if ((value == null) || (value.equals(""))) //$NON-NLS-1$
		{
			return null;
		}

		try {
			String char_data_type = getName();
			int list_length = char_data_type.length();
			// The length is parsed again from the name, so a name without a numeric suffix fails
			// here as a construction error.
			int length = Integer.parseInt(char_data_type.substring(char_data_type.indexOf(".") + 1, list_length)); //$NON-NLS-1$

			// A single character value yields a Character only for a length 1 type, so "a" for
			// char.10 stays a String.
			if (value.length() == 1 && length == 1) {
				return new Character(value.charAt(0));
			}

			// if string is longer than char type, trim the string
			if (length < value.length()) {
				// Longer input is truncated rather than rejected: "abcdef" for char.4 becomes
				// "abcd".
				value = value.substring(0, length);
			}

		}
		catch (Exception e) {
			throw new MConstructionException("AESDKJ-0401", getName()); //$NON-NLS-1$
		}

		return value;
	}

	/**
	 * The category for character data types.
	 */
	public final int getCategory() {
		return 7;
	}

}
