/*
 * Describes a signed integer type named "i" plus its byte length, mapping 1, 2, 4 and 8 to Byte,
 * Short, Integer and Long; any other length gets a null Java class.
 */
package com.tibco.infra.AETypedData;

public class IntegerType extends DataType
{

    private int length;

    public IntegerType(int length)
    {
        super("i" + (new Integer(length)).toString(),
                (length == 1)?(Byte.class):
                    (length == 2)?(Short.class):
                        (length == 4)?(Integer.class):
                            (length == 8)?(Long.class):
                                (null));
        this.length = length;
    }

    public int getLength()
    {
        return length;
    }
}
