package com.tibco.pof.authorization.build;

import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.CorpUserGroupException;
import com.tibco.pof.authorization.CorporateRepositoryList;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.User;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.security.swi.tibcryptx.pswd.PasswordPolicy;

import java.io.IOException;

/**
 * Methods for building an authorization domain. This interface extends and
 * adds methods to {@link com.tibco.pof.authorization.AuthDomain AuthDomain}.
 */
public interface MutableAuthDomain extends AuthDomain, MutableDomain {
   /**
    * Defines a built-in user type. Built-in users do not request the credential from external sources.
    * Instead, the credential is retrieved from the user, and stored in Business Logic View.
    * 
    * @param userType the user type name
    * @return the new built-in user type definition
    * @throws IllegalArgumentException if the user type name parameter is null 
    * or represents a user type name that already exists on this domain
    * 
    * <p>Type Mapping: [POF] UserType = [ADM] BuiltInUserType
    * </p>
    */
   User addUser(String userType);
   
   /**
    * Defines a built-in user type. Built-in users do not request the credential from external sources.
    * Instead, the credential is retrieved from the user, and stored in Business Logic View.
    * 
    * @param userType the user type name
    * @param credentialType the credential type that the new user type will use 
    * @return the new built-in user type definition
    * @throws IllegalArgumentException if the user type name parameter is null 
    * or represents a user type name that already exists on this domain
    * 
    * <p>Type Mapping: [POF] UserType = [ADM] BuiltInUserType
    * </p>
    */
   User addUser(String userType, int credentialType);
   
   /**
    * Defines a external user type
    * 
    * @param pluginFileUri the ComponentDescriptor URI
    * @param userType the user type name
    * @return the new external user type definition
    * @throws IllegalArgumentException if the user type name parameter is null 
    * or represents a user type name that already exists on this domain
    * 
    * <p>Type Mapping: [POF] UserType = [ADM] ExternalUserType
    * </p>
    */
   User addUser(Class pluginFileUri, String userType);
    
   /**
    * Defines a external user type
    * 
    * @param pluginFileUri the ComponentDescriptor URI
    * @return the new external user type definition
    * @throws IllegalArgumentException if the user type name parameter is null 
    * or represents a user type name that already exists on this domain
    * 
    * <p>Type Mapping: [POF] UserType = [ADM] ExternalUserType
    * </p>
    */
   User addUser(Class pluginFileUri);
   
   /**
    * Defines a role membership descriptor.
    * 
    * @param plugInClass the role membership plug-in class
    * @param pluginFile the administrator plug-in file
    * @return the new role membership descriptor
    * 
    * <p>Type Mapping: [POF] RoleMembershipDescriptor = [ADM] RoleMembershipDescriptor
    * </p>
    */
   MutableRoleMembershipDescriptor addRoleMembershipDescriptor(Class plugInClass, 
         AdministratorPlugInFile pluginFile);
   
   /**
    * Defines a role membership descriptor.
    * 
    * @param plugInProperty the name of the role membership plug-in property
    * @param plugInClass the role membership plug-in class
    * @param pluginFile the administrator plug-in file
    * @return the new role membership descriptor
    * 
    * <p>Type Mapping: [POF] RoleMembershipDescriptor = [ADM] RoleMembershipDescriptor
    * </p>
    */
   MutableRoleMembershipDescriptor addRoleMembershipDescriptor(Class plugInClass,
         String plugInProperty, AdministratorPlugInFile pluginFile);
 
   /**
    * Defines a role.
    * 
    * @param type the role type.
    * @return a role.
    * @throws IllegalArgumentException if the role name already exists on the domain.
    * 
    * <p>Type Mapping: [POF] Role = [ADM] Role
    * </p>
    */
   Role addRole(Class type);
   
   /**
    * Defines a role.
    * 
    * @param type the role type.
    * @param plugInProperty the role membership plug-in property
    * @return a role.
    * @throws IllegalArgumentException if the role name already exists on the domain.
    * 
    * <p>Type Mapping: [POF] Role = [ADM] Role
    * </p>
    */
   Role addRole(Class type, String plugInProperty);
   
   /**
    * Defines an access control list. The AccessControlList is used to protect
    * {@link com.tibco.pof.entity.DomainEntity DomainEntity} (DomainObject, DomainObjectMethod, or DomainViewType)
    * by associating it with a {@link com.tibco.pof.authorization.Role Role} and assigning the
    * {@link com.tibco.pof.entity.Authorization Authorization} to the DomainEntity.
    * 
    * @param type the AccessControlList Type. The supported types are:
    * {@link com.tibco.modeler.security.Authorizable#ACCESS_CONTROL_LIST_TYPE_BUILTIN ACCESS_CONTROL_LIST_TYPE_BUILTIN}
    * or 
    * {@link com.tibco.modeler.security.Authorizable#ACCESS_CONTROL_LIST_TYPE_EXTERNAL ACCESS_CONTROL_LIST_TYPE_EXTERNAL}.
    * The latter type must be used when protecting DomainView entities at its Normal View level only.
    * @return the new access control list.
    * 
    * <p>Type Mapping: [POF] AccessControlList = [ADM] AccessControlList
    * </p>
    */
   AccessControlList addAccessControlList(Class type);
   
   /**
    * Defines an access control list. The AccessControlList is used to protect
    * {@link com.tibco.pof.entity.DomainEntity DomainEntity} (DomainObject, DomainObjectMethod, or DomainViewType)
    * by associating it with a {@link com.tibco.pof.authorization.Role Role} and assigning the
    * {@link com.tibco.pof.entity.Authorization Authorization} to the DomainEntity.
    * 
    * @param type the AccessControlList Type. The supported types are:
    * {@link com.tibco.modeler.security.Authorizable#ACCESS_CONTROL_LIST_TYPE_BUILTIN ACCESS_CONTROL_LIST_TYPE_BUILTIN}
    * or 
    * {@link com.tibco.modeler.security.Authorizable#ACCESS_CONTROL_LIST_TYPE_EXTERNAL ACCESS_CONTROL_LIST_TYPE_EXTERNAL}.
    * The latter type must be used when protecting DomainView entities at its Normal View level only.
    * @param name the ACLProperty value
    * @return the new access control list.
    * 
    * <p>Type Mapping: [POF] AccessControlList = [ADM] AccessControlList
    * </p>
    */
   AccessControlList addAccessControlList(Class type, String name);  
   
   /**
    * Defines a corporate repository list.
    * @return a new {@link com.tibco.pof.authorization.CorporateRepositoryList CorporateRepositoryList}.
    * @throws CorpUserGroupException an exception occurred while creating a corporate repository list
    * 
    * <p>Type Mapping: [POF] UserManger = [ADM] UserLibrary
    * </p>
    */
   CorporateRepositoryList addCorporateRepositoryList() 
      throws CorpUserGroupException;

   /**
    * Specifies the maximum number of domain users (i.e., corporate repository users) to be returned when listing. 
    * @param domainUsersSearchLimit Specify 0 for the size limit. 
    * 
    * <p>Type Mapping: [POF] UserManger = [ADM] UserLibrary
    * </p>
    */
   void setDomainUsersSearchLimit(int domainUsersSearchLimit);
   
   /**
    * Sets the type of password encryption on this domain.
    * @param policy The password policy to be applied. Can be null, in which case is deleted previous policy, if any.
    * @throws IOException An I/O exception was encountered while setting the policy.
    * 
    * <p>Type Mapping: N/A
    * </p>
    */
   void setPasswordPolicy(PasswordPolicy policy) throws IOException;
   
   /**
    * Removes the password policy from this domain. This also removes the embedded capabilities
    * file from the domain.
    * 
    * <p>Type Mapping: N/A
    * </p>
    */
   void removePasswordPolicy();

   /**
    * Determines if this domain is destroyed.
    * 
    * <p>Type Mapping: N/A
    * </p>
    */
   boolean isDestroyed();
}
