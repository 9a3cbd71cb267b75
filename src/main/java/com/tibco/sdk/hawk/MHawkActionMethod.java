package com.tibco.sdk.hawk;

import java.util.Vector;

/**
 * Describes an action method exposed by an instrumented agent.
 */
public class MHawkActionMethod extends MHawkMethod {
	
	/**
	 * 	  Constructs a new Hawk action method with the given initialization values.
	 * @param name The name of the method in this microagent.
	 * @param description A description of the method.
	 */
	public MHawkActionMethod(String name, String description) {
		// The parameters default to null.
		this(name, description, null);
	}

	/**
	 * 	  Constructs a new Hawk action method with the given initialization values.
	 * @param name The name of the method in this microagent.
	 * @param description A description of the method.
	 * @param parameters A vector of the parameters accepted by the method.
	 */
	public MHawkActionMethod(String name, String description, Vector parameters) {
		super(name, description, parameters, null, null);
		// Type code 1 marks an action method; it has no output parameters and no index.
		methType = 1;
	}
}
