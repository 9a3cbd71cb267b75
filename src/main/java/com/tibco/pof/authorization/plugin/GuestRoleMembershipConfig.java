/*
 * Persistent config for guest role membership, with no settings of its own beyond the superclass.
 * It finds its descriptor by a fixed name and creates that descriptor in a mutable domain when it
 * is absent. It lazily builds and caches the GuestRoleMembership runtime, and loads the built-in
 * runtime class when the descriptor cannot be found. toString labels the config as a guest role.
 */
package com.tibco.pof.authorization.plugin;

import com.tibco.external.authplugin.RoleMembership;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.RoleMembershipDescriptor;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.impl.AbstractRoleMembershipConfig;
import com.tibco.pof.authorization.impl.RoleMembershipDescriptorImpl;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityRuntimeException;
import com.tibco.pof.entity.ReflectionSerializable;

/**
 * 
 * The Guest Role membership plugin tests for unsigned user identities
 * 
 * @exclude
 */
public class GuestRoleMembershipConfig extends AbstractRoleMembershipConfig implements ReflectionSerializable {

    // Maintains a guest memerbshipDescriptor that resides in teh AuthorizationService
    public static final String ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME = "GuestRoleMembershipDescriptorName";
    /**
     * Together with the descriptor name above, these are the values
     * createDefaultMembershipDescriptor writes into a new descriptor. The runtime class name is
     * also the fallback that createRoleMembershipPlugIn loads.
     */
    public static final String ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_DESC = "GuestRoleMembershipDescriptorDesc";
    public static final String ROLE_MEMBERSHIP_PLUGIN_CONFIG_CLASS_NAME = "com.tibco.pof.authorization.plugin.GuestPlugIn";
    public static final String ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME = "com.tibco.pof.authorization.plugin.GuestRoleMembership";
    public static final String ROLE_MEMBERSHIP_PLUGIN_UI_CLASS_NAME = "com.tibco.administrator.consoles.roles.GuestRoleMembershipUIComponent";

    /**
     * Created on the first call and then cached. A POF-12103 error from getMembershipDescriptor
     * means the descriptor is missing and selects the built-in runtime, while other entity errors
     * propagate.
     */
    public RoleMembership getRoleMembershipRuntime() {
        if (mRoleMembPlugIn == null) {
            RoleMembershipDescriptor membDescriptor = null;
            try {
                membDescriptor = getMembershipDescriptor();
            } 
            catch (EntityRuntimeException e) {
                if (!e.getMessageID().equalsIgnoreCase("POF-12103"))
                    throw e;
            }
            mRoleMembPlugIn = createRoleMembershipPlugIn(membDescriptor);
            mRoleMembPlugIn.init(this);
        }
        return mRoleMembPlugIn;
    }

    /**
     * When no descriptor is set, this looks it up by the fixed name and stores it only on a
     * mutable config. A failed lookup becomes EntityRuntimeException POF-12103, which
     * getRoleMembershipRuntime recognizes.
     */
    public RoleMembershipDescriptor getMembershipDescriptor() {
        RoleMembershipDescriptor roleDescriptor = super.getMembershipDescriptor();
        if (roleDescriptor == null) { // otherwise it will throw exception in getMutableClone();
            try {
                roleDescriptor = AuthorizationDomain.instance()
                        .getRoleMembershipDescriptorByName(ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME );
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
     * Reuses an existing descriptor of this name. Otherwise it adds one of class
     * RoleMembershipDescriptorImpl and configures it so roles cannot be created or authorized
     * through it, and it is neither inheritable nor an inheritance default.
     */
    public static RoleMembershipDescriptor 
    createDefaultMembershipDescriptor(MutableAuthDomain authDomain) 
    throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        RoleMembershipDescriptor roleDescriptor = null;
        try {
            roleDescriptor = authDomain.getRoleMembershipDescriptorByName
                    (ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME );
        }
        catch (EntityNotFoundException e) {
            RoleMembershipDescriptorImpl descr = (RoleMembershipDescriptorImpl)authDomain.addRoleMembershipDescriptor
                    (RoleMembershipDescriptorImpl.class, ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME , null);
            descr.setDescription(ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_DESC);
            descr.setConfigClassName(ROLE_MEMBERSHIP_PLUGIN_CONFIG_CLASS_NAME);
            descr.setRuntimeClassName(ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME);
            descr.setConsoleRuntimeClassName(ROLE_MEMBERSHIP_PLUGIN_UI_CLASS_NAME);
            descr.setAllowCreatingRoles(false);
            descr.setAllowAuthorizing(false);
            descr.setInheritApplicable(false);
            descr.setDefaultForInherit(false);
            roleDescriptor = descr;
        }
        return roleDescriptor;
    }

    /**
     * A null descriptor makes this load the runtime class by name with this class's loader. Any
     * reflective failure is rethrown as a RuntimeException that carries only the original message.
     */
    protected RoleMembership createRoleMembershipPlugIn(RoleMembershipDescriptor rolemembershipdescr) {
        if (rolemembershipdescr != null) {
            return super.createRoleMembershipPlugIn(rolemembershipdescr);
        }

        // This is the internally defined built-in Role Membership, if the specified descriptor isnt found
        try {
            Class clzz = getClass().getClassLoader().loadClass(ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME);
            return (RoleMembership) clzz.newInstance();
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }


    /**
     * Appends a fixed suffix to the entity name; for example, a config named Visitors prints as
     * "Visitors guestRole".
     */
    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append(getName());
        ret.append(" guestRole");
        return ret.toString();
    }
}
