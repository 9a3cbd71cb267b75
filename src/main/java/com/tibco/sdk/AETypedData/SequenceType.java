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
		// The name is not parsed here, so maxLength stays 0 and elementType null for sequences
		// built from a string.
		super(type, null);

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
