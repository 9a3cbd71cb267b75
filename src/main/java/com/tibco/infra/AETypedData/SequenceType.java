package com.tibco.infra.AETypedData;

/**
 * A type whose elements are accessible by index.
 *
 */
public class SequenceType extends DataType {

    /**
     * -1 means no limit on the number of elements.
     */
    int m_maxLength;
    DataType m_containedDataType;

    /**
     * Create a new sequence data type.
     *
     * @param containedDataType
     * The data type contained in this data type.
     *
     * @param maxLength
     * The maximum number of items allowed in the sequence.  Specify -1
     * to place no limit on sequence length during run-time.
     */
    public SequenceType(DataType containedDataType, int maxLength)
    {
        // The type name encodes the bound, e.g. "sequence[i4,10]", or "sequence[i4]" when
        // unbounded.
        super(
            maxLength == -1 // No set maximum length.
                ?
                "sequence[" + containedDataType.getName() + "]"
                :
                "sequence["
                    + containedDataType.getName()
                    + ","
                    + Integer.toString(maxLength)
                    + "]",
            SequenceDataNode.class
        );
        m_maxLength = maxLength;
        m_containedDataType = containedDataType;
    }

    /**
     * Constructor for the SequenceType object.
     *
     * @param name sequence[<elementType>] or
     *             sequence[<elementType>, <maxlength>]
     *             <BR> <elementType> should be a valid DataType string.
     *             <BR> <maxlength> is optional: if absent,
     *             the sequence is unbounded.
     * @exception DataTypeFormatException Incorrect syntax for name
     */
    public SequenceType(String name) throws DataTypeFormatException
    {
        // The full name is kept as given; only the parsed parts feed the fields below.
        super(name, SequenceDataNode.class);
        String elementType = "";
        int maxlength = -1;

        // we parse the name into the element type, and optional max length
        try {
            // Uses the first '[' and the last ']', so nested element types such as
            // "sequence[sequence[i4,3],5]" keep their inner brackets.
            int open = name.indexOf('[') + 1;
            int close = name.lastIndexOf(']');

            // if '[' after ']' or '[' and ']' adjacent
            if (open >= close)
                throw new DataTypeFormatException("MSG_BAD_SEQUENCE_DATA_TYPE_NAME", name);

            // get substring between [ and ], removing white space
            elementType = name.substring(open, close).trim();

            // further parse to look for optional comma
            int comma = elementType.lastIndexOf(",");

            // only a comma after the last right bracket introduces the max length
            if (comma > elementType.lastIndexOf("]")) {
                // get substring after comma, removing white space
                int start = comma + 1;
                int end = elementType.length();

                try {
                    String maxString = elementType.substring(start, end).trim();

                    Integer maxInteger = new Integer(maxString);
                    maxlength = maxInteger.intValue();

                    // now we have maxlength, cut it off elementtype string
                    elementType = elementType.substring(0, comma).trim();

                } catch (Exception e) {
                    // This exception is caught by the outer handler and rethrown with the bad-name
                    // key, so callers see only that key.
                    throw new DataTypeFormatException("MSG_SYNTAX_ERROR_IN_TYPE_NAME", name);
                }
            }
        } catch (Exception e) {
            throw new DataTypeFormatException("MSG_BAD_SEQUENCE_DATA_TYPE_NAME", name);
        }
        // parsed out elementType successfully, now resolve it
        m_containedDataType = DataTypes.parseString(elementType);
        m_maxLength = maxlength;
    }

    /*
     * @see SequenceType#m_maxLength
     */
    public int getMaxLength()
    {
        return m_maxLength;
    }

    /*
     * @see SequenceType#m_containedDataType
     */
    public DataType getContainedDataType()
    {
        return m_containedDataType;
    }
}
