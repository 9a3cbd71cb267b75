/*
 * Describes a byte-array data type whose name encodes an optional length after a dot, parsed from
 * the name or built from the length.
 */
package com.tibco.infra.AETypedData;

public class BinaryType extends DataType
{

    /**
     * -1 means no limit.
     */
    private int length;

    public BinaryType(int length)
    {
        // BinaryType(16) is named "binary.16"; -1 means no length limit and keeps the plain name "binary".
        super ((length == -1) ? "binary" : "binary" + "." + length, byte[].class);
        this.length = length;
    }

    public BinaryType (String name) throws DataTypeFormatException
    {
        super(name, byte[].class);
        // "binary.16" gives 16, "binary" gives -1; a non-numeric length raises the format exception.
        int dot = name.indexOf('.');
        try
        {
            this.length = (dot == -1) ? -1 : Integer.parseInt(name.substring(dot + 1));
        }
        catch (NumberFormatException e)
        {
            throw new DataTypeFormatException("MSG_BAD_BINARY_DATA_TYPE_NAME");
        }
    }

    public int getLength()
    {
        return length;
    }
}
