package com.tibco.pof.authorization;

import com.tibco.pof.authorization.serviceop.ServiceOperation;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.pool.Vendor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This interface defines the behavior of a corporate repository.
 * Implementations of this interface define behavior specific to a
 * single corporate repository with which authorization-related classes
 * might interact.
 *
 * Your application should not directly interact with a corporate repository.
 * You should only interact with classes such as
 * {@link com.tibco.pof.authorization.CorpUser} or
 * {@link com.tibco.pof.authorization.IsAuthorized}.
 */
public interface CorporateRepository extends MutableEntity
{
    /**
     * The minimum number of connections that the connection pool
     * maintains.
     */
    public static final int DEF_CONN_POOL_MIN_SIZE = 0;

    /**
     * The maximum number of connections that the connection pool
     * maintains.
     */
    public static final int DEF_CONN_POOL_MAX_SIZE = 20;

    /**
     * The interval of time, in milliseconds, after which a connection that is
     * in the pool must be refreshed.
     * This value is 30 minutes.
     */
    public static final long DEF_CONN_POOL_EXPIRY_INTERVAL_MILLIS = 1800000L;

    /**
     * The interval of time, in milliseconds, after which an attempt
     * to reconnect the corporate repository back to the active pool
     * is scheduled.
     *
     * This value is 5 seconds.
     */
    public static final long DEF_CONN_POOL_RECONNECT_INTERVAL_MILLIS = 5000L;

    /**
     * The interval of time, in milliseconds, after which the value of the
     * item in the pool is checked to ensure it is still functioning.
     * This value is 5 minutes.
     */
    public static final long DEF_CONN_POOL_PING_INTERVAL_MILLIS = 300000L;

    /**
     * The interval of time, in milliseconds, that an attempt
     * to add a connection can block.
     * This value is 30 seconds.
     */
    public static final long DEF_CONN_POOL_WAIT_TIMEOUT_INTERVAL_MILLIS = 30000L;

    /**
     * Default maximum number of corporate objects that are returned
     * by a search of corporate users.
     */
    public static final int DEF_CORP_USERS_SEARCH_LIMIT = 10000;

    /**
     * The default periodic time.
     * The default is once every 12 hours.
     */
    public static final long DEF_PERIODIC_MILLIS = 43200000L;

    /**
     * The default expiry time, in milliseconds. The default is 10 minutes.
     */
    public static final long DEF_EXPIRY_MILLIS = 600000L;

    /**
     * The default periodic role synchronization time, in milliseconds.
     * The default is every 12 hours.
     */
    public static final long DEF_ROLE_SYNC_PERIODIC_MILLIS = 43200000L;

    /**
     * The default periodic group synchronization time, in milliseconds.
     * The default is every 12 hours.
     */
    public static final long DEF_GROUP_SYNC_PERIODIC_MILLIS = 43200000L;

    /**
     * The default periodic corporate user synchronization time, in
     * milliseconds.
     * The default is every 12 hours.
     */
    public static final long DEF_CORP_USER_SYNC_PERIODIC_MILLIS = 43200000L;

    /**
     * The default periodic group cache refresh time, in milliseconds.
     * The default is every 12 hours.
     */
    public static final long DEF_GROUP_CACHE_PERIODIC_MILLIS = 43200000L;

    /**
     * The default periodic corporate user cache refresh time, in
     * milliseconds.
     * The default is every 12 hours.
     */
    public static final long DEF_CORP_USER_CACHE_PERIODIC_MILLIS = 43200000L;

    /**
     * The default group member cache expiry time, in milliseconds.
     * The default is every 10 minutes.
     */
    public static final long DEF_GROUP_MEMBERS_EXPIRY_MILLIS = 600000L;

    /**
     * The default corporate user property cache expiry time, in milliseconds.
     * The default is every 10 minutes.
     */
    public static final long DEF_CORP_USER_PROPS_EXPIRY_MILLIS = 600000L;

    /**
     * Time of day defaults as string.
     */
    public static final String DEF_TIME_OF_DAY = "12:00:00 AM GMT";

    /**
     * Time of day defaults as string.
     */
    public static final String DEF_GROUP_MEMBERS_EXPIRY_TIME_OF_DAY = "12:00:00 AM GMT";

    /**
     * Time of day defaults as string.
     */
    public static final String DEF_CORP_USER_PROPS_EXPIRY_TIME_OF_DAY = "12:00:00 AM GMT";

    /**
     * Time of day defaults as string.
     */
    public static final String DEF_GROUP_CACHE_PERIODIC_TIME_OF_DAY = "12:00:00 AM GMT";

    /**
     * Time of day defaults as string.
     */
    public static final String DEF_CORP_USER_CACHE_PERIODIC_TIME_OF_DAY = "12:00:00 AM GMT";

    /**
     * Time of day defaults as string.
     */
    public static final String DEF_ROLE_SYNC_PERIODIC_TIME_OF_DAY = "12:00:00 AM GMT";

    /**
     * Time of day defaults as string.
     */
    public static final String DEF_CORP_USER_SYNC_PERIODIC_TIME_OF_DAY = "12:00:00 AM GMT";

    /**
     * Time of day defaults as string.
     */
    public static final String DEF_GROUP_SYNC_PERIODIC_TIME_OF_DAY = "12:00:00 AM GMT";

    /**
     * Initialize this corporate repository.
     */
    public void init();

    /**
     * Returns the ID of this corporate repository.
     * <p>
     * If there are multiple corporate repositories for the same
     * Authorization Domain, then the ID uniquely identifies one of
     * these repositories.
     *
     * @return the corporate repository ID
     */
    public String getCorpRepoID();

    /**
     * Set the ID of this corporate repository.
     *
     * @see #getCorpRepoID
     *
     * @param repoID the ID to set for this corporate repository
     */
    public void setCorpRepoID(String repoID);

    /**
     * Indicates whether this corporate repository is the default.
     *
     * @return a boolean indicating whether this is the default
     */
    public boolean isDefault();

    /**
     * Set whether this corporate repository is the default.
     *
     * @param isDefault a boolean
     */
    public void setDefault(boolean isDefault);

    /**
     * Return the maximum number of corporate users that are returned
     * on a search. The limit is for each search.
     *
     * @return the current search limit
     */
    public int getCorpUsersSearchLimit();

    /**
     * Set the maximum number of corporate users that are returned
     * on a search. The limit is for each search.
     *
     * @param limit the search limit
     */
    public void setCorpUsersSearchLimit( int limit );

    /**
     * Indicates whether the NetBIOS domain-based names are in use.
     * <p>
     * The way they are used is specific to the type of corporate repository.
     *
     * @return <code>true</code> if the NetBios domain-based names are in use
     */
    public boolean isUsingNetBIOSDomainBasedNames();

    /**
     * Return the value of the specified property.
     *
     * @param props the properties that contain the property value
     * @param propName the name of the property whose value is returned
     * @return the value of the specified property
     * @see #getUserProperties(java.lang.String)
     */
    public String getPropertyValue( Map props, String propName );

    /**
     * Indicates whether the corporate object's guid (the
     * <code>objectGuid</code> attribute) was exposed.
     *
     * @return <code>true</code> if <code>objectGuid</code> is exposed
     */
    public boolean isCorpObjectGuidExposed();

    /**
     * Return the Vendor object that encapsulates the connection pool.
     *
     * @return the Vendor object
     */
    public Vendor getVendorObject();

    /**
     * Set the Vendor object that encapsulates the connection pool.
     *
     * @param vendorObj the Vendor object
     */
    public void setVendorObject( Vendor vendorObj );

    // Group methods

    /**
     * Return the service operation for a corporate repository group service.
     *
     * @return the group service operation
     */
    public ServiceOperation getCorpRepoGroupServiceOperation();

    /**
     * Re-cache the corporate repository group information.
     *
     * @throws ServerNotAvailableException if this server is not available
     */
    public void recacheGroups()
        throws ServerNotAvailableException;

    /**
     * Return all the corporate groups.
     *
     * @return a collection of all corporate group objects (of type
     * {@link Group})
     * @throws ServerNotAvailableException if this server is not available
     */
    public Collection getGroups()
        throws ServerNotAvailableException;

    /**
     * Return all children of the specified group.
     *
     * @param parent the parent group
     * @return a collection of the corporate group objects
     * (of type {@link Group}) that are children of the specified parent group
     * @throws ServerNotAvailableException if this server is not available
     */
    public Collection getGroups( Group parent )
        throws ServerNotAvailableException;

    /**
     * Iterate over all groups in this corporate repository that comply
     * with the specified pattern.
     *
     * @param prefix a String
     * @return an iterator over the corporate groups found using the pattern
     * @throws ServerNotAvailableException if this server is not available
     */
    public Iterator searchGroups( String prefix )
        throws ServerNotAvailableException;

    /**
     * Return the corporate group information.
     *
     * @param id the identifier of the corporate group object being searched
     * @return a {@link Group} object
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see #getGroupByName
     * @see #getGroupByGuid
     */
    public Group getGroupByID( String id )
        throws ServerNotAvailableException;

    /**
     * Return the corporate group information.
     *
     * @param id the identifier of the corporate group object being searched
     * @param shouldCache whether a cached group should be returned
     * @return the group matching the specified ID
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see #getGroupByName
     * @see #getGroupByGuid
     */
    public Group getGroupByID(
                     String id,
                     boolean shouldCache )
                         throws ServerNotAvailableException;

    /**
     * Return the corporate group information.
     *
     * @param name the name of the corporate group object being searched
     * @return the group matching the specified name
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see #getGroupByID
     * @see #getGroupByGuid
     */
    public Group getGroupByName( String name )
        throws ServerNotAvailableException;

    /**
     * Return the corporate group information.
     *
     * @param name the name of the corporate group object being searched
     * @param shouldCache whether a cached group should be returned
     * @return the group matching the specified name
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see #getGroupByID
     * @see #getGroupByGuid
     */
    public Group getGroupByName(
                     String name,
                     boolean shouldCache )
                         throws ServerNotAvailableException;

    /**
     * Return the corporate group matching the specified ID.
     *
     * @param id the identifier (guid) of the corporate group object being searched
     * @return the group matching the specified ID
     * @exception ServerNotAvailableException if this server is not available
     *
     * @see #getGroupByName
     * @see #getGroupByID
     */
    public Group getGroupByGuid( String id )
        throws ServerNotAvailableException;

    /**
     * Return the corporate group matching the specified ID.
     *
     * @param id the identifier (guid) of the corporate group object being searched
     * @param shouldCache whether a cached group should be returned
     * @return the group matching the specified ID
     * @exception ServerNotAvailableException if this server is not available
     *
     * @see #getGroupByName
     * @see #getGroupByID
     */
    public Group getGroupByGuid(
                     String id,
                     boolean shouldCache )
                         throws ServerNotAvailableException;

    /**
     * Return the root groups in this corporate repository.
     *
     * @return a collection of all <code>Group</code> objects at the root
     * level of the corporate repository tree
     * @throws ServerNotAvailableException if this server is not available
     */
    public Collection getRootGroups()
        throws ServerNotAvailableException;

    /**
     * Indicates whether the group members cache is being used.
     *
     * @see #getGroups
     * @see #getGroupByName
     *
     * @return <code>true</code> if the group cache is being used
     */
    public boolean isUsingGroupMembersCache();

    /**
     * Return the date and time when the next group cache expiry is scheduled.
     *
     * @return the time in milliseconds of the next expiry event
     *
     * @see Group#getMembers(Map)
     * @see #isUsingGroupMembersCache() isUsingGroupMembersCache
     */
    public long getNextGroupMembersExpiryTime();

    // Corporate user info operations

    /**
     * Return the service operation for a corporate user info service.
     *
     * @return a ServiceOperation object
     */
    public ServiceOperation getCorpRepoCorpUserServiceOperation();

    /**
     * Re-cache the corporate repository user information.
     *
     * @throws ServerNotAvailableException if this server is not available
     */
    public void recacheCorpUsers()
        throws ServerNotAvailableException;

    /**
     * Iterate over the corporate users in this corporate repository that comply
     * with the specified pattern.
     *
     * @param prefix a pattern to match
     * @param limit the maximum number of users returned in the search
     * @return an iterator over the corporate users with a maximum
     * of the specified number of corporate users found using the pattern
     * @throws AllocationException if unable to get connection
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see #searchPofUserNames
     * @see #searchUsers
     */
    public Iterator searchCorpUserNames( String prefix,
                                         int limit )
        throws AllocationException, ServerNotAvailableException;

    /**
     * Iterate over the POF-only (not corporate) users in this corporate repository that comply
     * with the specified pattern.
     *
     * @param prefix a pattern to match
     * @param limit the maximum number of users returned in the search
     * @return an iterator over POF user names, up to the limit specified
     * @throws AllocationException if unable to get connection
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see #searchCorpUserNames
     * @see #searchUsers
     */
    public Iterator searchPofUserNames( String prefix,
                                        int limit )
        throws AllocationException, ServerNotAvailableException;

    /**
     * Iterate over the users (either POF or corporate) that comply with the specified pattern.
     *
     * @param prefix a pattern to match
     * @param limit the maximum number of users returned in the search
     * @return an iterator over users
     * @throws AllocationException if unable to get connection
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see #searchCorpUserNames
     * @see #searchPofUserNames
     */
    public Iterator searchUsers( String prefix,
                                 int limit )
        throws AllocationException, ServerNotAvailableException;

    /**
     * Return a corporate user as specified by the corporate user ID.
     *
     * @param userID a String that uniquely identifies the user
     * @return the corporate user matching the specified ID
     * @throws AllocationException if unable to get connection
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see #getUserByName
     * @see #getUserProperty
     * @see #getUserProperties
     */
    public CorpUser getUserByCorpID( String userID )
        throws AllocationException, ServerNotAvailableException;

    /**
     * Return the corporate user with the specified name.
     *
     * @param userName the name of the user
     * @return the corporate user with the specified name
     * @throws AllocationException if unable to get connection
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see #getUserByCorpID
     * @see #getUserProperty
     * @see #getUserProperties
     */
    public CorpUser getUserByName( String userName )
        throws AllocationException, ServerNotAvailableException;

    /**
     * Indicates whether the corporate user is a valid corporate user.
     *
     * @return <code>true</code> if the user ID is valid
     * @param userID String identifying the corporate user
     * @throws AllocationException if unable to get connection
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see #getUserByCorpID
     * @see #getUserProperty
     * @see #getUserProperties
     */
    public boolean isValidCorpUser( String userID )
        throws AllocationException, ServerNotAvailableException;

    /**
     * Return the value of the specified corporate user property.
     *
     * @param userID a String that uniquely identifies the user
     * @param propertyName the name of the corporate user property
     * @return a String representing the user property
     * @throws AllocationException if unable to get connection
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see #getUserProperties(java.lang.String)
     * @see #getPropertyValue
     */
    public String getUserProperty(
        String userID,
        String propertyName )
            throws AllocationException, ServerNotAvailableException;

    /**
     * Return all the corporate user properties.
     *
     * @param userID String identifying the corporate user
     * @return a map of corporate user properties
     * @throws AllocationException if unable to get connection
     * @throws ServerNotAvailableException if this server is not available
     *
     * @see #getUserProperty
     * @see #getPropertyValue
     */
    public Map getUserProperties( String userID )
        throws AllocationException, ServerNotAvailableException;

    /**
     * Indicates whether the properties cache is being used.
     *
     * @see #getUserProperties
     * @see #getUserProperty
     *
     * @return <code>true</code> if the corporate user properties are cached
     */
    public boolean isUsingCorpUserPropsCache();

    /**
     * Return the date and time when the next corporate user expiry is scheduled
     * for the corporate repository.
     *
     * @return the time in milliseconds of the next expiry event
     *
     * @see #isUsingCorpUserPropsCache isUsingCorpUserPropsCache
     */
    public long getNextCorpUserPropsExpiryTime();

    // Corporate user authenticator service operation

    /**
     * Return the service operation for a corporate user authenticator service.
     *
     * @return a ServiceOperation object
     */
    public ServiceOperation getCorpRepoAuthenticatorServiceOperation();

    /**
     * Indicates whether the specified corporate user is authenticated.
     *
     * @param userID String identifying the corporate user
     * @param password the corporate user's password
     * @return <code>true</code> if the corporate user is authenticated
     * @throws ServerNotAvailableException if this server is not available
     */
    public boolean isAuthenticated( String userID , char[] password )
        throws ServerNotAvailableException;

    // Role synchronization service operations

    /**
     * Return the service operation for a corporate group to role synchronization
     * service.
     *
     * @return a ServiceOperation object
     */
    public ServiceOperation getCorpRepoRoleSyncServiceOperation();

    /**
     * Indicates whether synchronization should occur for selected groups only
     * or without any limitation.
     *
     * @return <code>true</code> if synchronization uses only certain groups
     */
    public boolean getSynchronizeSelectedGroups();

    /**
     * Set whether synchronization should occur for selected groups only
     * or without any limitation.
     *
     * @param synchronizeSelectedGroups a boolean
     */
    public void setSynchronizeSelectedGroups( boolean synchronizeSelectedGroups );

    /**
     * Add the specified group as a group whose roles should be synchronized.
     *
     * @param group the group
     * @param includeDescendents a boolean
     */
    public void addGroupForSynchronization(
        Group group,
        boolean includeDescendents );

    /**
     * Return all groups that are in the list of groups whose roles are
     * synchronized with corporate groups.
     *
     * @return the list of groups to be included for role synchronization
     */
    public List getGroupsForSynchronization();

    /**
     * Indicate whether the group descendents are included in role synchronization.
     *
     * @param group the group to check for inclusion
     * @return <code>true</code> if the group descendents are included in
     * synchronization
     */
    public boolean getIncludeGroupDescendentsInSynchronization(
        Group group);

    /**
     * Remove all groups from synchronization.
     */
    public void removeAllGroupsFromSynchronization();

    /**
     * Remove the specified group from the list of groups to be synchronized.
     *
     * @param group the group to remove from synchronization
     */
    public void removeGroupFromSynchronization(
        Group group);

    /**
     * Synchronize all roles based on the current corporate users.
     *
     * @exception ServerNotAvailableException if the server is not available
     * @throws EntityInvalidSyntaxException if the syntax is invalid
     * @exception EntityLockedException if the Authorization Domain is locked
     * @throws EntityStoreException if this domain could not be stored
     * @exception EntityNotFoundException if the corporate repository could not be found
     *
     * @see #synchronizeRoles(java.lang.String,boolean)
     */
    public void synchronizeRoles()
        throws ServerNotAvailableException,
            EntityInvalidSyntaxException,
            EntityLockedException,
            EntityStoreException,
            EntityNotFoundException;

    /**
     * Synchronize all roles based on the current corporate users.
     *
     * @param repoID a String value
     * @param onStartup a boolean
     * @exception ServerNotAvailableException if the server is not available
     * @throws EntityInvalidSyntaxException if the syntax is invalid
     * @exception EntityLockedException if the Authorization Domain is locked
     * @throws EntityStoreException if this repository could not be stored
     * @exception EntityNotFoundException if the corporate repository could not
     * be found
     *
     * @see #synchronizeRoles()
     */
    public void synchronizeRoles( String repoID,
                                  boolean onStartup )
        throws ServerNotAvailableException,
            EntityInvalidSyntaxException,
            EntityLockedException,
            EntityStoreException,
            EntityNotFoundException;

    // Corporate user synchronizer operations

    /**
     * Returns the service operation for a corporate user
     * synchronization service.
     *
     * @return a ServiceOperation object
     */
    public ServiceOperation getCorpRepoCorpUserSyncServiceOperation();

    /**
     * Synchronize the corporate users.
     *
     * @exception ServerNotAvailableException if the server is not available
     * @throws EntityInvalidSyntaxException if the syntax is invalid
     * @exception EntityLockedException if the Authorization Domain is locked
     * @throws EntityStoreException if this domain could not be stored
     *
     * @see #synchronizeCorpUsers(boolean)
     */
    public void synchronizeCorpUsers()
        throws ServerNotAvailableException,
            EntityInvalidSyntaxException,
            EntityLockedException,
            EntityStoreException;

    /**
     * Synchronize the corporate users.
     *
     * @param onStartup a boolean
     * @exception ServerNotAvailableException if the server is not available
     * @throws EntityInvalidSyntaxException if the syntax is invalid
     * @exception EntityLockedException if the Authorization Domain is locked
     * @throws EntityStoreException if this domain could not be stored
     *
     * @see #synchronizeCorpUsers()
     */
    public void synchronizeCorpUsers( boolean onStartup )
        throws ServerNotAvailableException,
            EntityInvalidSyntaxException,
            EntityLockedException,
            EntityStoreException;

    /**
     * Cleanup any removed corporate users.
     *
     * @throws ServerNotAvailableException if the server is not available
     * @throws EntityInvalidSyntaxException if the syntax is invalid
     * @throws EntityLockedException if the Authorization Domain is locked
     * @throws EntityStoreException if this domain could not be stored
     */
    public void cleanupRemovedUsers()
        throws ServerNotAvailableException,
        EntityInvalidSyntaxException,
        EntityLockedException,
        EntityStoreException;

}
