package com.tibco.pof.entity.build;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.RevisionContainer;

/**
 * Revision container whose revisions can be looked up by ID and added in mutable form, with each
 * new revision holding the entity it records.
 */
public interface MutableRevisionContainer extends MutableEntity, MutableChildFactory, RevisionContainer
{
    /**
     * Gets the mutable form of the revision identified by the passed ID..
     *
     * @param pID the ID of the revision to lookup.
     * @return the mutable form of the revision identified by the passed ID.
     */
    public MutableRevision getMutableRevisionByID (String pID);

    /**
     * Adds a revision to this entities list of revisions
     *
     * @param pType the type of revision to add
     * @param pEntity the entity in the revision
     * @param pID the ID of the revision
     * @return the added revision.
     */
    public MutableRevision addRevision (Class pType, Entity pEntity, String pID);
}
