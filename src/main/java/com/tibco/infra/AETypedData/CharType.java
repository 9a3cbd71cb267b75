/*
 * Describes a character type named "char.N", using Character for a length of 1 and String for
 * longer lengths.
 */
package com.tibco.infra.AETypedData;

import java.util.StringTokenizer;

public class CharType extends DataType
{

    private int length;

    public CharType(int length)
    {
        super ("char" + "."+ (new Integer(length)).toString(),
                (length == 1)?(Character.class):(String.class));
        this.length = length;
    }

    /**
     * The token before the first dot is skipped and the next one is the length, so "char.10" gives
     * length 10 with String; a bare "char" has no second token, and that failure, like a
     * non-numeric length, becomes DataTypeFormatException.
     */
    public CharType (String name) throws DataTypeFormatException
    {
        super(name, Character.class);
        StringTokenizer tok = new StringTokenizer(name, ".");
        try
        {
            tok.nextToken();		// should be "char"
            String lenStr = null;
            lenStr = tok.nextToken();
            int n = Integer.parseInt(lenStr);
            this.m_name = name;
            this.length = n;
            if (this.length > 1)
            {
                this.m_class = String.class;
            }
        }
        catch (Exception NumberFormatException) // bad size argument
        {
            throw new DataTypeFormatException("MSG_BAD_CHAR_DATA_TYPE_NAME");
        }
    }

    public int getLength()
    {
        return length;
    }
}
