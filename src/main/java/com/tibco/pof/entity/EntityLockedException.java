package com.tibco.pof.entity;

import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.impl.EntityLockImpl;
import com.tibco.pof.log.Logger;

import java.util.Date;

/**
 * <code>EntityLockedException</code>  is the exception that is thrown if any of the
 * following conditions happens:
 * <ol> 
 * <li> Attempting to lock an entity that has been locked by some user. (this will include situations 
 * where the same user under a different authentication and/or a different 
 * AuthenticationContext. (also in the case of namespace objects)
 * <li> Attempting to modify, delete, or store, a pre-existing entity without a corresponding
 * lock on that entity's uri. (also check for uris (with _lock- postfix))
 * <li> Attempting to lock a heirarchical objects (e.g. entitystoreconfiguration) 
 * if any entity within its scope is locked
 * (this does NOT include namespace mEntities)
 * </ol>
 * <P>
 *
 * @see Entity#lock
 * @see Entity#unlock
 */
public class EntityLockedException
	extends EntityRuntimeException
{
    /**
     * Set only when the locked entity implements Lockable. Otherwise it is null and the break-lock
     * helpers refuse to work.
     */
    Lockable mLockable = null;
    
    public EntityLockedException(Throwable cause)
    {
        super("POF-12095");
        this.setCause(cause);
    }
    
    /**
     * Constructor
     */
    public EntityLockedException(
            Entity lockable, EntityLock lockDetails, MutableDomain mutableDomain)
    {
        // The reported user is the mutable domain's default authentication user.
        this(lockable, lockDetails, mutableDomain.getDefaultAuthenticationContext().getUserName());
    }

    /**
     * Constructor
     */
    public EntityLockedException(
            Entity lockable, EntityLock lockDetails, String userName)
    {
        // Message arguments are the entity, the lock owner, the lock time as a Date string, and
        // the requesting user.
        super("POF-12098",
            new String[] {lockable.toString(), lockDetails.getUserName(),
                new Date(lockDetails.getLockTime()).toString(), userName}
        );
        if (lockable instanceof Lockable)
        {
        	mLockable = (Lockable)lockable;
        }
        
        // The cast assumes every EntityLock reaching here is an EntityLockImpl. It is evaluated
        // only when debugRole is active.
        if(Logger.getLogger().isRoleActive("debugRole")
                && ((EntityLockImpl) lockDetails).getLockedFrom() != null){
        	Logger.getLogger().debug("debugRole", "EntityLockException", 
        	        ((EntityLockImpl) lockDetails).getLockedFrom() ,
        	        null);
        }
    }
    
    /**
     * Constructor
     */
    public EntityLockedException(Entity lockable)
    {
        super("POF-12016",
            new String[] {lockable.getName()}
        );
        if (lockable instanceof Lockable)
        {
        	mLockable = (Lockable)lockable;
        }
    }

    /**
     * Returns the Lockable object causing the lock. Returns null if it cannot
     * be determined.
     * @return the Lockable object causing the lock. null if it cannot be determined.
     */
    public Lockable getLockable()
    {
    	return mLockable;
    }

    /**
     * Returns the display name of the underlying {@link Lockable} object
     * @param name the object's name.
     * @return the display name of the underlying {@link Lockable} object.
     */
    public static String getDisplayName(final String name)
    {
        if (null == name)
        {
            return null;
        }
        // Removes a trailing "-digits" suffix. For example "order-12" becomes "order", "order-x"
        // stays unchanged, and "order-" becomes "order" because the empty suffix passes the digit
        // loop.
        int length = name.length();

        // Find the last -
        final int lastIndexOfDash = name.lastIndexOf('-');
        if (lastIndexOfDash == -1)
        {
            // Not found
            return name;
        }
        // -is found. Check that only digits follow it.
        for(int i = lastIndexOfDash + 1; i < length; i++)
        {
            if (!Character.isDigit(name.charAt(i)))
            {
                // not a number.
                return name;
            }
        }

        // Indeed a number. Return the string before the dash.
        return name.substring(0, lastIndexOfDash);
    }

    /**
     * Convenience method to break the lock on the entity and mark it for deletion.
     *
     * This method does not store the entity.
     * It simply breaks the lock and marks that entity for deletion.
     * @throws EntityNotFoundException if the entity cannot be found.
     * @throws UnsupportedOperationException if the Lockable entity that caused this exception cannot be determined.
     */
    public void breakLockAndMarkForDeletion() throws EntityNotFoundException, UnsupportedOperationException
    {
    	final Lockable lockable = this.getLockable();
    	if (lockable == null)
    	{
    		throw new UnsupportedOperationException("Could not determine the Lockable entity that caused this exception.");
    	}
        // The lock is broken before the lookup, so it stays broken even when the entity is then
        // not found.
        lockable.breakLock();
        // The entity is fetched again through its domain by URI, and the result is cast to
        // MutableEntity before it is marked.
        final MutableEntity mutableEntity = (MutableEntity) lockable.getDomain().getEntityByURI(lockable.getURI());
        if (mutableEntity == null)
        {
            throw new EntityNotFoundException(lockable.getURI());
        }
        // Now mark the entity for deletion.
        mutableEntity.markForDeletion();
        return;
    }

    /**
     * Convenience method to break the lock on the entity and mark it for storage.
     *
     * This method does not store the entity.
     * It simply breaks the lock and marks that entity for storage.
     */
    public MutableEntity breakLockAndMarkForStorage() throws EntityNotFoundException, UnsupportedOperationException
    {
    	final Lockable lockable = this.getLockable();
    	if (lockable == null)    	{
    		throw new UnsupportedOperationException("Could not determine the Lockable entity that caused this exception.");
    	}
        // As above, the lock is already broken if the lookup below fails.
        lockable.breakLock();
        final MutableEntity mutableEntity = (MutableEntity) lockable.getDomain().getEntityByURI(lockable.getURI());

        if (mutableEntity == null)
        {
            throw new EntityNotFoundException(lockable.getURI());
        }
        // Now mark the entity for storage.
        mutableEntity.markForStorage();
        return mutableEntity;
    }

}
