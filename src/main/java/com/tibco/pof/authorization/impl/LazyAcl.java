/*
 * Stands in for the access control list of one operation on one authorizable, and creates the real
 * list only when something has to be written. Until then, reads give defaults: inherit is true,
 * the role and user lists are empty, and authorization and user searches fall back to the domain's
 * super role. Any mutator, and most entity queries, call ensureAcl, which adds an
 * AccessControlListImpl child to the factory under the URI built from the authorizable and the
 * operation. After that, every call is delegated to that list.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.User;
import com.tibco.pof.entity.ChildFactory;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.entity.build.MutableChildFactory;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.impl.AbstractMutableChildFactory;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LazyAcl implements AccessControlList {

    // The underlying Acl is created lazily, on the first access that needs it.

    AccessControlList m_acl = null;
    String m_operation;
    Authorizable m_authorizable;
    ChildFactory m_factory;

    public LazyAcl(ChildFactory factory, Authorizable authorizable, String operation) {
        m_factory = factory;
        m_authorizable = authorizable;
        m_operation = operation;
    }

    /**
     * Does nothing once the list exists; otherwise it needs both a mutable factory and a mutable
     * domain, and throws UnsupportedOperationException if either is missing.
     */
    private void ensureAcl()
    {
        if (m_acl != null) {
            return;
        }
        if (!(m_factory instanceof MutableChildFactory)) {
            throw new UnsupportedOperationException();
		}
		if (!(getDomain() instanceof MutableDomain)) {
			throw new UnsupportedOperationException();
        }
        // Uses the same name that getName returns before creation, so the entity's name stays the
        // same once the list is created.
        String name = AuthorizationDomain.getURI(m_authorizable.getAuthorizableURI(), m_operation);

        // For factories based on AbstractMutableChildFactory, the factory's entity lock is broken
        // before the child is added.
        if (m_factory instanceof AbstractMutableChildFactory) {
            // break the factory's entity lock before adding the new acl
            ((AbstractMutableChildFactory) m_factory).breakEntityLock();
        }

        // create new acl
        m_acl = (AccessControlList) ((MutableChildFactory)m_factory).addChild(AccessControlListImpl.class, name);
        return;
    }

    public String getOperation() {
        return m_operation;
    }

    /**
     * Reading inherit never creates the list; until a list exists, the answer is true.
     */
    public boolean getInherit() {
        if (m_acl != null)
            return m_acl.getInherit();

        // default value is true.
        return true;
    }

    public void setInherit(boolean value) {
        ensureAcl();
        m_acl.setInherit(value);
    }

    public List getRoles() {
        // Reads such as this one return an empty result and leave the list uncreated, while each
        // mutator below calls ensureAcl first.
        if (m_acl != null)
            return m_acl.getRoles();

        return Collections.EMPTY_LIST;
    }

    public boolean addRole(Role role) {
        ensureAcl();
        return m_acl.addRole(role);
    }

    public boolean removeRole(Role role) {
        ensureAcl();
        return m_acl.removeRole(role);
    }

    

    

    public boolean addUser(User user) {
        ensureAcl();
        return m_acl.addUser(user);
    }

    public boolean removeUser(User user) {
        ensureAcl();
        return m_acl.removeUser(user);
    }

    public boolean replaceUserName(String existingName, String newName) {
        ensureAcl();
        return m_acl.replaceUserName(existingName, newName);
    }

    

    public boolean addUser(String name) {
        ensureAcl();
        return m_acl.addUser(name);
    }

    public boolean removeUser(String name) {
        ensureAcl();
        return m_acl.removeUser(name);
    }

    public List getValidUserNames() {
        if (m_acl != null)
            return m_acl.getValidUserNames();
        return Collections.EMPTY_LIST;
    }

    public List getUserNames() {
        if (m_acl != null)
            return m_acl.getUserNames();
        return Collections.EMPTY_LIST;
    }

    public boolean containsUser(String name) {
        if (m_acl != null)
            return m_acl.containsUser(name);
        return false;
    }

    public boolean isAuthorized(AuthenticationContext authenticationContext)
        throws ServerNotAvailableException {
        // A null authorizable is passed on both paths, the real list and the super-role fallback.
        return isAuthorized(authenticationContext,null);
    }

    public boolean isAuthorized(AuthenticationContext authenticationContext, Authorizable authorizable)
            throws ServerNotAvailableException {

        // Once created, the real list decides alone, so the super-role fallback below no longer
        // applies.
        if (m_acl != null)
            return m_acl.isAuthorized(authenticationContext, authorizable);

        // Not yet converted to an ACL
        // so refer to the super role.
        // If not authenticated we will not allow access.
        if (!authenticationContext.isAuthenticated())
        {
            return false;
        }
        if (AuthorizationDomain.instance().getSuperRole().isAuthorized(authenticationContext,authorizable)) {
            return true;
        }
        return false;
    }

    public void getAuthorizedUsers(Map usersToFill) throws ServerNotAvailableException {
        // A null filter and a limit of 0 are passed on; how they are read is up to the real list
        // or the super role.
        searchAuthorizedUsers(usersToFill, null, 0);
    }

    public int searchAuthorizedUsers(Map usersToFill, String filter, int limit)
            throws ServerNotAvailableException, SearchLimitException {
        if (m_acl != null)
            return m_acl.searchAuthorizedUsers(usersToFill,filter,limit);

        // Before creation, the authorized users are the super role's users.
        return AuthorizationDomain.instance().getSuperRole().searchAuthorizedUsers(usersToFill,filter,limit);
    }

    public Collection getUserIDs() {
        if (m_acl != null)
            return m_acl.getUserIDs();
        return Collections.EMPTY_LIST;
    }

    public String getDescription() {
        if (m_acl != null)
            return m_acl.getDescription();
        return null;
    }

    public void setDescription(String description) {
        ensureAcl();
        m_acl.setDescription(description);
    }

    public void setName(String name) {
        ensureAcl();
        m_acl.setName(name);
    }

    public MutableDomain getMutableDomain() {
        ensureAcl();
        return m_acl.getMutableDomain();
    }

    public void markForDeletion() throws EntityLockedException {
        ensureAcl();
        m_acl.markForDeletion();
    }

    public void markForStorage() throws EntityLockedException {
        ensureAcl();
        m_acl.markForStorage();
    }

    public String getName() {
        if (m_acl != null)
            return m_acl.getName();
        // Built on every call and never stored, so this read does not create the list.
        return AuthorizationDomain.getURI(m_authorizable.getAuthorizableURI(), m_operation);
    }

    public String getID() {
        // Identity, state and lock queries all create the list as a side effect, even though they
        // only read.
        ensureAcl();
        return m_acl.getID();
    }

    public Class getEntityType() {
        return AccessControlList.class;
    }

    /**
     * Always null, whether or not the list exists.
     */
    public Entity getEntityStoreParent() {
        return null;
    }

    public boolean isMutable() {
        ensureAcl();
        return m_acl.isMutable();
    }

    public boolean isNew() {
        ensureAcl();
        return m_acl.isNew();
    }

    public boolean isDirty() {
        ensureAcl();
        return m_acl.isDirty();
    }

    /**
     * The factory is either the domain itself or an Entity that belongs to one; any other factory
     * makes the cast throw ClassCastException.
     */
    public EntityDomain getDomain() {
        EntityDomain domain;
        if (m_factory instanceof EntityDomain) {
            domain = (EntityDomain) m_factory;
		}
		else {
			domain = ((com.tibco.pof.entity.Entity) m_factory).getDomain();
        }
        return domain;
    }

    public String getURI() {
        ensureAcl();
        return m_acl.getURI();
    }

    public long getLastModified() {
        ensureAcl();
        return m_acl.getLastModified();
    }

    public Entity getCachedEntity() {
        ensureAcl();
        return m_acl.getCachedEntity();
    }

    public boolean diff(Entity entity) {
        ensureAcl();
        return m_acl.diff(entity);
    }

    /**
     * Breaking the lock is a no-op and does not create the list.
     */
    public void breakLock() throws EntityStoreException {
        // request is ignored
    }

    public void ableToLock() throws EntityLockedException {
        ensureAcl();
        m_acl.ableToLock();
    }

    public boolean isLocked() {
        ensureAcl();
        return m_acl.isLocked();
    }

    public boolean isLockedByAnyone() {
        ensureAcl();
        return m_acl.isLockedByAnyone();
    }

    public boolean needToLock() throws EntityLockedException {
        ensureAcl();
        return m_acl.needToLock();
    }

    public void markForDeletionIgnoringLocks() throws ServerNotAvailableException {
        ensureAcl();
        m_acl.markForDeletionIgnoringLocks();
    }

    public MutableEntity markForStorageIgnoringLocks() throws ServerNotAvailableException,EntityNotFoundException {
    	ensureAcl();
        MutableEntity ret = m_acl.markForStorageIgnoringLocks();
        return ret;
    }
    
    public String toString() {
        // Even toString creates the list, so calling it on a non-mutable factory throws
        // UnsupportedOperationException.
        ensureAcl();
        return m_acl.toString();
    }
}
