/*
 * Implements Role by forwarding every method declared here to the wrapped role held in mRole,
 * which is also handed to the AbstractEntityWrapper base. Setters for inheritance, the membership
 * plug-in and config, addRole with a name, child and parent links and the root flag first check
 * mMutable. mMutable is computed once, in the constructor, from whether the role's domain is a
 * MutableDomain. When it is false, those setters throw IllegalArgumentException instead of
 * forwarding. Reads, authorization checks, user searches, locking, paths and ACL lookups forward
 * with no check, so their results and exceptions are whatever the wrapped role produces.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.external.authplugin.RoleMembership;
import com.tibco.pof.authorization.ACL;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.Group;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.RoleMembershipDescriptor;
import com.tibco.pof.authorization.RolePlugIn;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.LeafEntity;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.entity.TreeEntity;
import com.tibco.pof.entity.TreeEntityPath;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.impl.EntityCollection;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract wrapper class for Role object.
 */
public class AbstractRoleWrapper extends AbstractEntityWrapper implements Role
{
    /**
     * The wrapped role. The base wrapper receives the same object, so state seen through this
     * field and through inherited methods is the same.
     */
    protected Role mRole;
    /**
     * Read by the guarded setters below. The false initializer is always overwritten in the
     * constructor.
     */
    protected boolean mMutable = false;
    
    public AbstractRoleWrapper(final Role role)
    {
        super(role);
        mRole = role;
        // Evaluated once, so the flag reflects the domain at construction time only. A null role
        // throws NullPointerException here at the latest, since getDomain is called on it.
        mMutable = mRole.getDomain() instanceof MutableDomain;
    }
    
	public String getLongName() {
		return mRole.getLongName();
	}

	public boolean getInheritMembersFromChildren() {
		return mRole.getInheritMembersFromChildren();
	}
	
	public void setInheritMembersFromChildren(boolean inheritChildren)
    {
        // For example, if the role's domain is a MutableDomain, the call forwards. Otherwise the
        // wrapped role is left untouched and the caller gets IllegalArgumentException. The other
        // guarded methods follow the same pattern.
        if (mMutable)
        {
            mRole.setInheritMembersFromChildren(inheritChildren);
        }
        else
        {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
    }

	public RolePlugIn getMembersPlugIn() {
		return mRole.getMembersPlugIn();
	}

	public RoleMembershipConfig getMembershipConfig() {
		return mRole.getMembershipConfig();
	}

	public RoleMembership getMembershipRuntime() {
		return mRole.getMembershipRuntime();
	}

	/**
	 * Returns the plug-in instance the wrapped role creates for the given class; the wrapper adds
	 * nothing to it.
	 */
	public RolePlugIn setMembersPlugIn(Class pluginClass) {
        if (mMutable)
        {
            return mRole.setMembersPlugIn(pluginClass);
        }
        else
        {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
	}

	public RoleMembershipConfig setMembershipConfig(Class configClass) {
        if (mMutable)
        {
            return mRole.setMembershipConfig(configClass);
        }
        else
        {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
	}

	/**
	 * The mutability check runs before the descriptor reaches the wrapped role. On an immutable
	 * domain, IllegalArgumentException is thrown and no ClassNotFoundException can arise.
	 */
	public RoleMembershipConfig setMembershipConfig(RoleMembershipDescriptor rmd)
            throws ClassNotFoundException {
        if (mMutable)
        {
            return mRole.setMembershipConfig(rmd);
        }
        else
        {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
	}

	/**
	 * Guarded like the setters, so creating a named sub-role requires a mutable domain.
	 */
	public Role addRole(final Class c, final String name) {
        if (mMutable)
        {
            return mRole.addRole(c, name);
        }
        else
        {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
	}

	public Role addRole(final Class c) {
		return mRole.addRole(c);
	}

	public boolean isSynchronized() {
		return mRole.isSynchronized();
	}

	public boolean isSynchronizedWithGroup() {
		return mRole.isSynchronizedWithGroup();
	}

	public Group getSynchronizedGroup() {
		return mRole.getSynchronizedGroup();
	}

	public String getSynchronizedGroupID() {
		return mRole.getSynchronizedGroupID();
	}

	public String getSynchronizedGroupGuid()
    {
        return mRole.getSynchronizedGroupGuid();
    }

	/**
	 * Any EntityInvalidSyntaxException raised by the wrapped role propagates unchanged.
	 */
	public void setSynchronizedGroup(final Group group)
            throws EntityInvalidSyntaxException {
		mRole.setSynchronizedGroup(group);
	}

	public void setSynchronizedGroupID(final String id)
            throws EntityInvalidSyntaxException {
        mRole.setSynchronizedGroupID(id);
    }

    public void setSynchronizedGroupID(String id, String guid) throws EntityInvalidSyntaxException
    {
        mRole.setSynchronizedGroupID(id, guid);
    }

	public Role getRoleByName(String name)
    				throws EntityNotFoundException
    {
		return mRole.getRoleByName(name);
	}
    
    public boolean isValidChildOfRole(Role role)
    {
        return mRole.isValidChildOfRole(role);
    }
    
    public boolean isValidChildOfRole4NewRole(Role role)
    {
        return mRole.isValidChildOfRole4NewRole(role);
    }
    
    public boolean isValidMemberOfRole(Role role)
    {
        return mRole.isValidMemberOfRole(role);
    }

    /**
     * The authorization decision is made entirely by the wrapped role; ServerNotAvailableException
     * passes straight through.
     */
    public boolean isAuthorized( final AuthenticationContext context )
    			throws ServerNotAvailableException
    {
    	return mRole.isAuthorized(context);
    }
    
    public boolean isAuthorized( final AuthenticationContext context, final Authorizable authorizable )
            throws ServerNotAvailableException
    {
    	return mRole.isAuthorized(context, authorizable);
    }
    
	/**
	 * Results are delivered by filling the caller's map rather than by a return value. The map
	 * reference is passed to the wrapped role as is, so entries appear in the caller's object.
	 */
	public void getAuthorizedUsers(final Map list, final RolePlugIn roleplugin)
			throws ServerNotAvailableException {
		mRole.getAuthorizedUsers(list, roleplugin);
	}
    
	public void getAuthorizedUsers(final Map list)
			throws ServerNotAvailableException {
		mRole.getAuthorizedUsers(list);
	}
    
	/**
	 * The returned count, the maxNumber limit and any SearchLimitException all come from the
	 * wrapped role; the wrapper does not inspect them.
	 */
	public int searchAuthorizedUsers(final Map list, final RolePlugIn roleplugin,
			final String searchString, final int maxNumber)
			throws ServerNotAvailableException, SearchLimitException {
		return mRole.searchAuthorizedUsers(list, roleplugin, searchString,
				maxNumber);
	}
    
	public int searchAuthorizedUsers(final Map list, final String searchString,
			final int maxNumber)
			throws ServerNotAvailableException, SearchLimitException {
		return mRole.searchAuthorizedUsers(list, searchString, maxNumber);
	}

	public boolean getIsRoot() {
		return mRole.getIsRoot();
	}

	public List getParents() {
		return mRole.getParents();
	}
    
	public List getChildren() {
		return mRole.getChildren();
	}

	/**
	 * Changing child links requires a mutable domain, just like the setters.
	 */
	public void addChild(final LeafEntity entity) {
        if (mMutable)
        {
            mRole.addChild(entity);
        }
        else
        {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
	}

	/**
	 * The bidirectional flag is forwarded unchanged, so how the reverse link is handled is decided
	 * by the wrapped role.
	 */
	public void addChild(final LeafEntity entity, final boolean bidirectional) {
        if (mMutable)
        {
            mRole.addChild(entity, bidirectional);
        }
        else
        {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
	}
    
	public void removeChild(final LeafEntity entity) {
        if (mMutable)
        {
            mRole.removeChild(entity);
        }
        else
        {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
	}

	public void removeChild(final LeafEntity entity, final boolean bidirectional) {
        if (mMutable)
        {
            mRole.removeChild(entity, bidirectional);
        }
        else
        {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
	}
    
	/**
	 * Parent links are guarded the same way as child links.
	 */
	public void addParent(final TreeEntity parent) {
        if (mMutable)
        {
            mRole.addParent(parent);
        }
        else
        {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
	}

	public void addParent(final TreeEntity parent, final boolean bidirectional) {
        if (mMutable)
        {
            mRole.addParent(parent, bidirectional);
        }
        else
        {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
	}

	public void removeParent(final TreeEntity parent) {
        if (mMutable)
        {
            mRole.removeParent(parent);
        }
        else
        {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
	}

	public void removeParent(final TreeEntity parent, final boolean bidirectional) {
        if (mMutable)
        {
            mRole.removeParent(parent, bidirectional);
        }
        else
        {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
	}

	/**
	 * Marking or unmarking a root requires a mutable domain.
	 */
	public void setIsRoot(boolean isRoot) {
        if (mMutable)
        {
            mRole.setIsRoot(isRoot);
        }
        else
        {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
	}

	public boolean isChild(final TreeEntity entity,
			final boolean immediateParentOnly) {
		return mRole.isChild(entity, immediateParentOnly);
	}
    
	public String getAbbreviatedPath() {
		return mRole.getAbbreviatedPath();
	}
    
	public String getFullPath() {
		return mRole.getFullPath();
	}
    
	public Class getTreeClass() {
		return mRole.getTreeClass();
	}

	public EntityCollection getTreeCollection() {
		return mRole.getTreeCollection();
	}

	/**
	 * Lock state lives in the wrapped role, so this wrapper and any other reference to the same
	 * role report the same lock.
	 */
	public boolean isLocked() {
		return mRole.isLocked();
	}
    
    public boolean isLockedByAnyone()
    {
        return mRole.isLockedByAnyone();
    }
    
    /**
     * EntityStoreException from the wrapped role propagates unchanged.
     */
    public void breakLock() 
    	throws EntityStoreException
    {
        mRole.breakLock();
    }
    
    public void ableToLock()
    throws EntityLockedException
    {
        mRole.ableToLock();
    }

    public boolean needToLock() 
    	throws EntityLockedException
    {
    	return mRole.needToLock();
    }

	public String getAuthorizableURI() {
		return mRole.getAuthorizableURI();
	}

	public List getOperations() {
		return mRole.getOperations();
	}

	public List getAuthorizableParents() {
		return mRole.getAuthorizableParents();
	}

	public List getAuthorizableChildren() {
		return mRole.getAuthorizableChildren();
	}

	/**
	 * This method has no mutability check. An IllegalArgumentException here can only come from the
	 * wrapped role's own lookup of the operation.
	 */
	public ACL getACLByOperation(final String operation)
            throws IllegalArgumentException {
		return mRole.getACLByOperation(operation);
	}

	public ACL getStoredACLByOperation(String operation)
		throws IllegalArgumentException {
		return mRole.getStoredACLByOperation(operation);
	}

	public List getChainedOperations(final String operation) {
		return mRole.getChainedOperations(operation);
	}

	public String getDisplayName(final TreeEntity parent) {
		return mRole.getDisplayName(parent);
	}
    
	public boolean allowDuplicates() {
		return mRole.allowDuplicates();
	}

	public TreeEntityPath getPrimaryPath() {
		return mRole.getPrimaryPath();
	}

	public List getAllPaths() {
		return mRole.getAllPaths();
	}
	
	/**
	 * The locale is passed through as is; formatting is done by the wrapped role.
	 */
	public String toString(final Locale locale){
		return mRole.toString(locale);
	}

	public String getTranslatedOperationName(final String operationName,
			final Locale locale) {
		return mRole.getTranslatedOperationName(operationName, locale);
	}
 }
