/*
 * Declares the central authorization domain: lookup and search of users, roles, role membership
 * descriptors and access control lists, plus isAuthorized checks that test a subject and operation
 * against either an authentication context or a role. Lookups by name, ID or path signal absence
 * through EntityNotFoundException, while searches that may reach a corporate source declare pool
 * and server-availability exceptions. The domain also hands out the corporate repository
 * collaborators, the authentication handler, password policy objects, a shared scheduler and a
 * mutable view of itself obtained through an authentication context.
 */
package com.tibco.pof.authorization;

import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.MonitorProvider;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.schedule.Scheduler;
import com.tibco.security.swi.tibcryptx.excp.password.InvalidPasswordPolicyException;
import com.tibco.security.swi.tibcryptx.pswd.PasswordPolicy;
import com.tibco.security.tibcryptx.password.PasswordEnforcementMgr;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface AuthDomain extends EntityDomain, ACLFactory, MonitorProvider
{
    /**
     * Property key for the domain users search limit, kept as a constant so every caller uses one
     * spelling.
     */
    String PROPERTY_DOMAIN_USERS_SEARCH_LIMIT= "DomainUsersSearchLimit";
    /**
     * Default cap of 10000 for domain user searches.
     */
    int DEF_DOMAIN_USERS_SEARCH_LIMIT = 10000;   

    Collection getUsers();
    /**
     * Lookups by name or ID signal absence with the checked EntityNotFoundException, so callers
     * must catch or declare it.
     */
    User getUserByName(String name) throws EntityNotFoundException;
    User getUserByID(String id) throws EntityNotFoundException;    
    boolean isValidUser(String userName);
    boolean isValidLocalUser(String name);
    /**
     * Unlike the local check, the corporate check declares AllocationException and
     * ServerNotAvailableException, so callers must handle a corporate source being unreachable.
     */
    boolean isValidCorpUser(String name) throws AllocationException, ServerNotAvailableException;
    /**
     * Each search comes in a form without a limit and one taking maxUsersToSearch, and its results
     * come back as a raw Iterator whose element type the signature does not fix.
     */
    Iterator searchUsers(String searchString) throws ServerNotAvailableException;
    Iterator searchUsers(String searchString, int maxUsersToSearch) throws ServerNotAvailableException;
    /**
     * Name searches also declare EntityStoreException and AllocationException, so they can fail on
     * the store as well as on the connection pool.
     */
    Iterator searchUserNames(String searchString) throws EntityStoreException, AllocationException, ServerNotAvailableException;
    Iterator searchUserNames(String searchString, int maxUsersToSearch) throws EntityStoreException, AllocationException, ServerNotAvailableException;
    Iterator searchExistingUsers(String pattern);
    /**
     * Only this overload declares ServerNotAvailableException, so the searchCorp flag marks the
     * variant that may depend on a corporate server.
     */
    Iterator searchExistingUsers(String pattern, boolean searchCorp) throws ServerNotAvailableException;
    Iterator searchExistingUsersByCorpObjectGuid(String pattern);
    Iterator searchExistingUsersByCorpObjectID(String pattern);

    Collection getRoleMembershipDescriptors();
    RoleMembershipDescriptor getRoleMembershipDescriptorByName(String name) throws EntityNotFoundException;
    RoleMembershipDescriptor getRoleMembershipDescriptorByID(String id) throws EntityNotFoundException;    

    Collection getRoles();
    Role getRootRole();
    Role getRoleByName(String name) throws EntityNotFoundException;
    Role getRoleByID(String id) throws EntityNotFoundException;    
    Role getRoleByPath(String path) throws EntityNotFoundException;    
    /**
     * The overloads add followAlias and a boxed Boolean lockObject, which, unlike a primitive
     * flag, can be passed as null.
     */
    Role getRoleByPath(String path, boolean followAlias) throws EntityNotFoundException;    
    Role getRoleByPath(Boolean lockObject, String path, boolean followAlias) throws EntityNotFoundException;    
    /**
     * A long name is resolved relative to the rootRole argument, for example the role returned by
     * getRootRole.
     */
    Role getRoleByLongName(Role rootRole, String longName) throws EntityNotFoundException;    
    Role getRoleByLongName(Boolean lockObject, Role rootRole, String longName) throws EntityNotFoundException;
    Iterator searchRoles(String searchString) throws EntityStoreException;
    Role getGroupSynchronizedRole(String groupName) throws EntityNotFoundException;
    Collection getAccessControlLists();
    AccessControlList getAccessControlListByName(String name) throws EntityNotFoundException;
    AccessControlList getAccessControlListByID(String id) throws EntityNotFoundException;
    
    /**
     * Collects the parents of subject for the given operation, scoped by an AdminDomain, as a raw
     * List.
     */
    List getParents(Authorizable subject, String operation, AdminDomain ad);

    /**
     * The method returns nothing, so results come back only through the caller's Map; the overload
     * below adds an asOfVersion string.
     */
    void getAuthorizedUsers(Map usersList, Authorizable subject, String operation);
    void getAuthorizedUsers(Map usersList, Authorizable subject, String operation, String asOfVersion);
    /**
     * Search results are also written into the given Map, filtered by likeString and capped by
     * maxUsers; the method returns an int and may throw SearchLimitException.
     */
    int searchAuthorizedUsers(Map usersList, String likeString, int maxUsers, Authorizable subject, String operation) throws SearchLimitException;
    int searchAuthorizedUsers(Map usersList, String likeString, int maxUsers, Authorizable subject, String operation, String asOfVersion) throws SearchLimitException;
    /**
     * This overload has the same parameters as ACLFactory's check; the others add asOfVersion and
     * an AdminDomain, or take a Role in place of an AuthenticationContext.
     */
    boolean isAuthorized(Authorizable subject, String operation, AuthenticationContext ctxt)throws ServerNotAvailableException;
    boolean isAuthorized(Authorizable subject, String operation, AuthenticationContext ctxt, String asOfVersion)throws ServerNotAvailableException;
    boolean isAuthorized(Authorizable subject, String operation, AuthenticationContext ctxt, String asOfVersion, AdminDomain ad) throws ServerNotAvailableException ;
    boolean isAuthorized(Authorizable subject, String operation, Role role)throws ServerNotAvailableException;
    boolean isAuthorized(Authorizable subject, String operation, Role role, String asOfVersion)throws ServerNotAvailableException;
    boolean isAuthorized(Authorizable subject, String operation, Role role, String asOfVersion, AdminDomain ad) throws ServerNotAvailableException ;

    int getDomainUsersSearchLimit();
    CorporateRepositoryList getCorporateRepositoryList();

    /**
     * getCorpGroupCollection and getGroupCollection are separate accessors that both return a
     * CorpGroupCollection.
     */
    CorpGroupCollection getCorpGroupCollection();
    CorpUserCollection getCorpUserCollection();
    CorpRoleSynchronizer getCorpRoleSynchronizer();
    CorpUserSynchronizer getCorpUserSynchronizer();
    CorpAuthenticator getCorpAuthenticator();
    CorpGroupCollection getGroupCollection();
    /**
     * Unlike the other accessors, this one declares EntityNotFoundException, so callers must be
     * ready for no handler being found.
     */
    AuthenticationHandler getAuthenticationHandler() throws EntityNotFoundException;
    SuperRole getSuperRole();
    
    /**
     * Determines whether the domain has an identity provisioner.
     * @return <code>true</code> if the domain has an identity provisioner; <code>false</code> otherwise.
     */
    boolean isUsingCorporateRepositories();
    
    /**
     * Determines whether the domain uses the corporate repository for authorization.
     * @return <code>true</code> if the domain uses the corporate repository for authorization; <code>false</code> otherwise.
     */
    boolean isUsingCorporateAuthorization();
    
    /**
     * Obtains a value concerning the properties of the corporate user group collection object(s) used by the domain.
     * 
     * @return
     *     <code>true</code> if the domain uses exactly one 
     *     corporate user group collection object that is configured to
     *     obtain information about corporate user group membership;
     *    <code>false</code> otherwise.
     */
    boolean isUsingCorpUserGroupCollection();
    
    /**
     * Determines whether the domain identifies LDAP users by their domain-based user names.
     * @return <code>true</code> if the domain identifies LDAP users by their domain-based user names; <code>false</code> otherwise.
     */
    boolean isUsingNetBIOSDomainBasedNames();  
    Scheduler getCommonScheduler();
    /**
     * The setter returns a boolean result rather than void.
     */
    boolean setCommonScheduler(Scheduler scheduler);
    
    Role getGuestRole();
    
    /**
     * The mutable view is requested with an AuthenticationContext, so any change goes through an
     * object tied to the caller's context.
     */
    MutableAuthDomain getMutableAuthDomain(AuthenticationContext ctxt);

	/**
	 * Reading the policy can fail with IOException or InvalidPasswordPolicyException;
	 * getPasswordEnforcementMgr declares neither.
	 */
	PasswordPolicy getPasswordPolicy() throws IOException, InvalidPasswordPolicyException;
	
	PasswordEnforcementMgr getPasswordEnforcementMgr();
}
