package com.tibco.infra.repository.objectapi;

/*************************************************************
* RepoInterface interface
* purpose:
*	Common interface of the High Level Repository API objects.
*************************************************************/

public interface RepoInterface {

//***** PUBLIC METHODS *****

// gets the object type
public String getObjectType();

// gets the complete Repository pathname for the object
public String getGlobalName();

}
