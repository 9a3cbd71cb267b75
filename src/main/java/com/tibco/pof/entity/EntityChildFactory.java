package com.tibco.pof.entity;

import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.EntityStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Groups child URIs by entity type. Each type maps to one SyncedList holding that type's URIs.
 * When no URIs are given the map stays null, and every lookup then answers empty or null.
 */
public class EntityChildFactory implements ChildFactory {
	
	/**
	 * Domain whose class loader resolves each URI to its entity type.
	 */
	private transient EntityDomain mEntityDomain  = null;

	/**
	 * Map<Class,SyncedList>
	 */
	private transient Map mChildCollections = null;

	/**
	 * Constructor
	 * @param domain
	 * @param store
	 * @param parent
	 * @param uris
	 * @param cacheContents
	 */
	public EntityChildFactory( EntityDomain domain, EntityStore store, Entity parent, 
			                   List uris, boolean cacheContents) {
		// store, parent and cacheContents are not kept. Only the domain and the URIs shape this
		// object.
		mEntityDomain = domain;
		if (uris != null && uris.size() > 0) {
			mChildCollections = new HashMap();
			for (Iterator it = uris.iterator(); it.hasNext();) {
				String uri = (String) it.next();
				Class type = null;
				try {
					// A URI whose type cannot be loaded is dropped silently. It never appears
					// among the children or among the broken URIs.
					type = UriFactory.getEntityType(mEntityDomain.getClassLoader(), uri);
				} catch (ClassNotFoundException cnfe) {
					continue;
				}
				
                // URIs of the same type share one list, so a type is created once and filled in
                // URI order.
                SyncedList childCollection = (SyncedList) mChildCollections.get(type);
                if (childCollection == null) {
                	childCollection = new SyncedList(mEntityDomain, type);
                	mChildCollections.put(type, childCollection);                	
                }
               
                childCollection.addSyncedURI(uri);
		    }	
		}
	}
	
	/* 
	 * Retrieve the types of the children
	 */
	@Override
	public Iterator getChildrenClasses() throws EntityStoreException {
		// The key set is returned live, not copied.
		if (mChildCollections == null) {
			return Collections.EMPTY_LIST.iterator();
		}
		return mChildCollections.keySet().iterator();
	}

	/* 
	 * Return a list of all children of this entity ... basically a full load
	 */
	@Override
	public List getChildren(Class type) throws EntityStoreException {
		if (mChildCollections == null)
			return Collections.EMPTY_LIST;
		
		// Each SyncedList is returned directly as the child list, so callers see the shared
		// collection itself.
		List children = (List) mChildCollections.get(type);
        return ( ( children == null) 
				 ? Collections.EMPTY_LIST  : children );
	}
	
	/* 
	 * Retrieve the first child of the given type
	 */
	@Override
	public Entity getChild(Class type) throws EntityStoreException {
		if (mChildCollections == null) {
			return null;
		}
		
		List children = (List) mChildCollections.get(type);
        // The first child is whatever the SyncedList holds at index 0, which is the first URI of
        // that type given to the constructor.
        return ( ( children == null || children.size() == 0 ) 
				 ? null  : (Entity)children.get(0) );
	}

	/* 
	 * Retrieve a child name by name, return null if not present
	 */
	@Override
	public Entity getChildByName(Class type, String name) throws EntityStoreException {
		// A null name is rejected before the empty check, so it throws even when there are no
		// children.
		if (name == null) {
			throw new IllegalArgumentException("Cannot specify a null name");
		}
		
		if (mChildCollections == null) {
			return null;
		}
		
		// Names are compared exactly and case-sensitively, and the first match wins.
		return findInCache(name, true, getChildren(type));
	}
	
	/* 
	 * Retrieve a child id by id, return null if not present
	 */
	@Override
	public Entity getChildByID(Class type, String ID) throws EntityStoreException {
		// A null ID is rejected before the empty check, so it throws even when there are no
		// children.
		if (ID == null) {
			throw new IllegalArgumentException("Cannot specify a null id");
		}
		
		if (mChildCollections == null) {
			return null;
		}
		
		return findInCache(ID, false, getChildren(type));
	}

	/**
	 * Find the first entity in the list with the specified name or ID
	 * @param name name or ID to check
	 * @param isName true if the name parameter is a name, false if it is an ID
	 * @param entities list of entities to check
	 * @return first matching entity, return null if no match
	 * @exception EntityStoreException iterating through list
	 */
	private Entity findInCache(String name, boolean isName, List entities) throws EntityStoreException {
		// Iterating the list may load entities, so this can throw EntityStoreException.
		for (Iterator iterator=entities.iterator();iterator.hasNext();) {
			Entity entity = (Entity)iterator.next();
			if (isName) {
				// The search key sits on the left, so an entity with a null name or ID just fails
				// to match.
				if (name.equals(entity.getName())) {
					return entity;
				}
			} else {
				if (name.equals(entity.getID())) {
					return entity;
				}
			}
		}
		
		return null;
	}
	
	/* 
	 * Retrieve a child by URI, return null if not present
	 */
    @Override
    public Entity getChildByURI(String uri) throws EntityStoreException {
    	Class entityType = null;
    	String key = null;
    	try {
    		// Both type and key come from the URI. An unloadable type gives null rather than an
    		// exception.
    		entityType = UriFactory.getEntityType(mEntityDomain.getClassLoader(), uri);
    		key        = UriFactory.getEntityKey(mEntityDomain.getClassLoader(), uri);
    	} catch (ClassNotFoundException cnfe) {
    		return null;
    	}
    	
    	// Lookup using name or ID as appropriate
    	if (KeyByName.class.isAssignableFrom(entityType))
    		return getChildByName(entityType, key);
    	// Types that are not KeyByName are keyed by ID, so the URI's key is matched against getID.
    	return getChildByID(entityType, key);
    }

	/* 
	 * Retrieve a child of a known type by URI, return null if not present
	 */
    @Override
    public Entity getChildByURI(String uri, Class entityType) throws EntityStoreException {
    	String key = null;
    	try {
    		key = UriFactory.getEntityKey(mEntityDomain.getClassLoader(), uri);
    	} catch (ClassNotFoundException cnfe) {
    		return null;
    	}
    			
    	// Lookup using name or ID as appropriate
    	if (KeyByName.class.isAssignableFrom(entityType))
    		return getChildByName(entityType, key);
    	// The caller's type picks the list, so a type that differs from the URI's own finds
    	// nothing.
    	return getChildByID(entityType, key);
    }

    /**
     * Get the URIs of all children in this container which appear to be broken
     * @return List of strings.  Returns an empty list if none can be found.
     * @exception EntityStoreException failure loading child or URIs
     */
    @Override
    public List getBrokenChildURIs() throws EntityStoreException {
		// Created lazily, so with no broken URIs the shared immutable empty list is returned.
		List  brokenChildURIs = null;
		if (mChildCollections != null) {
            for (Iterator it = mChildCollections.values().iterator(); it.hasNext();) {
            	SyncedList childCollection = (SyncedList) it.next();
            	List brokenURIs = childCollection.getBrokenURIs();
    		
            	if (brokenURIs != null && brokenURIs.size() > 0) {  		   
            		if (brokenChildURIs == null) {
            			brokenChildURIs = new ArrayList();
            		}
	                brokenChildURIs.addAll(brokenURIs);
            	}
		    }
		}
	
		if (brokenChildURIs == null) {
			return Collections.EMPTY_LIST;
		}
		return brokenChildURIs;
    }
	
    /**
     * Collect the cached children of all types
     */
    @Override
    public List getCachedChildren() {
		// A fresh list on each call, holding only the entities already cached, in map iteration
		// order.
		if (mChildCollections != null) {
			ArrayList allCachedChildren = new ArrayList();
            for (Iterator it = mChildCollections.values().iterator(); it.hasNext();) {
            	SyncedList childCollection = (SyncedList) it.next();
            	allCachedChildren.addAll(childCollection.getCachedEntities());			    		
                        
		    }
			return allCachedChildren;
		}
	
		return Collections.EMPTY_LIST;
    }
	
    
    /**
     * Returns the SyncedList's own cached-entity list, not a copy.
     */
    @Override
    public List getCachedChildren(Class type) {
		if (mChildCollections != null) {
        	SyncedList childCollection  = (SyncedList)  mChildCollections.get(type);
			if (childCollection != null) {
        	  	return childCollection.getCachedEntities();
			}
		}
	
		return Collections.EMPTY_LIST;
    }
}
