package com.tibco.pof.authorization;

import com.tibco.pof.entity.SearchLimitException;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.List;
import java.util.Map;

/**
 * This interface defines the behavior of a group. A group is a set
 * of objects (for example, corporate users).
 * The set of groups forms a directed graph of parents and children.
 * <p>
 * Your application obtains Group objects for each corporate group and
 * POF group. It is typically sufficient to simply read
 * the group membership by using the standard methods in this interface.
 * <p>
 * The {@link AuthorizationDomain} class provides more information about
 * obtaining valid Group objects.
 * </p>
 *
 */
public interface Group extends Comparable {
    /**
     * Get an identifier of the group.
     *
     * @return an identifier (String) of the group
     *
     */
    public String getID();

    /**
     * Returns the group's guid, a second identifier distinct from getID.
     * CorporateRepository#getGroupByGuid looks groups up by this value, and getGroupByID looks
     * them up by the getID value, so do not pass one where the other is expected. Group also
     * extends Comparable and redeclares equals. Sorted and hashed collections of groups rely on
     * compareTo, equals and hashCode agreeing in an implementation, so keep those three consistent
     * when changing how a group is identified.
     */
    public String getGuid();

    /**
     * Return the name of the group (CN=AdminGroup, for example).
     *
     * @return a name (String) representing the group
     */
    public String getName();

    /**
     * Return the display name of the group.
     *
     * @param corporateDomain the group relative to which the name is displayed
     * @param fullPath a full hierarchical name should be used
     * @return a String representing the group name
     *
     * @see #getName
     *
     */
    public String getDisplayName(Group corporateDomain, boolean fullPath);

    /**
     * Return the <code>CorporateRepository</code> to which this
     * group belongs.
     *
     * @return the <code>CorporateRepository</code> for this group
     *
     */
    public CorporateRepository getCorporateRepository();

    /**
     * Indicates whether the user of the specified context is a member
     * of this group.
     *
     * @param context the context of the user
     * @return <code>true</code> if user is a member of group
     * @throws AllocationException if a database connection cannot be retrieved
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see #getMembers(Map)
     *
     */
    public boolean isMember(AuthenticationContext context)
            throws AllocationException, ServerNotAvailableException;

    /**
     * Adds all users defined by this group to a map.
     *
     * @param map a Map
     * @throws AllocationException if a database connection cannot be retrieved
     * @throws ServerNotAvailableException if this server is not available
     */
    public void getMembers(Map map)
        throws AllocationException, ServerNotAvailableException;

    /**
     * Searches all users defined by this group and adds them
     * to a map if they match a specified pattern.
     *
     * @param map a Map
     * @param prefix a pattern to match
     * @param limit maximum number of allowed matches
     * @throws AllocationException if a database connection cannot be retrieved
     * @throws ServerNotAvailableException if this server is not available
     * @return the result of the search
     * @throws SearchLimitException if the search limit is reached
     */
    public int searchMembers(
        Map map,
        String prefix,
        int limit
    )
        throws AllocationException, ServerNotAvailableException, SearchLimitException;

    /**
     * Indicates whether the group is a root group in the corporate repository.
     *
     * @exception ServerNotAvailableException if this server is not available
     *
     * @return <code>true</code> if the group is a root group in the corporate
     * repository
     *
     */
    public boolean isRoot() throws ServerNotAvailableException;

    /**
     * Return all static children of this group.
     *
     * @return a List consisting of all the direct child groups of a group
     * @throws ServerNotAvailableException if this server is not available
     *
     */
    public List getStaticChildren() throws ServerNotAvailableException;

    /**
     * Return all descendents (children and below) of this group.
     *
     * @throws AllocationException if a database connection cannot be retrieved
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see #getStaticChildren()
     *
     * @return a List consisting of all the descendent groups
     */
    public List getAllChildren()
        throws AllocationException, ServerNotAvailableException;

    /**
     * Return all static parents of this group.
     *
     * @return a List of static parents of this group
     * @throws ServerNotAvailableException if this server is not available
     *
     */
    public List getStaticParents() throws ServerNotAvailableException;

    /**
     * Indicates whether the specified group is a parent of the current group.
     *
     * @param otherGroup the possible parent group
     * @return <code>true</code> if the specified group is a parent
     * of the current group
     * @throws ServerNotAvailableException if this server is not available
     *
     */
    public boolean isStaticParent(Group otherGroup) throws ServerNotAvailableException;

    /**
     * Indicates whether the group has an infinite loop of parents.
     *
     * @return <code>true</code> if the group has
     * an infinite loop of parents
     * @throws ServerNotAvailableException if the server is not available
     */
    public boolean isInStaticLoop() throws
        ServerNotAvailableException;

    /**
     * Indicates whether the specified group is an ancestor
     * (parent or higher) of the current group.
     *
     * @param group the possible ancestor group
     * @return <code>true</code> if the specified group is an ancestor
     * of the current group
     * @throws ServerNotAvailableException if the server is not available
     */
    public boolean isStaticAncestor( Group group )
        throws ServerNotAvailableException;

    /**
     * Tests two groups for the same group.
     *
     * @param otherGroup the group being checked
     * @return <code>true</code> if both group objects are equal
     */
    @Override
    public boolean equals( Object otherGroup );
}
