/*
 * Supplies the configuration for a role membership plugin that uses no role information of its
 * own. Its descriptor falls back to a default descriptor looked up by a fixed name in the
 * authorization domain. The runtime plugin is created on first request, cached in mRoleMembPlugIn
 * and initialized with this config. If no descriptor can be found, getRoleMembershipRuntime
 * accepts the not-found error and loads the runtime class by name instead.
 * createDefaultMembershipDescriptor registers that named descriptor in a mutable domain with all
 * four plugin properties turned off.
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
 *  PlugIn that does not depend on any role information.
 */
public class RootRoleMembershipConfig extends AbstractRoleMembershipConfig implements ReflectionSerializable
{
    public static final String ROLE_MEMBERSHIP_PLUGIN_CONFIG_CLASS_NAME =
                               "com.tibco.pof.authorization.plugin.RootRoleMembershipConfig";
    public static final String ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME =
                               "com.tibco.pof.authorization.plugin.RootRoleMembership";
    public static final String ROLE_MEMBERSHIP_PLUGIN_UI_CLASS_NAME =
                               "com.tibco.administrator.consoles.roles.RootRoleMembershipUIComponent";
    public static final String ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME =
                               "RootRoleMembershipDescriptorName";
    public static final String ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_DESC =
                               "RootRoleMembershipDescriptorDesc";


    /**
     *  Resolve PlugIn type based on our descriptor.
     */
    public RoleMembership getRoleMembershipRuntime()
    {
        // The runtime is built only on the first call; later calls return the same cached instance
        // without re-initializing it.
        if (mRoleMembPlugIn == null)
        {
            RoleMembershipDescriptor desc = null;
            try
            {
                desc = getMembershipDescriptor();
            }
            catch (EntityRuntimeException e)
            {
                // Only the not-found error raised by getMembershipDescriptor (message ID
                // POF-12103) is absorbed. desc then stays null, and createRoleMembershipPlugIn
                // loads the runtime class directly; any other entity error propagates.
                if (!e.getMessageID().equalsIgnoreCase("POF-12103"))
                    throw e;
            }
            mRoleMembPlugIn = createRoleMembershipPlugIn(desc);
            // Initialize by passing parent security context.
            mRoleMembPlugIn.init(this);
        }
        return mRoleMembPlugIn;
    }

    /**
     *  Fall back to the default descriptor looked up by name.
     */
    public RoleMembershipDescriptor getMembershipDescriptor()
    {
        // When this config has no descriptor of its own, the named default descriptor is looked up
        // in the authorization domain.
        RoleMembershipDescriptor desc = super.getMembershipDescriptor();
        if (desc == null)
        {
            try
            {
                desc = AuthorizationDomain.instance().getRoleMembershipDescriptorByName(
                                  ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME);
            }
            catch (EntityNotFoundException e)
            {
                // The checked not-found exception is wrapped in an unchecked one with the message
                // ID that getRoleMembershipRuntime recognizes.
                throw new EntityRuntimeException(
                  "POF-12103",
                  new String[] { e.getMessage() } );
            }
            try
            {
                // The looked-up descriptor is stored only on a mutable config, and a locked entity
                // is ignored. Otherwise the lookup repeats on each call, but the descriptor is
                // still returned.
                if (isMutable())
                    setMembershipDescriptor(desc);
            }
            catch (EntityLockedException e)
            {}
        }
        return desc;
    }

    /**
     *  Import descriptor for this plugin type, if needed.
     */
    public static RoleMembershipDescriptor createDefaultMembershipDescriptor(
      MutableAuthDomain domain) throws ClassNotFoundException, InstantiationException,
                                       IllegalAccessException
    {
        try
        {
            // An existing descriptor with this name is returned unchanged, so repeated calls
            // neither duplicate it nor reset its properties.
            return domain.getRoleMembershipDescriptorByName(ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME);
        }
        catch (EntityNotFoundException e)
        {}

        RoleMembershipDescriptorImpl desc = (RoleMembershipDescriptorImpl)
          domain.addRoleMembershipDescriptor(RoleMembershipDescriptorImpl.class, ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME,
                                             null);

        desc.setDescription(ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_DESC);
        // These class names tie the descriptor to this config class, its runtime class and its
        // console UI class.
        desc.setConfigClassName(ROLE_MEMBERSHIP_PLUGIN_CONFIG_CLASS_NAME);
        desc.setRuntimeClassName(ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME);
        desc.setConsoleRuntimeClassName(ROLE_MEMBERSHIP_PLUGIN_UI_CLASS_NAME);

        //Set the properties
        desc.setAllowCreatingRoles(false);
        // All four plugin properties are off for this type, whereas the standard type turns on the
        // first three.
        desc.setAllowAuthorizing(false);
        desc.setInheritApplicable(false);
        desc.setDefaultForInherit(false);
        return desc;
    }

    protected RoleMembership createRoleMembershipPlugIn(RoleMembershipDescriptor desc)
    {
        // With a descriptor, creation is left to the superclass. Without one, the runtime class
        // named above is loaded through this class's loader and built with its no-argument
        // constructor.
        if (desc != null)
            return super.createRoleMembershipPlugIn(desc);

        try
        {
            Class klass = getClass().getClassLoader().loadClass(ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME);
            return (RoleMembership) klass.newInstance();
        }
        catch (Exception e)
        {
            // Any load, instantiation or cast failure surfaces as an unchecked RuntimeException
            // carrying only the original message.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * @return String description
     */
    public String toString()
    {
        // The result is the name followed by " rootRole", e.g. a config named "Admin" gives "Admin
        // rootRole".
        StringBuffer strBuf = new StringBuffer();

        // Membership attributes
        strBuf.append(getName());
        strBuf.append(" rootRole");

        return strBuf.toString();
    }

}
