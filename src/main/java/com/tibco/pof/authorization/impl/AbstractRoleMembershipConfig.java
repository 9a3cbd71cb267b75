/*
 * Stores a role's membership configuration as an entity that references a
 * RoleMembershipDescriptor, and lazily builds the membership plug-in that descriptor creates.
 * Authorization checks and user searches are delegated to that plug-in, with its exceptions
 * translated for the entity layer. Plug-in runtime failures become localized POF-12119 errors,
 * plug-in limit failures become SearchLimitException, and other runtime exceptions are logged and
 * yield a negative or empty result. Storing the entity requires its store parent to be a Role,
 * SuperRole or GuestRole.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.external.authplugin.RoleMembership;
import com.tibco.external.authplugin.RoleMembershipRuntimeException;
import com.tibco.external.authplugin.RoleMembershipSearchLimitException;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.RoleMembershipDescriptor;
import com.tibco.pof.authorization.RolePlugIn;
import com.tibco.pof.authorization.SuperRole;
import com.tibco.pof.entity.AbstractEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.util.exception.LocalizedRuntimeException;

import java.util.Map;

/**
 * Holds the role membership properties
 */
public abstract class AbstractRoleMembershipConfig extends AbstractEntity
    implements RoleMembershipConfig
{
    public static final String LOG_CATEGORY = "RoleMembershipConfig";
    
    /**
     * Built on first use by getRoleMembershipRuntime and reused afterwards; being transient, it is
     * not serialized, so a deserialized copy starts with null and builds its own.
     */
    protected transient RoleMembership mRoleMembPlugIn;
    
    public Class getEntityType()
    {
        return getEntityTypeClass();
    }

    public static Class getEntityTypeClass()
    {
        // The type reported for this entity is RolePlugIn, not the config class itself.
        return RolePlugIn.class;
    }

    public RoleMembershipDescriptor getMembershipDescriptor()
    {
        return (RoleMembershipDescriptor)getReference(RoleMembershipDescriptor.class);
    }

    /**
     * Looks up the descriptor by name in the authorization domain, then stores it through the
     * overload below. An unknown name throws a RuntimeException that asks for the out-of-the-box
     * descriptors to be created.
     */
    public RoleMembershipDescriptor setMembershipDescriptor(String descriptorName)
    {
        // Changes are allowed only on a mutable clone.
        if(!isMutable())
            throw new RuntimeException("Must call getMutableClone() before modifying the RoleMembershipConfig: " + toString());
        RoleMembershipDescriptor descriptor = null;
        
        try 
        {
		descriptor = AuthorizationDomain.instance().getRoleMembershipDescriptorByName(descriptorName);
	} 
        catch (EntityNotFoundException e) 
        {
            throw new RuntimeException("Create out of the box Role Membership Descriptors, by Migrating the Domain to 5.2 release");
	}
        setMembershipDescriptor(descriptor);
        return descriptor;
    }

    
    public void setMembershipDescriptor(RoleMembershipDescriptor descriptor)
    {
        if(!isMutable())
            throw new RuntimeException("Must call getMutableClone() before modifying the RoleMembershipConfig: " + toString());
        // A null descriptor leaves the current reference unchanged.
        if(descriptor == null)
            return;
        // The old reference is removed first, so replacing a descriptor does not leave two
        // descriptor references.
        RoleMembershipDescriptor old = (RoleMembershipDescriptor)getReference(RoleMembershipDescriptor.class);
        if(old != null)
            removeReference((Entity)old);
        addReference((Entity)descriptor);
    }

    /**
     * Creates the plug-in from the current descriptor once and passes this config to init as its
     * property set; later calls return the same instance even if the descriptor changes.
     */
    public RoleMembership getRoleMembershipRuntime()
    {
        if(mRoleMembPlugIn == null)
        {
        	mRoleMembPlugIn = createRoleMembershipPlugIn(getMembershipDescriptor());
        	mRoleMembPlugIn.init(this);
        }
        return mRoleMembPlugIn;
    }
    
    /**
     * Any creation failure is rethrown as a RuntimeException carrying only the message; a null
     * descriptor yields null.
     */
    protected RoleMembership createRoleMembershipPlugIn(RoleMembershipDescriptor descriptor)
    {
        if(descriptor != null)
        {
            try
            {
                return (RoleMembership)descriptor.createRuntimeObject();
            }
            catch(Exception e)
            {
                throw new RuntimeException(e.getMessage());
            }
        } else
        {
            return null;
        }
    }

    public boolean isAuthorized(AuthenticationContext context)
        throws ServerNotAvailableException
    {
        return isAuthorized(context, null);
    }

    public boolean isAuthorized(AuthenticationContext context, Authorizable permGroup)
        throws ServerNotAvailableException
    {
    	// The context is wrapped as an AuthenticationContextSubject for the plug-in.
    	AuthenticationContextSubject subject = new AuthenticationContextSubject(context);
        try
        {
            boolean result = getRoleMembershipRuntime().isMember(subject);
            return result;
        }
        catch(ServerNotAvailableException ex)
        {
            throw ex;
        }
        catch(RoleMembershipRuntimeException ex)
        {
        	throw new LocalizedRuntimeException("POFMessages", getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12119",
        			new Object[]{ex.toString()}, ex.getCause());
        }
        catch(RuntimeException ex)
        {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
            return false;
        }
    }

    /**
     * get all authorized users
     */
    public void getAuthorizedUsers(Map users)
        throws ServerNotAvailableException
    {
    	// A null pattern and limit 0 ask the plug-in for every authorized user.
    	searchAuthorizedUsers(users, null, 0);
    }

    /**
     * Search authorized users.
     */
    public int searchAuthorizedUsers(Map authorizedUserMap, String pattern, int searchLimit)
        throws ServerNotAvailableException, SearchLimitException
    {
        // Returns the plug-in's count. A plug-in limit failure is rethrown as SearchLimitException
        // POF-12100 carrying the plug-in's limit. Other failures are handled as in isAuthorized,
        // except that unexpected runtime exceptions are logged and answered with 0.
        try
        {
            return getRoleMembershipRuntime().searchMembers(authorizedUserMap, pattern, searchLimit);
        }
        catch(ServerNotAvailableException ex)
        {
            throw ex;
        }
        catch(RoleMembershipSearchLimitException ex)
        {
            throw new SearchLimitException(getDomain().getDefaultAuthenticationContext().getLocale(),
                    "POF-12100",
                    ex.getSearchLimit(), ex.getCause());
        }
        catch(RoleMembershipRuntimeException ex)
        {
        	throw new LocalizedRuntimeException("POFMessages", getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12119",
        			new Object[]{ex.toString()}, ex.getCause());
        }
        catch(RuntimeException ex)
        {
            Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(ex), null);
            return 0;
        }
    }

    /**
     * Make sure the membership is stored under a role, a super role or the guest role.
     */
    public void onStore(Entity parent)
        throws EntityInvalidSyntaxException,
               EntityLockedException
    {
        // The base store step runs first. Then a missing store parent is rejected with POF-12035,
        // and the parent is marked for storage before its type is checked.
        super.onStore(parent);
    	Entity roleEntity = getEntityStoreParent();
        if(roleEntity == null)
            throw new EntityInvalidSyntaxException(this.getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12035", new String[] {
                RoleMembershipConfig.class.getName(), Role.class.getName(), EntityDomain.class.getName()
            });
        ((MutableEntity)roleEntity).markForStorage();
        Class roleClass = roleEntity.getEntityType();
        // The parent's entity type must be exactly Role, SuperRole or GuestRole; any other type is
        // rejected with POF-12035, naming the type found.
        if(roleClass != Role.class && roleClass != SuperRole.class && roleClass != GuestRole.class)
        {
            throw new EntityInvalidSyntaxException(getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12035", new String[] {
                RoleMembershipConfig.class.getName(), Role.class.getName(), roleClass.getName()
            });
        }
    }
    
    protected void finalize()
    {
    	// Finalization calls destroy only if the plug-in was built.
    	if (mRoleMembPlugIn != null)
    	{
    		mRoleMembPlugIn.destroy();
    	}
    }

}
