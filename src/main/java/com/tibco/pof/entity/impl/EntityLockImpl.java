/*
 * Implements a lock record entity that stores who holds a lock (user name and session ID), when it
 * was taken (a long time value), where it was taken from, and a description of the locked entity
 * used for display. Renaming goes through setName: for an entity keyed by name, it asks the
 * internal mutable domain to move the stored URI. It also rejects the reserved name.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.entity.AbstractChildEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLock;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.util.Strings;

public final class
	EntityLockImpl
	extends AbstractChildEntity
	implements EntityLock
{
	protected String			mUserName					= null;

    protected String			mLockedEntityDescription	= null;

	protected String			mSessionID					= null;

	protected long				mLockTime					= 0;

	protected String            mLockedFrom                 = null;

    public void
	setName(String name)
	{
        // A null name passes this check and is simply stored by the else branch below.
        if ((name != null) && name.equals("__Reserved")) {
            throw new IllegalArgumentException("Name __Reserved" +
                    " cannot be used for entity " +
                    Strings.shortClassName(this.getClass()));
        }


        // Only an entity that is keyed by name and already has a name needs its stored URI moved;
        // first-time naming, and entities not keyed by name, only update the field.
        if (mName != null && this instanceof KeyByName) {
            // An already stored entity whose store parent is another entity rather than a domain
            // is refused, because the parent would keep referencing the old URI.
            if (!isNew() && (getEntityStoreParent() != null && !(getEntityStoreParent() instanceof EntityDomain))) {
                throw new IllegalArgumentException(
                        "Cannot change the name of entity " + this.toStringInstance() +
                     " that is keyed by name because it is a child entity that can no longer " +
                     "be referenced by the parent. You should not make this entity keyed by name.");
            }

            // getURI is read before and after the assignment, so the domain receives both the old
            // and the new URI; the cast throws ClassCastException if the domain does not implement
            // InternalMutableDomain.
            String oldURI = getURI();
            mName = name;
            ((InternalMutableDomain)getMutableDomain()).renameEntity(oldURI, getURI());
        }
        else {
            mName = name;
        }
        
    }

    public final Class
	getEntityType()
	{
		return EntityLock.class;
	}

	public String
	getUserName()
	{
		return this.mUserName;
	}

	public void
	setUserName(String userName)
	{
		mUserName = userName;
	}

	public String
	getSessionID()
	{
		return this.mSessionID;
	}

	public void
	setSessionID(String sessionID)
	{
		mSessionID = sessionID;
	}

	public long
	getLockTime()
	{
		return this.mLockTime;
	}

	public void
	setLockTime(long lockTime)
	{
		mLockTime = lockTime;
	}

    public void
	setLockedEntityDescription(
        String lockedEntityDescription
        )
	{
        mLockedEntityDescription = lockedEntityDescription;
    }

	public String 
	getLockedFrom()
	{
		return mLockedFrom;
	}

	public void
	setLockedFrom( String from )
	{
		// The value is cut to half the domain's maximum string length: with a maximum of 200, a
		// 150-character value keeps its first 100 characters, and a maximum of zero or less
		// applies no limit.
		int maxLen = getMutableDomain().getMaxStringLength();
		if (maxLen > 0) {
			if (from.length() > maxLen/2)
				from = from.substring(0,maxLen/2);
		}

		mLockedFrom = from;
	}

    public String
	toString()
	{
        // Falls back to the entity name when no description has been set.
        return mLockedEntityDescription != null ? mLockedEntityDescription : getName();
    }

    public String
	toStringInstance()
	{
        // Used in setName's error message; it quotes the description text exactly as stored.
        return "\"Lock for " + mLockedEntityDescription + "\"";
    }

	/**
	 * Removing a lock needs no extra work here; the declared exceptions are never thrown by this
	 * body.
	 */
	public final void
	onRemove(
        Entity parent
        )
		throws EntityInvalidSyntaxException,
				EntityLockedException
	{
	}
}
