package com.tibco.pof.entity.impl;

import com.tibco.pof.authorization.User;
import com.tibco.pof.authorization.impl.UserCollection;
import com.tibco.pof.entity.ChildFactory;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.instrument.InstrumentHandler;
import com.tibco.pof.util.KeyResolver;
import com.tibco.sdk.tools.MTrace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DomainChildFactory implements ChildFactory {
  /** The EntityStore that maintains data for this domain. */
  private transient EntityStore mEntityStore;

  /** The EntityDomain this ChildFactory belongs to. */
  private transient EntityDomain mEntityDomain;

  /** Handler registered on the entity type cache size counter. */
  private transient InstrumentHandler mInstrumentHandler = null;

  /** Map of EntityType class to cache collection. */
  protected transient HashMap mCollections = null;

  /** JavaBean property name for 'children' */
  public static final String PROPERTY_CHILDREN = "mChildren";

  /**
   * The instrument handler and collection map start out null; the map is created lazily on first
   * lookup.
   */
  public DomainChildFactory(EntityDomain domain, EntityStore entityStore) {
    mEntityStore = entityStore;
    mEntityDomain = domain;
  }

  public void destroy() {
    // Only removes a handler when one was registered; calling destroy more than once is harmless.
    if (mInstrumentHandler != null) {
      mEntityDomain.getInstrumentCollection().getCountInstrument("COUNTER_ENTITY_TYPE_CACHE_SIZE")
          .removeHandler(mInstrumentHandler);
    }
  }

  /**
   * Clear the cache
   */
  public synchronized void clearCache() throws IOException {
    // Nothing has been cached yet, so there is nothing to clear.
    if (null == mCollections)
      return;

    //Remove all entities from each collection
    Iterator iter = mCollections.values().iterator();
    while (iter.hasNext()) {
      Object obj = iter.next();
      // Only caches are emptied; the collections stay mapped, so later lookups reuse the same
      // objects.
      if (obj instanceof AbstractEntityCache) {
        AbstractEntityCache cache = (AbstractEntityCache) obj;
        cache.removeAll();
      }
    }
  }

  private MTrace getLogger() {
    return mEntityStore.getLogger();
  }

  private String getLogCategory() {
    return mEntityStore.getLogCategory();
  }

  /**
   * Get the class type of entities that are children of this.
   */
  public Iterator getChildrenClasses() throws EntityStoreException {
    return mEntityStore.getEntityTypes(mEntityDomain);
  }

  /**
   * Get all of the children of this entity not just the ones in the cache.
   */
  public synchronized List getChildren(Class cls) throws EntityStoreException {
    // A null type is rejected before any lookup, so the map never gets a null key from this path.
    if (cls == null)
      throw new IllegalArgumentException("EntityType must be specified.");
    EntityCollection coll = getEntityCollection(cls);
    // Lookup and creation happen under the same lock, so concurrent callers get a single
    // collection per type.
    if (coll == null)
      coll = createCollection(cls);
    return (List) coll;
  }

  /**
   * @see com.tibco.pof.entity.ChildFactory#getChild(java.lang.Class)
   */
  public Entity getChild(Class cls) throws EntityStoreException {
    Iterator iter = getChildren(cls).iterator();
    Entity child = null;
    if (iter.hasNext()) {
      child = (Entity) iter.next();
      // Zero children gives null; more than one is an error, even if the caller only wants the
      // first.
      if (iter.hasNext())
        throw new IllegalArgumentException("Cannot call getChild if multiple children exist of type " + cls.getName());
    }
    return child;
  }

  public Entity getChildByName(Class cls,
      String name) throws EntityStoreException {
    // Goes through getChildren, so a collection is created if none exists; a missing name yields
    // null, not an exception.
    EntityCollection coll = (EntityCollection) getChildren(cls);
    return coll.getEntityByNameOrNull(name);
  }

  public Entity getChildByID(Class cls,
      String id) throws EntityStoreException {
    EntityCollection coll = (EntityCollection) getChildren(cls);
    return coll.getEntityByIDOrNull(id);
  }

  public Entity getChildByURI(String uri) throws EntityStoreException {
    try {
      String className = UriFactory.getEntityTypeClassName(uri);
      Class cls = mEntityDomain.getEntityType(className);
      return getChildByURI(uri, cls);
    }
    catch (ClassNotFoundException e) {
      throw new EntityStoreException(getLogCategory(), e);
    }
  }

  public Entity getChildByURI(String uri,
      Class cls) throws EntityStoreException {
    // Assumes the collection for this type also implements KeyResolver.
    KeyResolver resolver = (KeyResolver) getChildren(cls);
    return (Entity) resolver.getValue(uri);
  }

  public List getBrokenChildURIs() throws EntityStoreException {
    throw new UnsupportedOperationException();
  }

  /**
   * @see com.tibco.pof.entity.ChildFactory#getCachedChildren()
   */
  public List getCachedChildren() {
    // Flattens every cached collection into a fresh list; it never loads from storage.
    List children = new ArrayList();
    Iterator colls = getAllCachedChildren();
    while (colls.hasNext()) {
      EntityCollection coll = (EntityCollection) colls.next();
      Iterator iter = coll.getCachedEntities();
      while (iter.hasNext()) {
        children.add(iter.next());
      }
    }
    return children;
  }

  /**
   * @see com.tibco.pof.entity.ChildFactory#getCachedChildren(java.lang.Class)
   */
  public List getCachedChildren(Class cls) {
    List children = new ArrayList();
    EntityCollection coll = getEntityCollection(cls);
    if (null != coll) {
      Iterator iter = coll.getCachedEntities();
      while (iter.hasNext()) {
        children.add(iter.next());
      }
    }
    return children;
  }

  /**
   * Get all of the currently cached children of this domain
   */
  private synchronized Iterator getAllCachedChildren() throws EntityStoreException {
    if (mCollections == null) {
      mCollections = new HashMap();
    }
    // Iterates a snapshot of the collections, so collections created while iterating do not
    // disturb it.
    return new AbstractEntityIterator(new ArrayList(mCollections.values()).iterator());
  }

  /**
   * Get the current cache of entities for the given entity type. This may not cover all the
   * entities of this type stored in the Entity Store.
   */
  public synchronized EntityCollection getEntityCollection(Class cls) throws EntityStoreException {
    // Loads the URI mapping for the type before every lookup, even when the type is already
    // cached.
    UriFactory.loadMapping(cls);
    // Lazy creation and lookup share the lock held by the other methods that touch the map.
    if (mCollections == null) {
      mCollections = new HashMap();
    }
    return (EntityCollection) mCollections.get(cls);
  }

  private EntityCollection createCollection(Class cls) throws EntityStoreException {
    AbstractEntityCollection coll = null;
    // User types get the specialized UserCollection; every other type gets the generic collection.
    if (User.class.isAssignableFrom(cls))
      coll = new UserCollection(cls, mEntityStore, mEntityDomain);
    else
      coll = new AbstractEntityCollection(cls, mEntityStore, mEntityDomain);
    if (getLogger().isRoleActive("debugRole")) {
      String collString = (null != coll) ? coll.toString() : "null";
      getLogger().debug("debugRole", getLogCategory(),
          "getChildren created " + collString, null);
    }
    // Must run after getEntityCollection, which guarantees mCollections is not null.
    mCollections.put(cls, coll);
    if (getLogger().isRoleActive("debugRole")) {
      getLogger().debug("debugRole", getLogCategory(),
          "EntityFactory has cached entity collections for entityTypes " +
              mCollections.keySet(), null);
    }
    return coll;
  }

  /**
   * Get an entity from the cache by URI. Returns null if the entity is not in the cache. Does not
   * load from storage.
   *
   * @param uri the URI of the entity
   *
   * @return the entity if it is in the cache, null if not
   */
  public Entity getCachedEntityByURI(String uri) {
    try {
      Class clazz = UriFactory.getEntityType(mEntityDomain.getClassLoader(), uri);
      return getCachedEntityByURI(uri, clazz);
    }
    catch (ClassNotFoundException e) {
      // An unresolvable type means nothing can be cached for it, so this yields null instead of an
      // error.
      return null;
    }
  }

  /**
   * Get an entity from the cache by URI. Returns null if the entity is not in the cache. Does not
   * load from storage.
   *
   * @param uri   the URI of the entity
   * @param clazz the type class of the entity
   *
   * @return the entity if it is in the cache, null if not
   */
  public Entity getCachedEntityByURI(String uri,
      Class clazz) {
    EntityCollection coll = getEntityCollection(clazz);
    // Never creates a collection, so looking up a type that has none stays free of side effects.
    if (coll == null)
      return null;
    else
      return coll.getCachedEntityByURI(uri);
  }

}
