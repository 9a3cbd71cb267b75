package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MException;
import com.tibco.xml.util.NameMangler;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Members are keyed by their original name. originalNames maps each mangled name back to its
 * original name.
 */
class DefaultUnionDescription extends MBaseClassDescription implements MUnionDescription
{
	Hashtable membersByName = new Hashtable(3);
	Hashtable originalNames = new Hashtable(3); // maps mangled names to original names
	
	int memberCounter = 0;

	public DefaultUnionDescription (MClassRegistry cr, String shortName)
	{
		super(cr, shortName);
		dataType = new com.tibco.sdk.AETypedData.UnionType(shortName);
	}

	public Object construct()
	throws MConstructionException
	{
		UnionInstance instance = new UnionInstance(this);
		return instance;
	}


	/**
	 * mangle a member name
	 * @param originalName
	 * @return the mangled name
	 */
	public String mangleName(String originalName)
	{
		String mangledName = NameMangler.mangle(originalName);
		return mangledName;
	}

	/**
	 * add mangled name to map
	 * @param originalName
	 * @param mangledName
	 */
	public void addMangledNameToMap(String originalName, String mangledName)
	{
		originalNames.put(mangledName, originalName);
	}

	public String getOriginalMemberName(String mangledName)
	{
		Object orig = originalNames.get(mangledName);
		if (orig == null)
		{
			// Names that were never mangled through this union are returned unchanged.
			return mangledName;
		}
		return (String)orig;
	}

    public MUnionMemberDescription getMember (String name)
	{
		return (MUnionMemberDescription)membersByName.get(name);
	}
    
    
    /**
     * Hashtable order, not insertion order. toString sorts the members for stable output.
     */
    public Enumeration getMembers()
	{
		return membersByName.elements();
	}

    /**
     * 
     * @param memberName
     * @param className
     * @param default_value
     * @return MUnionMemberDescription
     * @throws MException
     */
    public MUnionMemberDescription addMember (String memberName, GlobalName className, String default_value)
						throws MException
	{
		UnionMember memberDesc = new UnionMember(memberName, this, className.toString(), null, default_value);
		addMemberDescription (memberDesc);
		return memberDesc;
	}

	/**
	 * 
	 * @param memberName
	 * @param className
	 * @param default_value
	 * @return MUnionMemberDescription
	 * @throws MException
	 */
	public MUnionMemberDescription addMember (String memberName, String className, String default_value)
						throws MException
	{
		UnionMember memberDesc = new UnionMember(memberName, this, className, null, default_value);
		addMemberDescription (memberDesc);
		return memberDesc;
	}
	
	/**
	 * 
	 * @param memberName
	 * @param memberClassDesc
	 * @param value
	 * @return MUnionMemberDescription
	 * @throws MException
	 */
	public	MUnionMemberDescription	addMember(	String memberName,
											MClassDescription memberClassDesc,
										   	Object value)
											throws MException
	{
		UnionMember memberDesc = new UnionMember(memberName, this, memberClassDesc,value);
		addMemberDescription (memberDesc);
		return memberDesc;
	}

	/**
	 * add a member description 
	 * @param memberDesc
	 * @throws MException
	 */
	void addMemberDescription (MUnionMemberDescription memberDesc)
	throws MException
	{
		// A duplicate name throws before anything is changed. The mangled name is then set on the
		// member and recorded in the reverse map before the member becomes visible in
		// membersByName.
		String name = memberDesc.getMemberName();
		if (membersByName.get(name) != null)
		{
			throw new MException ("AESDKJ-0162", name, getDisplayName());
		}
		String mangledName = mangleName(name);
		memberDesc.setMangledMemberName(mangledName);
		addMangledNameToMap(name,mangledName);
		membersByName.put (name, memberDesc);
	}

	/**
	* get a name for the class to display
	* @return the short name
	*/
	String getDisplayName()
	{
		return getShortName();
	}

	public String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append("union=");
		b.append(getDisplayName());

		Vector mem = com.tibco.sdk.internal.KeyComparator.sortedVector(getMembers());
		int len = mem.size();
		if (len > 0) b.append(", members=[");
		for (int i=0; i< len; i++)
		{
			if (i>0) b.append(", ");
			b.append("[");
			b.append(mem.elementAt(i).toString());
			b.append("]");
		}
		if (len > 0) b.append("]");

		return b.toString();
	}

	public boolean isOK ()
	{
		Enumeration e = getMembers();
		while ( e.hasMoreElements() )
			if ( ((MMemberDescription)e.nextElement()).isOK() == false ) return false;
		return true;
	}

	/**
	 * Check the integrity of the object.  Append
	 * error messages to errors if there is any error.
	 * If there is no error, return true and do not touch errors.
	 *
	 * @return boolean Whether this object is OK
	 * @param errors StringBuffer Error message returned here
	 */
	public boolean isOK (StringBuffer errors)
	{
		if ( isOK() ) return true;
		errors.append ( "\nError in MDefaultUnionDescription: " + this.classDescriptionGlobalName.toString() );
		Enumeration e = getMembers();
		while ( e.hasMoreElements() )
		{
			MMemberDescription memberDesc = (MMemberDescription)e.nextElement();
			if ( memberDesc.isOK() == false  )
				memberDesc.isOK(errors);
		}
		return false;
	}
}
