/*
 * Models one parameter of an operation on a repository class: its name, owning class and
 * operation, default value, direction and a type reference, mirrored into an Assoc record. The
 * protected constructor wraps an Assoc already read from the repository. The public constructors
 * build a new Assoc from arguments after validateOperationParameter passes. Setters and the
 * extended-property methods change the field and the Assoc entry together, and the getters return
 * the fields.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RepoOperationParameter
{
	/**
	 * Holds the name/value record behind this parameter: the protected constructor adopts the
	 * caller's Assoc, the public constructors fill a new one, and setters and property methods
	 * keep it in step with the fields.
	 */
	private Assoc assoc 							= null;
	
	private RepoClient client 						= null;
	private String ownerOperation 					= null;
	private String ownerClass						= null;
	/**
	 * Starts as an empty GlobalName, so toString has an object to print even when no type has been
	 * assigned.
	 */
	private GlobalName parameterType 				= new GlobalName();

	private String name 							= null;
	private String defaultValue						= null;
	/**
	 * Default direction for the five-argument constructor, which never sets it; the other
	 * constructors overwrite it, and the protected one may store null if the Assoc has no
	 * direction.
	 */
	private String direction						= "in";

	/**
	 * Adopts an existing Assoc and does not run validateOperationParameter, so name, default and
	 * direction are taken as found.
	 */
	protected RepoOperationParameter(RepoClient thisClient, String parameterOwner, String parameterOperation, Assoc thisParamAssoc) throws Exception
	{
		try {
			assoc = new Assoc();
			assoc= thisParamAssoc;
			client = thisClient;
			ownerClass = parameterOwner;
			ownerOperation = parameterOperation;
			
			name = (String) assoc.get("name");
			defaultValue = (String) assoc.get("default");
			direction = (String) assoc.get("direction");

			// A type stored as a String is rejected with one message, any other non-GlobalName
			// value with another; only a GlobalName is accepted.
			Object param = assoc.get("parameterType");					
			if (param instanceof String)
				throw new com.tibco.infra.repository.objectapi.RepoExceptionObject("Parameter does not have a valid parameter Type reference ...");				
			else if (param instanceof GlobalName)
				parameterType  = (GlobalName) param;
			else 
				throw new com.tibco.infra.repository.objectapi.RepoExceptionObject("Parameter has an empty parameter Type reference ...");				
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Builds a new parameter and appends a pair to the Assoc only for each non-null value, after
	 * validation succeeds.
	 */
	public RepoOperationParameter(RepoClient thisClient, String newName, String newOwner, String newOperation,
					String newType, String newDefault, String newDirection, Hashtable extendedProperties) throws Exception
	{
		try {
			assoc = new Assoc();
			
			name = newName;
			client = thisClient;
			ownerClass = newOwner;
			ownerOperation = newOperation;
			defaultValue = newDefault;
			direction = newDirection;
			// A null direction becomes "in" before validation, so callers may omit it.
			if (direction == null)
				direction = "in";
			
			// A null type is rejected here because validation would call toString on the type.
			if (newType == null)
				throw new RepoExceptionObject("Operation parameter "+name+" cannot have a NULL parameter Type");
			else
				parameterType = new GlobalName(newType);
			
			// Runs before anything is appended, so a failed check throws with the Assoc still
			// empty.
			validateOperationParameter();
			
			if (name != null)
				assoc.append("name", name);
			if (defaultValue != null)
				assoc.append("default", defaultValue);				
			if (newType != null)
				assoc.append("parameterType", parameterType);
			if (direction != null)
				assoc.append("direction", direction);
			// Each key/value becomes its own small Assoc with "name" and "value" pairs, appended
			// under the repeated key "extendedProperties"; a key or value that is not a String
			// throws ClassCastException.
			if (extendedProperties != null) {
				Enumeration e = extendedProperties.keys();				
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					String value = (String) extendedProperties.get(key);
					Assoc property = new Assoc();
					property.append("name", key);
					property.append("value", value);
					assoc.append("extendedProperties", property);					
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Same as the full constructor without default, direction or extended properties; direction
	 * stays "in" and passes validation, but no direction pair is appended.
	 */
	public RepoOperationParameter(RepoClient thisClient, String newName, String newOwner, String newOperation,
					String newType) throws Exception
	{
		try {
			assoc = new Assoc();
			name = newName;
			client = thisClient;
			ownerClass = newOwner;
			ownerOperation = newOperation;
			if (newType == null)
				throw new RepoExceptionObject("Operation parameter "+name+" cannot have a NULL parameter Type");
			else
				parameterType = new GlobalName(newType);
			validateOperationParameter();
			
			if (name != null)
				assoc.append("name", name);
			if (newType != null)
				assoc.append("parameterType", parameterType);
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	public String toString()
	{
		String toOutput = "";
		toOutput += "name           = "+name+"\n";
		toOutput += "ownerClass     = "+ownerClass+"\n";
		toOutput += "ownerOperation = "+ownerOperation+"\n";
		toOutput += "default        = "+defaultValue+"\n";
		toOutput += "direction      = "+direction+"\n";
		// parameterType is non-null here unless the protected constructor stored a null
		// GlobalName; every other path assigns a new or initial object.
		toOutput += "parameterType  = "+parameterType.toString()+"\n";
		return toOutput;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDefault()
	{
		return defaultValue;
	}
	
	public String getOwnerClass()
	{
		return ownerClass;
	}
	
	public String getOwnerOperation()
	{
		return ownerOperation;
	}
	
	public String getDirection()
	{
		return direction;
	}
	
	/**
	 * Returns the Assoc field itself, so a change made through it is seen by this parameter.
	 */
	protected Assoc getParameterAssoc()
	{
		return assoc;
	}
	
	public String getParameterType()
	{
		if (parameterType == null)
			return null;
		else
			return parameterType.toString();
	}
	
	/**
	 * Checks the attributes in a fixed order and throws on the first failure, reporting only that
	 * attribute. For example, an empty name and a null ownerClass give an exception listing just
	 * "name".
	 */
	public void validateOperationParameter() throws Exception
	{
		try {
			Vector requiredAttributes = new Vector();
			if (client == null) {
				requiredAttributes.addElement("client");
				throw new RepoExceptionObject("The client reference for operation parameter "+name+" of operation "
							+ ownerOperation+" of class "+ownerClass+" is NULL ...", requiredAttributes);
			}
			else if (name == null) {
				requiredAttributes.addElement("name");
				throw new RepoExceptionObject("The name reference for operation parameter is NULL ...", requiredAttributes);
			}
			else if (name.equals("")) {
				requiredAttributes.addElement("name");
				throw new RepoExceptionObject("The name reference for operation parameter is not specified ...", requiredAttributes);
			}
			else if (ownerOperation == null) {
				requiredAttributes.addElement("ownerOperation");
				throw new RepoExceptionObject("The owner operation reference for operation parameter "
						+ name+" is NULL ...", requiredAttributes);
			}
			else if (ownerOperation.equals("")) {
				requiredAttributes.addElement("ownerOperation");
				throw new RepoExceptionObject("The owner operation reference for operation parameter "
						+ name+" is not specified ...", requiredAttributes);
			}
			else if (ownerClass == null) {
				requiredAttributes.addElement("ownerClass");
				throw new RepoExceptionObject("The owner class reference for operation parameter "+name+" of operation "
						+ ownerOperation+" is NULL ...", requiredAttributes);
			}
			else if (ownerClass.equals("")) {
				requiredAttributes.addElement("ownerClass");
				throw new RepoExceptionObject("The owner class reference for operation parameter "+name+" of operation "
						+ ownerOperation+" is not specified ...", requiredAttributes);
			}
			else if (direction == null) {
				requiredAttributes.addElement("direction");
				throw new RepoExceptionObject("The direction reference for operation parameter "+name+" of operation "
						+ ownerOperation+" is NULL ...", requiredAttributes);
			}
			else if (!(direction.equals("in") || direction.equals("out") || direction.equals("inout"))) {
				// Only the exact, case-sensitive strings "in", "out" and "inout" pass; "IN" fails.
				requiredAttributes.addElement("direction");
				throw new RepoExceptionObject("The direction reference for operation parameter "+name+" of operation "
						+ ownerOperation+" is incorrectly specified. Allowable values are [in, inout, out]", requiredAttributes);
			}
			else {			
				// Runs only after every local check passes, because it asks the repository through
				// the client whether the type's node exists.
				if (!RepoStandardObject.objectNodeExists(client, parameterType.toString())) {
					requiredAttributes.addElement("parameterType");
					throw new RepoReferenceNotFoundException("The parameter type reference: "+parameterType.toString()+
						"\nfor operation raise "+name+" of operation "+ownerOperation+" of class "+ownerClass+" does not exist ...", requiredAttributes);
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Checks the repository before changing anything, so a missing type leaves both the field and
	 * the Assoc unchanged. This RepoReferenceNotFoundException has no attribute list.
	 */
	public void setParameterType(String thisType) throws Exception 
	{
		try {
			if (thisType == null) {
				throw new RepoException("Cannot assign a NULL value to the operation parameter type ...");
			}
			else if (!RepoStandardObject.objectNodeExists(client, thisType)) {
				throw new RepoReferenceNotFoundException("The operation parameter type reference: "+thisType+
					"\nfor operation "+name+" of operation "+ownerOperation+" of class "+ownerClass+" does not exist ...");
			}
			else {
				parameterType = new GlobalName(thisType);			
				
				if (assoc.get("parameterType") != null)
					assoc.remove("parameterType");
				assoc.append("parameterType", parameterType);
			}
		}
		catch (Exception e) {
			throw e;
		}
	}

	/**
	 * A null default removes the "default" pair and does not append a new one.
	 */
	public void setDefault(String newDefault) throws Exception
	{
		try {
			defaultValue = newDefault;
			
			if (assoc.get("default") != null)
				assoc.remove("default");
			if (defaultValue != null)
				assoc.append("default", defaultValue);				
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Applies the same direction rule as validateOperationParameter; on failure the field and the
	 * Assoc keep their old value.
	 */
	public void setDirection(String newDirection) throws Exception
	{
		try {
			Vector requiredAttributes  = new Vector();
			
			if (newDirection == null) {
				requiredAttributes.addElement("direction");
				throw new RepoExceptionObject("The direction reference for operation parameter "+name+" of operation "
						+ ownerOperation+" is NULL ...", requiredAttributes);
			}
			else if (!(newDirection.equals("in") || newDirection.equals("out") || newDirection.equals("inout"))) {
				requiredAttributes.addElement("direction");
				throw new RepoExceptionObject("The direction reference for operation parameter "+name+" of operation "
						+ ownerOperation+" is incorrectly specified. Allowable values are [in, inout, out]", requiredAttributes);
			}
			else {
				direction = newDirection;
				
				if (assoc.get("direction") != null)
					assoc.remove("direction");
				assoc.append("direction", direction);
			}
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Reads the extended properties from the Assoc and rethrows any failure unchanged, while the
	 * single-property methods below wrap theirs.
	 */
	public Hashtable getProperties() throws Exception
	{
		try {
			return RepoStandardObject.getExtendedProperties(assoc);
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	public String getProperty(String newPropertyName) throws Exception
	{
		try {
			return RepoStandardObject.getExtendedProperty(assoc, newPropertyName);			
		}
		catch (Exception e) {
			// Rewraps any failure as a RepoExceptionObject whose message carries the original
			// class and message, so callers cannot catch the original type.
			throw new RepoExceptionObject("Exception in RepoOperationParameter.getProperty() ...\n"+e.getClass()+": \n"+e.getMessage());
		}
	}
	
	public void createProperty(String name, String value) throws Exception
	{
		try {
			// The helper returns an Assoc that replaces the field, so later reads use what it
			// returned.
			assoc = RepoStandardObject.createExtendedProperty(assoc, name, value);
		}
		catch (Exception e) {
			throw new RepoExceptionObject("Exception in RepoOperationParameter.createProperty() ...\n"+e.getClass()+": \n"+e.getMessage());
		}
	}

	public void updateProperty(String name, String value) throws Exception
	{
		try {
			assoc = RepoStandardObject.updateExtendedProperty(assoc, name, value);
		}
		catch (Exception e) {
			throw new RepoExceptionObject("Exception in RepoOperationParameter.updateProperty() ...\n"+e.getClass()+": \n"+e.getMessage());
		}		
	}

	public void deleteProperty(String name) throws Exception
	{
		try {
			// Same pattern as createProperty: the returned Assoc replaces the field.
			assoc = RepoStandardObject.deleteExtendedProperty(assoc, name);
		}
		catch (Exception e) {
			throw new RepoExceptionObject("Exception in RepoOperationParameter.updateProperty() ...\n"+e.getClass()+": \n"+e.getMessage());
		}
	}
}
