package com.tibco.sdk.hawk;

import java.util.Vector;

/**
 * Describes an info method exposed by an instrumented agent.
 */
public class MHawkInfoMethod extends MHawkMethod{
	
	/**
	 * 	  Constructs a new Hawk "Info" method with the given initialization values.
	 * @param name The name of the method in this microagent.
	 * @param description A description of the method.
	 * @param index The name of the output parameter to be used as an index.
	 */
	public MHawkInfoMethod(String name, String description, String index) {
		this(name, description, null, null, index);
	}

	/**
	 * 	  Constructs a new Hawk "Info" method with the given initialization values.
	 * @param name The name of the method in this microagent.
	 * @param description A description of the method.
	 * @param inputParameters The input parameters of the method.
	 * @param outputParameters The output parameters of the method.
	 * @param index The name of the output parameter to be used as an index.
	 */
	public MHawkInfoMethod(String name, String description, Vector inputParameters, Vector outputParameters, String index) {
		super(name, description, inputParameters, outputParameters, index);
		methType = 0;
	}

	/**
	 * Checks that there is at least one output parameter and that the index, if set, names one of them.
	 */
	@Override
	public void validateParameters() throws MHawkException {
		// An info method must have at least one output parameter.
		Vector outputParameters = getOutputParameters();

		int numOutput = outputParameters == null ? 0 : outputParameters.size();
		if (numOutput < 1)
			throw new MHawkException("AESDKJ-0469");

		String index = getIndex();
		// A null or blank index skips the check; otherwise it must exactly match, by case, the
		// name of an output parameter.
		if (index != null && index.trim().length() > 0) {
			int idx;
			for (idx = 0; idx < numOutput; ++idx) {
				String paramName = ((MHawkParameter)outputParameters.elementAt(idx)).getParameterName();
				if (paramName.equals(index))
					break;
			}
			// Reaching the end of the loop means no output parameter matched the index.
			if (idx == numOutput)
				throw new MHawkException("AESDKJ-0422", index);
		}
	}
}
