package com.tibco.sdk.hawk;

import java.util.Vector;

/**
 * Describes an Integer parameter to a method exposed by an instrumented microagent. MHawkIntegerParameter is derived from the base class MHawkParameter.
 */
public class MHawkIntegerParameter extends MHawkParameter { 
 
	/**
	 * 	Constructs a new Integer parameter having the specified name and description, with the possible values and their labels.
	 * @param parameterName The name of the parameter.
	 * @param description A description of the parameter.
	 * @param valArray The values that the parameter can contain.
	 * @param labelArray The labels for the values in valArray.
	 * @throws MHawkException If the parameter is invalid.
	 */
	public MHawkIntegerParameter(final String parameterName, final String description, final Vector valArray, final Vector labelArray)
		throws MHawkException
	{
		// Type code 1 selects the Integer parameter kind in the superclass.
		super(parameterName, description, 1, valArray, labelArray);
	}

	/**
	 * 	Constructs a new Integer parameter having the specified name, description and default value.
	 * @param parameterName The name of the parameter.
	 * @param description A description of the parameter.
	 * @param defaultValue The default value for the parameter.
	 * @throws MHawkException If the parameter is invalid.
	 */
	public MHawkIntegerParameter(final String parameterName, final String description, final Integer defaultValue)
		throws MHawkException
	{
		// Uses the given default and leaves the value and label lists null.
		super(parameterName, description, 1, null, null, defaultValue);
	}

    /**
     * Shared default of 0, returned when no default is given.
     */
    static final Integer defVal = new Integer(0);

    @Override
    Object getDefaultValue() { return defVal; }
}
