package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MException;
import com.tibco.sdk.MRestrictedMethodException;

/**
 *Lockable union description class
 */
public class LockableUnionDescription extends DefaultUnionDescription
{
	boolean mutable = true;

	/**
	 * constructor
	 * @param cr
	 * @param shortName
	 */
	public LockableUnionDescription(MClassRegistry cr, String shortName)
	{
		super (cr, shortName);
	}
	
	/**
	 * Lock the union
	 */
	public void lock()
	{
		// After this, every addMember and addMemberDescription throws MRestrictedMethodException.
		mutable = false;
	}
	
	/**
	 * add a member to the union description
	 * @param name
	 * @param classGlobalName
	 * @param defaultValue
	 * @return the new member description
	 */
	public MUnionMemberDescription addMember( String name, String classGlobalName, String defaultValue)
							throws MException
	{
		if (mutable)
		{
			return super.addMember(name, classGlobalName, defaultValue);
		}
		else
		{
			throw new MRestrictedMethodException("AESDKJ-0494");
		}
	}
	
	/**
	 * add a member to the union description
	 * @param name
	 * @param classGlobalName
	 * @param defaultValue
	 * @return the new member description
	 */
	public MUnionMemberDescription addMember( String name, GlobalName classGlobalName, String defaultValue)
							throws MException
	{
		if (mutable)
		{
			// The GlobalName is passed as its string form to the string overload of the
			// superclass.
			return super.addMember(name, classGlobalName.toString(), defaultValue);
		}
		else
		{
			throw new MRestrictedMethodException("AESDKJ-0494");
		}
	}
	
	/**
	 * add a member to the union description
	 * @param name
	 * @param classDesc
	 * @param defaultValue
	 * @return the new member description
	 */
	public MUnionMemberDescription addMember( String name, MClassDescription classDesc, Object defaultValue)
							throws MException
	{
		if (mutable)
		{
			return super.addMember(name, classDesc, defaultValue);
		}
		else
		{
			throw new MRestrictedMethodException("AESDKJ-0494");
		}
	}
	
	/**
	 * add a member description 
	 * @param memberDesc
	 * @throws MException
	 */
	void addMemberDescription (MUnionMemberDescription memberDesc)
	throws MException
	{
		if (mutable)
		{
			super.addMemberDescription(memberDesc);
		}
		else
		{
			throw new MRestrictedMethodException("AESDKJ-0494");
		}
	}
}
