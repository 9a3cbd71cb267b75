package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.MException;
import com.tibco.sdk.MRestrictedMethodException;

/**
 *LockableClassDescription class
 */
public class LockableClassDescription extends ModeledClassDescription
{
	boolean mutable = true;

	/**
	 * Constructor
	 * @param cr
	 * @param shortName
	 * @param nameSpace
	 */
	public LockableClassDescription(MClassRegistry cr, String shortName, String nameSpace)
	{
		super (cr, shortName, nameSpace);
	}

	/**
	 * add the attribute description
	 * @param attDesc
	 * @throws MException
	 */
	public void addAttributeDescription(MAttributeDescription attDesc)
		throws MException
	{
		if (mutable)
		{
			super.registerAttribute(attDesc);
		}
		else
		{
			throw new MRestrictedMethodException("AESDKJ-0492");
		}
	}

	/**
	 * add the attribute
	 * @param name
	 * @param typeClassName
	 * @param defaultValue
	 * @param readOnly
	 * @param nillable
	 * @param isKey
	 * @return the new attribute description
	 * @throws MException
	 */
	public MAttributeDescription addAttribute( String name, String typeClassName, String defaultValue, boolean readOnly, boolean nillable, boolean isKey)
							throws MException
	{
		if (mutable)
		{
			return super.addAttribute(name, typeClassName, defaultValue, readOnly, nillable, isKey);
		}
		else
		{
			// The error code differs between overloads: this one uses AESDKJ-0175 while the other
			// attribute adders use AESDKJ-0492.
			throw new MRestrictedMethodException("AESDKJ-0175");
		}
	}

	/**
	 * add the attribute
	 * @param name
	 * @param typeClassName
	 * @param defaultValue
	 * @param readOnly
	 * @param nillable
	 * @param isKey
	 * @return the new attribute description
	 * @throws MException
	 */
	public MAttributeDescription addAttribute( String name, GlobalName typeClassName, String defaultValue, boolean readOnly, boolean nillable, boolean isKey)
		throws MException
	{
		if (mutable)
		{
			return super.addAttribute(name, typeClassName.toString(), defaultValue, readOnly, nillable, isKey);
		}
		else
		{
			throw new MRestrictedMethodException("AESDKJ-0492");
		}
	}

	/**
	 * add the attribute
	 * @param name
	 * @param typeClassDesc
	 * @param defaultValue
	 * @param readOnly
	 * @param nillable
	 * @param isKey
	 * @return the new attribute description
	 * @throws MException
	 */
	public MAttributeDescription addAttribute( String name, MClassDescription typeClassDesc, Object defaultValue, boolean readOnly, boolean nillable, boolean isKey)
		throws MException
	{
		if (mutable)
		{
			return super.addAttribute(name, typeClassDesc, defaultValue, readOnly, nillable, isKey);
		}
		else
		{
			throw new MRestrictedMethodException("AESDKJ-0492");
		}
	}

	/**
	 * add operation desc
	 * @param opDesc
	 * @throws MException
	 */
	public void addOperationDescription(MOperationDescription opDesc)
		throws MException
	{
		if (mutable)
		{
			super.registerOperation(opDesc);
		}
		else
		{
			throw new MRestrictedMethodException("AESDKJ-0493");
		}
	}

	/**
	 * add operation
	 * @param name
	 * @param returnTypeClassName
	 * @param throwsFlag
	 * @return the new operation description
	 * @throws MException
	 */
	public MOperationDescription addOperation(String name, String returnTypeClassName, boolean throwsFlag)
		throws MException
	{
		if (mutable)
		{
			return super.addOperation(name, returnTypeClassName, throwsFlag);
		}
		else
		{
			// Operation adders use AESDKJ-0176, AESDKJ-0492 or AESDKJ-0493 depending on the
			// overload.
			throw new MRestrictedMethodException("AESDKJ-0176");
		}
	}

	/**
	 * add an operation
	 * @param name
	 * @param returnTypeClassName
	 * @param throwsFlag
	 * @return the new operation description
	 * @throws MException
	 */
	public MOperationDescription addOperation(String name, GlobalName returnTypeClassName, boolean throwsFlag)
		throws MException
	{
		if (mutable)
		{
			return super.addOperation(name, returnTypeClassName.toString(), throwsFlag);
		}
		else
		{
			throw new MRestrictedMethodException("AESDKJ-0492");
		}
	}


	/**
	 * add an operation
	 * @param name
	 * @param returnTypeClassDesc
	 * @param throwsFlag
	 * @return the new operation description
	 * @throws MException
	 */
	public MOperationDescription addOperation(String name, MClassDescription returnTypeClassDesc, boolean throwsFlag)
		throws MException
	{
		if (mutable)
		{
			return super.addOperation(name, returnTypeClassDesc, throwsFlag);
		}
		else
		{
			throw new MRestrictedMethodException("AESDKJ-0493");
		}
	}

	/**
	 * lock the modeled class
	 */
	public void lock()
	{
		// One-way: there is no way to make the class mutable again.
		mutable = false;
	}
}
