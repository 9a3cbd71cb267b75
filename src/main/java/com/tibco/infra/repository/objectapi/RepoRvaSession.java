package com.tibco.infra.repository.objectapi;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

import java.util.Hashtable;
import java.util.Vector;

/**
RepoRvaSession object describes a session of type RVA.
*/

public class RepoRvaSession extends RepoStandardObject implements RepoInterface {

	//Private data variables
	private Assoc	  attributes = null;		//session attributes as an Assoc
	private String     host = "";             // host of the called destination
	private String     port = "";			    // port of the called destination
	private String     enableHTTP = null;
	
	/**
	Constructor: RepoRvaSession().
	*/
	protected RepoRvaSession(RepoClient client, String name, Assoc returnedAssoc ) throws Exception {

		super(client, name, "session.RVA");
		try{
			//create Assoc
			attributes = new Assoc();
			// The returned Assoc is used directly rather than copied, so later set and append
			// calls change the caller's instance too. The new Assoc made just above is discarded.
			attributes = returnedAssoc;
			// These casts throw ClassCastException if the stored value is not a String. A missing
			// key leaves the field null rather than "".
			port = (String) attributes.get("port");
			host = (String) attributes.get("host");
			enableHTTP = (String) attributes.get("enableHTTP");
			setObjectType("session.RVA");
		}catch(Exception e) {
			throw e;
		}
	}

	/**
	Constructor: RepoRvaSession().
	Used to create a new session in the directory and prepopulate it with data
	*/
	public RepoRvaSession(RepoClient client, String sessionName, String objectType, String port, String enableHTTP, String host) throws Exception {
		super(client, sessionName, objectType);
		try{
			//create Assoc
			attributes = new Assoc();
			this.port = port;
			this.host = host;
			
			//Default to empty port and host when none specified
			if(this.port == null) {
				this.port = "";
			}
			if(this.host == null){
				this.host = "";
			}
			
			this.enableHTTP = enableHTTP;
		
			if(this.port != null) {
				attributes.append("port", this.port);
			}
			if(this.host != null){
				attributes.append("host", this.host);
			}
			// enableHTTP is optional. When it is null no entry is written, so getEnableHTTP()
			// returns null.
			if(enableHTTP != null) {
				attributes.append("enableHTTP", this.enableHTTP);
			}
			setObjectType("session.RVA");
			bObjectAdded = true;
		}catch(Exception e) {
			throw e;
		}
	}

	/**
	Constructor: RepoRvaSession().
	Used to create a new session in the directory with default/empty data
	*/
	public RepoRvaSession(RepoClient client, String name, String objectType) throws Exception {
		super(client, name, objectType);
		try{
			//create Assoc
			attributes = new Assoc();
			port = "";
			host = "";
			
			// Empty strings are stored rather than leaving the keys out, so validate() passes on a
			// default session.
			attributes.append("port", port);
			attributes.append("host", host);
			setObjectType("session.RVA");
			bObjectAdded = true;
		}catch(Exception e) {
			throw e;
		}
	}

	/**
	 * Appends port, host and enableHTTP to the base text. Missing values print as "null".
	 */
	public String toString() {

		String returnString = super.toString();

		returnString = returnString
					 + "port       = " +(String)attributes.get("port")+ "\n"
					 + "host       = " + (String) attributes.get("host")+ "\n"
					 + "enableHTTP = " + (String) attributes.get("enableHTTP")+ "\n";
					
		return returnString;
	}

	/**
	Returns the value of the specified scalar attribute
	*/
	public String get(String attributeName) throws Exception {
		try{
			String value = null;
			Object current = attributes.get(attributeName);

			if (current == null) 
				return null;
			
			if ((current instanceof String) || (current instanceof GlobalName)) {
				value = current.toString();
			} else {
				current = new RepoExceptionObject("Cannot call this against a non-String attribute");
				return null;
			}
			return value;
		}catch(Exception e){
			throw e;
		}
	}

	/**
	Sets the value of a scalar attribute
	*/
	public void set(String attributeName, Object attributeValue) throws Exception {
		String propertyName = attributeName;
	
		try{
			if (propertyName == null) 
				throw (new RepoExceptionObject("Cannot set the value of a property with NULL name"));
			if (propertyName.equals("")) 
				throw (new RepoExceptionObject("Cannot set the value of a property with empty name"));
			if (attributeValue == null) 
				throw (new RepoExceptionObject("Cannot set the value of a property to NULL"));
		
			Object current = attributes.get(propertyName);
			if (current != null) {
				if ((current instanceof String) || (current instanceof GlobalName)) {
					// The old entry is removed before appending because append adds a value
					// instead of replacing one.
					attributes.remove(propertyName);
					if (current instanceof String) 
						attributes.append(propertyName, attributeValue.toString());
					if (current instanceof GlobalName) 
						attributes.append(propertyName, new GlobalName(attributeValue.toString()));
				} else {
					throw (new RepoExceptionObject("Cannot call this against a non-String attribute"));
				}
			} else {
				if (current instanceof GlobalName) {
					attributes.append(propertyName, new GlobalName(attributeValue.toString()));
				} else {
					attributes.append(propertyName, attributeValue.toString());
				}
			}
		}catch(Exception e){
			throw e;
		}
	}

	/**
	Removes the attribute if it is a String or GlobalName attribute
	*/
	public void clear(String attrName) throws Exception{
		// Only scalar String or GlobalName entries are removed. Nested Assoc values and missing
		// names are ignored.
		try{
			if (attributes.get(attrName) != null) {
				if ((attributes.get(attrName) instanceof String) || (attributes.get(attrName) instanceof GlobalName)) {
					attributes.remove(attrName);
				}
			}
		}catch(Exception e){
			throw e;
		}
	}

	/**
	Returns this session's port
	*/
	public String getPort() {
		return (String) attributes.get("port");
	}

	/**
	Returns this session's host
	*/
	public String getHost() {
		return (String) attributes.get("host");
	}

	/**
	Returns this session's enableHTTP
	*/
	public String getEnableHTTP() {
		return (String) attributes.get("enableHTTP");
	}


	/**
	Sets this session's port
	*/
	public void setPort(String port) throws Exception{

		// The field and the Assoc entry are both updated. Getters read only the Assoc, so it is
		// the source of truth.
		try{
			if(port == null){
				throw(new RepoException("Cannot assign a NULL value to the port attribute ..."));
			}
			this.port = port;
			if(attributes.get("port") != null) {
				attributes.remove("port");
			}
			attributes.append("port", this.port);
		}catch(Exception e){
		 throw e;
		}

	}

	/**
	Sets this session's host
	*/
	public void setHost(String host) throws Exception{
		try{
			if(host == null) {
				throw(new RepoException("Cannot assign a NULL value to the host attribute ..."));
			}
			this.host = host;
			if(attributes.get("host") != null) {
				attributes.remove("host");
			}
			attributes.append("host", this.host);
		}catch(Exception e){
			throw e;
		}

	}

	/**
	Sets this session's enableHTTP
	*/
	public void setEnableHTTP(String enableHTTP) throws Exception {
		
		try{
			this.enableHTTP = enableHTTP;
			if(attributes.get("enableHTTP") != null) {
				attributes.remove("enableHTTP");
			}
			// Passing null removes enableHTTP entirely, unlike setPort and setHost, which reject
			// null.
			if(enableHTTP != null){
				attributes.append("enableHTTP", this.enableHTTP);
			}
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	Returns the value of an extended property
	*/
	public String getExtendedProperty(String propertyName) throws Exception{
		try{
			//Attempt to retrieve the value of the
			//  specified extended property
			String ret;
			ret = RepoStandardObject.getExtendedProperty(attributes, propertyName);
			return ret;
		}catch(Exception e){
			throw e;
		}
	}

	/**
	Gets extended profile attributes
	*/
	public Hashtable getExtendedProperties() throws Exception {
		try{
			Hashtable ret = new Hashtable();
			ret = RepoStandardObject.getExtendedProperties(attributes);
			return ret;
		}catch(Exception e){
			throw e;
		}
	}

	/**
	Creates an extended property
	*/
	public void createExtendedProperty(String propertyName, String newValue) throws Exception{
		try{
			// The helper's return value replaces attributes, so the result must be reassigned.
			attributes = RepoStandardObject.createExtendedProperty(attributes, propertyName, newValue);
		}catch(Exception e){
			throw e;
		}
	}

	/**
	Updates an extended property
	*/
	public void updateExtendedProperty(String propertyName, String newValue) throws Exception {
		try{
			attributes = RepoStandardObject.updateExtendedProperty(attributes, propertyName, newValue);
		}catch(Exception e){
			throw e;
		}
	}

	/**
	Deletes an extended property
	*/
	public void deleteExtendedProperty(String propertyName) throws Exception {
		try{
			attributes = RepoStandardObject.deleteExtendedProperty(attributes, propertyName);
		}catch(Exception e){
			throw e;
		}
	}

	//Saves this object in the connected repository
	public void save() throws Exception {
		try{
			// validate() runs first so that an object missing host or port is never passed to the
			// base save.
			validate();
			super.save(attributes);
		}catch(Exception e){
		    throw e;
		}
	}

	/**
	Implementation of the validate method in RepoInterface.
	Validates the current state of properties to ensure that the
	object can be safely sent back to the repository.
	*/
	public void validate() throws Exception{

		try{
			//Validate that the required attributes are set ...
			String errorMessage = "";
			boolean bError = false;

			Vector requiredAttributes = new Vector();

			if(attributes.get("host") == null){
				errorMessage = errorMessage + "The <host> attribute for the session has not been specified" + "\n";
				bError = true;
				requiredAttributes.addElement("host");
			}

			if(attributes.get("port") == null){
				errorMessage = errorMessage + "The <port> attribute for the session has not been specified" + "\n";
				bError = true;
				requiredAttributes.addElement("port");
			}

			//Throw the exception if errors found ...
			if(bError){
				RepoExceptionObject retException = new RepoExceptionObject(errorMessage);
				retException.setRequiredAttributes(requiredAttributes);
				throw(retException);
			}
		}catch(Exception e){
			throw e;
		}
	}
}
