package com.tibco.infra.repository.objectapi;

import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.AssocPair;
import com.tibco.infra.repository.RepoClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
   RepoStandardAssociation describes a relationship of type 'association'.
*/

public class RepoStandardAssociation extends RepoStandardObject implements RepoInterface {

	//Private data variables
	private Assoc	  assoc = null;		// association attributes as an Assoc
	private String   family = null;					// family of the association
	private Vector   endpoints = new Vector();		// vector of association endpoint elements

	//Constructor
	protected RepoStandardAssociation(RepoClient client, String associationFullName, Assoc returnedAssoc ) throws Exception{

		super(client, associationFullName, "association");

		try{
			assoc = new Assoc();
			// The returned Assoc is kept by reference. The new Assoc made just above is discarded.
			assoc = returnedAssoc;

			family = (String) assoc.get("family");

			Object prop = null;
			Assoc extendedProperty = null;

			//Parse endpoints
			int cntr = returnedAssoc.getCount();
			AssocPair p;

			// Only pairs named "endpoint" whose value is a nested Assoc become endpoint objects.
			// Other pairs, including extended properties, remain only in assoc.
			for(int i=0; i<cntr; i++) {
				p = returnedAssoc.getNth(i);
				String name = p.getName();
				Object value = p.getValue();
				if((value instanceof Assoc) && (name.equals("endpoint"))) {
					extendedProperty = (Assoc)value;

					RepoAssociationEndpoint assocEndpoint = new RepoAssociationEndpoint(client, associationFullName, extendedProperty);
					endpoints.addElement(assocEndpoint);
				}
			}

		}catch(Exception e){
        	throw e;
		}
	}

	//Constructor
	public RepoStandardAssociation(RepoClient client, String associationFullName, String associationObjectType, String assocFamily,
								   Vector endpoints, Hashtable extendedProperties) throws Exception{
		super(client, associationFullName, associationObjectType);

		try{

			assoc = new Assoc();

			family = assocFamily;   //default family

			if (family != null) {
				assoc.append("family", family);
			}

			if (endpoints != null){

				Enumeration e = endpoints.elements();
				while(e.hasMoreElements()) {
					
					RepoAssociationEndpoint endpoint = (RepoAssociationEndpoint) e.nextElement();
					// Role names must be unique within the association. The first repeat aborts
					// construction, and endpoints that were already added remain in this partly
					// built object.
					if(isDuplicateEndpoint(endpoint.getRoleName())) 
						throw( new RepoDuplicateException("Cannot duplicate endpoints for the association "+associationFullName+". Duplicate Endpoint: " + endpoint.getRoleName()) );

					this.endpoints.addElement(endpoint);
					assoc.append("endpoint",endpoint.getAssociationEndpointAssoc());
				}
			}

			if(extendedProperties != null){

				Assoc na;

				// Each extended property is stored as its own "extendedProperties" Assoc holding a
				// name and a value. Values are cast to String, so non-String values throw
				// ClassCastException.
				Enumeration e = extendedProperties.keys();
				while(e.hasMoreElements()) {
					String key = (String)e.nextElement();
					String value = (String)extendedProperties.get(key);

					na = new Assoc();

					na.append("name",key);
					na.append("value",value);
					assoc.append("extendedProperties",na);
				}
			}
			bObjectAdded = true;
		}catch(Exception e){
        	throw e;
		}
	}

	protected Assoc getHighLevelAssoc(){
		return assoc;
	}

	/**
	Determines if the role name will be a duplicate for 'this' association that 
	is being created
	*/
	public boolean isDuplicateEndpoint(String roleName) throws Exception{
		try{
			Enumeration e = endpoints.elements();
			
			while(e.hasMoreElements()){
				RepoAssociationEndpoint endpoint = (RepoAssociationEndpoint) e.nextElement();
				if(endpoint.getRoleName().equals(roleName)) {
					return true;
				}
			}

			return false;

		}catch(Exception e){
			throw( new RepoExceptionObject("Exception in RepoStandardAssociation.isDuplicateEndpoint() ...\n"+e.getClass()+": "+"\n"+e.getMessage()));
		}
	}


	/**
	 * This does not include super.toString(), unlike the other repository objects.
	 */
	public String toString() {

		String returnString ="";
		
		returnString = returnString
					 + "family     = " + family + "\n"
					 + "endpoints  = " + endpoints.toString() + "\n";

		return returnString;
	}

	/**
	Returns the family of this association
	*/
	public String getFamily() {
		return family;
	}

	/**
	Returns the endpoints of this association
	*/
	public Vector getEndpoints(){
		// An empty endpoint list is reported as null, not as an empty Vector. The returned Vector
		// is the internal one.
		if(endpoints.isEmpty()) 
			return null;
		return endpoints;
	}

	/**
	Returns the specified endpoint of this association
	*/
	public RepoAssociationEndpoint getEndpoint(String roleNameInput) throws Exception{
		try{
			Enumeration e = endpoints.elements();
			while(e.hasMoreElements()){
				RepoAssociationEndpoint endpoint = (RepoAssociationEndpoint) e.nextElement();
				// Matching is by role name. Null is returned when no endpoint has that role.
				if(endpoint.getRoleName().equals(roleNameInput)) 
					return endpoint;
			}
			return null;
		}catch(Exception e){
			throw( new RepoExceptionObject("Exception in RepoStandardAssociation.getEndpoint() ...\n"+e.getClass()+": "+"\n"+e.getMessage()));
		}
	}

	/** 
	Saves the object
	*/
	public void save() throws Exception{
		//Validate that the required attributes are set ...
		try{
			validate();
			
			super.save(assoc);
		}catch(Exception e){
			throw e;
		}
	}

	/**
	Implementation of the validate method in RepoInterface.
	Validates the current state of properties to ensure that the
	object can be safely sent back to the repository.

	It must have exactly two endpoints declared.
	*/
	public void validate() throws Exception {
		try{
			//Validate that the required attributes are set ...
			//Throw the exception if errors found ...
			if(endpoints.size() != 2){
				throw( new RepoExceptionObject("An association must contain exactly two endpoints."));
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
			ret = RepoStandardObject.getExtendedProperty(assoc, propertyName);
			return ret;
		}catch(Exception e){
			throw e;
		}
	}

	/**
	Get extended profile attributes
	*/
	public Hashtable getExtendedProperties() throws Exception{
		Hashtable ret = new Hashtable();
		try{
			ret = RepoStandardObject.getExtendedProperties(assoc);
		}catch(Exception e){
			throw e;
		}
		return ret;
	}

	/**
	Create an extended property
	*/
	public void createExtendedProperty(String propertyName, String newValue) throws Exception {
		try{
			assoc = RepoStandardObject.createExtendedProperty(assoc, propertyName, newValue);
		}catch(Exception e){
			throw e;
		}
	}

	/**
	Update an extended property
	*/
	public void updateExtendedProperty(String propertyName, String newValue) throws Exception {
		try{
			assoc = RepoStandardObject.updateExtendedProperty(assoc, propertyName, newValue);
		}catch(Exception e){
			throw e;
		}
	}

	/**
	Delete an extended property
	*/
	public void deleteExtendedProperty(String propertyName) throws Exception {
		try{
			assoc = RepoStandardObject.deleteExtendedProperty(assoc, propertyName);
		}catch(Exception e){
			throw e;
		}
	}

	/**
	Creates an endpoint of this association
	*/
	public void createEndpoint(RepoAssociationEndpoint endpointObject)throws Exception {
		try{
			
			// The limit of two is checked before the duplicate check. Every failure here is
			// rewrapped as RepoExceptionObject, so a RepoDuplicateException does not reach callers
			// with its own type.
			if(endpoints.size() == 2) 
				throw( new RepoExceptionObject("An association endpoint cannot be created .Association already has two endpoints"));

			String objectType = endpointObject.getRoleName();
			Enumeration e = endpoints.elements();
			
			while(e.hasMoreElements()) {
				RepoAssociationEndpoint associationEndpoint = (RepoAssociationEndpoint) e.nextElement();
				if (associationEndpoint.getRoleName().equals(objectType)) 
					throw (new RepoDuplicateException("An association endpoint with the rolename " +objectType+ " already exists.  Endpoints cannot be duplicated"));
			}
			//Add it to the array of endpoints externally ...
			endpoints.addElement(endpointObject);
			
			//Add it to array of endpoints of internal highlevel document ...
			assoc.append("endpoint", endpointObject.getAssociationEndpointAssoc());
		}catch(Exception e){
			throw( new RepoExceptionObject("Exception in RepoStandardAssociation.createEndpoint() ...\n"+e.getClass()+": "+"\n"+e.getMessage()));
		}
	}

	/**
	Deletes an endpoint of this association
	*/
	public void deleteEndpoint(String roleName) throws Exception{
		try{
			RepoAssociationEndpoint endpoint = getEndpoint(roleName);

			if (endpoint != null) 
				deleteEndpoint(endpoint);	//otherwise, nothing is done. No endpoint found ...
		}catch(Exception e){
			throw( new RepoExceptionObject("Exception in RepoStandardAssociation.deleteEndpoint() ...\n"+e.getClass()+": "+"\n"+e.getMessage()));
		}
	}

	/**
	Deletes an endpoint of this association
	*/
	public void deleteEndpoint(RepoAssociationEndpoint endpointObject) throws Exception {
		try {
			//Remove it from the external vector ...
			Enumeration e;
			String objectType = endpointObject.getRoleName();
			int originalEndpointCount = endpoints.size();

			e = endpoints.elements();
			while(e.hasMoreElements()){
				RepoAssociationEndpoint associationEndpoint = (RepoAssociationEndpoint) e.nextElement();
				if (associationEndpoint.getRoleName().equals(objectType)) 
					endpoints.removeElement(endpointObject);
			}

			//clear out old assoc elements
			for(int i=0; i < originalEndpointCount; i++) 
				assoc.remove("endpoint");

			RepoAssociationEndpoint endpoint;
			e = endpoints.elements();
			
			//re-assign elements to match new count of enumerated elements
			while(e.hasMoreElements()) {
				endpoint = (RepoAssociationEndpoint) e.nextElement();
				assoc.append("endpoint", endpoint.getAssociationEndpointAssoc());
			}
		}catch(Exception e) {
			throw( new RepoExceptionObject("Exception in RepoStandardAssociation.deleteEndpoint() ...\n"+e.getClass()+": "+"\n"+e.getMessage()));
		}
	}

	/**
	Updates an endpoint of this association
	*/
	public void updateEndpoint(RepoAssociationEndpoint endpointObject)throws Exception{
		try{
			Enumeration e;
			RepoAssociationEndpoint endpoint;
			String rn = endpointObject.getRoleName();
			int originalEndpointCount = endpoints.size();
			
			//Add it to external vector ...
			e = endpoints.elements();
			while(e.hasMoreElements()) {
				endpoint = (RepoAssociationEndpoint) e.nextElement();
				if (endpoint.getRoleName().equals(rn)) {
					//remove old element
					endpoints.removeElement(endpoint);
					//append new element
					endpoints.addElement(endpointObject);
				}
			}

			//clear out old assoc elements
			for(int i=0; i < originalEndpointCount; i++) {
				assoc.remove("endpoint");
			}

			//re-assign elements to match new count of enumerated elements
			e = endpoints.elements();
			while(e.hasMoreElements()) {
				endpoint = (RepoAssociationEndpoint) e.nextElement();
				assoc.append("endpoint", endpoint.getAssociationEndpointAssoc());
			}
		}catch(Exception e){
			throw( new RepoExceptionObject("Exception in RepoStandardAssociation.updateEndpoint() ...\n"+e.getClass()+": "+"\n"+e.getMessage()));
		}
	}

}
