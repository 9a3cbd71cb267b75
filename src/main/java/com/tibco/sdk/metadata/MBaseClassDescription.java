package com.tibco.sdk.metadata;

import com.tibco.infra.base.GlobalName;
import com.tibco.sdk.AETypedData.DataType;
import com.tibco.sdk.internal.KeyComparator;
import com.tibco.sdk.internal.SdkUtil;

import java.util.Enumeration;
import java.util.Hashtable;

/** 
  * Base class implements common features of class descriptions.
  */
public abstract class MBaseClassDescription
		extends MetaBase
		implements MClassDescription, KeyComparator.Keyed
{
	/**
	 * fullName is split at its last separator into pathName and shortName.
	 */
	String                fullName;
	String                pathName;
	String                shortName;
    protected String      xsiTypeRelPath;
	protected String      xsiTypeName;
	GlobalName				
			classDescriptionGlobalName		= null;
 	protected DataType dataType              = null;
	
	
    transient MClassRegistry
			classRegistry;
	Hashtable
			defaultValues					= new Hashtable(7);

	/**
	 * The description registers itself with the registry during construction, so fields assigned
	 * in a subclass constructor are not yet set at that point.
	 */
	protected MBaseClassDescription(MClassRegistry i_registry,
            String i_fullName)
	{
		super(i_registry);
		fullName = i_fullName;
		pathName = SdkUtil.beforeLastSeparator(fullName);
		shortName = SdkUtil.afterLastSeparator(fullName);
		registerWithRegistry();
	}

	// Begin MClassDescription interface implementation

	public GlobalName getClassDescriptionGlobalName()
	{
		// Created lazily on first call; it stays null while fullName is null.
		if(classDescriptionGlobalName == null)
        {
            if (fullName != null)
            {
                classDescriptionGlobalName = new GlobalName(fullName);
            }
		}
		return classDescriptionGlobalName;
	}
        /**
        *This method sets the Xsi type name
        */
        public void setXsiTypeName(String xsiName)
        {
            xsiTypeName = xsiName;
        }

        /**
        *This method sets the Xsi type name relative Path
        */
        public void setXsiTypeRelPath(String xsiRelPath)
        {
            xsiTypeRelPath = xsiRelPath;
        }

       /**
        *This method gets the Xsi type name
        */
        public String getXsiTypeName()
        {
            return xsiTypeName;
        }

        /**
        *This method gets the Xsi type name relative Path
        */
        public String getXsiTypeRelPath()
        {
           return xsiTypeRelPath;
        }
	public String getClassDescriptionShortName()
	{
		return shortName;
	}

	public String getFullName()
	{
		return fullName;
	}
	public String getShortName()
	{
		return shortName;
	}
	public String getPathName()
	{
		return pathName;
	}


	public String getClassDescriptionName()
	{
		return shortName;
	}

	// End MClassDescription interface implementation
	// Begin KeyComparator.Keyed interface implementation

	public String getKey()
	{
		return getClassDescriptionName();
	}

	// End KeyComparator.Keyed interface implementation

	/**
	  * Default implementation constructs an instance of a class
	  * @see MClassDescription#construct
	  */
	public Object construct() throws MConstructionException
	{
		return new DefaultInstance(this);
	}

	/**
	  * Returns true if this class description is a superclass of the class
	  * description passed as an argument. Note that every class is its own
	  * superclass.
	  * @param classDescription the class description being tested
	  */
	public boolean isSuperclass(MClassDescription classDescription)
	{
		MClassDescription testClassDescription = classDescription;
		while ( testClassDescription != null )
		{
			if ( testClassDescription.equals(this) )
			{
				return true;
			}
			// Walks up the parent chain, so every non-null description passed in must be an
			// MModeledClassDescription.
			testClassDescription = ((MModeledClassDescription)testClassDescription).getParentClassDescription();
		}
		return false;
	}

	/**
	  * Returns true if this class description is a subclass of the class
	  * description passed as an argument. Note that every class is its own
	  * subclass.
	  * @param classDescription the class description being tested
	  */
	public boolean isSubclass(MClassDescription classDescription)
	{
		if ( classDescription == null )
		{
			return false;
		}
		return classDescription.isSuperclass(this);
	}

	public boolean isAssignable(MClassDescription classDescription, Object object)
	{
		// Nulls are always ok
		if ( object == null )
			return true;
		// Scalar types defer to DataType. Other types accept documents by their wrapped instance,
		// then require MData whose class matches the target by full name or is a subclass of it.
		DataType dataType = ((MBaseClassDescription)classDescription).getDataType();
		if ( dataType.isScalar() )
			return dataType.isAssignable(object);
		else
		{
			if ( object instanceof MBusinessDocument )
				object = ((MBusinessDocument)object).getInstance();
			if ( object instanceof MAdvisoryDocument )
				object = ((MAdvisoryDocument)object).getInstance();
			if ( !(object instanceof MData) )
				return false;
			MClassDescription myClassDescription = ((MData)object).getClassDescription();
			if ( myClassDescription.getFullName().compareTo(classDescription.getFullName()) == 0 )
				return true;
			return myClassDescription.isSubclass(classDescription);
		}
	}

	public void registerWithRegistry()
	{
		MClassRegistry registry;
		registry = getClassRegistry();
		if ( null != registry )
			registry.addClassDescription(this);
	}

	public void unregisterFromRegistry()
	{
		MClassRegistry registry;
		registry = getClassRegistry();
		if ( null != registry )
		{
			// Uses the cached global name, which is null unless getClassDescriptionGlobalName has
			// been called.
			registry.removeClassDescription(classDescriptionGlobalName);
		}
	}

	public DataType getDataType()
	{
		return dataType;
	}

	public MClassRegistry getClassRegistry()
	{
		return (MClassRegistry)super.getContext();
	}
	
	
	public void addDefaultValue(String i_attributeName, Object i_defaultvalue)
	{
		// Null defaults are not stored, because Hashtable rejects null values.
		if ( null != i_defaultvalue )
		defaultValues.put(i_attributeName, i_defaultvalue );
	}

	public Enumeration getDefaultList()
	{
		return defaultValues.keys();
	}
	
	public Object getDefaultValue(String i_attributeName)
	{
		return defaultValues.get(i_attributeName);
	}

	
}
