package com.tibco.pof.entity;

/**
 * This allows list events for the named entity to be intercepted by the user,
 * this is quite different from the transactional listener which is part of a
 * configuration an occurs at a transactional level
 *
 */
public interface EntityListener
{
    /**
	 *	Method will be called when a new entity is created. 
	 *  It is called once all the object state has been setup.
	 *  
	 * <p>
	 * It is NOT called before the object is wrapped in any proxy wrapper do not make
	 * any attempt to unwrap this object
	 * <p>
	 * It is also called when this has been created as part of some other object's 
	 * store operation.
	 * <p>
	 *  
	 * @param entity		the now created persistable object 
	 * @param success 	        true if the store occurred, false if it was rolled back
	 */
	public void onAdd(Entity entity, boolean success);

	/**
	 * Method will be called when an entity is changed.
	 * All changes made to EntityImpl objects will simply mark the decorator wrapper
	 * objects as changed, changes made to non EntityImpl derived fields (entity home
	 * contents for example) must call markChanged() to force this notification 
	 * to occur.
	 * 
	 * <p>
	 * It is also called when this has been changed as part of some other object's 
	 * store operation.
	 * 
	 * @param entity		the persistable object
	 * @param success 	        true if the store occurred, false if it was rolled back
	 */
	public void onChange(Entity entity, boolean success); 

	/**
	 * Method will be called when an entity is removed, or DEAD is about to be removed
	 * but IS NOT called when a transient entity is destroyed, there are no 
	 * persistable calls made on an destroyed object.
	 * 
	 * <p>
	 * It is also called when this has been removed as part of some other object's 
	 * store operation.
	 * 
	 * @param entity		the persistable object 
	 * @param success 	        true if the store occurred, false if it was rolled back
	 */
	public void onRemove(Entity entity, boolean success);
}
