package com.tibco.infra.repository;

public class VariableNotFoundException extends RepoException {

    private String variableName;

    /**
     * Exception thrown when an operation involving a specific substitution
     * variable is attempted, and the variable does not exist.
     */
    public VariableNotFoundException(String varName) {
	super("Substitution variable " + varName + " does not exist");
	// The name is kept so callers can read it with getVarName without parsing the message.
	this.variableName = varName;
    }

    /**
     * Get the name of the invalid variable.
     */
    public String getVarName() {
	return variableName;
    }
}
