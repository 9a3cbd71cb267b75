package com.tibco.sdk.hawk;

import java.util.Vector;

/**
 * Describes a Boolean parameter to a method exposed by an instrumented microagent. MHawkBooleanParameter is derived from the base class MHawkParameter.
 */
public class MHawkBooleanParameter extends MHawkParameter { 
 
	/**
	 * 	Constructs a new Boolean parameter having the specified name and description, with the possible values and their labels.
	 * @param parameterName The name of the parameter.
	 * @param description A description of the parameter.
	 * @param valArray The values that the parameter can contain.
	 * @param labelArray The labels for the values in valArray.
	 * @throws MHawkException If the parameter is invalid.
	 */
	public MHawkBooleanParameter(String parameterName, String description, Vector valArray, Vector labelArray)
		throws MHawkException
	{
		// Type code 0 selects the Boolean parameter kind in the superclass.
		super(parameterName, description, 0, valArray, labelArray);
	}

	/**
	 * 	Constructs a new Boolean parameter having the specified name, description and default value.
	 * @param parameterName The name of the parameter.
	 * @param description A description of the parameter.
	 * @param defaultValue The default value for the parameter.
	 * @throws MHawkException If the parameter is invalid.
	 */
	public MHawkBooleanParameter(String parameterName, String description, Boolean defaultValue)
		throws MHawkException
	{
		// Here the value and label lists are null, and the explicit default is used in their
		// place.
		super(parameterName, description, 0, null, null, defaultValue);
	}

    /**
     * Shared default of true, returned when no default is given.
     */
    static final Boolean defVal = new Boolean(true);

    @Override
    Object getDefaultValue() { return defVal; }
}
