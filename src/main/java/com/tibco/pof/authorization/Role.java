package com.tibco.pof.authorization;

import com.tibco.external.authplugin.RoleMembership;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableExtendible;
import com.tibco.pof.entity.build.MutableTreeEntity;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.List;
import java.util.Map;

/**
 * <P>
 * Used to represent a role in the authorization system.
 * </P>
 *
 */
public interface Role extends MutableTreeEntity, IsAuthorized, MutableEntity, Lockable, MutableExtendible, Authorizable {

    /**
     * <p>Get the long name of this role. This name does not have to be unique like the inherited name.
     * If this role is synchronized with a group and any corresponding pattern names match, group.getName()
     * is returned. Otherwise, if this role is not synchronized or non of the pattern names match,
     * the long name defaults to the unique name and can be changed.
     *
     * @return the long name, never {@code null}
     */
    String getLongName();

    /**
     * Returns the inheritMembersFromChildren control for the role.
     * @return True if the role will inherit members from any child roles, else False
     */
    boolean getInheritMembersFromChildren();

    /**
     * Returns the role's plug-in for describing users or roles that are members
     * of this role.
     * @return The role membership plug-in
     */
    RolePlugIn getMembersPlugIn();

    /**
     * Returns the role membership config for the role.
     * @return The role membership config
     */
    RoleMembershipConfig getMembershipConfig();

    /**
     * Returns the role's membership runtime.
     * @return The membership runtime
     */
    RoleMembership getMembershipRuntime();

    /**
     * Sets the role's plug-in for describing users or roles that are members of this role.
     * After setting the role members plug in, commit() must be called.
     * @param pluginClass The plug-in class
     * @return The new role plug-in
     */
    RolePlugIn setMembersPlugIn(Class pluginClass);

    /**
     * Sets the role membership config for the role using the given config class.
     * After setting the role membership config, commit() must be called.
     * @param configClass The role membership config plug-in class
     * @return The new role membership config
     */
    RoleMembershipConfig setMembershipConfig(Class configClass);

    /**
     * Sets the role membership config for the role.
     * @param descriptor The role membership descriptor
     * @return The role membership config
     * @throws ClassNotFoundException Class not found
     */
    RoleMembershipConfig setMembershipConfig(RoleMembershipDescriptor descriptor) throws ClassNotFoundException;

    /**
     * Get the child of this role with the given name.
     * @param roleName The name of child role
     * @return Role The child role
     * @throws EntityNotFoundException If no child role was found with given name
     */
    Role getRoleByName(String roleName) throws EntityNotFoundException;

    /**
     * Determine if a role is a valid child of this role. Validation is
     * implemented by the role's validation runtime.
     * @param role The role to be checked
     * @return True if the role can be a child of this role
     */
    boolean isValidChildOfRole(Role role);

    /**
     * Determine if a new role is a valid child of this role. Validation is
     * implemented by the role's validation runtime. This method is almost identical with isValidChildOfRole but should by called
     * when adding new roles.
     * @param role The role to be checked
     * @return  True if the role can be a child of this role.
     */
    boolean isValidChildOfRole4NewRole(Role role);

    /**
     * Determine if this role is a valid member of a role. Validation is
     * implemented by the role's validation runtime.
     * @param role The role that will be tested for validity
     * @return True if this role can be a member of the parameterized role
     */
    boolean isValidMemberOfRole(Role role);

    /**
     * Collects all authorized users of this role into the given map.
     * @param inList map of roles and users collected so far
     * @param plugIn optional role plug-in
     * @throws ServerNotAvailableException If the server is not available
     */
    void getAuthorizedUsers(Map inList, RolePlugIn plugIn) throws ServerNotAvailableException;

    /**
     * Searches the authorized users of this role and collects them into the given map.
     * @param inList map of roles and users collected so far
     * @param plugIn optional role plug-in
     * @param criteria optional search criteria (may be null)
     * @param maxResult maximum number of results
     * @return number of elements in result list
     * @throws ServerNotAvailableException If the server is not available
     * @throws SearchLimitException If the search limit is exceeded
     */
    int searchAuthorizedUsers(Map inList, RolePlugIn plugIn, String criteria, int maxResult) throws ServerNotAvailableException, SearchLimitException;

    /**
     * Determines if this entity is the root of its tree.
     * @return True if this entity is at the root
     */
    @Override
    boolean getIsRoot();

    /**
     * Returns the parent entities of this entity.
     * @return The parent entities
     */
    @Override
    List getParents();

    /**
     * Returns the child entities of this entity.
     * @return The child entities
     */
    @Override
    List getChildren();

    /**
     * Sets the inheritMembersFromChildren control for the role.
     * @param inheritChildren True if the role should inherit all members from any child roles, else False
     */
    void setInheritMembersFromChildren(boolean inheritChildren);


    /**
     * Creates a new role and adds it to the end of the current children list.
     * @param theName The role's name
     * @param theAuthChecker A Plugin which implements a validation of members (or null)
     * @return The new role
     */
    Role addRole(Class theAuthChecker, String theName);

    /**
     * Creates a new role using a default name and adds it to the end of
     * the current children list.
     * @param theAuthChecker A Plugin which implements a validation of members (or null)
     * @return The new role
     */
    Role addRole(Class theAuthChecker);

    /**
     * Tells whether this role is synchronized.
     * @return true if this role is synchronized, false otherwise
     */
    boolean isSynchronized();

    /**
     * Tells whether this role is synchronized with a corporate group.
     * @return true if this role is synchronized with a corporate group, false otherwise
     */
    boolean isSynchronizedWithGroup();

    /**
     * Returns the synchronized corporate group of this role.
     * @return The synchronized group, or null if synchronization is not enabled
     */
    Group getSynchronizedGroup();

    /**
     * Returns the synchronized group ID attribute of this entity.
     * @return The group ID, or null if synchronization is not enabled
     */
    String getSynchronizedGroupID();

    /**
     * Returns the synchronized group GUID attribute of this entity.
     * @return The group GUID, or null if synchronization is not enabled
     */
    String getSynchronizedGroupGuid();

    /**
     * Sets the synchronized corporate group of this role. You have to commit after using this method.
     * @param group The group to synchronize with
     * @throws EntityInvalidSyntaxException If the group cannot be set
     */
    void setSynchronizedGroup(Group group) throws EntityInvalidSyntaxException;

    /**
     * Sets the synchronized corporate group unique name attribute of this entity. You have to commit after using this method.
     * @param theGroupUniqueName 	The group unique name of the group to use
     * @throws EntityInvalidSyntaxException If the group cannot be set
     */
    void setSynchronizedGroupID(String theGroupUniqueName) throws EntityInvalidSyntaxException;

    /**
     * Sets the synchronized corporate group unique name and GUID attributes of this entity. You have to commit after using this method.
     * @param theGroupUniqueName The group unique name of the group to use
     * @param theGroupGuid The GUID of the group to use
     * @throws EntityInvalidSyntaxException If the group cannot be set
     */
    void setSynchronizedGroupID(String theGroupUniqueName, String theGroupGuid) throws EntityInvalidSyntaxException;
}
