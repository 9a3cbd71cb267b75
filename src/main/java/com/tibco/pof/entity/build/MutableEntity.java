package com.tibco.pof.entity.build;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.runtime.pool.ServerNotAvailableException;

/**
 * Base entity interface for all mutable entities.  Allows for the modification of the state of an entity.
 *
 */
public interface MutableEntity extends Entity
{
    /**
     * Sets the name of this entity.
     *
     * @param pName the entity name
     */
    public void setName (String pName);

    /**
     * Sets the description of this entity.
     *
     * @param pDescription the entity description
     */
    public void setDescription (String pDescription);

    /**
     * Gets the mutable domain of this entity.
     *
     * @return the mutable domain of this entity
     */
    public MutableDomain getMutableDomain ();

    /**
     * Marks the current state of the entity for deletion when the mutable domain is applied.
     *
     * @throws EntityLockedException if there is an entity lock preventing the delete
     * @throws ServerNotAvailableException if the server is not available
     */
    public void markForDeletion ()
        throws EntityLockedException, ServerNotAvailableException;

    /**
     * Marks the current state of the entity for storage when the mutable domain is applied.
     *
     * @throws EntityLockedException if there is an entity lock
     */
    public void markForStorage ()
        throws EntityLockedException;

    /**
     * Mark the entity for deletion when the domain is applied even if the entity is locked.
     *
     * @throws ServerNotAvailableException if the server is unavailable
     */
    public void markForDeletionIgnoringLocks ()
        throws ServerNotAvailableException;

    /**
     * Mark this entity for storage.  This method is the same as {@link #markForStorage()} except 
     * that it ignores locks and notifies the underlying entity store that locks should be ignored.
     * It is safe to use this method on an existing entity which is probably locked because you want
     * to change the state of this entity and/or its reverences.
     * <p/>
     * Only call this method if you have reason to override current locks.
     * <p/>
     * The passed entity is guaranteed to be the same entity instance, aka pEntity == pEntity.markForStorageIgnoringLocks().
     * Remember that all calls add work to the domain, so if you plan to make changes to this entity
     * after calling this method, then only assign the result to that same entity variable.
     * <p/>
     * Note:  different versions of entities is not supported!
     *
     * @return this entity
     * @throws ServerNotAvailableException if the server is unavailable
     * @throws EntityNotFoundException if the entity is deleted
     */
    public MutableEntity markForStorageIgnoringLocks ()
        throws ServerNotAvailableException, EntityNotFoundException;
}
