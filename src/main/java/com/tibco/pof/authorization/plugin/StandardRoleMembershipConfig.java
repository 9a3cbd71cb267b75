/*
 * Holds the configuration for the standard membership plugin, adding role references and an
 * all-roles AND/OR flag to the users-and-groups config. Groups that have a synchronized role are
 * converted lazily. checkConversion runs convertGroupsToRoles once per instance, and again after
 * each readEntity. That conversion copies the groups AND/OR flag into the roles flag and adds each
 * group's synchronized role, either as a stored reference on a mutable config or to the transient
 * mRoles list otherwise. The role accessors and mutators, and writeEntity, call checkConversion
 * before touching state. Mutators require a mutable entity and mark it for storage. getRoles
 * merges stored references with mRoles, and the runtime reads both through it.
 */
package com.tibco.pof.authorization.plugin;

import com.tibco.external.authplugin.RoleMembership;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.RoleMembershipDescriptor;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.impl.RoleMembershipDescriptorImpl;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityRuntimeException;
import com.tibco.pof.entity.LeafEntity;
import com.tibco.pof.entity.ReflectionSerializable;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 *  Configuration for RoleMembership PlugIn supporting both Users and Roles.
 */
public class StandardRoleMembershipConfig extends UsersGroupsRoleMembershipConfig
  implements ReflectionSerializable
{
    public static final String ROLE_MEMBERSHIP_PLUGIN_CONFIG_CLASS_NAME =
      "com.tibco.pof.authorization.plugin.UsersGroupsPlugIn";
    public static final String ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME =
      "com.tibco.pof.authorization.plugin.StandardRoleMembership";
    public static final String ROLE_MEMBERSHIP_PLUGIN_UI_CLASS_NAME =
      "com.tibco.administrator.consoles.roles.StandardRoleMembershipUIComponent";
    public static final String ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME =
      "StandardRoleMembershipDescriptorName";
    public static final String ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_DESC =
      "StandardRoleMembershipDescriptorDesc";


    /**
     *  Additional Roles converted from Groups without being stored as references.
     */
    protected transient ArrayList mRoles = new ArrayList();

    /**
     *  AND/OR conjunction of all or any Roles' membership.
     */
    protected boolean mRequireMembershipInAllRoles;

    /**
     * Records whether convertGroupsToRoles has run for this instance. Being transient, it is set
     * only by checkConversion and is cleared by the constructor and by readEntity.
     */
    protected transient boolean mConverted;


    /**
     *  Default constructor.
     */
    public StandardRoleMembershipConfig()
    {
        // New configs start in OR mode with no converted roles.
        mRequireMembershipInAllRoles = false;

        mConverted = false;
        mRoles = new ArrayList();
    }

    /**
     *  Descriptor will generate default if null.
     */
    public RoleMembershipDescriptor getMembershipDescriptor()
    {
        // The descriptor is read from this entity's stored reference. When absent, the named
        // standard descriptor is looked up in the authorization domain instead.
        RoleMembershipDescriptor desc =
          (RoleMembershipDescriptor) getReference(RoleMembershipDescriptor.class);
        if (desc == null)
        {
            try
            {
                desc = AuthorizationDomain.instance().getRoleMembershipDescriptorByName( 
                                      ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME);
            }
            catch (EntityNotFoundException e)
            {
                // The wrapped error carries the not-found message ID, the same one
                // RootRoleMembershipConfig uses.
                throw new EntityRuntimeException(
                  "POF-12103",
                  new String[] { e.getMessage() } );
            }
            try
            {
                // The descriptor is cached as a reference only on a mutable config, and a locked
                // entity is ignored; the looked-up descriptor is returned either way.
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
            // An existing descriptor with this name is returned as is, so its properties are not
            // reset.
            return domain.getRoleMembershipDescriptorByName(ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME);
        }
        catch (EntityNotFoundException e)
        {}

        RoleMembershipDescriptorImpl desc = (RoleMembershipDescriptorImpl)
          domain.addRoleMembershipDescriptor(RoleMembershipDescriptor.class,
                                             ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_NAME, null);

        desc.setDescription(ROLE_MEMBERSHIP_PLUGIN_DESCRIPTOR_DESC);
        desc.setConfigClassName(ROLE_MEMBERSHIP_PLUGIN_CONFIG_CLASS_NAME);
        desc.setRuntimeClassName(ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME);
        desc.setConsoleRuntimeClassName(ROLE_MEMBERSHIP_PLUGIN_UI_CLASS_NAME);

        //Set the properties
        desc.setAllowCreatingRoles(true);
        // Role creation, authorizing and inheritance are enabled for this type, but it is not the
        // default for inheritance.
        desc.setAllowAuthorizing(true);
        desc.setInheritApplicable(true);
        desc.setDefaultForInherit(false);
        return desc;
    }

    protected RoleMembership createRoleMembershipPlugIn(RoleMembershipDescriptor desc)
    {
        // Without a descriptor, the StandardRoleMembership runtime class is loaded through this
        // class's loader and instantiated directly. Any failure becomes a RuntimeException
        // carrying only the message.
        if (desc != null)
            return super.createRoleMembershipPlugIn(desc);

        try
        {
            Class klass = getClass().getClassLoader().loadClass(ROLE_MEMBERSHIP_PLUGIN_RUNTIME_CLASS_NAME);
            return (RoleMembership) klass.newInstance();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    //
    // Role Support
    //

    /**
     *  Add a Role, keeping its synchronized Group in the Groups list.
     */
    public boolean addRole(Role role)
    {
        // Check for mutable
        if (!isMutable())
            throw new IllegalArgumentException(
              "Cannot update cached entity " + toStringInstance() +
              ". Please call getMutableClone before updating an entity.");

        // Conversion runs before the duplicate check. On a mutable config, a role already added
        // from a synchronized group is therefore a reference, and adding it again returns false.
        checkConversion();

        // Check for Role already being added.
        if (getReferenceByID(Role.class, role.getID()) != null)
            return false;

        // Synchronize Group.
        if (role.isSynchronizedWithGroup())
        {
            String groupID = role.getSynchronizedGroupID();
            // A role synchronized with a group also puts that group ID into mGroups unless it is
            // already there. If adding the ID fails, the whole add returns false.
            if (!mGroups.contains(groupID) && !mGroups.add(groupID))
                return false;
        }

        // Add Role.  Roles from non-mutable Domains are resolved in the mutable Domain.
        boolean result = false;
        // A role from a non-mutable domain is not referenced directly. Instead, the entity at the
        // same URI in this config's mutable domain is referenced.
        if (role.getDomain() instanceof MutableDomain)
            result = addReference(role);
        else
            result = addReference((LeafEntity) getMutableDomain().getEntityByURI(role.getURI()));

        if (result)
        {
            // Only a successful add marks storage. The entity-store parent, when present, is
            // marked too, which removeRole does not do.
            markForStorage();
            // Also mark the entity store parent.
            MutableEntity parent = (MutableEntity) getEntityStoreParent();
            if (parent != null)
                parent.markForStorage();
        }
        return result;
    }

    /**
     *  Remove a Role.
     */
    public boolean removeRole(Role role)
    {
        // Check for mutable
        if (!isMutable())
            throw new IllegalArgumentException(
              "Cannot update cached entity " + toStringInstance() +
              ". Please call getMutableClone before updating an entity.");

        checkConversion();

        // Synchronize Group.
        if (role.isSynchronizedWithGroup())
        {
            String groupID = role.getSynchronizedGroupID();
            // The synchronized group ID is removed only if listed. A role whose group is absent
            // still has its reference removed.
            if (mGroups.contains(groupID) && !mGroups.remove(groupID))
                return false;
        }

        boolean result = removeReference(role);

        if (result)
            markForStorage();

        return result;
    }

    /**
     *  Include Roles converted from legacy Groups that were not stored as references.
     */
    public Collection getRoles(AuthenticationContext ctx)
      throws ServerNotAvailableException
    {
        checkConversion();

        Collection refs = null;
        // When mRoles holds roles kept aside on a non-mutable config, a new list combining them
        // with the stored references is returned. Otherwise the references are wrapped directly;
        // both results are read-only.
        if (mRoles != null && mRoles.size() != 0)
        {
            ArrayList allRefs = new ArrayList(getReferences(Role.class));
            allRefs.addAll(mRoles);
            refs = allRefs;
        }
        else
            refs = getReferences(Role.class);

        return Collections.unmodifiableCollection(refs);
    }

    /**
     *  Only return Roles that are already instantiated in cache.
     */
    public Collection getCachedRoles(AuthenticationContext ctx)
      throws ServerNotAvailableException
    {
        // No conversion is run here, and mRoles is not included, so only stored references already
        // in cache are returned.
        return Collections.unmodifiableCollection(getCachedReferences(Role.class));
    }

    /**
     *  Get the AND/OR conjunction of all or any Roles' membership.
     */
    public boolean getRequireMembershipInAllRoles()
    {
        checkConversion();

        return mRequireMembershipInAllRoles;
    }

    /**
     *  Set the AND/OR conjunction of all or any Roles' membership.
     */
    public void setRequireMembershipInAllRoles(boolean value)
    {
        // Check for mutable
        if (!isMutable())
            throw new IllegalArgumentException(
              "Cannot update cached entity " + toStringInstance() +
              ". Please call getMutableClone before updating an entity.");

        checkConversion();

        // Both the roles flag and the groups flag are set together. The groups flag is needed
        // because convertGroupsToRoles copies it into the roles flag. For example, if both are
        // false, setting true makes both true and marks storage; if both already equal value,
        // nothing is marked.
        if (mRequireMembershipInAllRoles != value ||
            mRequireMembershipInAllGroups != value)
        {
            mRequireMembershipInAllRoles = value;
            mRequireMembershipInAllGroups = value;
            markForStorage();
        }
    }

    //
    // EntityObject Implementation
    //

    /**
     * @return String description
     */
    public String toString()
    {
        StringBuffer strBuf = new StringBuffer();

        // Membership attributes
        strBuf.append(super.toString());

        // Role attributes
        strBuf.append(" roles=");
        // Only stored role references are listed, each as its abbreviated path separated by ", ";
        // roles in mRoles are not shown.
        Iterator iter = getReferences(Role.class).iterator();
        boolean first = true;
        while (iter.hasNext())
        {
            if (!first)
                strBuf.append(", ");
            else
                first = false;

            strBuf.append(((Role) iter.next()).getAbbreviatedPath());
        }

        return strBuf.toString();
    }

    /**
     * @param in EntityInputStream
     */
    public void readEntity(EntityInputStream in)
      throws IOException
    {
        super.readEntity(in);

        try
        {
            // A stream without this field keeps the current value, so older data still reads. The
            // value is overwritten anyway from the groups flag when conversion next runs.
            mRequireMembershipInAllRoles = in.readBoolean("mRequireMembershipInAllRoles");
        }
        catch (IOException e)
        {}

        // Force the conversion check again after reading.
        mConverted = false;
    }

    /**
     * @param out EntityOutputStream
     */
    public void writeEntity(EntityOutputStream out)
      throws IOException
    {
        // Conversion runs first, so the stored roles flag matches the groups flag. On a mutable
        // config, converted group roles are also stored references by the time the superclass
        // writes.
        checkConversion();

        super.writeEntity(out);

        out.writeBoolean("mRequireMembershipInAllRoles", mRequireMembershipInAllRoles);
    }

    protected void checkConversion()
    {
        if (mConverted)
            return;

        convertGroupsToRoles();

        mConverted = true;
    }

    protected void convertGroupsToRoles()
    {
        // The Roles conjunction follows the Groups conjunction.
        if (mRequireMembershipInAllGroups)
            mRequireMembershipInAllRoles = true;
        else
            mRequireMembershipInAllRoles = false;

        // Add the synchronized Role of each Group as necessary.
        if (mGroups != null)
        {
            Iterator iter = mGroups.iterator();
    
            AuthDomain authzDomain = AuthorizationDomain.instance();
            while (iter.hasNext())
            {
                String groupID = (String) iter.next();
    
                Role role = null;

                try
                {
                    role = authzDomain.getGroupSynchronizedRole(groupID);
                }
                catch (EntityNotFoundException ex)
                {
                    // Skip Groups without a synchronized Role.
                    continue;
                }

                // Roles already referenced are skipped. On a mutable config the role becomes a
                // stored reference. Otherwise it goes into mRoles, which is transient, so it is
                // neither written nor kept across reads.
                if (getReferenceByID(Role.class, role.getID()) == null)
                {
                    if (isMutable())
                        addReference(role);
                    else
                    {
                        // Not mutable, so keep the Role aside instead of adding a reference.
                        if (mRoles == null)
                        {
                            mRoles = new ArrayList();
                        }
                        
                        mRoles.add(role);
                    }
                }
            }
        }
    }

    /**
     * @return true always
     */
    public boolean canEnableCaching()
    {
        return true;
    }
}
