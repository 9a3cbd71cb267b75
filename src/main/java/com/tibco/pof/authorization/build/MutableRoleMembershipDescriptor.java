package com.tibco.pof.authorization.build;

import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.administrator.model.build.MutableComponentDescriptor;
import com.tibco.pof.authorization.RoleMembershipDescriptor;

/**
 * Methods for mutable role membership descriptors. This interface extends and adds
 * methods to {@link RoleMembershipDescriptor RoleMembershipDescriptor}.
 */
public interface MutableRoleMembershipDescriptor extends RoleMembershipDescriptor, MutableComponentDescriptor {
   /**
    * Sets the class name for the plug-in runtime component.
    * @param className the class name for the plug-in runtime component.
    * @throws IllegalArgumentException if the class name is an empty string
    * or if this role membership descriptor cannot be modified.
    * 
    * <p>Type Mapping: [POF] RoleMembershipDescriptorDetail, [ADM] RoleMembershipDescriptor
    * </p>
    */
   void setRuntimeClassName(String className);
   
   /**
    * Sets the class name for the plug-in design-time component.
    * @param className the class name for the plug-in design-time component.
    * @throws IllegalArgumentException if the class name is an empty string
    * or if this role membership descriptor cannot be modified.
    * 
    * <p>Type Mapping: [POF] RoleMembershipDescriptorDetail, [ADM] RoleMembershipDescriptor
    * </p>
    */
   void setConfigClassName(String className);
   
   /**
    * Sets the resource bundle name for this role membership descriptor.
    * @param resourceBundle the resource bundle name for this role membership descriptor.
    * @throws IllegalArgumentException if the resource bundle name is an empty string 
    * or if this role membership descriptor cannot be modified.
    * 
    * <p>Type Mapping: [POF] RoleMembershipDescriptorDetail, [ADM] RoleMembershipDescriptor
    * </p>
    */
   void setResourceBundleName(String resourceBundle);
   
   /**
    * Sets the icon path for this role membership descriptor.
    * @param icon the icon path for this role membership descriptor.
    * @throws IllegalArgumentException if the icon path is an empty string 
    * or if this role membership descriptor cannot be modified.
    * 
    * <p>Type Mapping: [POF] RoleMembershipDescriptorDetail, [ADM] RoleMembershipDescriptor
    * </p>
    */
   void setIconName(String icon);
   
   /**
    * Sets the role icon path for this role membership descriptor.
    * @param roleIcon the role icon path for this role membership descriptor.
    * @throws IllegalArgumentException if the role icon path is an empty string 
    * or if this role membership descriptor cannot be modified.
    * 
    * <p>Type Mapping: [POF] RoleMembershipDescriptorDetail, [ADM] RoleMembershipDescriptor
    * </p>
    */
   void setRoleIconName(String roleIcon);
   
   /**
    * Sets the collection authorizable icon path for this role membership descriptor.
    * @param collectionAuthorizableIcon the collection authorizable icon path for this descriptor.
    * @throws IllegalArgumentException if the collection authorizable icon path is an empty string 
    * or if this role membership descriptor cannot be modified.
    * 
    * <p>Type Mapping: [POF] RoleMembershipDescriptorDetail, [ADM] RoleMembershipDescriptor
    * </p>
    */
   void setRoleAuthorizableIconName(String collectionAuthorizableIcon);
   
   /**
    * Allows / disallows creating roles in ACL interface for this role membership descriptor.
    * 
    * <p>Type Mapping: [POF] RoleMembershipDescriptorDetail, [ADM] RoleMembershipDescriptor
    * </p>
    */
   void setAllowCreatingRoles(boolean allowRoleCreation);
   
   /**
    * Allows / disallows authorizing for this role membership descriptor.
    * 
    * <p>Type Mapping: [POF] RoleMembershipDescriptorDetail, [ADM] RoleMembershipDescriptor
    * </p>
    */
   void setAllowAuthorizing(boolean allowAuthorizing);
   
   /**
    * Allows / disallows authorizable inheritance for this role membership descriptor.
    * 
    * <p>Type Mapping: [POF] RoleMembershipDescriptorDetail, [ADM] RoleMembershipDescriptor
    * </p>
    */
   void setInheritApplicable(boolean applicable);
   
   /**
    * Make the role membership descriptor default for inheritance
    * 
    * <p>Type Mapping: [POF] RoleMembershipDescriptorDetail, [ADM] RoleMembershipDescriptor
    * </p>
    */
   void setDefaultForInherit(boolean defaultForInherit);
    
   /**
    * Sets the plugin specification file for this role membership descriptor.
    * @param plugInFile the plugin specification file for this role membership descriptor.
    * @throws IllegalArgumentException if the plugin specification file is null
    * or if this role membership descriptor cannot be modified.
    * 
    * <p>Type Mapping: [POF] RoleMembershipDescriptorDetail, [ADM] RoleMembershipDescriptor
    * </p>
    */
   
   void setAdministratorPluginFile(AdministratorPlugInFile plugInFile);
   
   /**
    * Validates the role membership descriptor.
    * @see com.tibco.modeler.DeleteNotPossibleException
    * 
    * <p>Type Mapping: N/A
    * </p>
    */
   boolean validateDeletion();
}
