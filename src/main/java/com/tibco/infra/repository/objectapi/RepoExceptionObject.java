package com.tibco.infra.repository.objectapi;

import java.util.Vector;

/*************************************************************
* RepoExceptionObject class
* purpose:
*	The exception object in the High Level API.
*	It stores a vector of required attributes that were missed.
*************************************************************/

public class RepoExceptionObject extends Exception {

private Vector requiredAttributes = new Vector();

//***** CONSTRUCTORS *****

// constructs a new RepoExceptionObject
public RepoExceptionObject(String message)
{
	// Every message gets the "EXCEPTION:: " prefix, including those built with required
	// attributes.
	super("EXCEPTION:: "+message);
}

//constructs a new RepoExceptionObject with a vector of required attributes
protected RepoExceptionObject(String message, Vector attrs)
{
	super("EXCEPTION:: "+message);
	// The caller's Vector is kept as given, so later changes to it show through
	// getRequiredAttributes.
	requiredAttributes = attrs;
}

//***** PROTECTED METHODS *****

//sets the required attributes
protected void setRequiredAttributes(Vector requiredAttributes)
{
this.requiredAttributes = requiredAttributes;
}

//***** PUBLIC METHODS *****

//returns a Vector containing the required attributes, or null if there are none
public Vector getRequiredAttributes()
{
	// An empty vector is reported as null, so callers must null-check; a null vector passed in
	// would make this throw instead.
	if(requiredAttributes.isEmpty())
		return null;
	return requiredAttributes;
}

}
