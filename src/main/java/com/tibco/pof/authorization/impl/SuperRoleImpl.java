/*
 * Models the fixed super-user role as a logical entity whose authorization and member searches all
 * go to its single membership-config child, which serves as its RolePlugIn. That child is found
 * once and cached in a transient field. setMembershipConfig swaps the child on a mutable clone,
 * marking the old one for deletion. onStore checks the name, then top-level placement, then that a
 * config exists, then that it lists at least one valid user, in that order.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.external.authplugin.RoleMembership;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.RoleMembershipDescriptor;
import com.tibco.pof.authorization.RolePlugIn;
import com.tibco.pof.authorization.SuperRole;
import com.tibco.pof.authorization.plugin.UsersRoleMembershipConfig;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.ReflectionSerializable;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.instrument.InstrumentContextFactory;
import com.tibco.pof.instrument.TimeTracker;
import com.tibco.pof.util.ReaderWriterMonitor;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * An implementation of the <code>SuperRole</code> interface.
 */

public class SuperRoleImpl
  extends AbstractLogicalEntity
  implements SuperRole, ReflectionSerializable
{
  /**
   * Because the field is transient it is empty after deserialization. getMembershipConfigInternal
   * then fills it again from the child entity, and setMembershipConfig overwrites it.
   */
  private transient RoleMembershipConfig cachedMembershipConfig;

  public static final String SUPER_ROLE_NAME = "Super Users";

  /**
   * The child name under which setMembershipConfig adds each config: the config entity type's
   * class name followed by ":members".
   */
  protected static final String MEMBERS_PLUG_IN = 
    AbstractRoleMembershipConfig.getEntityTypeClass().getName() + ':' + "members";

  public final Class getEntityType()
  {
    return SuperRole.class;
  }

  /**
   * All super-role instances share the authorization domain singleton's monitor rather than
   * keeping their own.
   */
  public ReaderWriterMonitor getMonitor()
  {
    return AuthorizationDomain.instance().getMonitor();
  }

  public boolean isAuthorized(AuthenticationContext authContext)
    throws ServerNotAvailableException
  {
    return isAuthorized(authContext, null);
  }

  /**
   * The authorizable argument is ignored. Membership in the plug-in alone decides the result.
   */
  public boolean isAuthorized(
    AuthenticationContext authContext,
    Authorizable authorizable)
    throws ServerNotAvailableException
  {
    if (getMembersPlugIn().isAuthorized(authContext))
      return true;
    return false;
  }

  public void getAuthorizedUsers(Map results) throws ServerNotAvailableException
  {
    getAuthorizedUsers(results, getMembersPlugIn());
  }

  public void getAuthorizedUsers(Map results, RolePlugIn plugIn)
    throws ServerNotAvailableException
  {
    // Passes a null prefix and a limit of 0 straight through to the plug-in's search.
    searchAuthorizedUsers(results, plugIn, null, 0);
  }

  public int searchAuthorizedUsers(Map results, String startsWith, int limit)
    throws ServerNotAvailableException, SearchLimitException
  {
    return searchAuthorizedUsers(results, getMembersPlugIn(), startsWith, limit);
  }

  public int searchAuthorizedUsers(Map results, RolePlugIn plugIn, String startsWith, int limit)
    throws ServerNotAvailableException, SearchLimitException
  {
    // Searches with no authorizable and with the domain's default authentication context, which is
    // used only for instrumentation.
    return searchAuthorizedUsers(results, plugIn, startsWith, limit, null, getDomain().getDefaultAuthenticationContext());
  }

  protected int searchAuthorizedUsers(
    Map results, RolePlugIn plugIn,
    String startsWith, int limit,
    Authorizable authorizable, AuthenticationContext authContext)
    throws ServerNotAvailableException, SearchLimitException
  {
    // The timer starts only when the "INTERVAL_ROLE_ALL_MEMBERS" instrument is enabled. In that
    // case the user name is set as the instrument context first, so authContext must be non-null
    // there.
    TimeTracker timeTracker = null;
    try {
      InstrumentCollection instCollection =
        getDomain().getInstrumentCollection();

      if (instCollection.isInstrumentEnabled("INTERVAL_ROLE_ALL_MEMBERS")) {
          InstrumentContextFactory.set(authContext.getUserName());
          timeTracker = instCollection.getTimeInstrument("INTERVAL_ROLE_ALL_MEMBERS").start(getName());
      }
      return plugIn.searchAuthorizedUsers(results, startsWith, limit);
    } finally {
        // The finally block stops the timer even when the plug-in search throws.
        if (timeTracker != null) {
            timeTracker.stop();
        }
    }
  }



  public RolePlugIn getMembersPlugIn()
  {
    return getMembershipConfig();
  }

  /**
   * Unlike getMembershipConfigInternal, this throws RuntimeException instead of returning null
   * when no config child exists.
   */
  public RoleMembershipConfig getMembershipConfig() {
    RoleMembershipConfig config = getMembershipConfigInternal();
    if (config == null)
      throw new RuntimeException("Missing membership config for role " + getName());
    return config;
  }

  protected RoleMembershipConfig getMembershipConfigInternal() {
    // A missing child leaves the cache null, so the child lookup runs again on each later call
    // until a config is added.
    if (cachedMembershipConfig == null)
      cachedMembershipConfig = 
         (RoleMembershipConfig)getChild(AbstractRoleMembershipConfig.getEntityTypeClass());
    return cachedMembershipConfig;
  }




  public RoleMembership getMembershipRuntime() {
    return getMembershipConfig().getRoleMembershipRuntime();
  }

  public RolePlugIn setMembersPlugIn(Class plugInClass)
  {
    return setMembershipConfig(plugInClass);
  }

   /**
    * Only a mutable clone may be changed. The old config is marked for deletion before the new
    * child is added; the cached field holds the new config after this call.
    */
   public RoleMembershipConfig setMembershipConfig(Class configClass) {
    if (!isMutable())
      throw new RuntimeException(
        "Must call getMutableClone() before modifying the role: " + toString());

    // mark for deletion old membership config if any
    RoleMembershipConfig oldConfig = getMembershipConfigInternal();
    // The old config is only marked for deletion, not detached. The new child is then added under
    // MEMBERS_PLUG_IN, and the cache points to the new child.
    if (oldConfig != null)
      oldConfig.markForDeletion();

    cachedMembershipConfig = (RoleMembershipConfig)addChild(configClass, MEMBERS_PLUG_IN);
    return cachedMembershipConfig;
  }


  public RoleMembershipConfig setMembershipConfig(RoleMembershipDescriptor descriptor)
    throws ClassNotFoundException
  {
    // If loading the class throws ClassNotFoundException, setMembershipConfig is never reached, so
    // the existing config is left untouched.
    Class configClass = getDomain().getClassLoader().loadClass(descriptor.getConfigClassName());
    return setMembershipConfig(configClass);
  }

  public void onStore(Entity parent)
    throws EntityInvalidSyntaxException, EntityLockedException
  {
    super.onStore(parent);

    // Both a null and an empty name fail with POF-12009.
    if (getName() == null || getName().length() == 0)
    {
      throw new EntityInvalidSyntaxException(
        getDomain().getDefaultAuthenticationContext().getLocale(),
        "POF-12009", new String[] {});
    }

    // The super role must be stored at the top level. Any store parent fails with POF-12035, whose
    // arguments name the expected and actual parent types.
    if (getEntityStoreParent() != null)
    {
      throw new EntityInvalidSyntaxException(
        getDomain().getDefaultAuthenticationContext().getLocale(),
        "POF-12035",
        new String[] {SuperRole.class.getName(), EntityDomain.class.getName(), getEntityStoreParent().getEntityType().getName()});
    }

    // This checks the internal lookup so that a missing config gives a message listing the child
    // URIs rather than the generic RuntimeException.
    if (getMembershipConfigInternal() == null)
      throw new IllegalArgumentException("Missing role members. Please call setMembersPlugIn first for role " + parent + " with child URIs: " + mChildren);

    // The config must be a UsersRoleMembershipConfig, and it needs at least one valid user name,
    // or POF-12085 is thrown.
    if (((UsersRoleMembershipConfig)getMembershipConfig()).getValidUserNames().size()==0)
    {
      throw new EntityInvalidSyntaxException(
        getDomain().getDefaultAuthenticationContext().getLocale(),
        "POF-12085", new String[] {});
    }
  }

  /**
   * A null name is ignored, keeping the current name instead of clearing it.
   */
  public void setName (String name) {
    if (name == null)
      return;
    super.setName(name);
  }

  public String toString(Locale locale) {
    // The localized "SuperRoleImpl.Name" entry from the "base" bundle is returned regardless of
    // the entity's stored name.
    ResourceBundle bundle = ResourceBundle.getBundle("base", locale);
    return bundle.getString("SuperRoleImpl.Name");
  }
}
