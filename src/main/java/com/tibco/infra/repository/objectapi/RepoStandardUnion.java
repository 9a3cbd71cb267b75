/*
 * Models a union object in the repository object API: a family string plus an ordered set of named
 * union members, mirrored into one Assoc tree (highLevelAssoc) that save hands to the inherited
 * save. The protected constructor rebuilds a union from an Assoc already read from the repository.
 * The public constructor assembles a new tree from a family, a Vector of RepoUnionMember objects
 * and a Hashtable of extended properties. Each member change made through this class updates both
 * the unionMembers Vector and the "unionMember" entries of highLevelAssoc, so the two stay in the
 * same order. Member names are checked for uniqueness when added through the public constructor or
 * createUnionMember.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.RepoClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RepoStandardUnion extends RepoStandardObject implements RepoInterface 
{

	/**
	 * Tree written by save; holds "family", one "unionMember" Assoc per member and
	 * "extendedProperties" Assocs that each carry a name and a value.
	 */
	private Assoc		highLevelAssoc              = null;
	private String		family                      = null;
	/**
	 * Members in insertion order, kept in step with the "unionMember" entries of highLevelAssoc.
	 */
	private Vector		unionMembers                = new Vector();
	
	
	protected Assoc getHighLevelAssoc()
	{
		return highLevelAssoc;
	}

	
	/**
	 * Loads an existing union and adopts unionAssoc itself as highLevelAssoc, so later edits also
	 * change the caller's Assoc.
	 */
	protected RepoStandardUnion(RepoClient client, String unionName, Assoc unionAssoc) throws Exception 
	{
		super (client, unionName, "union");
		
		try
		{
			highLevelAssoc = new Assoc();
			highLevelAssoc = unionAssoc;
	
			family = (String) highLevelAssoc.get("family");
			String unionMemberExtendedProperties = null;
			String extendedProperties = null;
			
			int count = unionAssoc.getCount();
	    
			// Walks every pair of the Assoc. Only pairs named "unionMember" whose value is itself
			// an Assoc become RepoUnionMember objects, in their stored order. Other keys are
			// skipped here, and no duplicate check is made on load.
			for (int i=0; i < count; i++) 
			{
				AssocPair assocPair = unionAssoc.getNth(i);
				String key = assocPair.getName();
				Object val = assocPair.getValue();
			
				if ((val instanceof Assoc) && (key.equals("unionMember")))
				{
					Assoc unionMemberAssoc = (Assoc) val;
					// Each loaded member gets this union's name as its owner.
					RepoUnionMember unionMember = new RepoUnionMember(client, unionName, unionMemberAssoc);
					unionMembers.addElement(unionMember);
				}
	    	}

		} 
		catch (Exception e) { throw e; }
		
		return;
	}
	
	/**
	 * Builds a union from its parts; the Assoc tree is assembled here and written out only by
	 * save.
	 */
	public RepoStandardUnion(RepoClient client, String unionName,
			             String objectType, String family, Vector unionMembers, Hashtable properties)
		throws Exception 
	{
		super (client, unionName, objectType);
		
		try
		{					    
			highLevelAssoc = new Assoc();
		    this.family = family;
		    
		    // A null family adds no "family" key at all.
		    if (family != null) {
				highLevelAssoc.append("family", this.family);
			}
		    
			if (unionMembers != null) {
				Enumeration enumerator = unionMembers.elements();
				while (enumerator.hasMoreElements()) {
					RepoUnionMember member = (RepoUnionMember) enumerator.nextElement();
					
					// Compares only against members already accepted in this loop. For example,
					// members A, B, A throw on the second A after A and B have already been
					// appended.
					if (isDuplicateUnionMember(member.getName()))
					{
						throw new RepoDuplicateException("Cannot duplicate union members for the union " + unionName + ". Duplicate Union Member: " + member.getName());
					}
					else
					{
						this.unionMembers.addElement(member);
						highLevelAssoc.append("unionMember", member.getUnionMemberAssoc());
					}
				}
			}
			
			// Each key/value pair becomes a nested Assoc of "name" and "value". Values are cast to
			// String, so a non-String value throws ClassCastException. Order follows the
			// Hashtable's key enumeration, not insertion order.
			if (properties != null) {
				Enumeration enumerator = properties.keys();
				while (enumerator.hasMoreElements()) {
					String key = (String) enumerator.nextElement();
					String val = (String) properties.get(key);
					Assoc extendedPropertyAssoc = new Assoc();
					extendedPropertyAssoc.append("name", key);
				    extendedPropertyAssoc.append("value", val);
				    highLevelAssoc.append( "extendedProperties", extendedPropertyAssoc);
				}
			}			
			
			// Reached only if every member and property was appended without an exception.
			bObjectAdded = true;
			
		}
		
		catch (Exception e) { throw e; }  
		
		return;
	}
      
	/**
	 * Checks whether a union member with the given name is already part of this union
	 */	
	public boolean isDuplicateUnionMember(String unionMemberName) throws Exception
	{
		try
		{
			// Linear scan using case-sensitive equals on names. Any exception, such as one from a
			// member with a null name, is rethrown as a RepoExceptionObject carrying the original
			// class and message.
			Enumeration enumerator = unionMembers.elements();
			
			while (enumerator.hasMoreElements()) 
			{
				RepoUnionMember repoUnionMember = (RepoUnionMember)enumerator.nextElement();
				if ((repoUnionMember.getName()).equals(unionMemberName)) return true;
			}

			return false;
		} catch (Exception e) { throw new RepoExceptionObject("Exception in RepoStandardUnion.isDuplicateUnionMember() ...\n" + e.getClass() +": \n"+e.getMessage()); }
	}      	
	
	

	public String toString() {
		String rc = "";
		rc += "family       = " + family + "\n";
		rc += "unionMembers = " + unionMembers.toString() + "\n";
		return rc;
	}
	
	public String getFamily() {
		return family;
	}
	
	/**
	 * Returns null rather than an empty Vector when there are no members. Otherwise it returns the
	 * internal Vector itself, so adding or removing through it bypasses highLevelAssoc.
	 */
	public Vector getUnionMembers() {
		if (unionMembers.isEmpty()) return null;
		return unionMembers;
	}
	
	/**
	 * Returns the first member whose name equals the argument, or null when none matches.
	 */
	public RepoUnionMember getUnionMember(String name) throws Exception
	{
		try
		{
			Enumeration enumerator = unionMembers.elements();
	
			while (enumerator.hasMoreElements())
			{
				RepoUnionMember unionMember;
				unionMember = (RepoUnionMember)enumerator.nextElement();
		
				if (unionMember.getName().equals(name)) return unionMember;
			}
		} catch (Exception e) { throw new RepoExceptionObject("Exception in RepoStandardUnion.getUnionMember() ...\n" + e.getClass() +": \n"+e.getMessage());  }
		
		return null;
	}

	/**
	 * Validates the union and saves it into the repository.
	 */	
			
	public void save() throws Exception {
		try
		{
			// validate makes no checks, so save sends highLevelAssoc as it stands. Members were
			// checked only if they were built by the public RepoUnionMember constructors.
			validate();
		    super.save(highLevelAssoc); 
		} catch (Exception e) { throw e; }
	}


	/**
	 * Performs no checks for unions.
	 */
	public void validate() throws Exception 
	{

	}


		
	/**
	 * Returns an extended property of the union object.
	 *
	 */	
	public String getExtendedProperty(String epName)  throws Exception
	{
		try
		{
			Assoc propertyAssoc = null;
			// Reads through the inherited helper over highLevelAssoc, so properties created since
			// the last save are visible.
			return super.getExtendedProperty(highLevelAssoc, epName);
		}
		catch (Exception e) { throw e; }
	}
	
	/** gets a hash table of extended properties
	 * 
	 */
	public Hashtable getExtendedProperties() throws Exception
	{
		try { Hashtable epList = new Hashtable(); return super.getExtendedProperties(highLevelAssoc); } 
		catch (Exception e) { throw e; }
	}

	/**
	 * Creates an extended property in the union object ...
	 *
	 */	
	public void createExtendedProperty(String epName, String epValue) throws Exception
	{
		try
		{
			// The helper returns the Assoc to use from now on, so the field is reassigned rather
			// than edited in place; update and delete below follow the same pattern.
			highLevelAssoc = super.createExtendedProperty(highLevelAssoc, epName, epValue);
		}
		catch (Exception e) { throw e; }
	}


	/**
	 *	updates an extended property in the repoStandardUnion object ...
	 *
	 */
					
	public void updateExtendedProperty(String epName, String epValue) throws Exception
	{
		try
		{
			highLevelAssoc = super.updateExtendedProperty(highLevelAssoc, epName, epValue);
		}
		catch (Exception e) { throw e; }
	}


	/**
	 *	Deletes an extended property in the repoStandardUnion object ...
	 *
	 */
					
	public void deleteExtendedProperty(String epName) throws Exception
	{
		try
		{
			highLevelAssoc = super.deleteExtendedProperty(highLevelAssoc, epName);
		}
		catch (Exception e) { throw e; }
	}

	
	/**
	 * Adds a union member to the union ...    
	 *
	 */	
	public void createUnionMember(RepoUnionMember unionMember) throws Exception
	{
	
		try
		{
			// Rejects a name that is already held. Because the catch below wraps every exception,
			// the RepoDuplicateException reaches callers as a RepoExceptionObject with its text
			// inside the message.
			String unionMemberName = unionMember.getName();
			
			Enumeration enumerator = unionMembers.elements();
	
			while (enumerator.hasMoreElements()) {
				RepoUnionMember currUnionMember = (RepoUnionMember) enumerator.nextElement();
				if (currUnionMember.getName().equals(unionMemberName)) {
					throw new RepoDuplicateException("A Union Member with the name " + unionMemberName + " already exists.  Members cannot be duplicated");
				}
			}
	
			// The member goes last in both the Vector and the Assoc, so their orders still match.
			this.unionMembers.addElement(unionMember);	
			this.highLevelAssoc.append("unionMember", unionMember.getUnionMemberAssoc());        
		} catch (Exception e) { throw new RepoExceptionObject("Exception in RepoStandardUnion.createUnionMember() ...\n" + e.getClass() +": \n"+e.getMessage());
			     
			 }
	}

	/**
	 * Deletes a union member from the union
	 *
	 */					

	public void deleteUnionMember(String uMemberName) throws Exception
	{
		try
		{
			// Finds the stored instance by name and passes it to the object overload, which needs
			// that exact instance.
			RepoUnionMember unionMember = getUnionMember(uMemberName);
			deleteUnionMember(unionMember);
		}
		catch (Exception e) { throw new RepoExceptionObject("Exception in RepoStandardUnion.deleteUnionMember() ...\n" + e.getClass() +": \n"+e.getMessage()); }
	}

	public void deleteUnionMember(RepoUnionMember deleteUMember) throws Exception
	{
		try
		{
			String unionMemberName = deleteUMember.getName();
			// Size is taken before removal because that many "unionMember" entries are present in
			// highLevelAssoc and all of them must be removed below.
			int assocCount = this.unionMembers.size();
			Enumeration enumerator = unionMembers.elements();
			
	    while (enumerator.hasMoreElements()) {
	      RepoUnionMember currUnionMember = (RepoUnionMember) enumerator.nextElement();
	      if (currUnionMember.getName().equals(unionMemberName)) {
	      	// removeElement matches with equals, and RepoUnionMember does not override equals, so
	      	// only the identical stored instance is removed.
	      	this.unionMembers.removeElement(deleteUMember);
	      }
	    }
	    
			// Calls remove on "unionMember" once per member held before the change, then
			// re-appends the remaining members in Vector order. For example, with A, B, C and B
			// deleted, three removes are made and then A and C are appended.
			for (int i=0 ; i < assocCount; i++)
			{
				this.highLevelAssoc.remove("unionMember");
			}
			enumerator = unionMembers.elements();
			while (enumerator.hasMoreElements()) {
	      RepoUnionMember currUnionMember = (RepoUnionMember) enumerator.nextElement();
	      this.highLevelAssoc.append("unionMember", currUnionMember.getUnionMemberAssoc());
			}
		}
		catch (Exception e) { throw new RepoExceptionObject("Exception in RepoStandardUnion.deleteUnionMember() ...\n" + e.getClass() +": \n"+e.getMessage()); }
	}

	/**
	 * updates a member to the union ... 
	 *
	 */	
	public void updateUnionMember(RepoUnionMember unionMember) throws Exception
	{
		try
		{
			// Replaces the stored member of the same name with the given object, which addElement
			// places at the end of the Vector. highLevelAssoc is then rebuilt as in
			// deleteUnionMember, so the updated member's Assoc ends up in the last "unionMember"
			// position.
			String unionMemberName = unionMember.getName();
			int assocCount = this.unionMembers.size();
			
			Enumeration enumerator = unionMembers.elements();
	    while (enumerator.hasMoreElements()) {
	    	RepoUnionMember currUnionMember = (RepoUnionMember) enumerator.nextElement();
        if (currUnionMember.getName().equals(unionMemberName)) {
        	this.unionMembers.removeElement(currUnionMember);
        	this.unionMembers.addElement(unionMember);
        }
      }
	    
			for (int i=0 ; i < assocCount; i++)
			{
				this.highLevelAssoc.remove("unionMember");
			}
			enumerator = unionMembers.elements();
			while (enumerator.hasMoreElements()) {
		        RepoUnionMember currUnionMember = (RepoUnionMember) enumerator.nextElement();
		        this.highLevelAssoc.append("unionMember", currUnionMember.getUnionMemberAssoc());
			}
		}
		catch (Exception e) { throw new RepoExceptionObject("Exception in RepoStandardUnion.updateUnionMember() ...\n" + e.getClass() +": \n"+e.getMessage());}
	}
}
