package com.tibco.infra.AETypedData;

/**
 * A simple unsigned binary integer.
 */
public class UnsignedIntegerType extends DataType {

    private int length;

    /**
     * Create an integer type of length 1, 2, 4, or 8.
     * @param length The length in bytes.
     *
     */
    public UnsignedIntegerType(int length)
    {
        // The name is "ui" plus the byte length; value classes are Java's signed types of the same
        // width, and other lengths get no value class.
        super(
            "ui" + new Integer(length).toString(),
            length == 1
                ?
                Byte.class
                :
                (length == 2
                     ?
                     Short.class
                     :
                     (length == 4
                          ?
                          Integer.class
                          :
                          (length == 8
                               ?
                               Long.class
                               :
                               null)))
        );

        this.length = length;
    }

    /*
     * @see UnsignedIntegerType#length
     */
    public int getLength()
    {
        return length;
    }
}
