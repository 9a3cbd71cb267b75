/*
 * Represents a session object whose attributes live in one Assoc, m_highLevelAssoc, and every
 * getter, toString, validate and save reads from it. Constructors either adopt an Assoc the caller
 * supplies or build one from arguments, filling in defaults. Setters update both a private field
 * and the Assoc, but the getters return what the Assoc holds, not the field. save runs validate
 * first, so a session missing service, network, daemon or the attributes its object type demands
 * never reaches the base class save.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

import java.util.Hashtable;
import java.util.Vector;

public class RepoRvSession extends RepoStandardObject implements RepoInterface {
	/**
	 * Holds every attribute as name/value entries. Subclasses add their own keys to this same
	 * Assoc. The extended-property methods replace this reference with the Assoc their helper
	 * returns.
	 */
	protected Assoc m_highLevelAssoc = null;
	/**
	 * Local copies of attribute values written by the constructors and setters. No getter reads
	 * them, so they can differ from the Assoc after set, clear or the extended-property methods
	 * change it.
	 */
	private String daemon, mode, network, service, rvVersion;
	
	
	/**
	 * Constructor used internally by other classes.
	 * <p>
	 * @param client RepoClient: the repository manager under which this command is
	 * 		executed
	 * @param name String: name of the object
	 * @param rvSession Assoc: attributes of the session
	 * @throws Exception 
	 */
	
	protected RepoRvSession(RepoClient client, String name,Assoc rvSession ) throws Exception
	{
		// The object type is fixed at session.RV here whatever the Assoc holds. A subclass can
		// change it afterwards with setObjectType.
		super(client, name, "session.RV");
		try {
			m_highLevelAssoc = new Assoc();
			// Adopts the caller's Assoc by reference, so setters on this object also change the
			// caller's Assoc.
			m_highLevelAssoc = rvSession;
			// A missing key leaves the field null. A value that is not a String makes the cast
			// throw ClassCastException, which the catch rethrows.
			daemon = (String)m_highLevelAssoc.get("daemon");
			service = (String)m_highLevelAssoc.get("service");
			network = (String)m_highLevelAssoc.get("network");
			mode = (String)m_highLevelAssoc.get("mode");
			
		} catch( Exception ee ) { throw ee; }	
	}
	
		
	/**
	 * Constructor used externally.
	 * <p>
	 * @param client RepoClient: the repository manager under which this command is
	 * 		executed
	 * @param name String: name of the object
	 * @param objectType String: dark use
	 * @param daemon String::must be valid
	 * @param service String: 
	 * @param network String: 
	 * @param mode String::should be <code> synchronous<code> or <code> asynchronous<code>
	 * @param rvVersion String: 
	 * @throws Exception
	 */
	
	public RepoRvSession(RepoClient client, String name, String objectType,
			String daemon, String service, String network,
			String mode, String rvVersion) throws Exception
	{
		super(client, name, objectType);
		try {
			m_highLevelAssoc = new Assoc();
			this.daemon = daemon;
			this.service = service;
			this.mode = mode;
			this.network = network;
			this.rvVersion = rvVersion;
			
			// Null daemon, service and network become empty strings, so each key is always
			// appended and validate's null checks pass. validate does not reject empty strings.
			if (this.daemon==null) this.daemon="";
			if (this.service==null) this.service="";
			if (this.network==null) this.network="";

			// A null or empty mode defaults to asynchronous; for example, mode "" is stored as
			// "asynchronous".
			if (this.mode==null) this.mode="asynchronous";
			if (this.mode.equals("")) this.mode="asynchronous";
			
			m_highLevelAssoc.append("daemon",this.daemon);
			m_highLevelAssoc.append("network",this.network);
			m_highLevelAssoc.append("service",this.service);
			if (this.mode!=null)
				m_highLevelAssoc.append("mode",this.mode);
			// rvVersion is the only attribute left out of the Assoc when null, and getRvVersion
			// then returns null.
			if (this.rvVersion!=null)
				m_highLevelAssoc.append("rvVersion",this.rvVersion);
			bObjectAdded = true;
		} catch (Exception ee ) { throw ee; }
	}
	
	/**
	 * For reflection use, dark use only
	 * 
	 */
	public RepoRvSession(RepoClient client, String name, String objectType)
										throws Exception {
		// Starts the Assoc with the same defaults the full constructor uses for null arguments. No
		// rvVersion entry is added.
		super(client, name, objectType);
		try {
			m_highLevelAssoc = new Assoc();
			daemon = "";
			service = "";
			mode = "asynchronous";
			network = "";
			
			m_highLevelAssoc.append("daemon",daemon);
			m_highLevelAssoc.append("network",network);
			m_highLevelAssoc.append("service",service);
			if (mode!=null)
				m_highLevelAssoc.append("mode",mode);
			bObjectAdded = true;
		} catch (Exception ee ) { throw ee; }
	}
	
	
	 public String toString() {
		String str = null;
	    str = super.toString();
	    // Values come from the Assoc rather than the fields, so a missing key prints as "null";
	    // rvVersion does so for objects built by the three-argument constructor.
	    str= str +"network   = "+ (String)m_highLevelAssoc.get("network") + "\n"+
	    			"service   = "+ (String)m_highLevelAssoc.get("service") + "\n"+
	    			"daemon    = "+	(String)m_highLevelAssoc.get("daemon") + "\n"+
	    			"mode      = "+	(String)m_highLevelAssoc.get("mode") + "\n"+
					"rvVersion = "+	(String)m_highLevelAssoc.get("rvVersion") + "\n";
		return str;
	 }



	  
	
	//----------------------------------------------------------------------------------------------
	//
	// Access Methods
	//
	//----------------------------------------------------------------------------------------------
	
	/**
	 * getter
	 */
	public String getDaemon()
	{
		// Each getter returns the Assoc entry under its key, or null if the key is absent. The
		// cast throws ClassCastException if the entry is not a String.
		return (String)m_highLevelAssoc.get("daemon");
	}
	
	/**
	 * getter
	 */
	public String getMode()
	{
		return (String)m_highLevelAssoc.get("mode");
	}
	
	/**
	 * getter
	 */
	public String getNetwork()
	{
		return (String)m_highLevelAssoc.get("network");
	}
	
	
	/**
	 * getter
	 */
	public String getService()
	{
		return (String)m_highLevelAssoc.get("service");
	}


	//-----------------------------------------------------------------------------------
	/**
	 * getter
	 */
	public String getRvVersion()
	{
		return (String)m_highLevelAssoc.get("rvVersion");
	}
	
	
	//----------------------------------------------------------------------------------------------
	
	/**
	 * setter
	 */
	public void setDaemon(String d) throws Exception
	{
		try {
			// Null is rejected before any state changes, so a failed call leaves both the field
			// and the Assoc as they were.
			if (d==null)
				throw new RepoException("Cannot assign a NULL value to the daemon attribute ...");
			daemon = d;
			if (m_highLevelAssoc.get("daemon")!=null)
				m_highLevelAssoc.remove("daemon");
			m_highLevelAssoc.append("daemon",daemon);
		} catch (Exception ee) { throw ee; }
	}
	
	/**
	 * setter
	 */
	public void setNetwork(String nw) throws Exception
	{
		try {
			if (nw==null)
				throw new RepoException("Cannot assign a NULL value to the network attribute ...");
			network = nw;

			if (m_highLevelAssoc.get("network")!=null)
				m_highLevelAssoc.remove("network");
			m_highLevelAssoc.append("network",network);
		} catch (Exception ee) { throw ee; }
	}
	
	/**
	 * setter
	 */
	public void setService(String svc) throws Exception
	{
		try {
			if (svc==null)
				throw new RepoException("Cannot assign a NULL value to the service attribute ...");
			service = svc;
			if (m_highLevelAssoc.get("service")!=null)
				m_highLevelAssoc.remove("service");
			m_highLevelAssoc.append("service",service);
		} catch (Exception ee) { throw ee; }
	}
	
	/**
	 * setter
	 */
	public void setMode(String mode) throws Exception
	{
		try {
			if (mode==null)
				throw new RepoException("Cannot assign a NULL value to the mode attribute ...");
			this.mode = mode;
			if (m_highLevelAssoc.get("mode")!=null)
				m_highLevelAssoc.remove("mode");
			if (this.mode!=null)	
				m_highLevelAssoc.append("mode",this.mode);
		} catch (Exception ee) { throw ee; }
	}
	
	
	/**
	 * setter
	 */
	public void setRvVersion(String rvVersion) throws Exception
	
	{
		try {
			// Unlike the other setters, null is accepted here. It removes rvVersion from the Assoc
			// and appends nothing.
			this.rvVersion = rvVersion;
			if (m_highLevelAssoc.get("rvVersion")!=null)
				m_highLevelAssoc.remove("rvVersion");
			if (this.rvVersion!=null)				
				m_highLevelAssoc.append("rvVersion",this.rvVersion);
		
		} catch (Exception ee) { throw ee; }
	}
	
	//----------------------------------------------------------------------------------------------
	
	/**
	 * getter for a String property
	 */
	public String get(String propertyName) throws Exception
	{
		try {
			// A String entry is returned as is and a GlobalName through its toString. An absent
			// key or an entry of any other type returns null rather than throwing.
			Object current = 	m_highLevelAssoc.get(propertyName);
			if (current==null) 
				return null;
			if (current instanceof String || current instanceof GlobalName)
				return current.toString();
			RepoExceptionObject ee = new RepoExceptionObject("Cannot call this against a non-String attribute");
			return null;
		} catch (Exception ee ) { throw ee; } 
	}


	
	//------------------------------------------------------------------------------------
	
	/**
	 * setter
	 */
	public void set(String propertyName, Object value) throws Exception
	{
		try {
			// Name and value are checked before the Assoc is read, so a rejected call changes
			// nothing.
			if (propertyName==null)
				throw new RepoExceptionObject("Cannot set the value of a property with NULL name");
			if (propertyName.equals(""))
				throw new RepoExceptionObject("Cannot set the value of a property with empty name");
			if (value==null)
				throw new RepoExceptionObject("Cannot set the value of a property to NULL"); 
			// The type of the existing entry decides the stored type: a GlobalName stays a
			// GlobalName built from value's text, and anything else becomes a String.
			Object current = m_highLevelAssoc.get(propertyName);  
			if (current!= null) {
				if (current instanceof String || current instanceof GlobalName){
					m_highLevelAssoc.remove(propertyName);
					if (current instanceof String )
						m_highLevelAssoc.append(propertyName,value.toString());
					if (current instanceof GlobalName )
						m_highLevelAssoc.append(propertyName,new GlobalName(value.toString()));
				}
				else {
					// An existing entry of any other type stays in place and the call fails.
					throw new RepoExceptionObject("Cannot call this against a non-String attribute");
				}
			}
			else {
				// current is null in this branch, so a new key is always stored as a String.
				if (current instanceof GlobalName)
					m_highLevelAssoc.append(propertyName,new GlobalName(value.toString()));
				else
					m_highLevelAssoc.append(propertyName,value.toString());
			}
		} catch (Exception ee ) { throw ee; } 
	}

	/*
	 * Clears the property if the property is 
	 * a String property.
	 */
	 public void clear(String propertyName) throws Exception
	 {
		try {
			// Only String or GlobalName entries are removed. An absent key or an entry of another
			// type is left as is, with no error.
			if (m_highLevelAssoc.get(propertyName)!=null) {
				 if ((m_highLevelAssoc.get(propertyName) instanceof String) || (m_highLevelAssoc.get(propertyName) instanceof GlobalName))
				 	m_highLevelAssoc.remove(propertyName);
			}
		} catch (Exception ee ) { throw ee; } 
	}

	  
	//------------------------------------------------------------------------------------------
	//
	//	Local class methods.
	//
	//------------------------------------------------------------------------------------------
	
	/* Save method
	 * 
	 * Makes sure all the required attributes have been specified.
	 * Calls the base class to save the attributes. 
	 * Any exception encountered is rethrown.
	 */
	public void save() throws Exception
	{
		try {
			// If validate throws, super.save is never reached, so an incomplete session is not
			// written.
			validate();
			super.save(m_highLevelAssoc);
		} catch (Exception ee) { throw ee; }
	}
		
	/*
	 * Ensures the data for all the required fields of the Session
	 * object have been filled/specified.
	 * 
	 */
	public void validate() throws Exception
	{
		try{
			// Gathers every missing attribute instead of stopping at the first, so one exception
			// reports them all. For example, a session.RVCMQ object lacking network and cmqName
			// gets both messages and a missing list of [network, cmqName], in check order.
			String errorMessage = "";
			boolean bException = false;
		
			Vector missing = new Vector();
						
			if ((m_highLevelAssoc.get("service")==null)) {
				errorMessage = errorMessage + "The <service> attribute for the session: "+ getGlobalName()+"\n"+
							"has not been specified\n";
				bException = true;
				missing.addElement("service");
			}
			if ((m_highLevelAssoc.get("network")==null)) {
				errorMessage = errorMessage + "The <network> attribute for the session: "+ getGlobalName() +"\n"+
							" has not been specified\n";
				bException = true;
				missing.addElement("network");
			}
			if ((m_highLevelAssoc.get("daemon")==null)) {
				errorMessage = errorMessage + "The <daemon> attribute for the session: "+ getGlobalName() +"\n"+
							" has not been specified\n";
				bException = true;
				missing.addElement("daemon");
			}

			// Requirements specific to the object type follow. The type can differ from session.RV
			// when it was passed to a public constructor or changed later by a subclass.
			String objType = getObjectType();
		
			if ((objType.equals("session.ETX")) && (m_highLevelAssoc.get("rvSession")==null)) {
				errorMessage = errorMessage + "The <rvSession> attribute for the session: "+ getGlobalName() +"\n"+
							" has not been specified\n";
				bException = true;
				missing.addElement("rvSession");
			}
			if ((objType.equals("session.RVCM")) && (m_highLevelAssoc.get("cmName")==null)) {
				errorMessage = errorMessage + "The <cmName> attribute for the session: "+ getGlobalName() +"\n"+
							" has not been specified\n";
				bException = true;
				missing.addElement("cmName");
			}
			if ((objType.equals("session.RVCMQ"))) {
				if ((m_highLevelAssoc.get("cmqName")==null)){
					errorMessage = errorMessage + "The <cmqName> attribute for the session: "+ getGlobalName() +"\n"+
								" has not been specified\n";
					bException = true;
					missing.addElement("cmqName");
				}
				if ((m_highLevelAssoc.get("schedulerWeight")==null)){
					errorMessage = errorMessage + "The <schedulerWeight> attribute for the session: "+ getGlobalName() +"\n"+
								" has not been specified\n";
					bException = true;
					missing.addElement("schedulerWeight");
				}
				if ((m_highLevelAssoc.get("schedulerHeartbeat")==null)){
					errorMessage = errorMessage + "The <schedulerHeartbeat> attribute for the session: "+ getGlobalName() +"\n"+
								" has not been specified\n";
					bException = true;
					missing.addElement("schedulerHeartbeat");
				}
				if ((m_highLevelAssoc.get("schedulerActivation")==null)){
					errorMessage = errorMessage + "The <schedulerActivation> attribute for the session: "+ getGlobalName() +"\n"+
								" has not been specified\n";
					bException = true;
					missing.addElement("schedulerActivation");
				}
			}
			
			// The thrown exception carries both the combined message and the list of missing key
			// names.
			if (bException==true) {
				RepoExceptionObject ee = new RepoExceptionObject(errorMessage);
				ee.setRequiredAttributes(missing);
				throw ee;
			}
		
		} catch (Exception ee) { throw ee; }
			
	} //validate()
	
	
	/**
	 *  Called to get properties of an extended object.
	 * 
	 * @param extendedPropertyName
	 * @return String
	 */
	public String getExtendedProperty(String extendedPropertyName) throws Exception{
		try{
			Assoc attrTable = null;
			// Delegates to the static helper on the base class, passing this object's Assoc.
			return RepoStandardObject.getExtendedProperty(m_highLevelAssoc, extendedPropertyName);
		}catch(Exception e){
			throw e;
		}
	}
	
	
	/**
	 * Returns an hashtable of name value pairs
	 * of the extended properties of the session.
	 *
	 * @return Hashtable 
	 */
	public Hashtable getExtendedProperties() throws Exception{
		
		try{
			Hashtable allExtendedAttrs = new Hashtable();
			return RepoStandardObject.getExtendedProperties(m_highLevelAssoc);
		
		}catch(Exception ee)	{ throw ee; }
	}
	
	
	/**
	 * Creates extended properties of a session.
	 * 
	 * @param extendedPropertyName
	 * @param extendedPropertyValue
	 */
	public void createExtendedProperty(String extendedPropertyName, String extendedPropertyValue)throws Exception{
		try{
			// The helper returns an Assoc that replaces m_highLevelAssoc. From then on getters,
			// validate and save see the returned Assoc, not the old reference.
			m_highLevelAssoc = RepoStandardObject.createExtendedProperty(m_highLevelAssoc, extendedPropertyName, extendedPropertyValue);
				
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Updates extended properties of a session.
	 * 
	 * @param extendedPropertyName
	 * @param extendedPropertyValue
	 */
	public void updateExtendedProperty(String extendedPropertyName, String extendedPropertyValue)throws Exception{
		try{
			// As with create, the returned Assoc becomes the attribute store.
			m_highLevelAssoc = RepoStandardObject.updateExtendedProperty(m_highLevelAssoc, extendedPropertyName, extendedPropertyValue);
				
		}catch(Exception e){
			throw e;
		}
	}
		
	
	/**
	 * Deletes extended properties of a session. 
	 * 
	 * @param extendedPropertyName
	 */
	public void deleteExtendedProperty(String extendedPropertyName) throws Exception{
		try{
			
			// The returned Assoc replaces the store, so getExtendedProperties no longer reports
			// the deleted name if the helper removed it.
			m_highLevelAssoc = RepoStandardObject.deleteExtendedProperty(m_highLevelAssoc, extendedPropertyName);
				
		}catch(Exception e){
			throw e;
		}
	}
	
	
	
	
}
