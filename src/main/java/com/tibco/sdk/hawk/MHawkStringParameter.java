package com.tibco.sdk.hawk;

import java.util.Vector;

/**
    hawk string parameter.
    <p/>this class is for internal use.
*/
public class MHawkStringParameter extends MHawkParameter
{
    /**
     * Shared by every string parameter; one constant means no new empty string per call.
     */
    static final String defVal = "";

    /** constructor for a <code>MHawkStringParameter</code> object.
        (for internal use.)
        @param name hawk parameter name.
        @param description hawk parameter description.
        @param choices list of choice values.
        @param examples list of example values.
    */
    public MHawkStringParameter(String name, String description,
                                Vector choices, Vector examples)
        throws MHawkException
    {
        // The 3 is the type code handed to MHawkParameter for string parameters; both constructors
        // must pass the same value.
        super(name, description, 3, choices, examples);
    }

    /** constructor for a <code>MHawkStringParameter</code> object.
        (for internal use.)
        @param name hawk parameter name.
        @param description hawk parameter description.
        @param example an example value.
    */
    public MHawkStringParameter(String name, String description, String example)
        throws MHawkException
    {
        // This form takes no choice or example lists, only one example value, which may be null.
        super(name, description, 3, null,null,example);
    }

    /** gets a default value of an empty string.
        (for internal use.)
    */
    Object  getDefaultValue()
    { 
        return defVal;
    }

}
