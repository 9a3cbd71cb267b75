/*
 * Describes a decimal fixed-point type held in BigDecimal, with a length and a precision written
 * into names such as "fixed.10.2".
 */
package com.tibco.infra.AETypedData;

import java.math.BigDecimal;

public class FixedType extends DataType
{

    private int length, precision;

    /**
     * A -1 leaves that part out of the name: (10, 2) gives "fixed.10.2", (10, -1) gives "fixed.10"
     * and (-1, -1) gives "fixed".
     */
    public FixedType(int length, int precision)
    {
        super("fixed",BigDecimal.class);
        if (length != -1)
            m_name += ("."+(new Integer(length)).toString());
        if (precision != -1)
            m_name += ("."+(new Integer(precision)).toString());
        this.length = length;
        this.precision = precision;
    }

    public FixedType (String name) throws DataTypeFormatException
    {
        super(name,BigDecimal.class);
        try
        {
            int i = 0;
            int lastdot = 0;
            // The length lies between the first and last dot and the precision follows the last
            // dot, so "fixed.10.2" gives 10 and 2; with a single dot, as in "fixed.10", the length
            // runs to the end and the precision is 0.
            int dotsentinel = name.indexOf(".");
            String lenStr = null;
            String precStr = null;
            lastdot = name.lastIndexOf(".");
            int length = name.length();
            // a single dot means only the length is given
            if (lastdot == -1 || lastdot == dotsentinel)
                lastdot = length;
            lenStr = name.substring(dotsentinel + 1, lastdot);
            this.length = Integer.parseInt(lenStr);
            if (lastdot != length)
                precStr = name.substring(lastdot + 1, length);
            else {
                precStr = "0";
            }
            this.precision = Integer.parseInt(precStr);
        }
        catch (Exception NumberFormatException) // bad size argument
        {
            // Any failure, such as "fixed.a" or a third dot making the length text "1.2", is
            // reported with the whole name as the message argument.
            throw new DataTypeFormatException(
                    AETypedDataMessageKeys.MSG_BAD_FIXED_DATA_TYPE_NAME, name);
        }
    }

    public int getLength() 
    { 
        return length; 
    }

    public int getPrecision() 
    { 
        return precision; 
    }
}
