package com.tibco.sdk.AETypedData;

/**
 * This class represents a sequence data type.
 */
/*
 * Items in SequenceTypes do not actually get validation or text to value conversion or value to text conversion,
 * SequenceTypes only define the type of their children, which is where the validation and conversion takes place.
 */
public class SequenceType extends DataType {

	int			maxLength;
	DataType	elementType;

	/**
	 * Creates an instance of the sequence data type.
	 * 
	 * @param elementType
	 *            the type of each element in the sequence.
	 * @param maxLength
	 *            the maximum number of elements in the sequence, or -1 for no limit.
	 */
	public SequenceType(DataType elementType, int maxLength) {
		// A limit of -1 gives "sequence[i4]", a limit of 10 gives "sequence[i4,10]".
		super(maxLength == -1 ?
		        "sequence[" + elementType.getName() + "]" : //$NON-NLS-1$ //$NON-NLS-2$
		                "sequence[" + elementType.getName() + "," + Integer.toString(maxLength) + "]", //$NON-NLS-1$ //$NON-NLS-2$
		        null);

		this.maxLength = maxLength;
		this.elementType = elementType;
	}

	/**
	 * Creates an instance of the sequence data type using the metadata pack representation.
	 * 
	 * @param type
	 *            the name of the data type in the metadata pack representation
	 */
	public SequenceType(String type) throws DataTypeException {
		// Only a "sequence[...]" name is parsed; for other names, such as a sequence description's
		// full name, maxLength stays 0 and elementType null.
		super(type, null);

		if (type.startsWith("sequence[")) { //$NON-NLS-1$
			try {
				// "sequence[i4,10]" gives i4 and 10, "sequence[i4]" gives i4 and -1. Only a comma
				// after the last inner ']' starts the limit, so "sequence[sequence[i4,3]]" keeps it.
				String element = type.substring(type.indexOf('[') + 1, type.lastIndexOf(']')).trim();
				int comma = element.lastIndexOf(',');
				maxLength = -1;
				if (comma > element.lastIndexOf(']')) {
					maxLength = Integer.parseInt(element.substring(comma + 1).trim());
					element = element.substring(0, comma).trim();
				}
				elementType = DataTypes.parseString(element);
			}
			catch (RuntimeException e) {
				throw new DataTypeException("AESDKJ-0414", type); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Returns the maximum number of elements in the sequence.
	 * 
	 * @return the maximum number of elements in the sequence.
	 */
	public int getLength() {
		return maxLength;
	}

	/**
	 * Returns the type of data that can be contained in the sequence.
	 * 
	 * @return the type of data that can be contained in the sequence.
	 */
	public DataType getElementType() {
		return elementType;
	}

	/**
	 * The category for the sequence data type.
	 */
	public final int getCategory() {
		// The class is always null, so non-null values are never assignable to a sequence.
		return 1;
	}
}
