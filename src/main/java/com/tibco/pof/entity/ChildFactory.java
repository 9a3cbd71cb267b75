package com.tibco.pof.entity;

import java.util.Iterator;
import java.util.List;

/**
 * Interface to obtain access to the child Entities of an Entity.
 */
 public interface ChildFactory
{       
   /**
    * Same property name that AbstractEntity uses to serialize its children list.
    */
   public static final String PROPERTY_CHILDREN = "mChildren";

   // ---- Utility Methods ----
   /**
    * Get an iterator of the class objects of each of the children.
    */
   public Iterator getChildrenClasses() throws EntityStoreException;
   
   /**
    * Get a list of the requested type of entities.
    *
    * @param clazz the requested type
    * @return List a List consisting of entities whose content type matches entityType.
    */
   public List getChildren(Class clazz) throws EntityStoreException;
   
   
   // ---- Get Single Child Methods ----
   
   /**
    * Get a unique child of the given type.
    * 
    * @param clazz the requested type
    * @return The singular entity of the given type if found, null otherwise
    */
   public Entity getChild(Class clazz) throws EntityStoreException;
   
   /**
    * Lookup a child Entity by display name.
    */
   public Entity getChildByName(Class clazz, String name) throws EntityStoreException;
   
   /**
    * Lookup a child Entity by ID.
    */
   public Entity getChildByID(Class clazz, String id) throws EntityStoreException;
   
   /**
    * Lookup a child Entity by URI.
    *
    * @param uri the tag identifying the requested Entity
    * @return the Entity if it is found, or null if not found
    */
   public Entity getChildByURI(String uri) throws EntityStoreException;
   
   /**
    * Lookup a child Entity by URI.
    *
    * @param uri the tag identifying the requested Entity
    * @param clazz the Class of the Entity
    * @return the Entity if it is found, or null if not found
    */
   public Entity getChildByURI(String uri, Class clazz) throws EntityStoreException;
   
   /**
    * Lookup any broken URIs.  A "broken" URI is a child URI that is listed
    * but doesn't resolve to a valid entity.
    */
   public List getBrokenChildURIs() throws EntityStoreException;
   
   /**
    * Returns children already loaded, without a store lookup, so no EntityStoreException is
    * declared.
    */
   public List getCachedChildren(); 
   
   /**
    * Same as getCachedChildren, limited to the given class.
    */
   public List getCachedChildren(Class clazz); 
   
}
