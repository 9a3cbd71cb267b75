/*
 * Describes one kind of role membership: the class names for its runtime and config objects, its
 * icons, its resource bundle and its flags for role creation, authorization and inheritance.
 * Callers fill the fields through setters. createRuntimeObject and getDisplayName resolve classes
 * and bundles through the inherited getClassLoader. On store, the runtime class name must be set.
 * The descriptor cannot be deleted while any role's membership config still points to this exact
 * instance.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.administrator.model.impl.TabDescriptorImpl;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.RoleMembershipDescriptor;
import com.tibco.pof.authorization.build.MutableRoleMembershipDescriptor;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;

import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An implementation of the <code>RoleMembershipDescriptor</code> interface.
 */

public class RoleMembershipDescriptorImpl 
  extends TabDescriptorImpl
  implements MutableRoleMembershipDescriptor
{

  // ------------------------------------------------------------------------
  // Properties

  protected String mPlugInRuntimeClassName;
  /**
   * This default config class is used until setConfigClassName replaces it.
   * SuperRoleImpl.setMembershipConfig(descriptor) loads the name held here through the domain
   * class loader.
   */
  protected String mConfigClassName = "com.tibco.pof.authorization.plugin.CustomRoleMembershipConfig";
  protected String mResourceBundleName;
  protected String mIconName;
  protected String mRoleIconName;
  protected String mRoleAuthorizableIconName;
  protected boolean mAllowCreatingRoles;
  protected boolean mAllowAuthorizing;
  protected boolean mInheritApplicable;
  protected boolean mDefaultForInherit;

  // ------------------------------------------------------------------------
  // Implementation of MutableRoleMembershipDescriptor

  public Class getEntityType()
  {
    return RoleMembershipDescriptor.class;
  }

  public String getRuntimeClassName()
  {
    return mPlugInRuntimeClassName;
  }

  public void setRuntimeClassName(String className)
  {
    mPlugInRuntimeClassName = className;
  }

  public String getConfigClassName()
  {
    return mConfigClassName;
  }

  public void setConfigClassName(String className)
  {
    mConfigClassName = className;
  }

  /**
   * Loads the runtime class through this descriptor's class loader and creates it with its public
   * no-argument constructor, so it makes a new instance on every call. It returns null when no
   * runtime class name is set. Loading and instantiation errors reach the caller unchanged.
   */
  public Object createRuntimeObject()
    throws ClassNotFoundException, InstantiationException, IllegalAccessException
  {
    String className = getRuntimeClassName();
    if (className != null) {
      return getClassLoader().loadClass(className).newInstance();
    }
    else {
      return null;
    }
  }

  public String getResourceBundleName()
  {
    return mResourceBundleName;
  }

  public void setResourceBundleName(String name) 
  {
    mResourceBundleName = name;
  }

  public String getIconName()
  {
    return mIconName;
  }

  public void setIconName(String name) {
    mIconName = name;
  }

  public String getRoleIconName()
  {
    return mRoleIconName;
  }

  public void setRoleIconName(String name) {
    mRoleIconName = name;
  }

  public String getRoleAuthorizableIconName()
  {
    return mRoleAuthorizableIconName;
  }

  public void setRoleAuthorizableIconName(String name) {
    mRoleAuthorizableIconName = name;
  }

  public boolean getAllowCreatingRoles() {
    return mAllowCreatingRoles;
  }

  public void setAllowCreatingRoles(boolean allow) {
    mAllowCreatingRoles = allow;
  }

  public boolean getAllowAuthorizing() {
    return mAllowAuthorizing;
  }

  public void setAllowAuthorizing(boolean allow) {
    mAllowAuthorizing = allow;
  }

  public boolean getInheritApplicable() {
    return mInheritApplicable;
  }

  public void setInheritApplicable(boolean inheritApplicable) {
    mInheritApplicable = inheritApplicable;
  }

  public boolean getDefaultForInherit() {
    return mDefaultForInherit;
  }

  public void setDefaultForInherit(boolean value) {
    mDefaultForInherit = value;
  }

  public boolean validateDeletion() {
    // Scans every role in the owning domain. The domain returned by getDomain must be an
    // AuthDomain, or the cast fails.
    for (Iterator i = ((AuthDomain)getDomain()).getRoles().iterator(); i.hasNext(); ) {
      Role role = (Role)i.next();
      // This compares by identity, not equals, so only a role whose config holds this very
      // instance blocks deletion.
      if (role.getMembershipConfig().getMembershipDescriptor() == this) {
        return false;
      }
    }
    return true;
  }

  public void onStore(Entity domain)
    throws EntityInvalidSyntaxException, EntityLockedException
  {
    super.onStore(domain);

    String className = getRuntimeClassName();
    // Both null and "" are rejected, and this runs only after the superclass store checks have
    // passed.
    if (className == null || className.length() == 0) {
      throw new IllegalArgumentException("Missing runtime class name for component descriptor: " + getName());
    }
  }

  /**
   * With no bundle name set, it falls back to the inherited localized string. Otherwise it reads
   * the "DisplayName" key for the given locale. A missing bundle or a missing key both raise
   * MissingResourceException, which is rethrown as IllegalArgumentException naming the bundle and
   * locale.
   */
  public String getDisplayName(Locale locale)
  {
    if (getResourceBundleName() == null)
      return super.toString(locale);

    try
    {
      ResourceBundle resourceBundle = ResourceBundle.getBundle(
        getResourceBundleName(), locale, getClassLoader());
      return resourceBundle.getString("DisplayName");
    }
    catch (MissingResourceException e)
    {
      throw new IllegalArgumentException(
        "Can not find required resource bundle for Role Membership type " +
        getResourceBundleName() +
        " and locale " +
        locale);
    }
  }

  public String toString(Locale locale) {
    if (getResourceBundleName() == null)
       return super.toString(locale);
    else
       return getDisplayName(locale);
  }

  /**
   * This returns the plain entity name, not the localized display name.
   */
  public String toString()
  {
    return getName();
  }

}
