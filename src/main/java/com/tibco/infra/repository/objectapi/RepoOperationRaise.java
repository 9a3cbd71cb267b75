/*
 * Models one exception type that an operation on a repository class can raise, stored as a name,
 * owning class and operation, and a "raisesType" GlobalName in an Assoc. It follows the same
 * pattern as the operation-parameter class without a default or direction. The protected
 * constructor adopts a stored Assoc without checks, while the public constructor validates first
 * and then appends. setRaiseType updates the field and the Assoc together.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

import java.util.Vector;

public final class RepoOperationRaise
{
	/**
	 * Record behind this raise; adopted from the caller or built by the public constructor, and
	 * updated by setRaiseType.
	 */
	private Assoc assoc 		= null;
	
	private RepoClient client	= null;
	private String ownerOperation;
	private String ownerClass;
	/**
	 * Starts as an empty GlobalName, so toString can print it before a type is set.
	 */
	private GlobalName raiseType = new GlobalName();

	private String name;
	
	/**
	 * Takes name and type from an existing Assoc without calling validateOperationRaise.
	 */
	protected RepoOperationRaise(RepoClient thisClient, String raiseOwner, String raiseOperation, Assoc thisRaiseAssoc) throws Exception
	{
		try {
			assoc = new Assoc();
			assoc= thisRaiseAssoc;
			client = thisClient;
			ownerClass = raiseOwner;
			ownerOperation = raiseOperation;
			
			name = (String) assoc.get("name");

			Object raisesTypeValue = assoc.get("raisesType");			
			// Only a GlobalName is accepted; a String value and any other value each throw with
			// their own message.
			if (raisesTypeValue instanceof String)
				throw new RepoExceptionObject("Raise does not have a valid raise Type reference ...");				
			else if (raisesTypeValue instanceof GlobalName)
				raiseType = (GlobalName) raisesTypeValue;
			else 
				throw new RepoExceptionObject("Raise has an empty raise Type reference ...");
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Rejects a null type, then validates, then appends name and type, so a failed check throws
	 * before the Assoc is filled.
	 */
	public RepoOperationRaise(RepoClient thisClient, String newName, String newOwner, String newOperation,
					String newType) throws Exception
	{
		try {
			assoc = new Assoc();
			
			name = newName;
			client = thisClient;
			ownerClass = newOwner;
			ownerOperation = newOperation;
			
			if (newType == null)
				throw new RepoExceptionObject("Operation raise "+name+" cannot have a NULL raise Type");
			else
				raiseType = new GlobalName(newType);
			
			validateOperationRaise();
			
			if (name != null)
				assoc.append("name", name);
			if (newType != null)
				assoc.append("raisesType", raiseType);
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
		toOutput += "raisesType     = "+raiseType.toString()+"\n";
		return toOutput;
	}
	
	/**
	 * Checks client, name, owner operation and owner class in that order and throws on the first
	 * failure with only that attribute listed. Only then does it ask the repository whether the
	 * raise type's node exists.
	 */
	public void validateOperationRaise() throws Exception
	{
		try {
			Vector requiredAttributes = new Vector();
			if (client == null) {
				requiredAttributes.addElement("client");
				throw new RepoExceptionObject("The client reference for operation raise "+name+" of operation "
							+ ownerOperation+" of class "+ownerClass+" is NULL ...", requiredAttributes);
			}
			else if (name == null) {
				requiredAttributes.addElement("name");
				throw new RepoExceptionObject("The name reference for operation raise is NULL ...", requiredAttributes);
			}
			else if (name.equals("")) {
				requiredAttributes.addElement("name");
				throw new RepoExceptionObject("The name reference for operation raise is not specified ...", requiredAttributes);
			}
			else if (ownerOperation == null) {
				requiredAttributes.addElement("ownerOperation");
				throw new RepoExceptionObject("The owner operation reference for operation raise "
						+ name+" is NULL ...", requiredAttributes);
			}
			else if (ownerOperation.equals("")) {
				requiredAttributes.addElement("ownerOperation");
				throw new RepoExceptionObject("The owner operation reference for operation raise "
						+ name+" is not specified ...", requiredAttributes);
			}
			else if (ownerClass == null) {
				requiredAttributes.addElement("ownerClass");
				throw new RepoExceptionObject("The owner class reference for operation raise "+name+" of operation "
						+ ownerOperation+" is NULL ...", requiredAttributes);
			}
			else if (ownerClass.equals("")) {
				requiredAttributes.addElement("ownerClass");
				throw new RepoExceptionObject("The owner class reference for operation raise "+name+" of operation "
						+ ownerOperation+" is not specified ...", requiredAttributes);
			}
			else {			
				// A missing node is reported under the attribute name "raisesType", the same key
				// used in the Assoc.
				if (!RepoStandardObject.objectNodeExists(client, raiseType.toString())) {
					requiredAttributes.addElement("raisesType");
					throw new RepoReferenceNotFoundException("The raise type reference: "+raiseType.toString()+
						"\nfor operation raise "+name+" of operation "+ownerOperation+" of class "+ownerClass+" does not exist ...", requiredAttributes);
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getOwnerClass()
	{
		return ownerClass;
	}
	
	public String getOwnerOperation()
	{
		return ownerOperation;
	}
	
	/**
	 * Returns the Assoc field itself, not a copy.
	 */
	protected Assoc getRaiseAssoc()
	{
		return assoc;
	}
	
	public String getRaiseType()
	{
		if (raiseType == null)
			return null;
		else
			return raiseType.toString();
	}
	
	/**
	 * A null type throws RepoException, and an unknown one throws RepoReferenceNotFoundException
	 * without an attribute list; neither changes the field or the Assoc.
	 */
	public void setRaiseType(String thisType) throws Exception 
	{
		try {
			if (thisType == null) {
				throw new RepoException("Cannot assign a NULL value to the operation raise type ...");
			}
			else if (!RepoStandardObject.objectNodeExists(client, thisType)) {
				throw new RepoReferenceNotFoundException("The operation raise type reference: "+thisType+
					"\nfor operation "+name+" of operation "+ownerOperation+" of class "+ownerClass+" does not exist ...");
			}
			else {
				raiseType = new GlobalName(thisType);			
				
				// Any old "raisesType" pair is removed before the new one is appended, so field
				// and Assoc agree.
				if (assoc.get("raisesType") != null)
					assoc.remove("raisesType");
				assoc.append("raisesType", raiseType);
			}
		}
		catch (Exception e) {
			throw e;
		}
	}
}
