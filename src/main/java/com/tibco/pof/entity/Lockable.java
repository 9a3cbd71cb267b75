package com.tibco.pof.entity;

import com.tibco.runtime.pool.ServerNotAvailableException;

/**
 * This interface represents the set of locking related operations on an entity.
 * Entities of a particular type that support locking need to implement this interface. 
 * This interface extends the {@link Entity} interface.
 */
public interface Lockable extends Entity {

    /**
     * Breaks the lock on this entity currently held by another user.
     */
    public void breakLock() 
    throws EntityStoreException, EntityLockedException, ServerNotAvailableException; 
    
    /**
     * Answers if this entity can be locked.
     * @throws EntityLockedException if an attempt is made to lock an entity locked
     * by another user. Error type can be used to determine who has the lock.
     */
    public void ableToLock() throws EntityLockedException;
    
    /**
     * Determines whether this entity has been locked. It can be locked by
     * another user or this user. Derived entity classes can overwrite this
     * method if directly referring to 'this' entity's state could turning out
     * to be expensive.
     *
     * @return <code>true</code> if this entity has been locked, or
     *         <code>false</code> if the entity has not been locked.
     */
    public boolean isLocked();

    
    /**
     * Determines whether this entity has been locked. It can be locked by
     * another user. isLocked() answers true if this entity is knowingly locked by the authenticated
     * User.
     * 
     * @return <code>true</code> if this entity has been locked, or
     * 		   <code>false</code> if the entity has not been locked.
     * @see #isLocked()
     */
    public boolean isLockedByAnyone();
    
    /**
     * Answers if this entity needs to be locked or not. Entity type might support
     * locking but specific instances might not want to be locked.
     * @throws EntityLockedException if this entity cannot be locked.
     */
    public boolean needToLock() throws EntityLockedException;
}
