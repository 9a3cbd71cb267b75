package com.tibco.pof.entity;

import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.log.Logger;
import com.tibco.pof.notification.TransactionNotificationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class contains methods for registering and unregistering handlers for 
 * Entity transactions.
 *
 */
public final class EntityListenerManager
{
    /**
     * Log category for the debug traces below.
     */
    final static private String LOG_CATEGORY = "EntityListenerManager";
    
    /**
     * mEntityListeners - entity listeners by entity type
     */
	protected static transient Map mEntityListeners            = new HashMap(11);

	/**
	 * Transaction listeners, keyed by entity type. Guarded by its own lock, separate from
	 * mEntityListeners.
	 */
	protected static transient Map mEntityTransactionListeners = new HashMap(11);

    /**
     * Every access to this list synchronizes on the list itself.
     */
    protected static transient List mTransactionNotificationListeners = new ArrayList(11);

    /**
     * Add a TransactionNotificationListener to receive notification of transactions outcomes.
     * @param src TransactionNotificationListener		the listener
     */
    public static void addTransactionNotificationListener(final TransactionNotificationListener src)
    {
        synchronized(mTransactionNotificationListeners)
        {
            //  Mutate list.
            mTransactionNotificationListeners.add(src);
        }
    }
    
    /**
     * Remove a TransactionNotificationListener
     * @param src TransactionNotificationListener		the listener
     */
    public static boolean removeTransactionNotificationListener
        (final TransactionNotificationListener src)
    {
        synchronized(mTransactionNotificationListeners)
        {
            //  Mutate list.
            return mTransactionNotificationListeners.remove(src);
        }
    }
    
    /**
     * Get list of transaction notification listeners. Returns an unmodifiable Iterator
     * so entries may not be removed through it.
     * @return Iterator of TransactionNotificationListeners
     */
    public static Iterator getTransactionNotificationListeners()
    {
        synchronized(mTransactionNotificationListeners)
        {
            // The iterator runs over a copy of the list, so it may be used while other
            // threads add or remove listeners.
            return Collections.unmodifiableList(new ArrayList(mTransactionNotificationListeners)).iterator();
        }
    }

    /**
     * Add an Entity listener to the class <code>entityType</code>.
     * This registers the listener for changes to the named entity, caution is 
     * needed with older style object that do not use field injection as the
     * underlying objects stored by the entitystorecontainer will not have this listener
     * @param src EntityListener		the listener
     * @param entityType                the type the listener wishes to hear about
     */
    public static void addEntityListener(Class entityType, final EntityListener src) 
    {
    	// Make sure the mapping is loaded, before locking
        UriFactory.loadMapping(entityType);
    	
    	// All reads and writes of the map and its inner lists hold this lock. Getters copy the
    	// list under the lock so callers can iterate freely.
    	synchronized(mEntityListeners) 
        {
			List entityListeners      = (List)mEntityListeners.get(entityType); 
			if (entityListeners == null)
			{
				entityListeners = new ArrayList(11);
				mEntityListeners.put(entityType, entityListeners);
            }
	
			// Duplicates are not checked. Adding the same listener twice delivers its events twice
			// until it is removed twice.
			entityListeners.add(src);
			if(Logger.getLogger().isRoleActive("debugRole")){
	            Logger.getLogger().debug("debugRole",
	                                     LOG_CATEGORY,
	                                     "added "+src+" entityType "+entityType.getName()+" now has listeners "+entityListeners,
	                                     null);			            
	        }
		}
	}


    /**
     * Remove an Entity listener from the class <code>entityType</code>.
     * This unregisters the listener for changes to the named entity, caution is 
     * needed with older style object that do not use field injection as the
     * underlying objects stored by the entitystorecontainer will not have
     * EntityWrappers and will still have this listener
     * @param src EntityListener	  the listener
     * @param entityType              the type the listener wants to hear about
     */
    @SuppressWarnings("unchecked")
	public static void removeEntityListener(Class entityType, final EntityListener src) 
    {
    	synchronized(mEntityListeners) 
        {
    		// Removing from an unknown type is a no-op. Empty lists stay in the map.
    		List entityListeners = (List)mEntityListeners.get(entityType);
    		if (entityListeners == null) 
            {
    			return;
    		}
	
    		entityListeners.remove(src);
    		if(Logger.getLogger().isRoleActive("debugRole")){
	            Logger.getLogger().debug("debugRole",
	                                     LOG_CATEGORY,                                   
	                                     "removed "+src+" entityType "+entityType.getName()+" now has listeners "+entityListeners,
	                                     null);			            
	        }
		}
	}

    /**
     * entityListeners contains all the event listeners registered for an
     * entity type. Returns an unmodifiable Iterator over a copy of the list.
     * @return Iterator of EntityListeners
     */
    @SuppressWarnings("unchecked")
    public static Iterator getEntityListeners(Class entityType)
    {
    	synchronized(mEntityListeners) 
        {
    		List entityListeners = (List)mEntityListeners.get(entityType);
    		if (entityListeners == null) 
            {
    			// An unknown type yields an empty iterator, and nothing is put into the map.
    			entityListeners = new ArrayList(11);
    		}
	        // return a simple copy of this list
    		return Collections.unmodifiableList(new ArrayList(entityListeners)).iterator();
    	}
    }
    
    /**
     * Checks if EntityListeners for the specified entity type is
     * registered.
     * @param entityType of objects.
     * @return true, if an EntityListener is registered; false otherwise.
     */
    public static boolean isEntityListenerRegistered(Class entityType)
    {
    	synchronized(mEntityListeners) 
        {
    		List entityListeners = (List)mEntityListeners.get(entityType);
    		// A type whose listeners were all removed counts as unregistered, even though its
    		// empty list remains.
    		if ((entityListeners == null) ||
    				(entityListeners.size() <= 0))
            {
    			return false;
    		}
    		return true;
    	}
    }
    
    /**
     * Add an Entity transactional event listener to the class <code>entityType</code>.
     * This registers the listener for the named entity
     * @param src EntityTransationalListener		the listener
     * @param entityType                the type the listener wishes to hear about
     */
    @SuppressWarnings("unchecked")
	public static void addEntityTransactionListener(Class entityType, 
    		                                        final EntityTransactionListener src) {
    	// Make sure the mapping is loaded, before locking
        UriFactory.loadMapping(entityType);
    	
    	// Duplicates are not checked here either, so a listener added twice is held twice.
    	synchronized(mEntityTransactionListeners) 
        {
			List entityListeners      = (List)mEntityTransactionListeners.get(entityType); 
			if (entityListeners == null) 
            {
				entityListeners = new ArrayList(11);
				mEntityTransactionListeners.put(entityType, entityListeners);
            }
	
			entityListeners.add(src);
			if(Logger.getLogger().isRoleActive("debugRole")){
	            Logger.getLogger().debug("debugRole",
	                                     LOG_CATEGORY,
	                                     "added " +src+ " entityType "+entityType.getName()+" now has transaction listeners "+entityListeners,
	                                     null);			            
	        }
		}
	}


    /**
     * Remove an Entity transaction listener from the class <code>entityType</code>.
     * This unregisters the listener for changes to the named entity, caution is 
     * needed with older style object that do not use field injection as the
     * underlying objects stored by the entitystorecontainer will not have
     * EntityWrappers and will still have this listener
     * @param src EntityTransactionListener	  the listener
     * @param entityType              the type the listener wants to hear about
     */
    @SuppressWarnings("unchecked")
	public static void removeEntityTransactionListener(Class entityType, 
    		                                           final EntityTransactionListener src) {
    	synchronized(mEntityTransactionListeners) {
    		List entityListeners = (List)mEntityTransactionListeners.get(entityType);
    		if (entityListeners == null) {
    			return;
    		}
	
    		entityListeners.remove(src);
    		if(Logger.getLogger().isRoleActive("debugRole")){
	            Logger.getLogger().debug("debugRole",
	                                     LOG_CATEGORY,                                   
	                                     "removed "+src+" entityType "+entityType.getName()+" now has transaction listeners "+entityListeners,
	                                     null);			            
	        }
		}
	}

    /**
     * Returns all the transaction listeners registered for an
     * entity type as an unmodifiable Iterator over a copy of the list.
     * @return Iterator of EntityTransactionListeners
     */
    @SuppressWarnings("unchecked")
    public static Iterator getEntityTransactionListeners(Class entityType) {
    	synchronized(mEntityTransactionListeners) {
    		List entityListeners = (List)mEntityTransactionListeners.get(entityType);
    		if (entityListeners == null) {
    			entityListeners = new ArrayList(11);
    		}
	
    		// The copy lets callers iterate without holding the lock, while later registrations
    		// stay unseen.
    		return Collections.unmodifiableList(new ArrayList(entityListeners)).iterator();
    	}
    }

}
