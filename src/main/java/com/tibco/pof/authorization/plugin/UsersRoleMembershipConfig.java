/*
 * Keeps a role's member list as lower-cased user names, persisted through mUserNames and queried
 * through a HashList built from it. Adding or removing a user first requires a mutable entity and
 * then marks the entity for storage. Once getValidUserNames has created its UserNameCollection,
 * later adds and removes go through that collection instead of the HashList. Before that, added
 * names are also queued in mNewUserNamesHashList, which is handed to the collection when it is
 * created and then cleared. readEntity and writeEntity serialize only mUserNames here and rebuild
 * the HashList after loading.
 */
package com.tibco.pof.authorization.plugin;

import com.tibco.pof.authorization.User;
import com.tibco.pof.authorization.UserNameTracker;
import com.tibco.pof.authorization.impl.AbstractRoleMembershipConfig;
import com.tibco.pof.authorization.impl.UserIDCollection;
import com.tibco.pof.authorization.impl.UserNameCollection;
import com.tibco.pof.entity.ReflectionSerializable;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;
import com.tibco.pof.util.HashList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Users only role membership plugin allows the roles' membership to be a list of user.
 */
public class UsersRoleMembershipConfig
extends AbstractRoleMembershipConfig
implements	ReflectionSerializable, UserNameTracker {

    /**
     * This is the persisted list; "mUserNames" is its key in readEntity and writeEntity.
     */
    protected ArrayList mUserNames = new ArrayList();
    /**
     * The field is transient, so it is not written out; readEntity rebuilds it from mUserNames.
     */
    protected transient HashList mUserNamesHashList = new HashList(mUserNames);
    /**
     * Holds names added before the valid-name collection exists; it is passed to that collection
     * when the collection is created.
     */
    protected transient HashList mNewUserNamesHashList = new HashList();

    public Collection getUserIDs() {
        return new UserIDCollection(mUserNamesHashList, getLogger());
    }
    /* (non-Javadoc)
     * @see com.tibco.pof.authorization.UserConstraints#addUser(com.tibco.pof.authorization.User)
     */
    public boolean addUser(User user) {
        return addUser(user.getName());
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.authorization.UserConstraints#removeUser(com.tibco.pof.authorization.User)
     */
    public boolean removeUser(User user) {
        return removeUser(user.getName());
    }

	/* (non-Javadoc)
	 * @see com.tibco.pof.authorization.UserConstraints#addUser(java.lang.String)
	 */
	public boolean addUser(String userName) {
		// Null names are rejected, not stored.
		if (userName == null) {
			throw new IllegalArgumentException("Username must be specified.");
		}
        String normalizedUserName = userName.toLowerCase();
        // Unlike removeUser, this mutability check applies only when the entity belongs to a
        // domain.
        if (null != getDomain() &&
            !isMutable()) {
            throw new IllegalArgumentException("Cannot update cached entity " + toStringInstance() + ". Please call getMutableClone before updating an entity.");
        }
        // A duplicate, compared after lower-casing, returns false without marking the entity for
        // storage.
        if ( mUserNamesHashList.contains(normalizedUserName) ) {
			return false;
		} else {
			markForStorage();
			// Before the collection exists, the name is recorded as new as well as added to the
			// list.
			if ( validUserNameCollection == null ) {
				mNewUserNamesHashList.add(normalizedUserName);
				return mUserNamesHashList.add(normalizedUserName);
			} else {
				return validUserNameCollection.add(normalizedUserName);
			}
		}
	}

    /* (non-Javadoc)
     * @see com.tibco.pof.authorization.UserConstraints#removeUser(java.lang.String)
     */
    public boolean removeUser(String userName) {
		if (userName == null) {
			throw new IllegalArgumentException("Username must be specified.");
		}
        String normalizedUserName = userName.toLowerCase();
        if ( !isMutable()) {
            throw new IllegalArgumentException("Cannot update cached entity " + toStringInstance() + ". Please call getMutableClone before updating an entity.");
        }
	    // A name not in the list returns false and leaves the entity unmarked.
	    if ( !mUserNamesHashList.contains(normalizedUserName) ) {
			return false;
		} else {
			markForStorage();
			if ( validUserNameCollection == null ) {
				return mUserNamesHashList.remove(normalizedUserName);
			} else {
				return validUserNameCollection.remove(normalizedUserName);
			}
		}
	}

    /* (non-Javadoc)
     * @see com.tibco.pof.authorization.UserConstraints#containsUser(java.lang.String)
     */
    public boolean containsUser(String userName) {
		if (userName == null) {
			throw new IllegalArgumentException("Username must be specified.");
		}
		String normalizedUserName = userName.toLowerCase();
	    return mUserNamesHashList.contains(normalizedUserName);
	}

	/**
	 * Created lazily by getValidUserNames and reset to null by replaceUserName, so the next call
	 * rebuilds it.
	 */
	private transient UserNameCollection validUserNameCollection = null;
	public List getValidUserNames() {
		if ( validUserNameCollection == null ) {
			validUserNameCollection =
					new UserNameCollection(this, mUserNamesHashList, mNewUserNamesHashList, getLogger());
			// Cleared once it has been handed to the new collection, so later adds through the
			// collection are not queued here.
			mNewUserNamesHashList.clear();
		}
	    return validUserNameCollection;
	}

    /* (non-Javadoc)
     * @see com.tibco.pof.authorization.UserConstraints#getUserNames()
     */
    public List getUserNames() {
        return mUserNamesHashList;
	}

    /**
     * Renames a member at its current position. It returns false, and changes nothing, when the
     * old name is absent.
     */
    public boolean replaceUserName(String oldName, String newName) {
        boolean replaced = false;
        // Both names are lower-cased, as in the other accessors.
        int index = mUserNamesHashList.indexOf(oldName.toLowerCase());
        if ( index != -1 ) {
            mUserNamesHashList.set(index, newName.toLowerCase());
            markForStorage();
            // Dropping the cached collection makes the next getValidUserNames build a fresh one
            // over the updated list.
            validUserNameCollection = null;
            replaced = true;
        }
        return replaced;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getName());
        sb.append(" users=");
        sb.append(mUserNamesHashList.toString());
        return sb.toString();
    }
    
    /* (non-Javadoc)
     * @see com.tibco.pof.entity.ReflectionSerializable#readEntity(com.tibco.pof.entitystore.EntityInputStream)
     */
    public void readEntity(EntityInputStream entityInputStream)
    throws IOException {

        super.readEntity(entityInputStream);
        
        mUserNames = (ArrayList) entityInputStream.readList("mUserNames", this.mUserNames, ArrayList.class);
        // A null result is replaced by an empty list, so the HashList built below always has a
        // list to wrap.
        if ( mUserNames == null ) {
            mUserNames = new ArrayList();
        }
        mUserNamesHashList = new HashList(mUserNames);
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.entity.ReflectionSerializable#writeEntity(com.tibco.pof.entitystore.EntityOutputStream)
     */
    public void writeEntity(EntityOutputStream entityOutputStream)
    throws IOException {

    	super.writeEntity(entityOutputStream);
    	
        entityOutputStream.writeList("mUserNames", mUserNames);
    }
}
