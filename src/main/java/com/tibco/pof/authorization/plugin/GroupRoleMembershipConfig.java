/*
 * Persistent config for group-based role membership. It stores a group ID and GUID, resolves them
 * to a corporate group, and builds the matching GroupRoleMembership runtime. The runtime is
 * created lazily from the descriptor registered under a fixed name; when that descriptor is
 * missing, the built-in runtime class is loaded instead. Setters require a mutable clone and then
 * mark the entity for storage, and readEntity and writeEntity persist both fields after the
 * superclass state. The CorpObjectReference methods map the corporate object ID and GUID directly
 * onto the group ID and GUID.
 */
package com.tibco.pof.authorization.plugin;

import com.tibco.external.authplugin.RoleMembership;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CorpObjectReference;
import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.pof.authorization.Group;
import com.tibco.pof.authorization.GroupAuthorizationException;
import com.tibco.pof.authorization.RoleMembershipDescriptor;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.impl.AbstractRoleMembershipConfig;
import com.tibco.pof.authorization.impl.RoleMembershipDescriptorImpl;
import com.tibco.pof.authorization.ldap.LdapGroup;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityRuntimeException;
import com.tibco.pof.entity.ReflectionSerializable;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;

import java.io.IOException;

/**
 * 
 * Role Membership plugin resuming to a user group (as a whole) that may be
 * provisioned by a credential repository
 * 
 * @exclude
 */
public class GroupRoleMembershipConfig extends
        AbstractRoleMembershipConfig 
        implements ReflectionSerializable, CorpObjectReference {

    // Maintains a group memerbshipDescriptor that resides in teh AuthorizationService
    public static final String ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME = "GroupRoleMembershipDescriptorName";
    /**
     * Together with the descriptor name above, these are the values
     * createDefaultMembershipDescriptor writes when it has to create the descriptor.
     * createRoleMembershipPlugIn also loads the runtime class name directly as its fallback.
     */
    public static final String ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_DESC = "GroupRoleMembershipDescriptorDesc";
    public static final String ROLE_MEMBERSHIP_PLUGIN_CONFIG_CLASS_NAME = "com.tibco.pof.authorization.plugin.GroupPlugIn";
    public static final String ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME = "com.tibco.pof.authorization.plugin.GroupRoleMembership";
    public static final String ROLE_MEMBERSHIP_PLUGIN_UI_CLASS_NAME = 
        "com.tibco.administrator.consoles.roles.GroupRoleMembershipUIComponent";


    /**
     * Group ID as stored by setGroupID, after LdapGroup.normalizeID, or by setGroup, as the group
     * reports it. Empty and null both read back as null through getGroupID.
     */
    protected String mGroupID = null;
    /**
     * Group GUID, which getGroup tries before the ID. An empty value reads back as null.
     */
    protected String mGroupGuid = null;

    /**
     * Builds the runtime once and caches it in mRoleMembPlugIn. An EntityRuntimeException with
     * message ID POF-12103, which getMembershipDescriptor throws when the named descriptor is
     * missing, leaves membDescriptor null so that the built-in runtime is used. Any other entity
     * error propagates. init(this) then verifies the config type.
     */
    public RoleMembership getRoleMembershipRuntime() {
        if (mRoleMembPlugIn == null) {
            RoleMembershipDescriptor membDescriptor = null;
            try {
                membDescriptor = getMembershipDescriptor();
            } catch (EntityRuntimeException e) {
                if (!e.getMessageID().equalsIgnoreCase("POF-12103"))
                    throw e;
            }
            mRoleMembPlugIn = createRoleMembershipPlugIn(membDescriptor);
            mRoleMembPlugIn.init(this);
        }
        return mRoleMembPlugIn;
    }
    
    /**
     * When no descriptor is set, this looks up the one registered under the fixed name. It stores
     * that descriptor on this config only if the config is mutable; a cached instance returns the
     * looked-up descriptor without keeping it. A missing descriptor becomes EntityRuntimeException
     * POF-12103.
     */
    public RoleMembershipDescriptor getMembershipDescriptor() {
        RoleMembershipDescriptor roleDescriptor = super.getMembershipDescriptor();
        if (roleDescriptor == null) { //otherwise it will throw exception in getMutableClone();
            try {
                roleDescriptor = AuthorizationDomain.instance().
                        getRoleMembershipDescriptorByName(ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME);
            } catch (EntityNotFoundException e) {
                throw new EntityRuntimeException("POF-12103", new String[] { e.getMessage()} );
            }
            try {
                if (isMutable())
                    setMembershipDescriptor(roleDescriptor);
            }
            catch (EntityLockedException ele) {
                // ignore, can't be locked
            }
        }
        return roleDescriptor;
    }

    /**
     * Returns the descriptor already registered under the fixed name. Otherwise it adds a new
     * descriptor to the mutable domain and configures it so that roles cannot be created or
     * authorized through it, and it is neither inheritable nor a default for inheritance.
     */
    public static RoleMembershipDescriptor 
    createDefaultMembershipDescriptor(MutableAuthDomain mutableauthdomain) 
    throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        RoleMembershipDescriptor roleDescriptor = null;
        try {
            roleDescriptor = mutableauthdomain.
                    getRoleMembershipDescriptorByName(ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME);
        } catch (EntityNotFoundException e) {
            // The domain's return value is cast to RoleMembershipDescriptorImpl because the
            // setters used below belong to the implementation class.
            RoleMembershipDescriptorImpl roledescriptor = (RoleMembershipDescriptorImpl)
            mutableauthdomain.addRoleMembershipDescriptor
                    (RoleMembershipDescriptor.class, ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME, null);
            roledescriptor.setDescription(ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_DESC);
            roledescriptor.setConfigClassName(ROLE_MEMBERSHIP_PLUGIN_CONFIG_CLASS_NAME);
            roledescriptor.setRuntimeClassName(ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME);
            roledescriptor.setConsoleRuntimeClassName(ROLE_MEMBERSHIP_PLUGIN_UI_CLASS_NAME);
            roledescriptor.setAllowCreatingRoles(false);
            roledescriptor.setAllowAuthorizing(false);
            roledescriptor.setInheritApplicable(false);
            roledescriptor.setDefaultForInherit(false);
            roleDescriptor = roledescriptor;
        }
        return roleDescriptor;
    }

    /**
     * With a descriptor, the superclass builds the runtime. With null, the runtime class is loaded
     * by name through this class's loader and instantiated reflectively, and any failure becomes a
     * RuntimeException that carries only the cause's message.
     */
    protected RoleMembership createRoleMembershipPlugIn(RoleMembershipDescriptor descriptor) {
        if (descriptor != null) {
            return super.createRoleMembershipPlugIn(descriptor);
        }
        // This is the internally defined built-in Role Membership, if the specified descriptor isnt found
        try {
            Class cls = getClass().getClassLoader().loadClass(ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME);
            return (RoleMembership) cls.newInstance();
        } 
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Looks up the GUID first and, if that finds nothing, the ID in the domain's corporate group
     * collection. For example, a config whose GUID no longer matches but whose ID is valid still
     * resolves through the ID. Returns null when neither field is set or neither matches.
     */
    public Group getGroup() throws GroupAuthorizationException {
        String _groupGuid = getGroupGuid();
        com.tibco.pof.authorization.Group _group = null;
        if (_groupGuid != null)
            _group = AuthorizationDomain.instance().getCorpGroupCollection().getGroupByGuid(_groupGuid);
        if (_group != null)
            return _group;
        String _groupName = getGroupID();
        if (_groupName != null)
            _group = AuthorizationDomain.instance().getCorpGroupCollection().getGroupByID(_groupName);
        return _group;
    }

    public String getGroupID() {
        if (mGroupID == null || mGroupID.length() == 0)
            return null;
        return mGroupID;
    }

    public String getGroupGuid() {
        if (mGroupGuid == null || mGroupGuid.length() == 0)
            return null;
        return mGroupGuid;
    }

    /**
     * A null group is ignored rather than clearing the reference. Both the ID and the GUID come
     * from the same group, so they refer to the same object.
     */
    public void setGroup(com.tibco.pof.authorization.Group group) {
        if (group == null)
            return;
        if (!isMutable()) {
            throw new IllegalArgumentException(
                    "Cannot update cached entity " + toStringInstance() + ". Please call getMutableClone before updating an entity." );
        }
        setNormalizedGroupID(group.getID());
        setNormalizedGroupGuid(group.getGuid());
    }

    /**
     * Null is ignored. The ID is normalized with LdapGroup.normalizeID before it is stored, unlike
     * setGroupGuid, which stores the GUID as given.
     */
    public void setGroupID(String id) {
        if (id == null)
            return;
        if (!isMutable()) {
            throw new IllegalArgumentException(
                    "Cannot update cached entity " + toStringInstance() + ". Please call getMutableClone before updating an entity." );
        }
        setNormalizedGroupID(LdapGroup.normalizeID(id));   
    }

    public void setGroupGuid(String guid) {
        if (guid == null)
            return;
        if (!isMutable()) {
            throw new IllegalArgumentException(
                    "Cannot update cached entity " + toStringInstance() + ". Please call getMutableClone before updating an entity." );
        }
        setNormalizedGroupGuid(guid);
    }

    /**
     * Shared by the public setters after their mutability check; it performs no check of its own.
     */
    protected void setNormalizedGroupID(String id) {
        mGroupID = id; 
        markForStorage();
    }

    protected void setNormalizedGroupGuid(String guid) {
        mGroupGuid = guid;
        markForStorage();
    }

    /**
     * Field names and order must match writeEntity, and the superclass state is read first, just
     * as it is written first.
     */
    public void readEntity(EntityInputStream in) throws IOException {
        super.readEntity(in);
        mGroupID = in.readString("mGroupID");
        mGroupGuid = in.readString("mGroupGuid");
    }

    public void writeEntity(EntityOutputStream out) throws IOException {
        super.writeEntity(out);
        out.writeString("mGroupID", mGroupID);
        out.writeString("mGroupGuid", mGroupGuid);
    }

    //CorpObjectReference methods implementation
    public String getCorpObjectID() {
        return getGroupID();
    }

    public String getCorpObjectGuid() {
        return getGroupGuid();
    }

    public void setCorpObjectID(String objectId) {
        setGroupID(objectId);
    }

    public void setCorpObjectGuid(String guid) {
        setGroupGuid(guid);
    }

    /**
     * Returns null when no group resolves, or when the lookup throws GroupAuthorizationException,
     * which is swallowed here.
     */
    public CorporateRepository getCorporateRepository() {
        Group corpGroup = null;
        try {
            corpGroup = getGroup();
            if(corpGroup == null)
                return null;
            return corpGroup.getCorporateRepository();
        }
        catch (GroupAuthorizationException e) {
        }
        return null;
    }
}
