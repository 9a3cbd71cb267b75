package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.util.ReaderWriterMonitor;
import com.tibco.sdk.tools.MTrace;

import java.util.Collection;
import java.util.Iterator;

/**
 * A Collection of entities that belong to a single object.
 */
public interface EntityCollection extends java.util.Collection {

  /**
   * Category used for log messages from collection implementations.
   */
  static final String LOG_CATEGORY = "EntityCollection";

  /**
   * Get the type of entities contained in this collection.
   * 
   * @return the class of the entities in the collection
   */
  public Class getEntityTypeOfElements();

  /**
   * Initialize this with parent entity
   * 
   * @param parent the parent entity
   */
  public void onInit(Entity parent);

  /**
   * Get the Entity with the given ID that is in this collection.
   * 
   * @param id ID of the EntityStore resource to be retrieved
   * @return the Entity represented by the resource
   * @throws EntityNotFoundException if no entity by that ID can be found
   * @throws EntityStoreException if an error occurs connecting to or reading from the entity store
   */
  public Entity getEntityByID(String id) throws EntityNotFoundException, EntityStoreException;

  /**
   * Get the Entity with the given ID that is in this collection. Like
   * {@link #getEntityByID(String)}, except: returns null if no key found, instead of throwing an
   * Exception.
   * 
   * @param id ID of the EntityStore resource to be retrieved
   * @return the Entity represented by the resource
   * @throws EntityStoreException if an error occurs connecting to or reading from the entity store
   */
  public Entity getEntityByIDOrNull(String id) throws EntityStoreException;

  /**
   * Get the Entity with the given name that is in this collection.
   * 
   * @param name name of the EntityStore resource to be retrieved
   * @return the entity represented by the resource
   * @throws EntityNotFoundException if no entity by that name can be found
   * @throws EntityStoreException if an error occurs connecting to or reading from the entity store
   */
  public Entity getEntityByName(String name) throws EntityNotFoundException, EntityStoreException;

  /**
   * Get the Entity with the given name that is in this collection. Like
   * {@link #getEntityByName(String)}, except: returns null if no key found, instead of throwing an
   * Exception.
   * 
   * @param name name of the EntityStore resource to be retrieved
   * @return the entity represented by the resource
   * @throws EntityStoreException if an error occurs connecting to or reading from the entity store
   */
  public Entity getEntityByNameOrNull(String name) throws EntityStoreException;

  /**
   * Get the names of the entities stored in the entity collection that match the query string
   * passed in. Update the cache to make sure the objects have been loaded into the cache.
   *
   * @param query the conditional string in a form understood by the persistance layer.
   *
   * @return Iterator of all the entity's whose entities match the query constraints defined in the
   * query string. Only the name of the Entity is defined, the rest of the Entity may or may not
   * have been populated.
   *
   * @throws EntityStoreException if the correct persitance call cannot be created or if invoking
   * the persistance call fails to complete.
   */
  public Iterator searchEntityNames(String query) throws EntityStoreException;

  /**
   * Update the cache with all of the entities in the storage.
   *
   * @return Collection of all of the entities
   *
   * @throws EntityStoreException if the correct persitance call cannot be created or if invoking
   * the persistance call fails to complete.
   */
  public Collection getEntities() throws EntityStoreException;

  /**
   * Get all of the entities currently in the collection
   * 
   * @return Iterator through the collection
   */
  public Iterator getCachedEntities();

  /**
   * Get all the entities in this collection sorted.
   * 
   * @return Collection in sort order
   */
  public Collection getSortedEntities() throws EntityStoreException;

  /**
   * Get the names of the entities stored in the entity collection that match the query string
   * passed in. Update the cache to make sure the objects have been loaded into the cache.
   *
   * @param query the conditional string in a form understood by the persistance layer.
   *
   * @return Iterator of all the entity's whose entities match the query constraints defined in the
   * query string.
   *
   * @throws EntityStoreException if the correct persitance call cannot be created or if invoking
   * the persistance call fails to complete.
   */
  public Iterator searchEntities(String query) throws EntityStoreException;

  /**
   * Get the Entity with the given ID from the cache. Return null if it is not in the cache.
   * 
   * @param id ID of the EntityStore resource to be retrieved
   * @return the Entity represented by the resource
   */
  public Entity getCachedEntityByID(String id);

  /**
   * Get the Entity with the given name from the cache. Return null if it is not in the cache.
   * 
   * @param name name of the EntityStore resource to be retrieved
   * @return the entity represented by the resource
   */
  public Entity getCachedEntityByName(String name);

  /**
   * Get the Entity with the given URI from the cache. Return null if it is not in the cache.
   * 
   * @param uri URI of the EntityStore resource to be retrieved
   * @return the entity represented by the resource
   */
  public Entity getCachedEntityByURI(String uri);

  /**
   * Did the call to ChildFactory.getChildren() set up an assertion? All-or-nothing call. So we know
   * we don't need to call getChildren() at all. Allows getChildren() to short-cut and return
   * directly from cache.
   * 
   * @return true if we have declared interest in all entities
   */
  public boolean hasInterestInAllEntities();

  /**
   * Associate the result of the query for all entities of this type. This is a global assertion
   * that the cached entities are all of the entities in storage that match the query.
   */
  void setInterestInAllEntities(boolean value);

  /**
   * Get the approximate size of the collection without loading from storage. This is the current
   * size of the cache loaded into the collection. This does not reflect the state of storage.
   * 
   * @return size of the collection
   */
  public int size();

  /**
   * Monitor used to coordinate readers and writers of this collection.
   */
  public ReaderWriterMonitor getMonitor();

  /**
   * Logger used by the collection implementation.
   */
  public MTrace getLogger();
}
