package com.tibco.pof.entity;

import java.util.Iterator;
import java.util.List;

/**
 * Provides support for the creation and management of references.
 *
 */
public interface ReferenceFactory extends Entity {

	/**
	 * Property name under which references are held.
	 */
	public static String PROPERTY_REFERENCES =  "mReferences";

	/**
	 * Answers an iterator of all the  Classes of referenced Entities
	 *
	 * @return an Iterator of Class objects
	 */

	public Iterator getReferenceClasses( ) throws EntityStoreException ;



	/**
	 * Answers a list of all the referenced Entities of a specified class
	 *
	 * @param refersTo class to query
	 * @return a List
	 */

	public List getReferences( Class refersTo ) throws EntityStoreException  ;

	/**
	 * Answers the referenced Entity of the specified class
	 *
	 * @param refersTo class to query
	 * @return an Entity, or null if there is no reference of the specified class
	 */
	public Entity getReference( Class refersTo ) ;

	/**
	 * Answers the referenced Entity of the specified class with the specified name
	 *
	 * @param refersTo Class to query
	 * @return an Entity, or null if there is no reference of the specified class
	 */
	public Entity getReferenceByName( Class refersTo, String name ) throws EntityStoreException ;

	/**
	 * Answer the first reference found in the list of references of the specified type that has the specified id.
	 *
	 * @param refersTo class to query
	 * @return an Entity, or null if there is no reference of the specified class
	 */
	public Entity getReferenceByID( Class refersTo, String id ) throws EntityStoreException ;

    /**
     * Looks up a reference by its URI string and not by class.
     */
    public Entity getReferenceByURI(String aURI) throws EntityStoreException;

    /**
     * Answers a collection of the broken references.
     *
     * @return must not be <code>null</code>.
     * @throws EntityStoreException
     */
    public List getBrokenReferenceURIs() throws EntityStoreException;
}
