package com.tibco.pof.entity.build;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.Revision;

import java.io.IOException;
import java.io.InputStream;

/**
 * A revision whose recorded entity, user, description and stored stream can be changed before the
 * domain is applied. revert returns the parent entity in mutable form, restored to this revision's
 * state.
 */
public interface MutableRevision extends Revision, MutableEntity
{

    /**
     * Sets the entity that this revision represents.
     *
     * @param pEntity the entity the revision represents
     */
    public void setEntity (Entity pEntity);

    /**
     * Sets the user name of the user who created this revision
     *
     * @param pUserName the user name
     */
    public void setUserName (String pUserName);

    /**
     * Sets the description of the revision.
     *
     * @param pDescription the description
     */
    @Override
    public void setDescription (String pDescription);

    /**
     * Revert the parent entity of this revision to the state of this revision in the domain of the
     * revision entity that was committed.
     */
    public MutableEntity revert ()
        throws EntityLockedException, IOException;

    /**
     * Set the input stream.
     *
     * @param pInputStream the input stream
     * @throws IOException if there is an I/O problem
     */
    public void setInputStream (InputStream pInputStream) throws IOException;
}
