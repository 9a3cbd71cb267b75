/*
 * Models a role in the authorization domain. Roles sit in a graph of parent and child roles, and
 * each role owns a membership config child entity that decides who belongs; a role can also
 * inherit members from its children, its parents or both. Membership checks and user searches ask
 * the membership config first, then the children, then the parents, and a per-thread set of role
 * IDs stops any walk that comes back to a role already in progress. Structural edits go through
 * addChild, removeChild, addParent and removeParent, which apply rules for the root role and for
 * group-synchronized roles. onStore validates the role before it is persisted, checking both the
 * pending (cached) children and member roles and those of the stored copy read from the read-only
 * entity domain. Synchronizing with a group replaces the membership config with a group config,
 * and the group ID then takes the place of the name in getLongName and getDisplayName.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.external.authplugin.RoleMembership;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.Group;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.RoleMembershipDescriptor;
import com.tibco.pof.authorization.RolePlugIn;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.ldap.LdapGroup;
import com.tibco.pof.authorization.plugin.GroupRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.GuestRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.RootPlugIn;
import com.tibco.pof.authorization.plugin.RootRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.StandardRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.UsersGroupsRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.UsersRoleMembershipConfig;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityException;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityRuntimeException;
import com.tibco.pof.entity.LeafEntity;
import com.tibco.pof.entity.MonitorProvider;
import com.tibco.pof.entity.ReflectionSerializable;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.entity.TreeEntity;
import com.tibco.pof.entity.TreeEntityPath;
import com.tibco.pof.entity.impl.AbstractTreeEntity;
import com.tibco.pof.entity.impl.EntityCollection;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.instrument.InstrumentContextFactory;
import com.tibco.pof.instrument.TimeTracker;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.ReaderWriterMonitor;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoleImpl extends AbstractTreeEntity implements Role, ReflectionSerializable, MonitorProvider
{
    public RoleImpl()
    {
        // A new role gets its default name from the formatted message for key POF-12074; a later
        // setName(null) leaves that default in place.
        mName = EntityException.getFormattedMessage("POF-12074", new Object[0]);
    }

    /** Constant key for unique name for members plugin */
    public static final String MEMBERS_PLUG_IN = RoleMembershipConfig.class.getName() + ":" + "members";

    /**
     * Persisted by writeEntity and restored by readEntity under the field's own name.
     * getInheritMembersFromChildren may clear it for root and group-synchronized roles.
     */
    protected boolean mInheritMembersFromChildren = false;
    /**
     * Persisted alongside the children flag. When set, isAuthorized and searchAuthorizedUsers
     * consult parent roles after the membership config and any children.
     */
    protected boolean mInheritMembersFromParents = false;

    /** IDs of the roles being checked or searched on this thread, further up the same calls. */
    private static final ThreadLocal<Set<String>> sRolesAuthorizing = ThreadLocal.withInitial(HashSet::new);
    /**
     * Each thread has its own set, so walks on other threads never see this thread's marks. Every
     * ID added is removed in a finally block, so a role can be visited again by a later, separate
     * branch of the same walk once its first visit has returned.
     */
    private static final ThreadLocal<Set<String>> sRolesSearching = ThreadLocal.withInitial(HashSet::new);

    public Class getEntityType()
    {
        return Role.class;
    }

    public ReaderWriterMonitor getMonitor()
    {
        // Every role returns the one monitor held by the AuthorizationDomain singleton, so readers
        // and writers of any role coordinate on that single monitor.
        return AuthorizationDomain.instance().getMonitor();
    }

    public boolean getInheritMembersFromChildren()
    {
        // If we are inheriting the members, this could still be a root role or
        // a synchronized role, since they are not in the tree in the normal
        // sense, then we need to fix this condition if this is the case, we do
        // it if we are marked as inheriting however later would be best
        if (!mInheritMembersFromChildren)
        {
            return mInheritMembersFromChildren;
        }

        // The flag is corrected only on a mutable role, and markForStorage comes first so the
        // cleared value is written on the next store. An immutable root or synchronized role with
        // the flag set still reports true here.
        if ((getMembershipConfig() instanceof RootRoleMembershipConfig || isSynchronizedWithGroup())
                && isMutable())
        {
            markForStorage();
            mInheritMembersFromChildren = false;
        }

        return mInheritMembersFromChildren;
    }

    public void setInheritMembersFromChildren(boolean pInheritMembersFromChildren)
    {
        // markForStorage precedes the assignment, as in setInheritMembersFromParents, so the
        // changed flag is included when the role is next stored.
        markForStorage();

        mInheritMembersFromChildren = pInheritMembersFromChildren;
    }

    public boolean getInheritMembersFromParents()
    {
        return mInheritMembersFromParents;
    }

    public void setInheritMembersFromParents(boolean pInheritMembersFromParents)
    {
        markForStorage();

        mInheritMembersFromParents = pInheritMembersFromParents;
    }

    public boolean isAuthorized(AuthenticationContext pContext) throws ServerNotAvailableException
    {
        // Child and parent roles are also checked through this one-argument form during the walk
        // in the two-argument method.
        return isAuthorized(pContext, null);
    }

    public boolean isAuthorized(AuthenticationContext pContext, Authorizable pAuthorizable)
            throws ServerNotAvailableException
    {

        boolean lockObtained = false;
        // A role reached again through its own check (a parent inheriting from its children and a
        // child from its parents) adds nothing that the outer check does not try.
        if (!sRolesAuthorizing.get().add(getID()))
        {
            return false;
        }
        try
        {
            int size;

            // The membership config answers first. A true result returns at once without touching
            // children or parents, and the finally block still removes this role's ID.
            if (getMembersPlugIn().isAuthorized(pContext))
            {
                return true;
            }

            // getInheritMembersFromChildren can clear the flag on a mutable root or synchronized
            // role, so such a role does not walk its children here. Example: role A inherits from
            // its child B, so a context that B's config accepts makes A.isAuthorized return true
            // through B.
            if (getInheritMembersFromChildren())
            {
                List children = getChildren();
                size = children.size();
                for (int i = 0; i < size; i++)
                {
                    Role child = (Role) children.get(i);
                    // Example of the guard: A inherits from its children and its child B inherits
                    // from its parents. A marks itself and asks B; B marks itself, fails its own
                    // config and asks its parent A, which finds its ID in the set and returns
                    // false. B then returns false, and A goes on to its next child.
                    if (child.isAuthorized(pContext))
                    {
                        return true;
                    }
                }
            }

            // Parents are consulted last. Inheriting in both directions leads back to roles that
            // are being checked already; those answer false above.
            if (getInheritMembersFromParents())
            {
                List parents = getParents();
                size = parents.size();
                for (int i = 0; i < size; i++)
                {
                    Role parent = (Role) parents.get(i);
                    if (parent.isAuthorized(pContext))
                    {
                        return true;
                    }
                }

            }

            return false;

        }
        finally
        {
            // The removal runs on every exit, including a true return or an exception from a
            // plugin, so a finished check never leaves the ID marked and makes later checks on
            // this thread answer false for this role.
            sRolesAuthorizing.get().remove(getID());
            if (lockObtained)
                getMonitor().stopReading();
        }
    }

    public void getAuthorizedUsers(Map pAuthorizedUsers) throws ServerNotAvailableException
    {
        // A limit of 0 reaches the protected search unchanged, and there it means no limit at all.
        searchAuthorizedUsers(pAuthorizedUsers, (String) null, 0);
    }

    public void getAuthorizedUsers(Map pAuthorizedUsers, RolePlugIn pMembersPlugIn)
            throws ServerNotAvailableException
    {
        // The given plugin replaces this role's own config only for the first step; children and
        // parents are still searched through their own configs.
        searchAuthorizedUsers(pAuthorizedUsers, pMembersPlugIn, (String) null, 0);
    }

    public int searchAuthorizedUsers(Map pAuthorizedUsers, String pRegExpr, int pMaxNumber)
            throws ServerNotAvailableException, SearchLimitException
    {
        // Uses this role's own membership config for the first step.
        return searchAuthorizedUsers(pAuthorizedUsers, getMembersPlugIn(), pRegExpr, pMaxNumber);
    }

    public int searchAuthorizedUsers(Map pAuthorizedUsers, RolePlugIn pMembersPlugIn,
            String pRegExpr, int pMaxNumber) throws ServerNotAvailableException,
            SearchLimitException
    {
        // Passes no Authorizable and the domain's default authentication context. The context's
        // user name is used only to label instrumentation.
        return searchAuthorizedUsers(pAuthorizedUsers, pMembersPlugIn, pRegExpr, pMaxNumber,
                null, getDomain().getDefaultAuthenticationContext());
    }

    protected int searchAuthorizedUsers(Map pAuthorizedUsers, RolePlugIn pMembersPlugIn,
            String pRegExpr, int pMaxNumber, Authorizable pAuthorizable,
            AuthenticationContext pAuthContext) throws ServerNotAvailableException,
            SearchLimitException
    {
        int size;

        int totalNumber = 0;

        // As in isAuthorized, a role reached again through its own search adds no users.
        if (!sRolesSearching.get().add(getID()))
        {
            return 0;
        }
        TimeTracker trackAllMembers = null;
        try
        {
            // Only instrument if it is turned on
            InstrumentCollection instrument = getDomain()
                    .getInstrumentCollection();
            if (instrument.isInstrumentEnabled("INTERVAL_ROLE_ALL_MEMBERS"))
            {
                // The instrument context is set before the tracker starts, and the tracker is
                // keyed by this role's cached full path. The timed interval covers the plugin call
                // and every child and parent search, and the finally block stops it even when the
                // search throws.
                InstrumentContextFactory.set(pAuthContext.getUserName());

                trackAllMembers = instrument.getTimeInstrument("INTERVAL_ROLE_ALL_MEMBERS").start(
                        this.getCachedFullPath());
            }

            AuthDomain d = AuthorizationDomain.instance();
            int searchLimit = 0;
            // Limit rule: 0 means unlimited (searchLimit stays 0), a negative value takes the
            // domain-wide users search limit, and a positive value is used as given. Example:
            // pMaxNumber -1 with a domain limit of 500 gives searchLimit 500.
            if (pMaxNumber != 0)
            {
                if (pMaxNumber < 0)
                {
                    searchLimit = d.getDomainUsersSearchLimit();
                }
                else
                {
                    searchLimit = pMaxNumber;
                }
            }
            // numLeft is the remaining budget handed to each later search. With no limit it stays
            // 0, which a child role's own search also reads as no limit.
            int numLeft = searchLimit;
            boolean overLimit = false;
            // totalNumber adds up the counts that the searches return. The users themselves are
            // collected in pAuthorizedUsers, one map shared by all the nested searches.
            totalNumber += pMembersPlugIn.searchAuthorizedUsers(pAuthorizedUsers, pRegExpr,
                    numLeft);
            // Example with searchLimit 10: the plugin returns 4, so numLeft becomes 6. A child
            // then returns 6, numLeft becomes 0 and overLimit is set, so every later child or
            // parent is only probed.
            if (searchLimit != 0)
            {
                numLeft = searchLimit - totalNumber;
                if (numLeft <= 0)
                {
                    overLimit = true;
                }
            }

            if (getInheritMembersFromChildren())
            {
                List children = getChildren();
                size = children.size();
                for (int i = 0; i < size; i++)
                {
                    Role child = (Role) children.get(i);
                    if (overLimit)
                    {
                        // Once over the limit, the child is searched into a throwaway map using
                        // the full limit. SearchLimitException is thrown only if that search finds
                        // a user not already collected, so roles that add nothing new still finish
                        // without an error.
                        Map tempAuthorizedUsers = new HashMap();
                        child.searchAuthorizedUsers(tempAuthorizedUsers, pRegExpr, searchLimit);
                        Iterator iter = tempAuthorizedUsers.keySet().iterator();
                        while (iter.hasNext())
                        {
                            Object key = iter.next();
                            if (!pAuthorizedUsers.containsKey(key))
                            {
                                throw new SearchLimitException(getDomain()
                                        .getDefaultAuthenticationContext().getLocale(),
                                        "POF-12100", searchLimit, null);
                            }
                        }
                    }
                    else
                    {
                        // While under the limit, the child adds straight into the shared map and
                        // gets only the remaining budget.
                        totalNumber += child.searchAuthorizedUsers(pAuthorizedUsers, pRegExpr,
                                numLeft);
                    }

                    // The budget is recomputed after each child, so overLimit can switch on
                    // partway through the loop.
                    if (searchLimit != 0)
                    {
                        numLeft = searchLimit - totalNumber;
                        if (numLeft <= 0)
                        {
                            overLimit = true;
                        }
                    }

                }
            }

            // Parents follow the same budget and probe rules as children, continuing from the
            // numLeft and overLimit values that the children left.
            if (getInheritMembersFromParents())
            {
                List parents = getParents();
                size = parents.size();
                for (int i = 0; i < size; i++)
                {
                    Role parent = (Role) parents.get(i);
                    if (overLimit)
                    {
                        Map tempAuthorizedUsers = new HashMap();
                        parent.searchAuthorizedUsers(tempAuthorizedUsers, pRegExpr, searchLimit);
                        Iterator iter = tempAuthorizedUsers.keySet().iterator();
                        while (iter.hasNext())
                        {
                            Object key = iter.next();
                            if (!pAuthorizedUsers.containsKey(key))
                            {
                                throw new SearchLimitException(getDomain()
                                        .getDefaultAuthenticationContext().getLocale(),
                                        "POF-12100", searchLimit, null);
                            }
                        }
                    }
                    else
                    {
                        totalNumber += parent.searchAuthorizedUsers(pAuthorizedUsers, pRegExpr,
                                numLeft);
                    }

                    if (searchLimit != 0)
                    {
                        numLeft = searchLimit - totalNumber;
                        if (numLeft <= 0)
                        {
                            overLimit = true;
                        }
                    }
                }
            }
        }
        finally
        {
            // Runs on every exit, including a SearchLimitException, so the ID is cleared before
            // the tracker is stopped.
            sRolesSearching.get().remove(getID());
            if (trackAllMembers != null)
            {
                trackAllMembers.stop();
            }
        }

        // The sum of what the plugin and the roles searched under the limit reported; probes add
        // nothing to it.
        return totalNumber;
    }

    public RolePlugIn getMembersPlugIn()
    {
        // The members plugin and the membership config are the same object, so the root-role
        // replacement in getMembershipConfig applies to both.
        return getMembershipConfig();
    }

    public RoleMembershipConfig getMembershipConfig()
    {
        RoleMembershipConfig config = getMembershipConfigInternal();
        if (config == null)
        {
            // A role with no config fails here with an unchecked exception.
            // isSynchronizedWithGroup catches it and reports false.
            throw new RuntimeException("Missing memberhip config for role " + getName());
        }
        // Even a read changes a root role: a config of the wrong type is marked for deletion and a
        // RootRoleMembershipConfig is added under MEMBERS_PLUG_IN, so later calls return the root
        // config.
        if (getIsRoot() && !(config instanceof RootRoleMembershipConfig))
        {
            // Role is root but the plug-in is not of root type, so replace it
            // with a root config transparently
            config.markForDeletion();
            config = (RoleMembershipConfig) addChild(RootRoleMembershipConfig.class,
                    MEMBERS_PLUG_IN);
        }
        return config;
    }

    protected RoleMembershipConfig getMembershipConfigInternal()
    {
        // Looks the config up by entity type and returns null when there is none. onStore and the
        // setters use it where absence must be detected without the exception and root replacement
        // of getMembershipConfig.
        return (RoleMembershipConfig) getChild(AbstractRoleMembershipConfig.getEntityTypeClass());
    }

    public RoleMembership getMembershipRuntime()
    {
        // Goes through getMembershipConfig, so a missing config throws and a root role gets its
        // root config first.
        return getMembershipConfig().getRoleMembershipRuntime();
    }

    public RolePlugIn setMembersPlugIn(Class pType)
    {
        RoleMembershipConfig descriptor = setMembershipConfig(pType);
        return (RolePlugIn) descriptor;
    }

    public RoleMembershipConfig setMembershipConfig(Class pType)
    {
        // Every structural setter on a role requires a mutable clone; a shared, read-only role
        // throws instead.
        if (!isMutable())
        {
            throw new RuntimeException(
                    "Must call getMutableClone() before modifying the role: " + this.toString());
        }

        RoleMembershipConfig mpi = getMembershipConfigInternal();

        // The old config is marked for deletion before the new one is added under the same
        // MEMBERS_PLUG_IN key. With no old config, the new one is simply added.
        if (mpi != null)
        {
            mpi.markForDeletion();
        }

        return (RoleMembershipConfig) addChild(pType, MEMBERS_PLUG_IN);
    }

    public RoleMembershipConfig setMembershipConfig(RoleMembershipDescriptor pRoleMembership)
            throws ClassNotFoundException
    {
        // The class is loaded through the domain's class loader before anything changes, so a
        // ClassNotFoundException leaves the current config in place. The descriptor is set on the
        // new config only after the config has been added.
        RoleMembershipConfig config = setMembershipConfig(getDomain().getClassLoader()
                .loadClass(pRoleMembership.getConfigClassName()));
        config.setMembershipDescriptor(pRoleMembership);
        return config;
    }

    public Role addRole(Class pRoleType, String pRoleToAddName)
    {
        if (!isMutable())
        {
            throw new RuntimeException(
                    "Must call getMutableClone() before modifying the role: " + this.toString());
        }

        // The role is created in the mutable domain first and then linked as a child of this role.
        // addRole(Class) passes null as the name.
        Role role = ((MutableAuthDomain) getMutableDomain()).addRole(pRoleType, pRoleToAddName);
        addChild(role);
        return role;
    }

    public Role addRole(Class pRoleType)
    {
        return addRole(pRoleType, null);
    }

    public Role getRoleByName(String pRoleName) throws EntityNotFoundException
    {
        // Searches the children linearly in list order and returns the first one whose getName
        // matches exactly, so with duplicate names only the first is found. The comparison uses
        // the plain name, not the long name.
        List roles = getChildren();
        int size = roles.size();
        for (int i = 0; i < size; i++)
        {
            Role role = (Role) roles.get(i);
            if (role.getName().equals(pRoleName))
            {
                return role;
            }
        }

        // Also thrown when the role has no children at all.
        throw new EntityNotFoundException(getDomain().getDefaultAuthenticationContext().getLocale(),
                getEntityType(), pRoleName, getEntityStoreParent(), false);
    }

    public boolean allowDuplicates()
    {
        return true;
    }

    public synchronized void addChild(LeafEntity pEntity) throws EntityRuntimeException
    {
        addChild(pEntity, true);
    }

    public synchronized void addChild(LeafEntity pEntity, boolean pCheckOnRemove)
            throws EntityRuntimeException
    {
        // With checks on, pEntity is cast to Role. The root role rejects a child that is
        // synchronized with a group that is not a root group (POF-12114); a synchronized child
        // whose getSynchronizedGroup returns null passes.
        if (pCheckOnRemove)
        {
            Role role = (Role) pEntity;
            if (getIsRoot() && role.isSynchronizedWithGroup() && role.getSynchronizedGroup() != null)
            {
                if (!role.getSynchronizedGroup().isRoot())
                {
                    throw new EntityRuntimeException(getDomain().getDefaultAuthenticationContext()
                            .getLocale(), "POF-12114", new String[]
                    { pEntity.getName() });
                }
            }
        }
        // Reached whether or not the checks ran, and pCheckOnRemove is passed on to the
        // superclass.
        super.addChild(pEntity, pCheckOnRemove);
    }

    public synchronized void removeChild(LeafEntity pEntity) throws EntityRuntimeException
    {
        removeChild(pEntity, true);
    }

    public synchronized void removeChild(LeafEntity pEntity, boolean pCheckOnRemove)
            throws EntityRuntimeException
    {
        // The checks run only when pCheckOnRemove is set; onRemove passes false when it detaches
        // this role from its parents.
        if (pCheckOnRemove)
        {
            // A role synchronized with a group cannot have any child removed (POF-12105).
            if (isSynchronizedWithGroup())
            {
                throw new EntityRuntimeException(getDomain().getDefaultAuthenticationContext()
                        .getLocale(), "POF-12105", new String[]
                {
                        pEntity.getName(), getName()
                });
            }
            Role role = (Role) pEntity;
            // The mirror of the addChild rule: the root role keeps a synchronized child whose
            // group is a root group (POF-12115).
            if (getIsRoot() && role.isSynchronizedWithGroup() && role.getSynchronizedGroup() != null)
            {
                if (role.getSynchronizedGroup().isRoot())
                {
                    throw new EntityRuntimeException(getDomain().getDefaultAuthenticationContext()
                            .getLocale(), "POF-12115", new String[]
                    { pEntity.getName() });
                }
            }

            // The root role will not release a child that has only one parent when isChild(this,
            // true) holds, because the removal would leave that child with no parent (POF-12106).
            if (getIsRoot() && pEntity.getParents().size() == 1 && pEntity.isChild(this, true))
            {
                throw new EntityRuntimeException(getDomain().getDefaultAuthenticationContext()
                        .getLocale(), "POF-12106", new String[]
                { pEntity.getName() });
            }
        }
        super.removeChild(pEntity, pCheckOnRemove);
    }

    public synchronized void addParent(TreeEntity pEntity) throws EntityRuntimeException
    {
        addParent(pEntity, true);
    }

    public synchronized void addParent(TreeEntity pEntity, boolean pCheckOnRemove)
            throws EntityRuntimeException
    {
        if (pCheckOnRemove)
        {
            Role role = (Role) pEntity;
            // The same rule as in addChild, seen from the child: attaching this role under the
            // root role fails with POF-12114 if this role is synchronized with a non-root group.
            if (pEntity.getIsRoot() && isSynchronizedWithGroup() && null != getSynchronizedGroup())
            {
                if (!getSynchronizedGroup().isRoot())
                {
                    throw new EntityRuntimeException(getDomain().getDefaultAuthenticationContext()
                            .getLocale(), "POF-12114", new String[]
                    { getName() });
                }
            }
        }
        super.addParent(pEntity, pCheckOnRemove);
    }

    public synchronized void removeParent(TreeEntity pEntity) throws EntityRuntimeException
    {
        removeParent(pEntity, true);
    }

    public synchronized void removeParent(TreeEntity pEntity, boolean pCheckOnRemove)
            throws EntityRuntimeException
    {
        if (pCheckOnRemove)
        {
            // The mirror of removeChild: a parent synchronized with a group cannot lose children
            // (POF-12105).
            if (((Role) pEntity).isSynchronizedWithGroup())
            {
                throw new EntityRuntimeException(getDomain().getDefaultAuthenticationContext()
                        .getLocale(), "POF-12105", new String[]
                {
                        getName(), pEntity.getName()
                });
            }
            Role role = (Role) pEntity;
            // The mirror of the POF-12115 rule: a role synchronized with a root group stays under
            // the root role.
            if (pEntity.getIsRoot() && isSynchronizedWithGroup() && null != getSynchronizedGroup())
            {
                if (getSynchronizedGroup().isRoot())
                {
                    throw new EntityRuntimeException(getDomain().getDefaultAuthenticationContext()
                            .getLocale(), "POF-12115", new String[]
                    { getName() });
                }
            }

            // Unlike removeChild, there is no isChild test. If the root role is this role's only
            // parent, it cannot be removed (POF-12106).
            if (((Role) pEntity).getIsRoot() && getParents().size() == 1)
            {
                throw new EntityRuntimeException(getDomain().getDefaultAuthenticationContext()
                        .getLocale(), "POF-12106", new String[]
                { getName() });
            }
        }
        super.removeParent(pEntity, pCheckOnRemove);
    }

    public void onStore(Entity pParent) throws EntityInvalidSyntaxException,
            EntityLockedException
    {
        // super.onStore runs first, so its validation comes before the role-specific rules.
        super.onStore(pParent);

        // A null or empty name fails with POF-12009.
        if (getName() == null || getName().length() == 0)
        {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext()
                    .getLocale(), "POF-12009", new String[]
            {});
        }
        else if (getEntityStoreParent() != null)
        {
            // A role must have no entity store parent (POF-12035).
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext()
                    .getLocale(), "POF-12035", new String[]
            { Role.class.getName(), EntityDomain.class.getName(),
                    getEntityStoreParent().getEntityType().getName() });
        }

        // The internal lookup is used here so that a missing config produces this
        // IllegalArgumentException rather than the RuntimeException from getMembershipConfig.
        if (getMembershipConfigInternal() == null)
        {
            throw new IllegalArgumentException(
                    "Missing role members. Please call setMembershipConfig first for role " + pParent
                            + " with childRole URIs: " + mChildren);
        }

        // only non-root role needs to be checked
        if (!(getMembershipConfig() instanceof RootPlugIn))
        {
            // check children roles
            Set checkedChildren = new HashSet();
            // The pending children are checked first. Each must pass isValidChildOfRole(this),
            // which rejects a child whose subtree, through its children or its member roles,
            // already leads back to this role.
            List children = getCachedChildren();
            Iterator iter = children.iterator();
            while (iter.hasNext())
            {
                Role childRole = (Role) iter.next();
                checkedChildren.add(childRole.getID());

                if (!childRole.isValidChildOfRole(this))
                {
                    throw new EntityInvalidSyntaxException(getDomain()
                            .getDefaultAuthenticationContext().getLocale(), "POF-12075",
                            new Object[]
                            {
                                    childRole.getName(), getName()
                            });
                }
            }

            // The stored copy is fetched by URI from the read-only domain, and any children it
            // still has that the pending list lacks are checked as well, skipping IDs already
            // seen. A role that has never been stored has no stored copy and is checked only
            // through its cache.
            EntityDomain readOnlyDomain = EntityStoreManager.getReadOnlyEntityDomain(getDomain());
            Role existing = (Role) readOnlyDomain.getChildByURI(getURI());
            if (existing != null)
            {
                children = existing.getChildren();
                iter = children.iterator();
                while (iter.hasNext())
                {
                    Role childRole = (Role) iter.next();
                    if (checkedChildren.contains(childRole.getID()))
                    {
                        continue;
                    }
                    checkedChildren.add(childRole.getID());

                    if (!childRole.isValidChildOfRole(this))
                    {
                        throw new EntityInvalidSyntaxException(getDomain()
                                .getDefaultAuthenticationContext().getLocale(),
                                "POF-12075", new Object[]
                                {
                                        childRole.getName(), getName()
                                });
                    }
                }
            }
        }

        // check member roles
        RoleMembershipConfig membershipConfig = getMembershipConfig();
        // Only StandardRoleMembershipConfig carries member roles, and each one, pending and then
        // stored, must pass isValidMemberOfRole(this). Example: storing A with member role B fails
        // when B already lists A as a member role, because B's walk reaches A, which equals the
        // role being stored.
        if (membershipConfig instanceof StandardRoleMembershipConfig)
        {
            Set checkedRoles = new HashSet();
            Collection roles = ((StandardRoleMembershipConfig) membershipConfig).getCachedRoles(null);
            Iterator rIter = roles.iterator();
            while (rIter.hasNext())
            {
                Role role = (Role) rIter.next();
                checkedRoles.add(role.getID());

                if (!role.isValidMemberOfRole(this))
                {
                    throw new EntityInvalidSyntaxException(getDomain()
                            .getDefaultAuthenticationContext().getLocale(), "POF-12075",
                            new Object[]
                            {
                                    role.getName(), getName()
                            });
                }
            }

            EntityDomain readOnlyDomain = EntityStoreManager.getReadOnlyEntityDomain(getDomain());
            Role existing = (Role) readOnlyDomain.getChildByURI(getURI());
            if (existing != null)
            {
                // The stored copy is checked only if its config is also standard, and its roles
                // come from getRoles rather than getCachedRoles.
                RoleMembershipConfig config = existing.getMembershipConfig();
                if (config instanceof StandardRoleMembershipConfig)
                {
                    roles = ((StandardRoleMembershipConfig) config).getRoles(null);
                    rIter = roles.iterator();
                    while (rIter.hasNext())
                    {
                        Role role = (Role) rIter.next();
                        if (checkedRoles.contains(role.getID()))
                        {
                            continue;
                        }
                        checkedRoles.add(role.getID());

                        if (!role.isValidMemberOfRole(this))
                        {
                            throw new EntityInvalidSyntaxException(getDomain()
                                    .getDefaultAuthenticationContext().getLocale(),
                                    "POF-12075",
                                    new Object[]
                                    {
                                            role.getName(), getName()
                                    });
                        }
                    }
                }
            }
        }

        // check role names
        // children roles can not have same name.
        Set checkedRoles = new HashSet();

        // child role names
        Map roleNameSet = new HashMap();
        // Names are compared by getLongName, so a synchronized role is keyed by its group ID.
        // Example: two unsynchronized children named Sales fail with POF-12008, while two Sales
        // children synchronized with groups g1 and g2 have long names g1 and g2 and pass. Only the
        // map's keys matter.
        Iterator roles = getCachedChildren().iterator();
        while (roles.hasNext())
        {
            Role role = (Role) roles.next();
            checkedRoles.add(role.getID());
            if (roleNameSet.containsKey(role.getLongName()))
            {
                throw new EntityInvalidSyntaxException(getDomain()
                        .getDefaultAuthenticationContext().getLocale(), "POF-12008", new Object[]
                { "role", getName(), role.getName() });
            }
            else
            {
                roleNameSet.put(role.getLongName(), null);
            }
        }

        // Stored children missing from the pending list also take part in the name check, after
        // any IDs already checked are skipped.
        EntityDomain readOnlyDomain = EntityStoreManager.getReadOnlyEntityDomain(getDomain());
        Role existing = (Role) readOnlyDomain.getChildByURI(getURI());
        if (existing != null)
        {
            List children = existing.getChildren();
            Iterator iter = children.iterator();
            while (iter.hasNext())
            {
                Role childRole = (Role) iter.next();
                if (checkedRoles.contains(childRole.getID()))
                {
                    continue;
                }
                checkedRoles.add(childRole.getID());

                if (roleNameSet.containsKey(childRole.getLongName()))
                {
                    throw new EntityInvalidSyntaxException(getDomain()
                            .getDefaultAuthenticationContext().getLocale(),
                            "POF-12008", new Object[]
                            {
                                    "role", getName(), childRole.getName()
                            });
                }
                else
                {
                    roleNameSet.put(childRole.getLongName(), null);
                }
            }
        }
    }

    public List getCachedChildren()
    {
        return super.getCachedChildren();
    }

    public void onRemove(Entity pParent) throws EntityInvalidSyntaxException,
            EntityLockedException
    {
        // super.onRemove runs first, and the root role can never be removed (POF-12076).
        super.onRemove(pParent);

        if (getIsRoot())
        {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext()
                    .getLocale(), "POF-12076", null);
        }

        // Each child is detached with checks on, so the removeParent rules apply here too,
        // including POF-12105 when this role is synchronized with a group. A child left with no
        // parents is added under the mutable domain's root role.
        Iterator children = getChildren().iterator();
        while (children.hasNext())
        {
            Role childRole = (Role) children.next();
            childRole.removeParent(this);
            if (childRole.getParents().size() <= 0)
            {
                ((MutableAuthDomain) getMutableDomain()).getRootRole().addChild(childRole);
            }
        }

        // Parents drop this role with checks off, so their removeChild rules do not block the
        // deletion.
        Iterator parents = getParents().iterator();
        while (parents.hasNext())
        {
            Role parentRole = (Role) parents.next();
            parentRole.removeChild(this, false);
        }
    }

    public Class getTreeClass()
    {
        return Role.class;
    }

    public EntityCollection getTreeCollection()
    {
        // Returns every role held by the AuthorizationDomain singleton, not just this role's
        // subtree.
        return (EntityCollection) AuthorizationDomain.instance().getChildren(Role.class);
    }

    public void readEntity(EntityInputStream pEntityIn) throws IOException
    {
        // The superclass reads its state first. The keys read here must match the names that
        // writeEntity writes.
        super.readEntity(pEntityIn);

        mInheritMembersFromChildren = pEntityIn.readBoolean("mInheritMembersFromChildren");
        mInheritMembersFromParents = pEntityIn.readBoolean("mInheritMembersFromParents");

    }

    public void writeEntity(EntityOutputStream pEntityOut) throws IOException
    {
        super.writeEntity(pEntityOut);

        // These keys are the ones readEntity looks up, so renaming either side alone would break
        // loading of stored roles.
        pEntityOut.writeBoolean("mInheritMembersFromChildren", mInheritMembersFromChildren);
        pEntityOut.writeBoolean("mInheritMembersFromParents", mInheritMembersFromParents);
    }

    public static final String CORP_REPO_PREFIX_DELIMITER = "/";

    public void setName(String pName)
    {
        // A null name is ignored and the current name is kept, which for a new role is the
        // constructor's default.
        if (pName == null)
        {
            return;
        }

        super.setName(pName);
    }

    /**
     * For a role synchronized with a group, the group ID is appended to the
     * role name: always when no parent is given, otherwise only when another
     * child of the parent has the same name.
     */
    public String getDisplayName(TreeEntity pParent)
    {
        String name = getName();
        String displayName = name;

        // If it isn't synchronized and simple string is used.
        if (!isSynchronized())
        {
            return displayName;
        }

        // If this role is a group role
        if (isSynchronizedWithGroup())
        {
            // If passed in a parent role, we display the simple looking name.
            if (pParent != null)
            {
                // Casts pParent to Role and scans its children. This role itself is skipped by ID,
                // and the loop stops at the first other child with the same plain name. Example:
                // role Sales synchronized with group g1 shows as Sales(g1) when the parent has
                // another Sales child, and as Sales otherwise.
                List children = ((Role) pParent).getChildren();
                String thisRoleID = getID();
                Iterator i = children.iterator();
                while (i.hasNext())
                {
                    Role role = (Role) i.next();
                    if (name.equals(role.getName()))
                    {
                        if (thisRoleID.equals(role.getID()))
                        {
                            continue;
                        }
                        else
                        {
                            // Found duplicated role name under its parent,
                            // append the group ID.
                            displayName += "(" + getSynchronizedGroupID() + ")";
                            break;
                        }
                    }
                }
            }
            // If not, we show sync'ed group ID
            else
            {
                // With no parent there is no sibling to compare against, so the group ID is always
                // added, giving Sales(g1).
                displayName += "(" + getSynchronizedGroupID() + ")";
            }
        }
        return displayName;
    }

    public String getLongName()
    {
        String name = getName();

        // If it isn't synchronized and simple string is used.
        if (!isSynchronized())
        {
            return name;
        }

        // If this role is a group role
        if (isSynchronizedWithGroup())
        {
            // Show the sync'ed group ID
            name = getSynchronizedGroupID();
        }

        return name;
    }

    public TreeEntityPath getPrimaryPath()
    {
        // Wraps the superclass's primary path list in a RolePath.
        return new RolePath(getPrimaryPathList());
    }

    public List getAllPaths()
    {
        // Builds one RolePath for each path list, in the same order.
        Iterator i = getAllPathLists().iterator();

        List list = new ArrayList();

        while (i.hasNext())
        {
            list.add(new RolePath((List) i.next()));
        }

        return list;
    }

    // //////////////////////
    // Relationship logic
    // //////////////////////

    // A relation is rejected when the role would become its own ancestor,
    // directly or through its children or member roles.

    public boolean isValidChildOfRole(Role pRole)
    {
        // True when this role may become a child of pRole. onStore calls it, and so does the
        // descent through children inside isValidRelation.
        return isValidRelation(pRole, true);
    }

    public boolean isValidMemberOfRole(Role pRole)
    {
        // True when this role may be a member role of pRole. The walk through children then
        // happens only if this role inherits members from its children.
        return isValidRelation(pRole, false);
    }

    private boolean isValidRelation(Role pRole, boolean pAsChild)
    {
        // validChild is set to false before each false return so that the finally block can log
        // it. A true result or an exception leaves it true, so neither is logged.
        boolean validChild = true;

        try
        {
            // 0. cannot can be the same as the parent
            if (pRole.equals(this))
            {
                validChild = false;
                return false;
            }

            // 1. no child can be the same as one of its parents
            if (pAsChild || this.getInheritMembersFromChildren())
            {
                // pRole must not appear among this role's descendants. Each child is checked with
                // isValidChildOfRole(pRole), which compares the child with pRole and then
                // recurses. Example: asking whether A may become a child of B when B is already
                // A's child reaches B, which equals pRole, so the answer is false.
                Set parentIDList = new HashSet();
                Role tempRole = null;
                // The pending children of a mutable role are checked first, and their IDs are
                // recorded so the stored pass can skip them.
                if (this.isMutable())
                {
                    // check the children that may not have been added to the domain yet
                    List parentChildren = getCachedChildren();
                    Iterator iter = parentChildren.iterator();
                    while (iter.hasNext())
                    {
                        tempRole = (Role) iter.next();
                        parentIDList.add(tempRole.getID());
                        if (!tempRole.isValidChildOfRole(pRole))
                        {
                            validChild = false;
                            return false;
                        }
                    }
                }

                // Stored children come from the read-only domain for a mutable role, or from this
                // role itself when it is immutable. A null result means the role has not been
                // stored yet.
                if (this.isMutable())
                {
                    EntityDomain domain = EntityStoreManager.getReadOnlyEntityDomain(this.getDomain());
                    tempRole = (Role) domain.getChildByURI(this.getURI());
                }
                else
                    tempRole = this;

                // check the stored children not checked yet
                if (tempRole != null)
                {
                    List parentChildren = tempRole.getChildren();
                    Iterator iter = parentChildren.iterator();
                    while (iter.hasNext())
                    {
                        tempRole = (Role) iter.next();
                        if (parentIDList.contains(tempRole.getID()))
                        {
                            continue;
                        }

                        parentIDList.add(tempRole.getID());
                        if (!tempRole.isValidChildOfRole(pRole))
                        {
                            validChild = false;
                            return false;
                        }
                    }

                }

            }

            // Records member role IDs so that a role listed in both the pending and the stored
            // config is checked only once.
            Set checkedMember = new HashSet();

            // 2. check all the member roles
            if (this.isMutable())
            {
                // Member roles are walked in both modes. Each must itself be a valid member of
                // pRole, so pRole cannot be reachable through member roles either.
                RoleMembershipConfig membershipConfig = this.getMembershipConfig();
                if (membershipConfig instanceof StandardRoleMembershipConfig)
                {
                    Collection roles = ((StandardRoleMembershipConfig) membershipConfig).getCachedRoles(null);
                    Iterator iter = roles.iterator();
                    Role child = null;
                    while (iter.hasNext())
                    {
                        child = (Role) iter.next();
                        checkedMember.add(child.getID());
                        if (!child.isValidMemberOfRole(pRole))
                        {
                            // adding this to pRole would create a loop
                            validChild = false;
                            return false;
                        }
                    }
                }
            }

            // Stored member roles, from the read-only copy or from this role itself, complete the
            // walk.
            Role tempRole = null;
            if (this.isMutable())
            {
                EntityDomain domain = EntityStoreManager.getReadOnlyEntityDomain(this.getDomain());
                tempRole = (Role) domain.getChildByURI(getURI());
            }
            else
                tempRole = this;

            // check the stored member roles not checked yet
            if (tempRole != null)
            {
                RoleMembershipConfig membershipConfig = tempRole.getMembershipConfig();
                if (membershipConfig instanceof StandardRoleMembershipConfig)
                {
                    Collection roles = ((StandardRoleMembershipConfig) membershipConfig).getRoles(null);
                    Iterator iter = roles.iterator();
                    Role child = null;
                    while (iter.hasNext())
                    {
                        child = (Role) iter.next();
                        if (checkedMember.contains(child.getID()))
                        {
                            continue;
                        }
                        checkedMember.add(child.getID());

                        if (!child.isValidMemberOfRole(pRole))
                        {
                            // adding this to pRole would create a loop
                            validChild = false;
                            return false;
                        }
                    }
                }

            }

            // Neither children nor member roles led back to pRole.
            return true;

        }
        finally
        {
            // An exception thrown during the walk reaches the caller; it is not taken as a valid
            // relation.
            if (!validChild)
            {
                Logger
                        .getLogger()
                        .debug(
                                "debugRole",
                                this.getLogCategory(),
                                "This role \""
                                        + this.getName()
                                        + "\" is not a valid child or member of parentRole \""
                                        + pRole.getName() + "\" (due to circular dependency)",
                                null);
            }
        }
    }

    public boolean isValidChildOfRole4NewRole(Role pChild)
    {
        // 0. cannot can be the same as the parent
        if (pChild.equals(this))
        {
            Logger
                    .getLogger()
                    .debug(
                            "debugRole",
                            this.getLogCategory(),
                            "This role \""
                                    + this.getName()
                                    + "\" is not a valid child or member of parentRole \""
                                    + pChild.getName() + "\" (due to circular dependency)", null);
            return false;
        }
        // or have same parents
        // check all the parents of the child to see whether have
        // same parent
        if (pChild.getParents().contains(this))
        {
            // pChild is already a child of this role.
            return false;
        }

        // Also refuses pChild when one of its current parents is a direct child of this role.
        // Example: this role P has child C and pChild X is a child of C, so X is refused under P.
        List parents = pChild.getParents();
        List children = this.getChildren();
        Object parent;
        Iterator iter = parents.iterator();
        while (iter.hasNext())
        {
            parent = iter.next();
            if (children.contains(parent))
            {
                return false;
            }
        }

        // recursively call
        Iterator children2 = this.getChildren().iterator();
        while (children2.hasNext())
        {
            // Each child repeats every test, so pChild cannot be this role or any of its
            // descendants, nor a child of any descendant's child. Only stored children reached
            // through getChildren are walked, and only the self test and a failed recursion are
            // logged.
            if (!((Role) children2.next()).isValidChildOfRole4NewRole(pChild))
            {
                Logger
                        .getLogger()
                        .debug(
                                "debugRole",
                                this.getLogCategory(),
                                "This role \""
                                        + this.getName()
                                        + "\" is not a valid child or member of parentRole \""
                                        + pChild.getName() + "\" (due to circular dependency)",
                                null);
                return false;
            }
        }

        return true;
    }

    public void addChild(Role pChild)
    {
        // Logs under the debugRole key before delegating to the superclass.
        getLogger().debug("debugRole", this.getLogCategory(), "adding " + pChild.getName(), null);

        super.addChild(pChild);
    }

    public void removeChild(Role pChild)
    {
        getLogger().debug("debugRole", this.getLogCategory(), "removing " + pChild.getName(), null);

        // Logs under the debugRole key before delegating to the superclass.
        super.removeChild(pChild);
    }

    public List getChildren()
    {
        return super.getChildren();
    }

    public List getReferences()
    {
        // Returns the inherited mReferences list itself, not a copy.
        return mReferences;
    }

    public boolean isSynchronized()
    {
        // Group synchronization is the only kind tested, so this method and
        // isSynchronizedWithGroup always agree.
        return isSynchronizedWithGroup();
    }

    public boolean isSynchronizedWithGroup()
    {
        try
        {
            // Because this goes through getMembershipConfig, calling it on a root role can replace
            // that role's config.
            return (getMembershipConfig() instanceof GroupRoleMembershipConfig);
        }
        catch (RuntimeException e)
        {
            // An invalid membership config is logged and treated as not synchronized
            // so that the operation can go on.
            getLogger().debug("warnRole", this.getLogCategory(),
                    "Exception while getting Membership Config of role " + this.getName() + ": " + e, null);
            // A role with no membership config ends here too, since getMembershipConfig throws a
            // RuntimeException for it.
            return false;
        }

    }

    public Group getSynchronizedGroup()
    {
        String groupID = getSynchronizedGroupID();
        if (groupID != null)
        {
            // Looks the group up in the corporate group collection by the stored ID. A role that
            // is not synchronized returns null without any lookup.
            return AuthorizationDomain.instance().getCorpGroupCollection().getGroupByID(groupID);
        }
        return null;
    }

    /**
     * @return <code>null</code> if not sync'ed with any group
     */
    public String getSynchronizedGroupID()
    {
        if (isSynchronizedWithGroup())
        {
            // The cast is guarded by the isSynchronizedWithGroup check, and the config is read
            // again for each call.
            return ((GroupRoleMembershipConfig) getMembershipConfig()).getGroupID();
        }

        return null;
    }

    /**
     * @return <code>null</code> if not sync'ed with any group
     */
    public String getSynchronizedGroupGuid()
    {
        if (isSynchronizedWithGroup())
        {
            // The GUID is read from the same group config that holds the group ID, and it may be
            // null when only an ID was given.
            return ((GroupRoleMembershipConfig) getMembershipConfig()).getGroupGuid();
        }

        return null;
    }

    public void setSynchronizedGroup(Group pGroup) throws EntityInvalidSyntaxException
    {
        if (pGroup == null)
        {
            // A null group is ignored and the config stays as it was.
            return;
        }
        // The group's own ID goes straight to the normalized setter, unlike
        // setSynchronizedGroupID, which first passes its ID through LdapGroup.normalizeID.
        setSynchronizedNormalizedGroupID(pGroup.getID(), pGroup.getGuid());
    }

    public void setSynchronizedGroupID(String pGroupID) throws EntityInvalidSyntaxException
    {
        // Without a GUID, the member-role comparisons below fall back to group IDs.
        setSynchronizedGroupID(pGroupID, null);
    }

    public void setSynchronizedGroupID(String pGroupID, String pGroupGuid) throws EntityInvalidSyntaxException
    {
        // Normalizing first means IDs that normalize to the same value are stored and compared in
        // one form.
        String groupID = LdapGroup.normalizeID(pGroupID);
        setSynchronizedNormalizedGroupID(groupID, pGroupGuid);
    }

    protected void setSynchronizedNormalizedGroupID(String pGroupID, String pGroupGuid)
            throws EntityInvalidSyntaxException
    {
        // The internal lookup is used so a missing config reaches the rules below as null instead
        // of throwing.
        RoleMembershipConfig config = getMembershipConfigInternal();

        // Root roles, and roles with a root or guest config, can never be synchronized
        // (POF-12081). These checks run even when pGroupID is null.
        if (getIsRoot()
                || (config != null && (config instanceof RootRoleMembershipConfig)))
        {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext()
                    .getLocale(), "POF-12081", null);
        }

        if (config != null && config instanceof GuestRoleMembershipConfig)
        {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext()
                    .getLocale(), "POF-12081", null);
        }

        // With a null group ID, nothing changes after the checks above.
        if (pGroupID != null)
        {

            // The consistency checks here run only when the current config is a
            // UsersRoleMembershipConfig, and such a config must list no user names (POF-12082).
            if (config != null && config instanceof UsersRoleMembershipConfig)
            {
                List users = ((UsersRoleMembershipConfig) config).getUserNames();
                int size = users.size();

                if (size != 0)
                {
                    throw new EntityInvalidSyntaxException(getDomain()
                            .getDefaultAuthenticationContext().getLocale(), "POF-12082", null);
                }

                // Every member role must already be synchronized with the same group, compared by
                // GUID when both GUIDs are known and by group ID otherwise. An unsynchronized
                // member role has a null group ID and so fails with POF-12082.
                if (config instanceof StandardRoleMembershipConfig)
                {
                    Collection memberRoles = ((StandardRoleMembershipConfig) config)
                            .getRoles(null);
                    for (Iterator iter = memberRoles.iterator(); iter.hasNext();)
                    {
                        Role memberRole = (Role) iter.next();

                        String memberRoleGroupGuid = memberRole.getSynchronizedGroupGuid();
                        // compare GUIDs if possible

                        if (pGroupGuid != null && memberRoleGroupGuid != null)
                        {
                            if (!pGroupGuid.equals(memberRoleGroupGuid))
                            {
                                throw new EntityInvalidSyntaxException(getDomain()
                                        .getDefaultAuthenticationContext().getLocale(),
                                        "POF-12082", null);
                            }
                        }
                        else if (!pGroupID.equals(memberRole.getSynchronizedGroupID()))
                        {
                            throw new EntityInvalidSyntaxException(getDomain()
                                    .getDefaultAuthenticationContext().getLocale(), "POF-12082",
                                    null);
                        }
                    }

                }
                else if (config instanceof UsersGroupsRoleMembershipConfig)
                {
                    // Every listed group ID must equal the new one, so a config that names only
                    // this group, or no group at all, passes.
                    Iterator groupIds = ((UsersGroupsRoleMembershipConfig) config)
                            .getGroupIDs(null).iterator();
                    while (groupIds.hasNext())
                    {
                        String groupId = (String) groupIds.next();

                        if (!pGroupID.equals(groupId))
                        {
                            throw new EntityInvalidSyntaxException(getDomain()
                                    .getDefaultAuthenticationContext().getLocale(), "POF-12082",
                                    null);
                        }

                    }
                }
            }

            RoleMembershipDescriptor desc = null;
            try
            {
                // The group descriptor is found by a fixed name, and a missing descriptor fails
                // with POF-12101.
                desc = AuthorizationDomain.instance().getRoleMembershipDescriptorByName(
                        "GroupRoleMembershipDescriptorName");
            }
            catch (EntityNotFoundException e)
            {
                throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(),
                        "POF-12101", new Object[]
                        { "GroupRoleMembershipDescriptorName" });
            }

            try
            {
                // setMembershipConfig replaces the config and throws a RuntimeException on a role
                // that is not mutable. If the config class cannot be loaded, the failure comes
                // before the old config is touched, and the swallowed exception leaves the role
                // unchanged.
                GroupRoleMembershipConfig gconfig = (GroupRoleMembershipConfig) setMembershipConfig(desc);
                gconfig.setGroupID(pGroupID);
                gconfig.setGroupGuid(pGroupGuid);
                // reset inheritance to the descriptor's default
                setInheritMembersFromChildren(desc.getDefaultForInherit());
            }
            catch (ClassNotFoundException e)
            {
                // ignored
            }
        }
    }

    public List getAuthorizableParents()
    {
        if (getIsRoot())
        {
            // The root role reports no authorizable parents, returning the shared immutable empty
            // list.
            return Collections.EMPTY_LIST;
        }
        return getParents();
    }

    public List getAuthorizableChildren()
    {
        // All children count as authorizable, the root role included.
        return getChildren();
    }

    public String toString()
    {
        // Returns only the name, which is also what the mutable-clone error messages in
        // setMembershipConfig and addRole show.
        return getName();
    }

}
