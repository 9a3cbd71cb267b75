package com.tibco.pof.entity;

/**
 * Transactional listener that is called before an entity is stored or removed,
 * and may prevent the operation by throwing an exception.
 *
 */
public interface EntityTransactionListener extends Entity
{
	/**
	 * Method will be called when an entity is stored ONLY ONCE per entity
         * (not once per distinct EntityDomain store request)
	 *
	 * @param mutableEntity just about to be stored
         * @throws EntityLockedException thrown if a listener implementation wishes to prevent a store.
         * @throws EntityInvalidSyntaxException thrown if a listener implementation wishes to prevent a store.
         */
	public void onStore(Entity mutableEntity) 
        throws EntityInvalidSyntaxException, EntityLockedException;

	/**
	 * Method will be called when an entity is removed ONLY ONCE per entity
         * (not once per distinct EntityDomain store request)
	 *
	 * @param mutableEntity just about to be removed
         * @throws EntityLockedException thrown if a listener implementation wishes to prevent a remove.
         * @throws EntityInvalidSyntaxException thrown if a listener implementation wishes to prevent a remove.
	 */
	public void onRemove(Entity mutableEntity) 
        throws EntityInvalidSyntaxException, EntityLockedException;
}
