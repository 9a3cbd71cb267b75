package com.tibco.infra.AETypedData;

/**
 * A floating-point type, float or double.
 *
 */
public class RealType extends DataType {

    private int length;

    /**
     * Create a float or double data type.  Allowable length values are
     * 4 to specify a float type, or 8 to specify a double type.
     * @param length The length.
     */
    public RealType(int length)
    {
        // The name is "r4" or "r8"; any other length still builds a type named by that number but
        // with no value class.
        super(
            "r" + new Integer(length).toString(),
            length == 4
                ?
                Float.class
                :
                (length == 8
                     ?
                     Double.class
                     :
                     null)
        );

        this.length = length;
    }

    /*
     * @see RealType#length
     */
    public int getLength()
    {
        return length;
    }
}
