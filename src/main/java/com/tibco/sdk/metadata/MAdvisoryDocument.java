/*
 * Wraps one MInstance and exposes the fields of an advisory through typed setters and getters,
 * each reading or writing the instance under one of the field name constants. The instance comes
 * from one of three places: constructing the registry's class description at a path, turning a
 * tree into data with the registry's data factory, or an instance handed in directly. Getters cast
 * the stored value, returning null for a missing string or date and 0 for a missing version or
 * severity. Serialization, string form, comparison and tracking info all go to the same instance.
 */
package com.tibco.sdk.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.MRuntimeException;
import com.tibco.sdk.MTrackingInfo;
import com.tibco.sdk.MTree;
import com.tibco.sdk.tools.MTrace;

import java.util.Date;

public class MAdvisoryDocument extends MetaBase
{
	/**
	 * Class description path used by the registry-only constructor.
	 */
	public static final String CLASS_PATH = "/tibco/public/class/ae/baseDocument/MAdvisoryDocument";
	public static final String NAME_FIELD = "Name";
	public static final String CLASS_FIELD = "Class";
	public static final String VERSION_FIELD = "Version";
	public static final String SEVERITY_FIELD = "Severity";
	public static final String DATE_TIME_STAMP_FIELD = "DateTimeStamp";
	public static final String APPLICATION_ID_FIELD = "ApplicationId";
	public static final String APPLICATION_INSTANCE_ID_FIELD = "ApplicationInstanceId";
	public static final String DESCRIPTION_FIELD = "Description";
	public static final String ANALYSIS_FIELD = "Analysis";
	public static final String SUBJECT_FIELD = "Subject";
	public static final String DATA_FIELD = "Data";
	public static final String REFERENCE_ID_FIELD = "ReferenceId";
    public static final String COMPONENT_ID_FIELD = "ComponentId";
    public static final String APPLICATION_CONTEXT_FIELD="ApplicationContext";

	/**
	 * Severity codes 1 to 4; setSeverity stores any int without checking it against them.
	 */
	public static final int M_Info = 1;
	public static final int M_Warn = 2;
	public static final int M_Error = 3;
	public static final int M_Fatal = 4;

	/**
	 * Set by whichever constructor runs; every accessor dereferences it, so it must not be null.
	 */
	private MInstance instance;
	private MInstance dataInstance;

	public MAdvisoryDocument(MClassRegistry registry)
	{
		super(registry);
		try
		{
			initialize(CLASS_PATH);
		}
		catch(Exception e)
		{
			// Any failure is reported as AESDKJ-0480 naming the class, without the caught
			// exception.
			throw new MRuntimeException("AESDKJ-0480" , "MAdvisoryDocument");
		}
	}

	public MAdvisoryDocument(MClassRegistry registry, String xsdPath)
	{
		super(registry);
		// Only paths beginning with /tibco are accepted; others fail with AESDKJ-0481 before any
		// lookup, and a null path throws NullPointerException.
		if(!xsdPath.startsWith("/tibco"))
		{
			throw new MRuntimeException("AESDKJ-0481", xsdPath + "(MAdvisoryDocument)");
		}

		try
		{
			initialize(xsdPath);
		}
		catch(Exception e)
		{
			throw new MRuntimeException("AESDKJ-0480" , xsdPath+"(MAdvisoryDocument)");
		}
	}

	/**
	 * If the tree cannot be turned into data, the failure is traced and AESDKJ-0480 is thrown.
	 */
	public MAdvisoryDocument(MClassRegistry registry, MTree xmlMessage)
	{
		super(registry);
		try{
			// The tree is converted by the registry's data factory and cast to MInstance, so the
			// factory must produce an instance here.
			instance = (MInstance)registry.getDataFactory().newData(xmlMessage);
		}catch(MException e){
			MTrace.getDefaultTrace().sdkTrace("Cannot create MInstance: "+e.toString());
			throw new MRuntimeException("AESDKJ-0480" , "MAdvisoryDocument");
		}
	}

	public MAdvisoryDocument(MInstance rawSource)
	{
		super(null); //No Context for delegate
		// The given instance is used as is; a null one would make every accessor fail.
		instance = rawSource;
	}

	private void initialize(String xsdPath) throws MException{
		// Needs the context passed to the base class to be the class registry; the description
		// found at the path constructs the new instance.
		MClassRegistry classRegistry = (MClassRegistry)getContext();
		MClassFactory factory = classRegistry.getClassFactory();
		MClassDescription description = classRegistry.getClassDescription(xsdPath);
		instance = (MInstance)description.construct();
	}

	public void setName(String name) throws MException{
		// Copying through new String throws NullPointerException for a null name, so a null never
		// reaches the instance. The other string setters behave the same way, while
		// setApplicationContext, setDateTimeStamp and setData store their argument unchanged.
		instance.set(NAME_FIELD, new String(name));
	}

	public void setAdvClass(String advClass) throws MException{
		instance.set(CLASS_FIELD, new String(advClass));
	}

	/**
	 * Assigns a version to the advisory.
	 */
	public void setVersion(int version) throws MException{
		// Stored boxed as an Integer, which getVersion casts back.
		instance.set(VERSION_FIELD, new Integer(version));
	}

	public void setApplicationId(String applicationId) throws MException{
		instance.set(APPLICATION_ID_FIELD, new String(applicationId));
	}

	public void setApplicationInstanceId(String applicationInstanceId) throws MException{
		instance.set(APPLICATION_INSTANCE_ID_FIELD, new String(applicationInstanceId));
	}

    public void setApplicationContext(Object applicationContext) throws MException{
		instance.set(APPLICATION_CONTEXT_FIELD, applicationContext);
	}

    public void setSeverity(int severity) throws MException{
		instance.set(SEVERITY_FIELD, new Integer(severity));
	}

	public void setDescription(String description) throws MException{
		instance.set(DESCRIPTION_FIELD, new String(description));
	}

	public void setAnalysis(String analysis) throws MException{
		instance.set(ANALYSIS_FIELD, new String(analysis));
	}

	public void setDateTimeStamp(Date dateTime) throws MException{
		instance.set(DATE_TIME_STAMP_FIELD, dateTime);
	}

	public void setSubject(String subject) throws MException{
		instance.set(SUBJECT_FIELD, new String(subject));
	}

	public void setReferenceId(String id) throws MException{
		instance.set(REFERENCE_ID_FIELD, new String(id));
	}

    public void setComponentId(String id) throws MException {
		instance.set(COMPONENT_ID_FIELD, new String(id));
	}

	/**
	  *	Sets the data that the advisory describes or gives information about.
	  */
	public void setData(Object data) throws MException
    {
		instance.set(DATA_FIELD, data);
	}

	public String getName() throws MException
    {
		// The stored value must be a String or the cast fails; toString on a String returns the
		// same string.
		String name = (String)instance.get(NAME_FIELD);
		if(name == null)
			return null;
		else
			return name.toString();
	}

	public String getComponentId() throws MException
    {
		String componentId = (String)instance.get(COMPONENT_ID_FIELD);
		if(componentId == null)
			return null;
		else
			return componentId.toString();
	}

	public int getVersion() throws MException
    {
		Integer version = (Integer)instance.get(VERSION_FIELD);
		// An absent version reads as 0, the same as a stored 0.
		if(version == null)
			return 0;
		else
			return version.intValue();
	}

    /**
	  *	Returns the ID of the message that this advisory refers to.
	  */
	public String getReferenceId() throws MException
    {
		String referenceId = (String)instance.get(REFERENCE_ID_FIELD);
		if(referenceId == null)
			return null;
		else
			return referenceId.toString();
	}

	public Date getDateTimeStamp() throws MException
    {
		// Returns null when no time stamp is set.
		Date ret = (Date)instance.get(DATE_TIME_STAMP_FIELD);
		return ret;
	}

	public String getAdvClass() throws MException
    {
		String advClass = (String)instance.get(CLASS_FIELD);
		if(advClass == null)
			return null;
		else
			return advClass.toString();
	}

	public String getApplicationId() throws MException
    {
		String applicationId = (String)instance.get(APPLICATION_ID_FIELD);
		if(applicationId == null)
			return null;
		else
			return applicationId.toString();
	}

    public Object getApplicationContext() throws MException
    {
		Object applicationContext=instance.get(APPLICATION_CONTEXT_FIELD);

			return applicationContext;
	}

	public String getApplicationInstanceId() throws MException
    {
		String applicationInstanceId = (String)instance.get(APPLICATION_INSTANCE_ID_FIELD);
		if(applicationInstanceId == null)
			return null;
		else
			return applicationInstanceId.toString();
	}

	public int getSeverity() throws MException
    {
		Integer value = (Integer)instance.get(SEVERITY_FIELD);
		// An absent severity reads as 0, which matches none of the M_ codes.
		if(value == null)
			return 0;
		else
			return value.intValue();
	}

	public String getDescription() throws MException
    {
		String description = (String)instance.get(DESCRIPTION_FIELD);
			// Returns the stored value directly; null means no description is set.
			return description;
	}

	public String getAnalysis() throws MException
    {
		String analysis = (String)instance.get(ANALYSIS_FIELD);
		if(analysis == null)
			return null;
		else
			return analysis.toString();
	}

	public String getSubject() throws MException
    {
		String subject = (String)instance.get(SUBJECT_FIELD);
		if(subject == null)
			return null;
		else
			return subject.toString();
	}

	/**
	  *	Returns the data that the advisory describes or gives information about.
	  */
	public Object getData() throws MException
    {
		return instance.get(DATA_FIELD);
	}

	public MTree serialize() throws MException
    {
		// Serialization is done entirely by the wrapped instance.
		return instance.serialize();
	}

	public MTree serialize(int representationType) throws MException
    {
		return instance.serialize(representationType);
	}

	@Override
	public String toString()
	{
		return instance.toString();
	}

	public boolean equalsDocument(MAdvisoryDocument adv)
	{
		// Two advisories match when their string forms are equal; a null argument throws
		// NullPointerException.
		return this.toString().equals(adv.toString());
	}

	public MInstance getInstance()
	{
		return instance;
	}

	public void setTrackingInfo(MTrackingInfo trackingInfo)
	{
		// Tracking info is kept on the wrapped instance, so callers of getInstance see the same
		// value.
		instance.setTrackingInfo(trackingInfo);
	}

	public MTrackingInfo getTrackingInfo()
	{
		return instance.getTrackingInfo();
	}
}
