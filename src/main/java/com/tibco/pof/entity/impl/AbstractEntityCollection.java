package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityIterator;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.KeyResolver;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import net.sf.ehcache.CacheException;

public class AbstractEntityCollection extends AbstractEntityCache
	implements EntityCollection, NotifiableCache
{
	/*
	 * fullyLoaded is set once an iterator has loaded every entity of this type into the memory
	 * cache, so that later iterations and size checks can be answered from the cache.
	 */
	private volatile boolean fullyLoaded = false;
	/**
	 * Set by setInterestInAllEntities, which always stores true; once set it is never cleared by
	 * this class.
	 */
	private boolean interestInAllEntities = false;
	// Counts add/remove operations. An iterator is seeded with the count at the time it was
	// issued, and the collection is only marked as fully loaded if no add/remove happened
	// since then.
	private long sequenceCount = 0;

	public AbstractEntityCollection(Class entityType, EntityStore entityStore, EntityDomain domain)
	{
		super(entityType, entityStore, domain);
	}

	@Override
	public Iterator iterator() {
		if (getLogger().isRoleActive("debugRole")) {
			getLogger().debug("debugRole", "EntityCollection", "Requesting all entities of class "
					+ getEntityTypeOfElements().getName() + " for store " + this.mEntityStore.getProperties().getProperty("Domain"),
				null);
		}
		// Fast path: after a complete iteration the memory cache already holds every entity of
		// this type, so the store is not queried.
		if (this.fullyLoaded) {
			return getCachedEntities();
		} else {
			// Holding the cache lock keeps the sequence snapshot and the choice of iterator
			// consistent with concurrent add/remove bookkeeping.
			synchronized (mCache) {
				setInterestInAllEntities(true);
				// Snapshot taken before the store listing; CacheIterator compares it against
				// sequenceCount when it finishes.
				long startSequence = sequenceCount;
				try {
					// Only iterate through the cache when it still has room; if the cache is
					// already at its in-memory limit, loading everything would evict entries and
					// the collection could never be complete in memory.
					if (mCache.getSize() < mCache.getCacheConfiguration().getMaxElementsInMemory())
						return new CacheIterator(startSequence, this, mEntityStore
								.getEntityURIs(getEntityTypeOfElements(), mEntityDomain));
				} catch (CacheException e) {
					getLogger().debug("errorRole", "EntityCollection", Logger.getExceptionStackTrace(e), null);
					//default to super implementation
				}
				// Also reached when the cache is full or reports an error; the inherited iterator
				// never sets fullyLoaded.
				return super.iterator();
			}
		}
	}

	@Override
	public int size() {
		synchronized (mCache) {
			// When fully loaded, the count comes from cache keys filtered by entity type, since
			// the cache may also hold keys for other types; expired keys are excluded by
			// getKeysWithExpiryCheck.
			if (this.fullyLoaded) {
				int count = 0;
				try {
					List l = mCache.getKeysWithExpiryCheck();
					String temp;
					for (int i = 0; i < l.size(); i++) {
						temp = (String) l.get(i);
						if (UriFactory.isUriForEntityOfType(temp, getEntityTypeOfElements()))
							count++;
					}
					return count;
				} catch (CacheException e) {
					getLogger().debug("errorRole", "EntityCollection", Logger.getExceptionStackTrace(e), null);
					//default to super implementation
				}
			}
			// Also reached when counting from the cache fails.
			return super.size();
		}
	}

	@Override
	protected Entity getLazyEntityByName(String entName) {
		// Once fully loaded, a miss in the cache means the entity does not exist, so the store is
		// not consulted and null is returned.
		if (this.fullyLoaded == false) {
			Class entityType = getEntityTypeOfElements();
			EntityInputStream eis;
			try {
				eis = mEntityStore.getEntityInputStreamByName(entityType, entName, mEntityDomain);
				// A null stream means the store has no entity by that name.
				if (eis == null)
					return null;
				Entity entity = eis.getEntity();
				// The entity is initialised before it is handed back.
				onInit(entity);
				return entity;
			} catch (IOException e) {
				throw new EntityStoreException("EntityCollection", e);
			} catch (ClassNotFoundException e) {
				throw new EntityStoreException("EntityCollection", e);
			}
		} else
			return null;
	}

	@Override
	protected Entity getLazyEntityByID(String entID) {
		// Same rule as the by-name lookup: once fully loaded, a cache miss is final.
		if (this.fullyLoaded == false) {
			Class entityType = getEntityTypeOfElements();
			EntityInputStream eis;
			try {
				eis = mEntityStore.getEntityInputStreamByID(entityType, entID, mEntityDomain);
				if (eis == null)
					return null;
				Entity entity = eis.getEntity();
				onInit(entity);
				return entity;
			} catch (IOException e) {
				throw new EntityStoreException("EntityCollection", e);
			} catch (ClassNotFoundException e) {
				throw new EntityStoreException("EntityCollection", e);
			}
		} else
			return null;
	}

	/**
	 * Searches the entity store for names of entities of this collection's type that match the
	 * specified search expression.
	 */
	@Override
	public Iterator searchEntityNames(String searchString) throws EntityStoreException {
		return mEntityStore.searchEntityNames(this.getEntityTypeOfElements(), searchString, mEntityDomain);
	}

	@Override
	public boolean hasInterestInAllEntities() {
		return interestInAllEntities;
	}

	@Override
	public void setInterestInAllEntities(boolean interestInAllEntities) {
		if (getLogger().isRoleActive("debugRole")) {
			getLogger().debug("debugRole", "EntityCollection", "Interested in all entities of class "
					+ getEntityTypeOfElements().getName() + " for store " + this.mEntityStore.getProperties().getProperty("Domain"),
				null);
		}
		// The argument is not used; the flag only ever becomes true.
		this.interestInAllEntities = true;
	}

	/**
	 * Increase the sequence number.
	 */
	@Override
	protected void incrementCountSequence() {
		// Callers are expected to hold the cache lock; the field is not volatile and CacheIterator
		// reads it under that lock.
		sequenceCount++;
	}

	private class CacheIterator extends LazyEntityIterator {
		private long startSequence;

		CacheIterator(long startSequence, KeyResolver resolver, EntityIterator iter) {
			super(resolver, iter);
			this.startSequence = startSequence;
		}

		/**
		 * Marks the collection as fully loaded if no add or remove operation happened since this
		 * iterator was created.
		 */
		@Override
		public void isComplete() {
			synchronized (mCache) {
				if (startSequence == sequenceCount) {
					if (AbstractEntityCollection.this.getLogger().isRoleActive("debugRole")) {
						AbstractEntityCollection.this.getLogger().debug("debugRole", "EntityCollection", "Loaded all entities of class "
								+ getEntityTypeOfElements().getName() + " for store "
								+ mEntityStore.getProperties().getProperty("Domain"), null);
					}
					fullyLoaded = true;
				}
				super.isComplete();
			}
		}
	}
}
