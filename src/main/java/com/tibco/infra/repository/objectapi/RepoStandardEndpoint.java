/*
 * Wraps one repository endpoint object whose attributes live in an Assoc, keeping role, session,
 * class and channel mirrored both in fields and in that Assoc so that save() can hand the Assoc to
 * the superclass for persisting. An endpoint is built either from an existing Assoc, where the
 * first constructor reads the four values out of it, or from separate values, where the second
 * constructor checks them, may validate references and builds a fresh Assoc. The typed setters and
 * the generic set() and clear() update the field and the Assoc entry together, while the getters
 * read fields and get() reads the Assoc. validateEndpoint() checks that the session exists in the
 * repository, that the class exists for the twelve listed RV types, and that ETX types carry
 * subject, application, domain and logManager. save() runs that validation before persisting.
 */
package com.tibco.infra.repository.objectapi;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.RepoClient;
import com.tibco.infra.repository.RepoException;

import java.util.Hashtable;
import java.util.Vector;

public class RepoStandardEndpoint extends RepoStandardObject implements RepoInterface {

    /**
     * Holds every attribute that save() persists; role, session, class and channel are kept here
     * alongside the fields below, and the extended-property methods replace this reference with
     * the Assoc the static helpers return.
     */
    protected Assoc m_highLevelAssoc = null;
	private String  role   = null;
    /**
     * Starts as an empty GlobalName and is only ever replaced by a non-null GlobalName, so
     * toString() can call session.toString() without a null check; clear("session") resets it to
     * an empty GlobalName rather than null.
     */
    private GlobalName session = new GlobalName();
    /**
     * Holds the class as text, or null after clear("class"); in the Assoc the same value is a
     * GlobalName for the twelve RV types and a String for every other type.
     */
    private String endpointClass = null;
    /**
     * Optional; a null channel means the Assoc has no "channel" entry.
     */
    private String channel = null;
    
    
	
	/*
	 * Constructor
	 */
	protected RepoStandardEndpoint(RepoClient client, String qualifiedName, Assoc attribs) throws Exception {

		super(client, qualifiedName, "");
		Object attribValue;
        try {
			//	Store this association for later use in methods
            m_highLevelAssoc = new Assoc();
            // The caller's Assoc is kept by reference, so later changes through set(), the setters
            // or clear() also change the Assoc the caller passed in.
            m_highLevelAssoc = attribs;
            
            // Obtain the channel 
            channel = (String) m_highLevelAssoc.get("channel");
            	
            // Obtain the role
            role = (String) m_highLevelAssoc.get("role");

	        // Obtain the typeString for validation
	        String typeString = (String) attribs.get ("objectType");

            //  Obtain the session
		    attribValue = m_highLevelAssoc.get("session");
            // A missing "session" entry is null, fails both instanceof tests and lands in the last
            // branch; the session must be a GlobalName, and no repository lookup is made in this
            // constructor.
            if (attribValue instanceof String)
                throw new RepoExceptionObject("Endpoint does not have a session reference ...");
            else if (attribValue instanceof GlobalName) 
                    session = (GlobalName)attribValue;
                 else
                   throw new RepoExceptionObject("Endpoint has an empty session reference ...");
            
            // Obtain  the endpoint class
            attribValue = m_highLevelAssoc.get("class");
            // The class is accepted in either stored form, since RV types keep a GlobalName and
            // others a String; only a missing or other-typed entry is rejected, whereas role and
            // channel are read without checks and may be null.
            if (attribValue instanceof String)
                 endpointClass = (String)attribValue;
            else if (attribValue instanceof GlobalName) 
                 endpointClass = ((GlobalName)attribValue).toString();
                 else 
                throw new RepoExceptionObject("Endpoint has an empty class reference ...");

            
	    } catch (Exception e) {
	        throw e;
	    }
    }
	
	/**
	 * 	
	 * This is the constructor for the EndpointObject passing in all of the attributes. 
	 *
	 */
	protected RepoStandardEndpoint(RepoClient client, String qualifiedName, String typeString, String role, String session , String channel, String endpointClass ) throws Exception {

//		Assume the client ref and object ref are correct from the caller.
		super(client, qualifiedName, typeString);
        
        // Checks run in this order: session, class, validation for non-ETX types, then role, so a
        // null role is reported only after validateEndpoint() has queried the repository;
        // bObjectAdded is set only when every step passes.
        try {
			//	Store this association for later use in methods
            m_highLevelAssoc = new Assoc();

        	// Set the local field values
           	this.role = role;
			  
        	//	Create a GlobalName object to hold the session info
            if (session == null)
               throw new RepoExceptionObject("Endpoint " + getGlobalName() + " cannot have a NULL session");
            else
               this.session = new GlobalName(session);
        
            //  Check the endpoint class and set
            if (endpointClass == null)
                throw new RepoExceptionObject("Endpoint " + getGlobalName() + " cannot have a NULL class");            
            else
                this.endpointClass = endpointClass;

            // Set the channel
            this.channel = channel;
            
    	    // Validate the endpoint errors; ETX attributes are not present yet, so ETX endpoints are validated on save()
            if (!getObjectType().equals("endpoint.ETXPublisher") && !getObjectType().equals("endpoint.ETXSubscriber"))
           	    validateEndpoint();
           	
           	// Store the attributes for later saves
            if (role == null)
               	throw new RepoExceptionObject("Endpoint " + getGlobalName() + " cannot have a NULL role");
            
            else
               	m_highLevelAssoc.append("role", this.role);
            
            // RV endpoints persist the class as a GlobalName reference, all other endpoints as a string
            if (    (getObjectType().equals("endpoint.RVPublisher")) ||
            		(getObjectType().equals("endpoint.RVCMPublisher")) ||
            		(getObjectType().equals("endpoint.RVSubscriber")) ||
            		(getObjectType().equals("endpoint.RVCMSubscriber")) ||
            		(getObjectType().equals("endpoint.RVCMQSubscriber")) ||
                    (getObjectType().equals("endpoint.RVTXPublisher")) ||
                    (getObjectType().equals("endpoint.RVTXSubscriber")) ||
                    (getObjectType().equals("endpoint.RVRPCClient")) ||
            		(getObjectType().equals("endpoint.RVCMRPCClient")) ||
            		(getObjectType().equals("endpoint.RVRPCServer")) ||
            		(getObjectType().equals("endpoint.RVCMRPCServer")) ||
            		(getObjectType().equals("endpoint.RVCMQRPCServer"))
            	)
        			m_highLevelAssoc.append("class", new GlobalName (this.endpointClass));
            	else
        			m_highLevelAssoc.append("class", this.endpointClass);           	

        	// Append the entry for the session reference
        	m_highLevelAssoc.append("session", this.session);
            
            // Add the channel attribute
            if (this.channel != null)
                m_highLevelAssoc.append("channel", this.channel);

           	
            // Mark the object as added
           	super.bObjectAdded = true;
            
	    } catch (Exception e) {
	        throw e;
	    }
	}
	
	/**
	 * Reads the Assoc rather than the fields, returning the text of a String or GlobalName value,
	 * null when the attribute is absent, and null for values of any other type.
	 */
	public String get(String attribute) throws Exception {
		
	    String response = "";
	    Object attribValue;
		
	    try {		
		    attribValue = m_highLevelAssoc.get(attribute);

		    if (attribValue == null)
		        return null;
		    else
		        if ( (attribValue instanceof String) || (attribValue instanceof GlobalName) )   
		           response = attribValue.toString();
	           	else {
	    	        RepoExceptionObject throwable = new RepoExceptionObject("Cannot call this against a non-String attribute");
			    	return null;
           		}   
        }
	    catch (Exception e) {
	        throw e;
	    }
	           
	    return response ;

	}

	/**
	 * Role, session, channel and class go to their setters so the field stays in step with the
	 * Assoc and, for session and RV classes, the reference is checked; other names replace an
	 * existing String or GlobalName entry, fail on other types, and are appended as a String when
	 * absent, because the GlobalName test on a null value is false.
	 */
	public void set(String attribute, Object value) throws Exception {
		
		 Object attribValue;
        try {
            if (attribute == null) {
                        RepoExceptionObject throwable = new RepoExceptionObject("Cannot set the value of a property with NULL name");
			    	    throw throwable;
            } else if (attribute.equals("")) {
                        RepoExceptionObject throwable = new RepoExceptionObject("Cannot set the value of a property with empty name");
			    	    throw throwable;
            }
    
            if (value == null) {
                        RepoExceptionObject throwable = new RepoExceptionObject("Cannot set the value of a property to NULL");
			    	    throw throwable;
            }
            
            // Attributes that are also held in fields go through their setters
            if (attribute.equals("role")) { setRole(value.toString()); return; }
            // value.toString() is passed, so a GlobalName value reaches setSession as text and is
            // rebuilt there as a GlobalName.
            if (attribute.equals("session")) { setSession(value.toString()); return; }
            if (attribute.equals("channel")) { setChannel(value.toString()); return; }
            if (attribute.equals("class")) { setEndpointClass(value.toString()); return; }

            // Retrieve the attribute value
            attribValue = m_highLevelAssoc.get(attribute);
            
            // An existing attribute of any other type is left unchanged and the call fails.
            if (attribValue != null)
                if ( (attribValue instanceof String) || (attribValue instanceof GlobalName)) {
                   // Removing then appending keeps the stored type of the old entry: a String
                   // entry stays a String, and a GlobalName entry is rebuilt from the new text,
                   // e.g. set("x", "a.b") on a GlobalName entry stores new GlobalName("a.b").
                   m_highLevelAssoc.remove(attribute);
                   if (attribValue instanceof String)
                       m_highLevelAssoc.append(attribute, value.toString());
                   if (attribValue instanceof GlobalName)
                       m_highLevelAssoc.append(attribute, new GlobalName(value.toString()));
                }
                else { // must not be a string value or a Global Name
                     RepoExceptionObject throwable = new RepoExceptionObject("Cannot call this against a non-String attribute");       
                     throw throwable;
                }
            else
            if (attribValue instanceof GlobalName)
            	m_highLevelAssoc.append(attribute, new GlobalName(value.toString()));
            else 
            	m_highLevelAssoc.append(attribute, value.toString());
        } catch (Exception e) {
            throw e;
        }
	}
	
	/**
	 * Only String or GlobalName entries are removed; an absent or other-typed attribute is left as
	 * is and no exception is raised.
	 */
	public void clear(String attribute) throws Exception {
        try {
            if ( ( m_highLevelAssoc.get(attribute) != null) &&
               ( (m_highLevelAssoc.get(attribute) instanceof String) || (m_highLevelAssoc.get(attribute) instanceof GlobalName)) ) {
            	m_highLevelAssoc.remove(attribute);
                // Resetting the mirrored field keeps the getters and toString() in agreement with
                // the Assoc after the entry is gone.
                if ("role".equals(attribute)) role = null;
                else if ("channel".equals(attribute)) channel = null;
                else if ("class".equals(attribute)) endpointClass = null;
                else if ("session".equals(attribute)) session = new GlobalName();
            }
        }
	    catch (Exception e) {
	        throw e;
	    }   
	} 
	
	
	/**
	 * Appends four "name = value" lines after the superclass text; a null role, class or channel
	 * prints as "null" through StringBuilder.append.
	 */
	@Override
	public String toString() {

	    StringBuilder response = new StringBuilder();

	    response.append(super.toString());

	    response.append("role      = ");
	    response.append(role);
	    response.append("\n");
	    
	    response.append("class     = ");
	    response.append(endpointClass);
	    response.append("\n");	    
	    
	    response.append("session   = ");
	    response.append(session.toString());
	    response.append("\n");
	   
        // show the channel
        response.append("channel   = ");
        response.append(channel);
        response.append("\n");        

	    return response.toString();        
	}
    
    /**
     * Returns the text form of the session GlobalName.
     */
    public String getSession(){
       if (session == null) 
          return null;
       else
          return session.toString();
    }

    public String getChannel(){
        return channel;
    }

    public String getRole(){
        return role;
    }

    public String getEndpointClass(){
        return endpointClass;
    }
    
    /**
     * For RV types the class node must exist in the repository before anything changes, so a
     * failed lookup leaves field and Assoc untouched; other types take any non-null name without a
     * lookup, e.g. "a.b" on "endpoint.ETXPublisher" is stored as the String "a.b", while on
     * "endpoint.RVPublisher" it becomes new GlobalName("a.b") once the node is found.
     */
    public void  setEndpointClass(String className) throws Exception {
        try {
            if (className == null)
                    throw new RepoException("Cannot assign a NULL value for the endpoint class ...");
            
            if (    (   (getObjectType().equals("endpoint.RVPublisher")) ||
                		(getObjectType().equals("endpoint.RVCMPublisher")) ||
                		(getObjectType().equals("endpoint.RVSubscriber")) ||
                		(getObjectType().equals("endpoint.RVCMSubscriber")) ||
                		(getObjectType().equals("endpoint.RVCMQSubscriber")) ||
                        (getObjectType().equals("endpoint.RVTXPublisher")) ||
                        (getObjectType().equals("endpoint.RVTXSubscriber")) ||
                        (getObjectType().equals("endpoint.RVRPCClient")) ||
                		(getObjectType().equals("endpoint.RVCMRPCClient")) ||
                		(getObjectType().equals("endpoint.RVRPCServer")) ||
                		(getObjectType().equals("endpoint.RVCMRPCServer")) ||
                		(getObjectType().equals("endpoint.RVCMQRPCServer"))
                	)
                && (!objectNodeExists(getRepoClient(), className) ) )
                throw new RepoReferenceNotFoundException("The endpoint class reference: " + className + "\nfor endpoint " + getGlobalName() + " is invalid ..." );
            
            this.endpointClass = className;
            // update the low level association with the value
            if (m_highLevelAssoc.get("class") != null)
                m_highLevelAssoc.remove("class");
            
            // This type list matches the ones in the second constructor and in validateEndpoint(),
            // so the stored form of the class and the existence check apply to the same types.
            if (    (getObjectType().equals("endpoint.RVPublisher")) ||
            		(getObjectType().equals("endpoint.RVCMPublisher")) ||
            		(getObjectType().equals("endpoint.RVSubscriber")) ||
            		(getObjectType().equals("endpoint.RVCMSubscriber")) ||
            		(getObjectType().equals("endpoint.RVCMQSubscriber")) ||
                    (getObjectType().equals("endpoint.RVTXPublisher")) ||
                    (getObjectType().equals("endpoint.RVTXSubscriber")) ||
                    (getObjectType().equals("endpoint.RVRPCClient")) ||
            		(getObjectType().equals("endpoint.RVCMRPCClient")) ||
            		(getObjectType().equals("endpoint.RVRPCServer")) ||
            		(getObjectType().equals("endpoint.RVCMRPCServer")) ||
            		(getObjectType().equals("endpoint.RVCMQRPCServer"))
            	)
            		m_highLevelAssoc.append("class", new GlobalName(this.endpointClass));
            else
            		m_highLevelAssoc.append("class", this.endpointClass);
            
        } catch (Exception e) { 
            throw e;
        }
    }

    /**
     * Null is rejected with RepoException; any existing "role" entry is removed before the new
     * value is appended.
     */
    public void  setRole(String newRole) throws Exception {
        try {
            if (newRole == null)
                    throw new RepoException("Cannot assign a NULL value for the endpoint role ...");
            
            this.role = newRole;
            // update the low level association with the value
            if (m_highLevelAssoc.get("role") != null)
                m_highLevelAssoc.remove("role");
            m_highLevelAssoc.append("role", this.role);
            
        } catch (Exception e) { 
            throw e;
        }
    }

    /**
     * Null is accepted and means no channel: the old entry is removed and nothing is appended,
     * matching the optional channel in the constructors.
     */
    public void  setChannel(String newChannel) throws Exception {
        try {
            this.channel = newChannel;
            // update the low level association with the value
            if (m_highLevelAssoc.get("channel") != null)
                m_highLevelAssoc.remove("channel");
            if (this.channel != null)
                m_highLevelAssoc.append("channel", this.channel);
            
        } catch (Exception e) { 
            throw e;
        }
    }

    /**
     * Unlike the class, the session reference is checked against the repository for every endpoint
     * type, and only after that check passes are the field and the Assoc entry replaced.
     */
    public void  setSession(String sessionRef) throws Exception {
        try {
            if (sessionRef == null)
                    throw new RepoException("Cannot assign a NULL value for the endpoint session ...");
            
            if ((sessionRef != null) &&(!objectNodeExists(getRepoClient(), sessionRef) ) )
                throw new RepoReferenceNotFoundException("The session reference: " + sessionRef + "\nfor endpoint " + getGlobalName() + " does not exist ..." );
            
            this.session = new GlobalName(sessionRef);
            // update the low level association with the value
            if (m_highLevelAssoc.get("session") != null)
                m_highLevelAssoc.remove("session");
            m_highLevelAssoc.append("session", this.session);
            
        } catch (Exception e) { 
            throw e;
        }
    }
    
    /**
     * Validation runs on every save, which is where ETX endpoints get checked once their extra
     * attributes have been added; any validation failure stops the Assoc from being persisted.
     */
    public void save() throws Exception{
        try	{
        	validateEndpoint();
            super.save(m_highLevelAssoc);
        } catch (Exception e) {
            throw e;
        }
    }    
	
    /**
     * Extended properties are read from the Assoc by static helpers in RepoStandardObject; the
     * fields are not consulted.
     */
    public String getExtendedProperty(String name) throws Exception{
        try	{
            Object value = null;
            return RepoStandardObject.getExtendedProperty(m_highLevelAssoc, name);
        } catch (Exception e) {
            throw e;
        }
    }    
    
    public Hashtable getExtendedProperties() throws Exception{
        try	{
            Hashtable table = new Hashtable();
            return RepoStandardObject.getExtendedProperties(m_highLevelAssoc);    
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * The helper returns an Assoc that replaces the field, so the next save() persists the changed
     * one; the same holds for update and delete below.
     */
    public void createExtendedProperty(String name, String value) throws Exception{
        try	{
            m_highLevelAssoc = RepoStandardObject.createExtendedProperty(m_highLevelAssoc, name, value);    
        } catch (Exception e) {
            throw e;
        }
    }
 
    public void updateExtendedProperty(String name, String value) throws Exception{
        try	{
            m_highLevelAssoc = RepoStandardObject.updateExtendedProperty(m_highLevelAssoc, name, value);    
        } catch (Exception e) {
            throw e;
        }
    }
 
    public void deleteExtendedProperty(String name) throws Exception{
        try	{
            m_highLevelAssoc = RepoStandardObject.deleteExtendedProperty(m_highLevelAssoc, name);    
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Stops at the first failure and throws an exception carrying a Vector with that one attribute
     * name, e.g. ["session"] when the session node is missing; checks run in the order client,
     * session, class for RV types, then subject, application, domain and logManager for ETX types.
     */
    public void validateEndpoint() throws Exception {
        try {
             Vector failedAttribs = new Vector();

             // Check to see if the client reference is valid
             if (getRepoClient() == null) {
                 failedAttribs.addElement("client");                
                 throw new RepoExceptionObject("The client reference for endpoint " + getGlobalName() + " is NULL ..." , failedAttribs);
             }
             
             // Check to see if the session reference exists in the repository
             if (!objectNodeExists(getRepoClient(), session.toString())) {
                 failedAttribs.addElement("session");
                 throw new RepoReferenceNotFoundException("The session reference: " + session.toString() + "\nfor endpoint " + getGlobalName() + " does not exist ..." , failedAttribs);
             }

             // Check to see if the class reference exists in the repository, only for RV endpoints
             if ( 
                     ( ( getObjectType().equals("endpoint.RVPublisher")) ||
                       ( getObjectType().equals("endpoint.RVCMPublisher")) ||
                       ( getObjectType().equals("endpoint.RVSubscriber")) ||
                       ( getObjectType().equals("endpoint.RVCMSubscriber")) ||
                       ( getObjectType().equals("endpoint.RVCMQSubscriber")) ||
                       ( getObjectType().equals("endpoint.RVTXPublisher")) ||
                       ( getObjectType().equals("endpoint.RVTXSubscriber")) ||
                       ( getObjectType().equals("endpoint.RVRPCClient")) ||
                       ( getObjectType().equals("endpoint.RVCMRPCClient")) ||
                       ( getObjectType().equals("endpoint.RVRPCServer")) ||
                       ( getObjectType().equals("endpoint.RVCMRPCServer")) ||
                       ( getObjectType().equals("endpoint.RVCMQRPCServer"))
                    ) 
                    && (!objectNodeExists(getRepoClient(), endpointClass) ) 
                ) {
                 failedAttribs.addElement("class");
                 throw new RepoReferenceNotFoundException("The class reference: " + endpointClass + "\nfor endpoint " + getGlobalName() + " does not exist ..." , failedAttribs);
             }             
             //  Perform ETX specific validations
             if (
                    (getObjectType().equals("endpoint.ETXPublisher")) ||
                    (getObjectType().equals("endpoint.ETXSubscriber"))
                 ) {
             
                 // Check to see if the subject attribute exist
                 if (m_highLevelAssoc.get("subject") == null) {
                     failedAttribs.addElement("subject");
                     throw new RepoExceptionObject("The subject attribute for endpoint " + getGlobalName() + " does not exist ..." , failedAttribs);
                 }
                 
                 
                 // Check to see if the application attribute exists
                 if (m_highLevelAssoc.get("application") == null) {
                     failedAttribs.addElement("application");
                     throw new RepoExceptionObject("The application attribute for endpoint " + getGlobalName() + " does not exist ..." , failedAttribs);
                 }
                 
                 // Check to see if the domain attribute exists
                 if (m_highLevelAssoc.get("domain") == null) {
                     failedAttribs.addElement("domain");
                     throw new RepoExceptionObject("The domain attribute for endpoint " + getGlobalName() + " does not exist ..." , failedAttribs);
                 }
                 
                 // Check to see if the logManager attribute exists
                 if (m_highLevelAssoc.get("logManager") == null) {
                     failedAttribs.addElement("logManager");
                     throw new RepoExceptionObject("The logManager attribute for endpoint " + getGlobalName() + " does not exist ..." , failedAttribs);
                 }
                
             }
                
        } catch (Exception e) { 
            throw e;
        }
     }

}
