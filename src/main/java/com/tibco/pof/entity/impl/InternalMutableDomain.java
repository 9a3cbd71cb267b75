/*
 * Extends MutableDomain with operations used inside this package: URI renaming, storing and
 * deleting entities, transaction access, cache eviction, an update-disabled flag, lock breaking
 * and lock-holder checks. EntityLockImpl.setName casts its domain to this type to call
 * renameEntity.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityLock;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entitystore.EntityTransaction;

public interface
	InternalMutableDomain
	extends MutableDomain
{
	void
	renameEntity(String oldURI, String newURI);

	void
	store(Entity entity);

	void
	delete(Entity entity);

	EntityTransaction
	getEntityTransaction();

	boolean
	removeFromCache(String uri);

	// returns true if operations like
	// delete will be disabled for this mutable domain.
	boolean
	isUpdateDisabled();

	void
	setIsUpdateDisabled(
		boolean flag
		);

	// Lock management methods

	void
	breakLock(Lockable lockable)
		throws EntityStoreException;


	// Locking

	String
	getSessionID();

	boolean
	isSameLockHolder(EntityLock lock);

	public void setCachingDisabled(boolean disabled);

}
