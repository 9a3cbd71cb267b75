package com.tibco.sdk.metadata;

import com.tibco.sdk.MException;
import com.tibco.sdk.MRuntimeException;
import com.tibco.sdk.MTrackingInfo;
import com.tibco.sdk.MTree;
import com.tibco.sdk.tools.MTrace;

import java.util.Date;

/**
 * <h3>Summary</h3>
 * The <B>MBusinessDocument</B> class represents a body of data represented by a single constituent
 * type or an envelope containing multiple message sections.
 * The management attributes of the document (name, version, reference id, date/time stamp,
 * application ids, lot information, reply and error addresses, confirmation code, verb code,
 * application context and component id) are stored in the enclosed <i>MInstance</i>.
 * The optional attribute <i>ComponentId</I> allows naming of the message content type.
 * The data sections of the document are kept in a sequence of MDataSection instances, each
 * holding a verb code and its data.
 *
 * <p>The following operations are available with all instances of <i>MBusinessDocument</i>:
 * <ul>
 *      <li> <code>setName()</code>
 *      <li> <code>getName()</code>
 *      <li> <code>setVersion()</code>
 *      <li> <code>getVersion()</code>
 *      <li> <code>setReferenceId()</code>
 *      <li> <code>getReferenceId()</code>
 *      <li> <code>setDateTimeStamp()</code>
 *      <li> <code>getDateTimeStamp()</code>
 *      <li> <code>setApplicationId()</code>
 *      <li> <code>getApplicationId()</code>
 *      <li> <code>setApplicationInstanceId()</code>
 *      <li> <code>getApplicationInstanceId()</code>
 *      <li> <code>setApplicationContext()</code>
 *      <li> <code>getApplicationContext()</code>
 *      <li> <code>setVerbCode()</code>
 *      <li> <code>getVerbCode()</code>
 *      <li> <code>setReplyAddress()</code>
 *      <li> <code>getReplyAddress()</code>
 *      <li> <code>setErrorAddress()</code>
 *      <li> <code>getErrorAddress()</code>
 *      <li> <code>setConfirmationCode()</code>
 *      <li> <code>getConfirmationCode()</code>
 *      <li> <code>setDataSection()</code>
 *      <li> <code>getDataSection()</code>
 *      <li> <code>getDataSectionCount()</code>
 *      <li> <code>getDataSectionCode()</code>
 *      <li> <code>set()</code>
 *      <li> <code>get()</code>
 * </ul>
 *
 *
 * @see		 MInstance
 */
public class MBusinessDocument
	extends MetaBase
{
///////////////////////////////////////////////////////////////////////////////
// Class constants
///////////////////////////////////////////////////////////////////////////////

    /** Metadata class path for MBusinessDocument */
    public static final String CLASS_PATH = "/tibco/public/class/ae/baseDocument/MBusinessDocument";

    /** Metadata class path for MDataSection */
    public static final String DATA_SECTION_CLASS_PATH = "/tibco/public/class/ae/baseDocument/MDataSection";

    /** Metadata path for MDataSection sequence */
    public static final String DATA_SECTION_SEQUENCE_PATH = "/tibco/public/sequence/ae/class/ae/baseDocument/sequence[MDataSection]";

// message attributes
    /** Name of message name */
    public static final String NAME = "Name";

    /** Name of message version */
    public static final String VERSION = "Version";

    /** Name of reference id */
    public static final String REFERENCE_ID = "ReferenceId";

    /** Name of date stamp */
    public static final String DATE_TIME_STAMP = "DateTimeStamp";

    /** Name of originating application id */
    public static final String APPLICATION_ID = "ApplicationId";

    /** Name of originating application instance id */
    public static final String APPLICATION_INSTANCE_ID = "ApplicationInstanceId";

    /**
     * Name of the attribute which is a lot identifier
     *
     */
    public static final String	LOT_ID
       ="LotId";

   /**
    * Name of the attribute which is the sequence number within a lot.
    *
    */
    public static final String	LOT_ITEM
       ="LotItem";

   /**
    * name of the attribute which is a boolean indicating whether it is
    * the last item in this lot.
    *
    */
    public static final String	LOT_END
       ="LotEnd";

   /**
    * Name of attribute of application component identifier
    * @see #setComponentId
    * @see #getComponentId
    *
    */
    public static final String	COMPONENT_ID
       ="ComponentId";

   /**
    * Name of the attribute which is an encryption flag
    */
    public static final String	ENCRYPTED
        ="Encrypted";

    // message management
    /** Name of reply address */
    public static final String REPLY_ADDRESS = "ReplyAddress";

    /** Name of error address */
    public static final String ERROR_ADDRESS = "ErrorAddress";

    /** Name of confirmation code */
    public static final String CONFIRM_CODE = "ConfirmCode";

    /** Name of operation field */
    public static final String OPERATION = "Operation";

    /** Name of Application Context field */
    public static final String APPLICATION_CONTEXT = "ApplicationContext";

    // message data
    /** Name of data section */
    public static final String DATA_SECTION = "DataSection";

    /** Name of data */
    public static final String DATA = "Data";

    /** Name of verb code */
    public static final String VERB_CODE = "VerbCode";

///////////////////////////////////////////////////////////////////////////////
// Class constants
///////////////////////////////////////////////////////////////////////////////

    // confirmation codes
    public static final int M_Not_Required     = 1;
    public static final int M_Required_on_Error= 2;
    public static final int M_Required         = 3;

    // verb codes
    public static final int M_Insert           = 1;
    public static final int M_Update           = 2;
    public static final int M_Delete           = 3;
    public static final int M_Insert_or_Update = 4;

///////////////////////////////////////////////////////////////////////////////
// Class members
///////////////////////////////////////////////////////////////////////////////

    /**
     * Data sections in the message instance
     */
	private MSequence dataSections;          // data sections within this instance
    /** Instance of MBusinessDocument */
	private MInstance instance;   // instance field for all message data
    /** Instance of MDataSection */
	private MInstance currentSection; // contains instance of current data section

///////////////////////////////////////////////////////////////////////////////
// Class constructors
///////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new instance of MBusinessDocument.
     * @param context This parameter is used to pass the class registry to this class.
     */
	public MBusinessDocument (MClassRegistry context)
	{
		super(context);

		// Any failure during initialization is reported as MRuntimeException AESDKJ-0480, and the
		// original cause is not kept.
		try {
			initialize(CLASS_PATH);
		}
		catch (Exception ex) {
            throw new MRuntimeException("AESDKJ-0480", "MBusinessDocument");
		}
	}

    /**
     * Creates a new instance of MBusinessDocument from a class identifier.
     * This constructor should be used if the message content is "well-known"
     * and this identity has been registered with a class registry.  If the
     * given path does not represent an identifier of a registered class, an exception
     * will be thrown.
     * @param context A reference to an MClassRegistry object
     * @param class_id The identifying string for the MModeledClassDescription
     * to be used to create this message
     * @exception MRuntimeException Thrown if the class identifier does not start with "/tibco"
     * or if the constructor is unable to construct in part or in whole an
     * interface to the named class identifier.
     */
	public MBusinessDocument (MClassRegistry context, String class_id)
	{
		super(context);

		// The class id is checked for the "/tibco" prefix before any lookup. A null class_id
		// throws NullPointerException here instead of MRuntimeException.
		if (!class_id.startsWith("/tibco")) {
			throw new MRuntimeException("AESDKJ-0481", class_id + "(MBusinessDocument)");
		}

		try {
			initialize(class_id);
		}
		catch (Exception ex) {
            throw new MRuntimeException("AESDKJ-0480", class_id + "(MBusinessDocument)");
		}
	}

    /**
     * Creates a new instance of MBusinessDocument from a MTree object.
     * @param context A reference to an MClassRegistry object
     * @param tree MTree object used to construct this instance of a message structure
     */
	public MBusinessDocument (MClassRegistry context, MTree tree)
	{
		super(context);

		try {
			// If the tree cannot be turned into data, the failure is traced and AESDKJ-0480 is
			// thrown.
			instance = (MInstance)context.getDataFactory().newData(tree);
		}
		catch (MException ex) {
			MTrace.getDefaultTrace().sdkTrace("Cannot create MInstance: " + ex.toString());
            throw new MRuntimeException("AESDKJ-0480", "MBusinessDocument");
		}
		// No local sequence is kept here. Data-section reads fall back to the DataSection field
		// decoded from the tree.
		dataSections = null;
	}

    /**
     * Creates a new instance of MBusinessDocument from a MInstance object.
     * @param instance MInstance object used to construct this instance of a message structure
     */
	public MBusinessDocument (MInstance instance)
	{
		// No class registry is attached. setDataSection then has no context from which to build
		// sections, while the getters still work on the given instance.
		super((MClassRegistry)null);
		this.instance = instance;
		dataSections = null;
	}

/*****************************************************************************/
    /**
     * This method does the basic initialization of the class
     * @param cdescname name of class description from which to
     * initialize the method
     */
	private void	initialize (String cdescname)
		throws Exception
	{
		/* Create the sequence of MDataSection */
		MClassDescription seq = ((MClassRegistry)getContext()).getClassFactory().newSequenceDescription(DATA_SECTION_SEQUENCE_PATH,
														((MClassRegistry)getContext()).getClassDescription(DATA_SECTION_CLASS_PATH),
														-1 ); // unbounded

		/* Instantiate MInstance from class description for message data */
		MClassDescription   cdesc = ((MClassRegistry)getContext()).getClassDescription(cdescname);

		// Both the sequence and the class description must resolve. Otherwise construction stops
		// with AESDKJ-0420, and the constructors turn that into AESDKJ-0480.
		if (null != seq && null != cdesc)
		{
		    instance = (MInstance)cdesc.construct();
		    dataSections = (MSequence)seq.construct();
		}
		else
		    throw new MException("AESDKJ-0420",cdescname + "(MBusinessDocument class description)");
	}

///////////////////////////////////////////////////////////////////////////////
// Message Attribute setters
///////////////////////////////////////////////////////////////////////////////

    /*************************************************************************/
    /**
     * This method sets the message name.
     * @param name Value of message name.
     * @exception MException Thrown if message name attribute does not exist
     */
	public void		setName (String name) throws MException
	{
		// The new String(...) wrappers throw NullPointerException on null, so these string setters
		// cannot clear an attribute. setLotId, setComponentId and setApplicationContext pass the
		// value as is.
		instance.set(NAME, new String(name));
	}

    /*************************************************************************/
    /**
     * This method sets the message version.
     * @param version Value of the message version.
     * @exception MException Thrown if message version attribute does not exist.
     */
	public void		setVersion (int version) throws MException
	{
		// A version of 0 cannot be told apart from an unset version, because getVersion returns 0
		// for both.
		instance.set(VERSION, new Integer(version));
	}

    /*************************************************************************/
    /**
     * This method sets the reference identifier.
     * @param refid Value of the reference identifier.
     * @exception MException Thrown if reference identifier attribute does not
     * exist.
     */
	public void		setReferenceId (String refid) throws MException
	{
		instance.set(REFERENCE_ID, new String(refid));
	}

    /*************************************************************************/
    /**
     * This method sets the date and time stamp.
     * @param ts Value of the time and date stamp.
     * @exception MException Thrown if date and time stamp attribute does not
     * exist.
     */
	public void		setDateTimeStamp (Date ts)	throws MException
	{
		instance.set(DATE_TIME_STAMP, ts);
	}

    /*************************************************************************/
    /**
     * This method sets the application identifer.
     * @param appid Value of the application identifer.
     * @exception MException Thrown if application identifer attribute does not
     * exist.
     */
	public void		setApplicationId (String appid)	throws MException
	{
		instance.set(APPLICATION_ID, new String(appid));
	}

    /*************************************************************************/
    /**
     * This method sets the application instance identifer.
     * @param appinstid Value of the application instance identifer.
     * @exception MException Thrown if application instance identifer attribute
     * does not exist.
     */
	public void		setApplicationInstanceId (String appinstid)	throws MException
	{
		instance.set(APPLICATION_INSTANCE_ID, new String(appinstid));
	}

    /*************************************************************************/
    /**
     * This method sets the lot identifier.
     * @param lotid Value of the lot identifier.
     * @exception MException Thrown if lot identifier attribute does not exist.
     */
        public void		setLotId(String lotid) throws MException
	{
		instance.set(LOT_ID, lotid);
	}

    /*************************************************************************/
    /**
     * This method sets the lot item.
     * @param lotitem Value of the lot item.
     * @exception MException Thrown if lot item attribute does not exist.
     */
        public void		setLotItem(int lotitem) throws MException
	{
		instance.set(LOT_ITEM, new Integer(lotitem));
	}

    /*************************************************************************/
    /**
     * This method sets the lot end.
     * @param lotend Value of the lot end.
     * @exception MException Thrown if lot end attribute does not exist.
     */
        public void		setLotEnd(Boolean lotend) throws MException
	{
		instance.set(LOT_END, lotend);
	}

    /*************************************************************************/
    /**
     * This method sets the encrypted flag.
     * @param b Value of the encrypted flag.
     * @exception MException Thrown if encrypted attribute does not exist.
     */
        public void		setEncryption(boolean b) throws MException
	{
		// The primitive flag is boxed, so this setter always stores a non-null value. setLotEnd
		// takes a Boolean and may store null.
		instance.set( ENCRYPTED , new Boolean( b ));
	}

    /*************************************************************************/
    /**
     * This method sets the reply address, i.e., the address to which replies will
     * be sent.
     * @param addr Value of reply address.
     * @exception MException Thrown if reply address attribute does not exist.
     */
	public void		setReplyAddress (String addr)	throws MException
	{
		instance.set(REPLY_ADDRESS, new String(addr));
	}

    /*************************************************************************/
    /**
     * This method sets the error address, i.e., the address to which error messages
     * will be sent.
     * @param addr Value of error address.
     * @exception MException Thrown if error address attribute does not exist.
     */
	public void		setErrorAddress (String addr)	throws MException
	{
		instance.set(ERROR_ADDRESS, new String(addr));
	}

    /*************************************************************************/
    /**
     * This method sets the confirmation reply code.
     * @param code Value of confirmation reply code.
     * @exception MException Thrown if confirmation reply code attribute does not exist.
     */
	public void		setConfirmationCode (int code) throws MException
	{
		// The expected values are M_Not_Required (1), M_Required_on_Error (2) and M_Required (3).
		// The value is not checked against them.
		instance.set(CONFIRM_CODE, new Integer(code));
	}

    /*************************************************************************/
    /**
     * This method sets the application context.
     * @param app_context Value of application context.
     * @exception MException Thrown if application context attribute does not
     * exist.
     */
        public void		setApplicationContext(Object app_context) throws MException
	{
		instance.set(APPLICATION_CONTEXT, app_context);
	}

    /*************************************************************************/
    /**
     * This method sets the message verb code.
     * @param verb_code Value of the verb code.
     * @exception MException Thrown if verb code attribute does not exist.
     */
	public void		setVerbCode (int verb_code)	throws MException
	{
		// The expected values are M_Insert (1) through M_Insert_or_Update (4). The value is not
		// range-checked.
		instance.set(VERB_CODE, new Integer(verb_code));
	}

    /*************************************************************************/
    /**
     * This method sets the component identifier.
     * @param cid Value of component identifier.
     * @exception MException Thrown if component identifier attribute does not exist.
     */
	public void		setComponentId (String cid) throws MException
	{
		instance.set(COMPONENT_ID, cid);
	}

///////////////////////////////////////////////////////////////////////////////
// Message Attribute getters
///////////////////////////////////////////////////////////////////////////////

    /*************************************************************************/
    /**
     * This method gets the message name.
     * @return Value of message name.
     * @exception MException Thrown if message name cannot be found.
     */
	public String	getName ()
		throws MException
	{
		// The stored value must be a String; any other type throws ClassCastException. An unset
		// attribute returns null.
		String tmp = (String)instance.get(NAME);

		if (null != tmp)
			return tmp.toString();

		return null;
	}

    /*************************************************************************/
    /**
     * This method gets the message version.
     * @return Value of message version, or 0 if not set.
     * @exception MException Thrown if message version cannot be found.
     */
	public int	getVersion ()
		throws MException
	{
		// An unset version reads as 0. A stored value that is not an Integer throws
		// ClassCastException.
		Integer tmp = (Integer)instance.get(VERSION);

		if (null == tmp) 
			return 0;
		else 
			return tmp.intValue();
	}

    /*************************************************************************/
    /**
     * This method gets the reference identifier.
     * @return Value of the reference identifier.
     * @exception MException Thrown if reference identifier cannot be found.
     */
	public String		getReferenceId ()
		throws MException
	{
		String tmp = (String)instance.get(REFERENCE_ID);

		if (null != tmp)
			return tmp.toString();

		return null;
	}

    /*************************************************************************/
    /**
     * This method gets the date and time stamp.
     * @return Value of the date and time stamp.
     * @exception MException Thrown if date and time stamp cannot be found.
     */
	public Date	getDateTimeStamp ()
		throws MException
	{
		return ((Date)instance.get(DATE_TIME_STAMP));
	}

    /*************************************************************************/
    /**
     * This method gets the application identifer.
     * @return Value of the application identifer.
     * @exception MException Thrown if application identifer cannot be found.
     */
	public String	getApplicationId ()
		throws MException
	{
		String tmp = (String)instance.get(APPLICATION_ID);

		if (null != tmp)
			return tmp.toString();

		return null;
	}

    /*************************************************************************/
    /**
     * This method gets the lot identifier.
     * @return Value of the lot identifer.
     * @exception MException Thrown if lot identifer cannot be found.
     */
        public String	getLotId() throws MException
	{
		return (String)instance.get(LOT_ID);
	}

    /*************************************************************************/
    /**
     * This method gets the lot item.
     * @return Value of the lot item, or 0 if not set.
     * @exception MException Thrown if lot item cannot be found.
     */
        public int        getLotItem() throws MException
        {
            // An unset lot item reads as 0. A stored Integer is auto-unboxed.
            Object o = instance.get( LOT_ITEM );
            if ( null == o ) {
                return 0;
            }
            return (Integer) o;
	}

    /*************************************************************************/
    /**
     * This method gets lot end.
     * @return Value of lot end.
     * @exception MException Throw if lot end cannot be found.
     */
        public Boolean        getLotEnd() throws MException
        {
            // Unlike getLotItem, an unset LotEnd gives null rather than false.
            Object o = instance.get( LOT_END );
            if( null == o ) {
                return null;
            }
            return (Boolean) o;
	}

    /*************************************************************************/
    /**
     * This method gets the application instance identifer.
     * @return Value of the application instance identifer.
     * @exception MException Thrown if application instance identifer cannot be
     * found.
     */
	public String		getApplicationInstanceId ()	throws MException
	{
		return (String)instance.get(APPLICATION_INSTANCE_ID);
	}

    /*************************************************************************/
    /**
     * This method gets the encrypted flag.
     * @return Value of the encrypted flag.
     * @exception MException Thrown if encrypted flag cannot be found.
     */
        public Boolean	getEncryption() throws MException
	{
		return (Boolean)instance.get(ENCRYPTED);
	}


    /*************************************************************************/
    /**
     * This method gets the reply address.
     * @return reply address.
     * @exception MException Thrown if reply address cannot be found.
     */
	public String	getReplyAddress () throws MException
	{
		String tmp = (String)instance.get(REPLY_ADDRESS);

		if (null != tmp)
			return tmp.toString();

		return null;
	}

    /*************************************************************************/
    /**
     * This method gets the error address.
     * @return Value of error address.
     * @exception MException Thrown if error address cannot be found.
     */
	public String	getErrorAddress () throws MException
	{
		String tmp = (String)instance.get(ERROR_ADDRESS);

		if (null != tmp)
			return tmp.toString();

		return null;
	}

    /*************************************************************************/
    /**
     * This method gets the application context.
     * @return Value of the application context.
     * @exception MException Thrown if the application context cannot be found.
     */
        public Object	getApplicationContext() throws MException
	{
		return instance.get(APPLICATION_CONTEXT);
	}

    /*************************************************************************/
    /**
     * This method gets the confirmation code.
     * @return Value of the confirmation code, or 0 if not set.
     * @exception MException Thrown if the confirmation code cannot be found.
     */
	public int	getConfirmationCode ()
		throws MException
	{
		// An unset confirmation code reads as 0, which is outside the 1 to 3 range of the
		// confirmation constants.
		Integer tmp = (Integer)instance.get(CONFIRM_CODE);

		if (null == tmp)
			return 0;
		else
			return tmp.intValue();
	}

    /*************************************************************************/
    /**
     * This method gets the VerbCode.
     * @return Value of the VerbCode, or 0 if not set.
     * @exception MException Thrown if the VerbCode cannot be found.
     */
	public int	getVerbCode() throws MException
	{
		// An unset verb code reads as 0, which is outside the 1 to 4 range of the verb constants.
		Integer temp = ((Integer) instance.get(VERB_CODE));

		if (temp == null)
			return 0;

		return temp.intValue();
	}

    /*************************************************************************/
    /**
     * This method gets a component identifier.
     * @return Value of the component identifier.
     * @exception MException Thrown if the component identifier cannot be found.
     */
	public String	getComponentId () throws MException
	{
		Object	obj;

		// Both branches return the same cast value, so an unset component id yields null.
		if ((obj = instance.get(COMPONENT_ID)) != null)
			return (String)obj;

		return (String)obj;
	}

/*****************************************************************************/
// Data sections
/*****************************************************************************/

    /*************************************************************************/
    /**
     * This method sets the data section.
     * For adding more data to the message when preparing to send that
     * message.
     * This method allows the creation and addition of a new data section to the
     * message. The method allows the user to initialize the section code
     * and provide the object that represents the data to be appended.
     * @param section_code An integer value representing an application defined
     * value to be applied to the new section.
     * @param data An object containing the data represented by
     * the section.
     * @exception MException Thrown if the document is not an MBusinessDocument
     * instance or if an error occurs.
     */
	public void setDataSection(int section_code, Object data)	throws MException
	{
		// Data-section operations only work when the enclosed instance's class description is
		// named exactly "MBusinessDocument". An instance built from another registered class id
		// makes this method throw, even if that class derives from MBusinessDocument.
		if (!instance.getClassDescription().getClassDescriptionName().equals("MBusinessDocument"))
			throw new MException("AESDKJ-0427", "MBusinessDocument.setDataSection()");

		MClassRegistry context = (MClassRegistry)getContext();

		/* Create data section */
		MClassDescription cdesc = (MClassDescription)context.getClassDescription(DATA_SECTION_CLASS_PATH);

		// A new MDataSection instance is built on every call, and currentSection always points to
		// the most recently added one.
		currentSection = (MInstance)cdesc.construct();

		currentSection.set(VERB_CODE, new Integer(section_code));
		currentSection.set(DATA,data);
		// The dataSections field is null when the document was built from an MTree or an
		// MInstance. In that case the sequence already held in the instance's DataSection field
		// is reused, and a fresh sequence is created only when that field is empty.
		if(dataSections == null)
			dataSections = (MSequence)instance.get(DATA_SECTION);
		if(dataSections == null) {
		MClassFactory classfactory = context.getClassFactory();

		/* Create the sequence of MDataSection */
		try{
			MClassDescription seq = classfactory.newSequenceDescription(DATA_SECTION_SEQUENCE_PATH,
														context.getClassDescription(DATA_SECTION_CLASS_PATH),
														-1 ); // unbounded
			dataSections = (MSequence)seq.construct();
		}catch(MException ex){}
		}

		// Sections keep their insertion order. Index 0 in getDataSection and getDataSectionCode is
		// the first section added.
		dataSections.append(currentSection);

		// add data sections to the message
		instance.set(DATA_SECTION, dataSections);
	}

    /*************************************************************************/
    /**
     * This method gets the number of data sections within the message instance.
     * @return Number of data sections within the message instance.
     * @exception MException Thrown if data section count cannot be found.
     */
	public int	getDataSectionCount ()
		throws MException
	{
		if (!instance.getClassDescription().getClassDescriptionName().equals("MBusinessDocument"))
			throw new MException("AESDKJ-0427", "MBusinessDocument.getDataSectionCount()");

		// The locally held sequence takes precedence over the DataSection field of the instance.
		// The instance field is read only when no local sequence exists, for example for a
		// document built from a received MTree.
		if (dataSections == null)
		{
			MSequence sections = (MSequence)instance.get(DATA_SECTION);

			if (sections != null)
				return sections.itemCount();
			else
				return 0;
		}
		else
		{
			return dataSections.itemCount();
		}
	}

    /*************************************************************************/
    /**
     * This method gets the identified data section.
     * @param section_index Index to the section to be retrieved.
     * @return Value of the data section for the key provided.
     * @exception MException Thrown if data section cannot be found.
     */
	public Object	getDataSection (int section_index)
		throws MException
	{
		if (!instance.getClassDescription().getClassDescriptionName().equals("MBusinessDocument"))
			throw new MException("AESDKJ-0427", "MBusinessDocument.getDataSection()");

		MSequence sections;

		// The same lookup order as in getDataSectionCount applies: the local sequence first, then
		// the DataSection field of the instance. When neither exists, the result is null rather
		// than an exception.
		if ((sections = dataSections) != null ||
			(sections = (MSequence)instance.get(DATA_SECTION)) != null)
		{
			// Whatever the sequence's getAt does with an out-of-range index applies here. A null
			// item yields null.
			MInstance tempInst = (MInstance)sections.getAt(section_index);

			if (tempInst != null)
				return tempInst.get(DATA);
			else
				return null;
		}
		else
			return null;
	}

    /*************************************************************************/
    /**
     * This method gets the code of the identified data section.
     * @param section_index Index to the section to be retrieved.
     * @return Verb code of the data section, or 0 if not available.
     * @exception MException Thrown if data section cannot be found.
     */
	public int	getDataSectionCode (int section_index)
		throws MException
	{
		if (!instance.getClassDescription().getClassDescriptionName().equals("MBusinessDocument"))
			throw new MException("AESDKJ-0427", "MBusinessDocument.getDataSectionCode()");

		MSequence sections;

		// The lookup order matches getDataSection. A missing sequence, a missing section or a
		// missing verb code all yield 0, which is not one of the verb code constants, so 0 can be
		// read as "not available".
		if ((sections = dataSections) != null ||
			(sections = (MSequence)instance.get(DATA_SECTION)) != null)
		{
			MInstance tempInst = (MInstance)sections.getAt(section_index);

			if (tempInst != null)
			{
				Integer tmp = (Integer)tempInst.get(VERB_CODE);
				if (null == tmp)
					return 0;
				else
					return tmp.intValue();
			}
			else
				return 0;
		}
		else
			return 0;
	}


///////////////////////////////////////////////////////////////////////////////
// Generic attribute setters and getter
///////////////////////////////////////////////////////////////////////////////

    /*************************************************************************/
    /**
     * This method sets the value of an instance pointed to by the path to a
     * data field stored within an instance.
     * The parameter is the field of an instance that is to be set
     * with the value that is represented by an object. The reference to this
     * field would be a path to the field, beginning with the outmost instance.
     * Examples of paths are: <ul>
     * <li>"SubInstance/FieldName" </li>
     * <li>"SubInstance[2]/FieldName"</li>
     * <li>"SubInstance[2]/AttributeName/FieldName"</li></ul>
     * Setting the data section path with an MSequence replaces the data sections
     * of this document.
     * @param path Path to the field containing the instance to be set.
     * @param value Object to replace the instance of the field identified in the
     * path.
     * @exception MException Thrown if there is an MInstance path error.
     * @see MInstance#set
     */
	public void		set (String path, Object value)
		throws MException
	{
		try {
			// Assigning an MSequence to DataSection replaces only the local sequence. It does not
			// reach the instance until serialize copies it in, so get(DATA_SECTION) returns the
			// old value until then. Any other value for that path goes straight to the instance.
			if (path.equals(DATA_SECTION) && value instanceof MSequence)
					this.dataSections = (MSequence)value;
			else
				instance.set(path, value);
		}

		catch (MException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new MException("AESDKJ-0433", ex.getMessage());
		}
	}

    /*************************************************************************/
    /**
     * This method navigates through a given path of component names and
     * returns just the object at the leaf of the path. Components can be nested in accord
     * with the <i>MInstance</i> specific definition. Examples of paths are:
     * <ul><li>"SubInstance/FieldName"  </li>
     * <li>"SubInstance[2]/FieldName"</li>
     * <li>"SubInstance[2]/AttributeName/FieldName"  </li></ul>
     * @param path The parameter given is the path of the field that the value is
     * retrieved from. The path is formed with slashes, just like a directory path on a UNIX file system.
     * Subfields of an instance can be referenced using a slash-separated path. Sequence items can be
     * referenced by using an <i>&quot;[n]&quot;</i> naming convention.
     * @return Object at the end of the supplied path.
     * @exception MException Thrown if there is an MInstance path error.
     * @see MInstance#get
     */
	public Object	get (String path)
		throws MException
	{
		try {
			// The path follows MInstance rules: slash-separated field names, with [n] for sequence
			// items. Unlike set, DataSection is always read from the instance.
			Object ret = instance.get(path);
			return ret;
		}
		catch (MException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new MException("AESDKJ-0433", ex.getMessage());
		}
	}

///////////////////////////////////////////////////////////////////////////////
// msg operators
///////////////////////////////////////////////////////////////////////////////

    /*************************************************************************/
    /**
     * This method builds a transmittable tree structure to be transmitted over
     * a network connection.
     * When serializing an
     * MBusinessDocument, the serialize method also ensures that the data
     * sections are added to the <i>DATA_SECTION</i> field of the MBusinessDocument.
     * @return MTree Transmittable tree structure.
     * @exception MException Thrown if the MInstance cannot be serialized.
     * @see MBusinessDocument#setDataSection
     */
	public MTree		serialize ()
		throws MException
	{
		/* Check data sections */
		if (dataSections != null)
		{
			// allow users to call serialize more than once
			instance.set(DATA_SECTION, dataSections);
		}

		return instance.serialize();
	}

    /*************************************************************************/
    /**
     * This method builds a transmittable tree structure to be transmitted over
     * a network connection.
     * @param xml_attr_options Serialization options - printed representation.
     * @return new transmittable tree structure.
     * @exception MException Thrown if the trans. tree structure cannot be created.
     * @see MBusinessDocument#setDataSection
     */
	public MTree		serialize (int xml_attr_options)
		throws MException
	{
		// This is the same copy step as in serialize(), needed so the sections appear in the tree
		// built with these options.
		if (dataSections != null)
		{
			// allow users to call serialize more than once
			instance.set(DATA_SECTION, dataSections);
		}
		return instance.serialize(xml_attr_options);
	}

    /*************************************************************************/
    /**
     * This method returns a string representation of a message structure.
     * @return A simple output representation of this message instance.
     */
	public String	toString()
	{
		return instance.toString();
	}

    /*************************************************************************/
    /**
     * This method tests for equivalence of one message instance to another.
     * @param ref Reference to instance to be compared.
     * @return True if equivalent; false if not.
     */
	public boolean	isEquivalentTo(MBusinessDocument ref)
	{
		// Equivalence is textual: two documents match when their instances print the same string.
		// A null ref throws NullPointerException.
		return this.toString().equals(ref.toString());
	}

///////////////////////////////////////////////////////////////////////////////
// Utility methods
///////////////////////////////////////////////////////////////////////////////

    /*************************************************************************/
    /**
     * Returns the enclosed instance of this BusinessDocument.
     * @return Instance of business document.
     */
	public MInstance	getInstance ()
	{
		return instance;
	}

    ///////////////////////////////////////////////////////////////////////////////
    // Tracking info
    ///////////////////////////////////////////////////////////////////////////////

    public void  setTrackingInfo(MTrackingInfo tinfo)
    {
        // Tracking info lives on the enclosed instance. A document whose instance failed to build
        // throws NullPointerException here.
        instance.setTrackingInfo(tinfo);
    }

    public MTrackingInfo  getTrackingInfo()
    {
        return instance.getTrackingInfo();
    }


}
