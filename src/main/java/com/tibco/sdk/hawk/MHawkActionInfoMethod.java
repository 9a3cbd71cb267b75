package com.tibco.sdk.hawk;

import java.util.Vector;

/**
 * Describes an action-info method exposed by an instrumented agent.
 */
public class MHawkActionInfoMethod extends MHawkInfoMethod{
	
	/**
	 * 	  Constructs a new Hawk action-info method with the given initialization values.
	 * @param name The name of the method in this microagent.
	 * @param description A description of the method.
	 * @param index The name of the output parameter to be used as an index.
	 */
	public MHawkActionInfoMethod(String name, String description, String index) {
		this(name, description, null, null, index);
	}

	/**
	 * 	  Constructs a new Hawk action-info method with the given initialization values.
	 * @param name The name of the method in this microagent.
	 * @param description A description of the method.
	 * @param inputParameters The input parameters of the method.
	 * @param outputParameters The output parameters of the method.
	 * @param index The name of the output parameter to be used as an index.
	 */
	public MHawkActionInfoMethod(String name, String description, Vector inputParameters, Vector outputParameters, String index) {
		super(name, description, inputParameters, outputParameters, index);
		// Type code 2 marks an action-info method; the parent constructor first sets it to 0.
		methType = 2;
	}
}
