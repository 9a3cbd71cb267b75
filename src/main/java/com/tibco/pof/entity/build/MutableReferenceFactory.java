package com.tibco.pof.entity.build;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.ReferenceFactory;

import java.util.Map;

/**
 * Write-side extension of ReferenceFactory. Changes to references take effect when the owning
 * mutable domain is applied. The boolean results report whether this factory's state changed, so
 * adding a duplicate or removing an absent reference can return false.
 */
public interface MutableReferenceFactory extends ReferenceFactory
{
    /**
     * Sets the only reference.
     *
     * @param pReference the reference entity
     */
    public void setReference (Entity pReference);

    /**
     * Removes a reference to the passed broken reference entity URI. Used when repairing a broken
     * reference.
     *
     * @param pRelativeURI the reference to remove.
     */
    public void removeBrokenReferenceURI (String pRelativeURI);

    /**
     * Adds a reference to this leaf entity's list of references.
     *
     * @param pReference the reference entity
     * @return true if the operation changed the state of this reference factory
     */
    public boolean addReference (Entity pReference);

    /**
     * Removes a reference to this leaf entity's list of references.
     *
     * @param pReference the reference entity
     * @return true if the operation changed the state of this reference factory
     */
    public boolean removeReference (Entity pReference);

    /**
     * This method deletes and recreates references from a map.
     * The key of the map is the reference part of the URI, the value is the reference to set. The
     * relative unit URI for the reference is assembled by adding the URI root to the
     * key - e.g. u$ for domain, u@ for machine, u/ for host (app config).
     * The main usage is for repairing broken references.
     *
     * @param pReferenceMap the map of broken relative unit URIs to replacement references
     */
    public void updateReferences (Map pReferenceMap);
}
