package com.tibco.pof.entity.build;

import com.tibco.pof.entity.ChildFactory;
import com.tibco.pof.entity.Entity;

/**
 * Write-side extension of ChildFactory. Each add or remove changes only this in-memory state;
 * nothing reaches the backing store until the owning mutable domain is applied or committed. Every
 * mutable child factory, domain or revision container shares these methods.
 */
public interface MutableChildFactory extends ChildFactory
{
    /**
     * Creates and adds a new entity of the passed type to the list of entity children.  For some
     * types of entities, you may want to use a "create" method instead.
     *
     * @param pEntityType the entity type of the new entity
     * @param pName the entity name
     * @return a reference to an entity
     */
    public MutableEntity addChild (Class pEntityType, String pName);

    /**
     * Removes the reference to the passed broken child entity URI. Used when repairing a broken
     * reference.
     *
     * @param pRelativeURI the reference to remove.
     */
    public void removeBrokenChildURI (String pRelativeURI);

    /**
     * Add a child.
     *
     * @param pChild the child
     * @return true if the operation changed this
     */
    public boolean addChild (Entity pChild);

    /**
     * Remove a child from this entity, when persisting the entity the relationship will be
     * removed.
     *
     * @param pChild the child
     * @return return if the state of this changed in any way
     */
    public boolean removeChild (Entity pChild);

    /**
     * Moves the given entity to this domain from another domain along with all entities
     * within the given child as well as any references to entities.
     * <p/>
     * Note: The entity will be marked for deletion in its current domain and marked for
     * storage in the target domain making this additive only to the current domain.
     *
     * @param pChild the child entity to be moved.
     */
    public void moveChild (Entity pChild);

    /**
     * Copies the passed entity into this mutable domain.  The copied entity, if the entity is a composite, may reuse the ID
     * of the original entity. The resulting entity will not share a name with the original entity.
     *
     * @param pEntity the source entity to copy
     * @return a copy of the source entity
     */
    public MutableEntity copy (Entity pEntity);
}
