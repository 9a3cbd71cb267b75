/*
 * Represents an ORB session with two required attributes, nameServer and interfaceRepository, kept
 * in an attribute Assoc that save() hands to the inherited save. Loading adopts a repository Assoc
 * and copies both values and the objectType out of it. The adding constructor validates both
 * values, appends them to a fresh Assoc and sets bObjectAdded. Getters and toString read the
 * Assoc, setters validate and then update field and Assoc together, and extended-property changes
 * replace the Assoc with the one the inherited helpers return, so every edit must precede save().
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

import java.util.Hashtable;

/***********************************************************************
* RepoORBSession RepoInterface class
* purpose:
*	Class for an ORB session object.
***********************************************************************/

public class RepoORBSession extends RepoStandardObject implements RepoInterface {	

/**
 * Attribute set persisted by save(); replaced by the return value of each extended-property
 * helper.
 */
private Assoc	attributes = null;

/**
 * Field copies of the Assoc entries; the getters read the Assoc, not these.
 */
private String nameServer = null;
private String interfaceRepository = null;

// Contruct a RepoORBSession object from the Repository based on an Assoc

protected RepoORBSession(RepoClient r, String pathname, Assoc object)
throws Exception
{
	// An empty type goes to the base; the Assoc's objectType entry is applied below.
	super(r, pathname, "");

	try {
		attributes = new Assoc();		
			
		// Shares the caller's Assoc, so setters on this object modify it in place.
		attributes = object;

		interfaceRepository 	= (String)attributes.get("interfaceRepository");
		nameServer		= (String)attributes.get("nameServer");

		setObjectType((String)attributes.get("objectType"));
	} catch (Exception s) { throw s; }
}

// Contruct a RepoORBSession object for addition into the Repository

public RepoORBSession(RepoClient r, String pathname, String objectType, String nameServer, String interfaceRepository)
throws Exception
{
	// Both attributes are mandatory for a new session.
	super(r, pathname, objectType);
	try {
		attributes = new Assoc();

		this.interfaceRepository 	= interfaceRepository;
		this.nameServer	= nameServer;

	       // nameServer is checked first, then interfaceRepository; the first failure throws
	       // RepoExceptionObject naming the pathname, so a session missing both reports
	       // nameServer.
	       if(this.nameServer == null)
	             throw new RepoExceptionObject("Session "+pathname+" cannot have a NULL nameServer attribute");
	       if(this.nameServer.equals(""))	
	             throw new RepoExceptionObject("Session "+pathname+" cannot have an empty nameServer attribute");
	       if(this.interfaceRepository == null)
	             throw new RepoExceptionObject("Session "+pathname+" cannot have a NULL interfaceRepository attribute");
	       if(this.interfaceRepository.equals(""))	
	             throw new RepoExceptionObject("Session "+pathname+" cannot have an empty interfaceRepository attribute");

		if(this.interfaceRepository != null) {
			attributes.append("interfaceRepository", this.interfaceRepository); 
		}
		if(this.nameServer != null) {
			attributes.append("nameServer",	this.nameServer);
		}
		setObjectType(objectType);
		// Only this constructor flags the object as added; the loader does not.
		bObjectAdded = true;
	} catch (Exception s) { throw s; }
}

//***** PUBLIC METHODS *****

// returns a string representation of the object
public String toString()
{
	String ret;

	ret = super.toString();

	// Values come from the Assoc and print as null when absent.
	ret +=	"nameServer          = " + (String)attributes.get("nameServer") + "\n" +
		"interfaceRepository = " + (String)attributes.get("interfaceRepository") + "\n";

	return ret;
}

//****************************************************
// Getter methods
//****************************************************

// returns interfaceRepository
public String getInterfaceRepository()
{
	return (String)attributes.get("interfaceRepository");
}

// returns nameServer attribute
public String getNameServer()
{
	return (String)attributes.get("nameServer");
}

//****************************************************
// Setter methods
//****************************************************

// sets the ORB interfaceRepository

public void setInterfaceRepository(String interfaceRepository)
throws Exception	
{
	try {
		// Rejects null and empty values with RepoException before anything changes.
		if(interfaceRepository == null)
			throw new RepoException("Cannot assign a NULL value to the interfaceRepository attribute ...");
		if(interfaceRepository.equals(""))
			throw new RepoException("Cannot assign an empty value to the interfaceRepository attribute ...");
		this.interfaceRepository = interfaceRepository;
		// The old entry is removed only when present, then the new value is appended.
		if(attributes.get("interfaceRepository") != null) { attributes.remove("interfaceRepository"); }
		attributes.append("interfaceRepository", this.interfaceRepository);
	} catch(Exception ex) {	throw ex; }
}

// sets the ORB nameServer

public void setNameServer(String nameServer)
throws Exception
{
	try {
		// Same validation and replace-then-append steps as setInterfaceRepository.
		if(nameServer == null)
			throw new RepoException("Cannot assign a NULL value to the nameServer attribute ...");
		if(nameServer.equals(""))
			throw new RepoException("Cannot assign an empty value to the nameServer attribute ...");
		this.nameServer = nameServer;
		if(attributes.get("nameServer")	!= null) { attributes.remove("nameServer"); }
		attributes.append("nameServer", this.nameServer);
	} catch (Exception ex) { throw ex; }
}

//****************************************************
//	Property handling methods
//****************************************************

// returns a property value using the propertyName as a search key
public String getExtendedProperty(String propertyName)
throws Exception
{
	try {
		String attribute = null;
	
		// Delegates to the inherited lookup over the current attribute Assoc.
		return getExtendedProperty(attributes, propertyName);	
	} catch (Exception ex) { throw ex; }
}

// returns a Hashtable containing the properties
public Hashtable getExtendedProperties()
throws Exception
{
	try {
		Hashtable ht = new Hashtable();
		// The result is the Hashtable that the inherited helper builds from the Assoc.
		ht = getExtendedProperties(attributes);
		return ht;
	} catch (Exception ex) { throw ex; }
}

// creates a property name/value pair
public void createExtendedProperty(String propertyName, String propertyValue)
throws Exception
{
	try {
		// Keeps the Assoc the helper returns, so the new property reaches save().
		attributes = createExtendedProperty(attributes, propertyName, propertyValue);
	} catch (Exception ex) { throw ex; }
}

// updates a property name/value pair
public void updateExtendedProperty(String propertyName, String propertyValue)
throws Exception
{
	try {
		// Same reassignment as createExtendedProperty, so the update is saved.
		attributes = updateExtendedProperty(attributes, propertyName, propertyValue);
	} catch (Exception ex) { throw ex; }
}

// deletes a property name/value pair
public void deleteExtendedProperty(String propertyName)
throws Exception
{
	try {
		// Reassigning the returned Assoc makes the deletion visible to save().
		attributes = deleteExtendedProperty(attributes, propertyName);
	} catch (Exception ex) { throw ex; }
}

//****************************************************
//	Save methods
//****************************************************

// saves the object's attributes
public void save()
throws Exception
{
try {
	// Writes the Assoc as it stands, so call this only after setters and property changes.
	super.save(attributes);
} catch (Exception ex) { throw ex; }
}

}
