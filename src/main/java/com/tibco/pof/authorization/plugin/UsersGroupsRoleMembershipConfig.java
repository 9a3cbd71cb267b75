package com.tibco.pof.authorization.plugin;

import com.tibco.external.authplugin.RoleMembership;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CorpGroupCollection;
import com.tibco.pof.authorization.Group;
import com.tibco.pof.authorization.RoleMembershipDescriptor;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.impl.RoleMembershipDescriptorImpl;
import com.tibco.pof.authorization.ldap.LdapGroup;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityRuntimeException;
import com.tibco.pof.entity.ReflectionSerializable;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Persistent config for the users-and-groups membership. It stores normalized group IDs and the
 * all-groups flag, and it can create its own runtime and default descriptor.
 */
public class UsersGroupsRoleMembershipConfig
extends UsersRoleMembershipConfig
implements ReflectionSerializable {

    /** the descriptor name */
    public static final String ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME =
            "UsersGroupsRoleMembershipDescriptorName";
    /** the descriptor description */
    public static final String ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_DESC =
            "UsersGroupsRoleMembershipDescriptorDesc";
    public static final String ROLE_MEMBERSHIP_PLUGIN_CONFIG_CLASS_NAME =
            "com.tibco.pof.authorization.plugin.UsersGroupsRoleMembershipConfig";
    /** the runtime class name */
    public static final String ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME =
            "com.tibco.pof.authorization.plugin.UsersGroupsRoleMembership";
    /** the console class name */
    public static final String ROLE_MEMBERSHIP_PLUGIN_UI_CLASS_NAME =
            "com.tibco.administrator.consoles.roles.UsersGroupsRoleMembershipUIComponent";

    protected boolean mRequireMembershipInAllGroups = false;
    protected ArrayList mGroups = new ArrayList();
    
    
    public RoleMembership getRoleMembershipRuntime() {
        // The runtime is created lazily once and cached. init(this) runs the runtime's type check
        // against this config.
        if ( mRoleMembPlugIn == null) {
            RoleMembershipDescriptor descriptor = null;
            try {
                descriptor = getMembershipDescriptor();
            } catch (EntityRuntimeException e) {
                // POF-12103 is the ID raised below when the default descriptor is not found. In
                // that case a null descriptor falls through to direct class loading, and any other
                // error propagates.
                if ((e.getMessageID() == null) ||
                    (!e.getMessageID().equalsIgnoreCase("POF-12103")))
                    throw e;
                // else ignore, just means no plug-in yet.
            }
            mRoleMembPlugIn = createRoleMembershipPlugIn(descriptor);
            mRoleMembPlugIn.init(this);
        }
        return mRoleMembPlugIn;
    }

	/* (non-Javadoc)
	 * @see com.tibco.pof.authorization.plugin.UsersRoleMembershipConfig#getMembershipDescriptor()
	 */
	public RoleMembershipDescriptor getMembershipDescriptor() {
		RoleMembershipDescriptor descriptor = super.getMembershipDescriptor();
		
		if ( descriptor == null ) {
			try {
				descriptor = AuthorizationDomain.instance().getRoleMembershipDescriptorByName(
						ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME);
			} catch (EntityNotFoundException e) {
				// This is rethrown with the specific message ID so that getRoleMembershipRuntime
				// can tell "no descriptor yet" from real errors.
				throw new EntityRuntimeException("POF-12103", new String[]{e.getMessage()});
			}
			try {
				// The found descriptor is cached on the entity only when it can be modified. A
				// locked entity just keeps resolving it on each call.
				if (isMutable()) {
					setMembershipDescriptor(descriptor);
				}
			} catch (EntityLockedException e) { }
		}
		
		return descriptor;
	}
    
    /**
     * Creates and or returns the default users and groups descriptor
     * @param authDomain the AuthDomain to create the description under
     * @return the users and groups descriptor
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException 
     */
    public static RoleMembershipDescriptor createDefaultMembershipDescriptor(
            MutableAuthDomain    authDomain)
    throws ClassNotFoundException, InstantiationException, IllegalAccessException {    
        try {
            // This is idempotent: the existing descriptor with the fixed name is reused, and it is
            // created only if absent.
            return authDomain.getRoleMembershipDescriptorByName(
                    ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME);
        } catch ( EntityNotFoundException e ) {
            RoleMembershipDescriptorImpl descriptor =
                    (RoleMembershipDescriptorImpl)authDomain.addRoleMembershipDescriptor(
                            RoleMembershipDescriptorImpl.class,
                            ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME,
                            null);
            descriptor.setDescription(ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_DESC);
            descriptor.setConfigClassName(ROLE_MEMBERSHIP_PLUGIN_CONFIG_CLASS_NAME);
            descriptor.setRuntimeClassName(ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME);
            descriptor.setConsoleRuntimeClassName(ROLE_MEMBERSHIP_PLUGIN_UI_CLASS_NAME);
            descriptor.setAllowCreatingRoles(true);
            descriptor.setAllowAuthorizing(true);
            descriptor.setInheritApplicable(true);
            descriptor.setDefaultForInherit(true);
            return descriptor;
        }
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.authorization.plugin.UsersRoleMembershipConfig#createRoleMembershipPlugIn(com.tibco.pof.authorization.RoleMembershipDescriptor)
     */
    protected RoleMembership createRoleMembershipPlugIn(RoleMembershipDescriptor descriptor) {
        if ( descriptor != null ) {
            return super.createRoleMembershipPlugIn(descriptor);
        } else {
            try {
                // With no descriptor, the runtime class is loaded by name through this class's
                // loader.
                Class clazz = getClass().getClassLoader().loadClass(
                        ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME);
                return (RoleMembership)clazz.newInstance();
            } catch (Exception e) {
                // Only the message is kept. The original exception's type and stack trace are
                // lost.
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Adds a group member to the configured group member list
     * @param member the Group to be added
     * @return true if the Group is added, else false (if it was already in the list)
     */
    public boolean addGroup(Group member) {
    	return addGroupID(member.getID());
    }
    /**
     * Adds a group member to the configured group member list
     * @param id the Group ID to be added
     * @return true if the Group is added, else false (if it was already in the list)
     */
    public boolean addGroup(String id) {
    	// String IDs are normalized the same way as LDAP group IDs, so duplicates are detected
    	// regardless of format. Group.getID() values are stored as given.
    	return addGroupID(LdapGroup.normalizeID(id));
    }
    
    /**
     * Performs the actual add operation for a group  member
     * @param id the ID of the group member to be added
     * @return true if the Group is added, else false (if it was already in the list)
     * @see addGroup(Group)
     */
    protected boolean addGroupID(String id) {
        if (!isMutable()) {
            throw new IllegalArgumentException("Cannot update cached entity " + toStringInstance() + ". Please call getMutableClone before updating an entity.");
        }
        // Group IDs are unique in mGroups. Adding one that is already present leaves the entity
        // unchanged and not marked for storage.
        if (mGroups.contains(id)) {
            return false;
        } else {
            markForStorage();
            return mGroups.add(id);
        }
    }

    /**
     * Removes a group member from the configured group member list
     * @param member the Group to be removed
     * @return true if the Group is removed, else false (if it was not in the list)
     */
    public boolean removeGroup(Group member) {
    	return removeGroupID(member.getID());
    }
    
    /**
     * Removes a group member from the configured group member list
     * @param id the ID of the Group to be removed
     * @return true if the Group is removed, else false (if it was not in the list)
     */
    public boolean removeGroup(String id) {
    	return removeGroupID(LdapGroup.normalizeID(id));
    }
    
    /**
     * Performs the actual removal of a group  member from the configured group member list
     * @param id the given ID of the member to be removed
     * @return true if the Group is removed, else false (if it was not in the list)
     */
    protected boolean removeGroupID(String id) {
        if (!isMutable()) {
            throw new IllegalArgumentException("Cannot update cached entity " + toStringInstance() + ". Please call getMutableClone before updating an entity.");
        }
        boolean result = mGroups.remove(id);
        // Storage is marked only when something was actually removed.
        if (result)
            markForStorage();
        return result;
    }

    /**
     * Gets all the group members of the configured role membership
     * @param context the context of the parent role to provide a hint as to the provider. 
     * This may be null. 
     * @return maybe empty but never null collection of Group objects 
     * */
    public Collection getGroups(AuthenticationContext	context) throws ServerNotAvailableException {
    	// IDs that no longer resolve to a group are silently omitted. The returned size can
    	// therefore be smaller than the number of stored IDs. The context is unused.
    	ArrayList groups = new ArrayList(mGroups.size());
        CorpGroupCollection coll = AuthorizationDomain.instance().getCorpGroupCollection();
        if ( coll != null ) {
	        int size = mGroups.size();
	        for (int i = 0; i < size; i++) {
				Group group = coll.getGroupByID((String)mGroups.get(i));
				if (group != null) {
			    	groups.add(group);
				}
	        }
        }
        return Collections.unmodifiableCollection(groups);
    }

    public Collection getGroupIDs(AuthenticationContext context) throws ServerNotAvailableException{
        return Collections.unmodifiableCollection(mGroups);
    }

    public boolean getRequireMembershipInAllGroups() {
        return mRequireMembershipInAllGroups;
    }

    public void setRequireMembershipInAllGroups(boolean requireMembershipInAllGroups) {
        if (!isMutable()) {
            throw new IllegalArgumentException("Cannot update cached entity " + toStringInstance() + ". Please call getMutableClone before updating an entity.");
        }
        if (requireMembershipInAllGroups != this.mRequireMembershipInAllGroups) {
            mRequireMembershipInAllGroups = requireMembershipInAllGroups;
            markForStorage();
        }
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append(" groups=");
        sb.append(mGroups.toString());
        return sb.toString();
    }
    
    /* (non-Javadoc)
     * @see com.tibco.pof.entity.ReflectionSerializable#readEntity(com.tibco.pof.entitystore.EntityInputStream)
     */
    public void readEntity(EntityInputStream entityInputStream)
    throws IOException {

        super.readEntity(entityInputStream);
        
        // The field names must match those in writeEntity. The order of reads differs from the
        // order of writes, which relies on keyed access by name.
        mGroups =
            (ArrayList) entityInputStream.readList("mGroups", this.mGroups, ArrayList.class);
        mRequireMembershipInAllGroups = entityInputStream.readBoolean("mRequireMembershipInAllGroups");
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.entity.ReflectionSerializable#writeEntity(com.tibco.pof.entitystore.EntityOutputStream)
     */
    public void writeEntity(EntityOutputStream entityOutputStream)
    throws IOException {

    	super.writeEntity(entityOutputStream);
    	
    	entityOutputStream.writeBoolean("mRequireMembershipInAllGroups", this.mRequireMembershipInAllGroups);
        entityOutputStream.writeList("mGroups", mGroups);
    }
}
