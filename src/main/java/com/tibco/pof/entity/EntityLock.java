package com.tibco.pof.entity;

/**
 * Object lock on an entity (Lockable) is used to implement
 * pessimistic concurrenct control.
 * A user must acquire a lock on an object before the user
 * can modify the object.
 * An entity can be locked even when it is being edited
 * within an uncommitted transaction.
 * The user must acquire an entity lock even if the entity does not yet exist.
 * 
 */
public interface EntityLock extends KeyByName, Entity
{
    /**
     * Get the name of the user (according to the 
     * user's authentication context)
     * that locked the entity.
     * 
     * @return name of the user 
     */
    public String getUserName();
    
    /**
     * Get the time (in milliseconds since January 1, 1970)
     * at which the entity was locked.
     * 
     * @return time the entity was locked
     * @see java.util.Date
     */
    public long getLockTime();
    
    /**
     * Get the session ID under which the entity was locked.
     * The session ID is the same as the unique session identifier returned by 
     * AuthenticationContext.getSessionID().
     * 
     * @return the session ID from which the entity was locked.
     */
    public String getSessionID();	
}
