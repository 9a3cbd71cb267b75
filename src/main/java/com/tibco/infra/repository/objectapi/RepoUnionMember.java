/*
 * Represents one member of a union: a name, the owning union's name and a member type held as a
 * GlobalName. These are mirrored into an Assoc with "name", "memberType" and optional
 * "extendedProperties" entries, which RepoStandardUnion appends under its "unionMember" key. The
 * protected constructor wraps an Assoc read from the repository and requires its memberType to be
 * a GlobalName. The public constructors build the Assoc from arguments after validateUnionMember
 * has confirmed the client, the names and the member type node. Property methods delegate to
 * RepoStandardObject's static helpers on the member's own Assoc.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class RepoUnionMember 
{
	
	
	/**
	 * Handed to RepoStandardUnion, which appends it to the union's tree; the property methods
	 * replace it with each helper's result.
	 */
	private Assoc unionMemberAssoc = null;
	private RepoClient client = null;
	private String ownerUnion = null;
	private GlobalName memberType = new GlobalName();
	private String name = null;
	
	
	protected Assoc getUnionMemberAssoc()
	{
		return unionMemberAssoc;
	}

	/**
	 * Adopts the given Assoc itself rather than a copy, and does not run validateUnionMember.
	 */
	protected RepoUnionMember(RepoClient repoClient, String parentUnionName, Assoc unionMemberAssoc)	throws Exception {
		
		try
		{
			this.unionMemberAssoc = new Assoc();
			this.unionMemberAssoc = unionMemberAssoc;
			
			this.client				= repoClient;
			this.ownerUnion 		= parentUnionName;
			
			name            		= (String) this.unionMemberAssoc.get("name");
			
		    Object value = this.unionMemberAssoc.get("memberType");
		    
		    // A plain String memberType is rejected as an invalid reference, and null or any other
		    // type is rejected as empty. Only a GlobalName is accepted.
		    if (value instanceof String){
		      throw new RepoExceptionObject("UnionMember does not have a valid member Type reference ...");
		    }
		    else if (value instanceof GlobalName){
		      this.memberType = (GlobalName)value;
		    }
		    else {
		      throw new RepoExceptionObject("UnionMember has an empty member Type reference ...");
		    }	
		}
		
		catch (Exception e) { throw e; }
		
	}
	

	/**
	 * Builds a new member; memberTypeName is wrapped in a GlobalName, which validateUnionMember
	 * then looks up in the repository.
	 */
	public RepoUnionMember(RepoClient repoClient, String name, String parentUnionName, String memberTypeName, Hashtable extendedProperties) throws Exception
	{
		try
		{
			unionMemberAssoc           = new Assoc();
			
			this.name                  = name;
			this.client                = repoClient;
			this.ownerUnion            = parentUnionName;
			
			if (memberTypeName == null) throw new RepoExceptionObject("Union member " + this.name + " cannot have a NULL union member Type");
			this.memberType            = new GlobalName(memberTypeName);
			
			// Runs before anything is appended, so a failure throws while the Assoc is still
			// empty.
			validateUnionMember();
			
			if (name != null)                            { unionMemberAssoc.append("name", this.name); }
			if (memberTypeName != null)                  { unionMemberAssoc.append("memberType", memberType); }
	
			// Each property becomes a nested Assoc of "name" and "value", with values cast to
			// String. Order follows the Hashtable's key enumeration.
			if (extendedProperties != null) {
				Enumeration enumerator = extendedProperties.keys();
				while (enumerator.hasMoreElements()) {
					String key = (String) enumerator.nextElement();
					String val = (String) extendedProperties.get(key);
					Assoc extendedPropertiesAssoc = new Assoc();
					extendedPropertiesAssoc.append("name", key);
					extendedPropertiesAssoc.append("value", val);
					unionMemberAssoc.append( "extendedProperties", extendedPropertiesAssoc);
				}
			}
		}
		
		catch (Exception e) { throw e; }
		
		return;
	}	


	/**
	 * Same steps as the five-argument constructor, but without extended properties.
	 */
	public RepoUnionMember(RepoClient repoClient, String name, String parentUnionName, String memberTypeName) throws Exception
	{
		try
		{
			unionMemberAssoc           = new Assoc();
			
			this.name                  = name;
			this.client                = repoClient;
			this.ownerUnion            = parentUnionName;
			
			if (memberTypeName == null) throw new RepoExceptionObject("Union member " + this.name + " cannot have a NULL union member Type");
			this.memberType            = new GlobalName(memberTypeName);
			
			validateUnionMember();
			
			if (name != null)                            { unionMemberAssoc.append("name", this.name); }
			if (memberTypeName != null)                  { unionMemberAssoc.append("memberType", memberType); }
	
		}
		
		catch (Exception e) { throw e; }
		
		return;
	}
	
	public String toString() {
		String rc = "";
		rc += "name           = " + name + "\n";
		rc += "ownerUnion     = " + ownerUnion + "\n";
		rc += "memberType     = " + memberType.toString() + "\n";
		return rc;
	}

	public String getName() {
		return name;
	}
	
	public String getOwnerUnion() {
		return ownerUnion;
	}  

	public String getMemberType() {
		if (memberType == null) return null;
		else return memberType.toString();
	}
	
	public void setMemberType(String memberType) throws Exception
	{
		try
		{
			if (memberType == null) throw new RepoException("Cannot assign a NULL value to the member type ...");
			
			// The existence check comes before the field changes, so a missing node leaves the old
			// member type in place.
			if (!RepoStandardObject.objectNodeExists(client, memberType)) throw new RepoReferenceNotFoundException ("The member type reference: " + memberType + "\n" + "for union member " + this.name + " of union " + this.ownerUnion + " does not exist ...");
	
			this.memberType = new GlobalName(memberType);
					
			// Removed and then appended so the Assoc keeps a single memberType entry.
			if (unionMemberAssoc.get("memberType") != null) { unionMemberAssoc.remove("memberType"); }
			unionMemberAssoc.append("memberType", this.memberType);
		}
		catch (Exception e) { throw e; }
	}

	/**
	 * Validates a given union member object
	 *
	 */
	public void validateUnionMember() throws Exception
	{
		try
		{
			// Checks run in the order client, name, ownerUnion, member type node, and stop at the
			// first failure. The Vector passed with the exception therefore names exactly one
			// parameter; for example, a null name with a valid client throws with "name".
			Vector missingUnionMemberParams = new Vector();
			
			/**
			 * Missing client
			 */
			if (client == null) {
				missingUnionMemberParams.addElement("client");
				throw new RepoExceptionObject("The client reference for union member " + this.name + " of union " + this.ownerUnion + " is NULL ...", missingUnionMemberParams);
			}
			
			/**
			 * Invalid name
			 */
			if (name == null) {
				missingUnionMemberParams.addElement("name");
				throw new RepoExceptionObject("The name reference for union member is NULL ...", missingUnionMemberParams);
			}
			
			if (name.equals("")) {
				missingUnionMemberParams.addElement("name");
				throw new RepoExceptionObject("The name reference for union member is not specified ...", missingUnionMemberParams);
			}
			
			
			/**
			 * Invalid Owner Union String
			 */
			if (ownerUnion == null) {
				missingUnionMemberParams.addElement("ownerUnion");
				throw new RepoExceptionObject("The owner union reference for union member " + this.name + " is NULL ...", missingUnionMemberParams);
			}
			
			if (ownerUnion.equals("")) {
				missingUnionMemberParams.addElement("ownerUnion");
				throw new RepoExceptionObject("The owner union reference for union member " + this.name + " is not specified ...", missingUnionMemberParams);
			}
			
			/**
			 * Invalid Member Type Node
			 */
			if (!RepoStandardObject.objectNodeExists(client, this.memberType.toString())) {
				missingUnionMemberParams.addElement("memberType");
				throw new RepoReferenceNotFoundException ("The member type reference: " + this.memberType.toString() + "\n" + "for union member " + this.name + " of union " + this.ownerUnion + " does not exist ...", missingUnionMemberParams);
			}
		}
		catch (Exception e) { throw e; }
	}
	
	/**
	 *	Gets and returns all extended properties in a repoStandardUnionMember object ...
	 *
	 */
					
	public Hashtable getProperties() throws Exception
	{
		try
		{
			// Reads from the member's own Assoc, not from the union's tree.
			return RepoStandardObject.getExtendedProperties(unionMemberAssoc);
		}
		catch (Exception e) { throw e; }
	}

	/**
	 *	Gets and returns a string that represents an extended property in a repoStandardUnionMember object ...
	 *
	 */
					
	public String getProperty(String epName) throws Exception
	{
		try
		{
			return RepoStandardObject.getExtendedProperty(unionMemberAssoc, epName);
		}
		catch (Exception e) { throw new RepoExceptionObject("Exception in RepoUnionMember.getProperty() ...\n" + e.getClass() +": \n"+e.getMessage()); }
	}

	/**
	 *	Creates a new extended property to a repoStandardUnionMember object but does not save object in the repository ...
	 *
	 */
					
	public void createProperty(String epName, String epValue) throws Exception
	{
		try
		{
			// The helper's returned Assoc replaces the field, and any failure is rethrown as a
			// RepoExceptionObject carrying the original class and message.
			unionMemberAssoc = RepoStandardObject.createExtendedProperty(unionMemberAssoc, epName, epValue);
		}
		catch (Exception e) { throw new RepoExceptionObject("Exception in RepoUnionMember.createProperty() ...\n" + e.getClass() +": \n"+e.getMessage()); }
	}


	/**
	 *	Updates an extended property in a repoStandardUnionMember object ...
	 *
	 */
					
	public void updateProperty(String epName, String epValue) throws Exception
	{
		try
		{
			unionMemberAssoc = RepoStandardObject.updateExtendedProperty(unionMemberAssoc, epName, epValue);
		}
		catch (Exception e) { throw new RepoExceptionObject("Exception in RepoUnionMember.updateProperty() ...\n" + e.getClass() +": \n"+e.getMessage()); }
	}


	/**
	 *	Removes and deletes an extended property in a repoStandardUnionMember object ...
	 *
	 */
					
	public void deleteProperty(String epName)  throws Exception
	{
		try
		{
			unionMemberAssoc = RepoStandardObject.deleteExtendedProperty(unionMemberAssoc, epName);
		}
		catch (Exception e) { throw new RepoExceptionObject("Exception in RepoUnionMember.updateProperty() ...\n" + e.getClass() +": \n"+e.getMessage()); }
	}

}
