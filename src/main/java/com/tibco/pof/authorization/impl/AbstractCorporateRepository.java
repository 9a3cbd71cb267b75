package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CorpUser;
import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.pof.authorization.Group;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.User;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.serviceop.ServiceOperation;
import com.tibco.pof.authorization.serviceop.impl.AbstractServiceOperation;
import com.tibco.pof.authorization.serviceop.impl.AbstractSyncServiceOperation;
import com.tibco.pof.cache.Cache;
import com.tibco.pof.cache.ExpirableCache;
import com.tibco.pof.cache.impl.ObjectCache;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.instrument.TimeTracker;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.AbstractStreamingIterator;
import com.tibco.pof.util.HashList;
import com.tibco.pof.util.PatternMatcher;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.schedule.EventHandler;
import com.tibco.runtime.schedule.Scheduler;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Base for corporate repository back ends: it keeps the group hierarchy, corp user caches,
 * role-to-group synchronization and domain user synchronization, and subclasses supply the actual
 * repository lookups.
 */
public abstract class AbstractCorporateRepository extends AbstractLogicalEntity
	implements CorporateRepository
{
	public static final int DBG_SLEEP_SECS = 60;

	/**
	 * Default number of tries while committing during synchronization of corporate repository.
	 */
	public static final int DEF_MAX_SYNC_TRIES = 5;
	
	/**
	 * The number of the Corp Roles/Users in the Domain (Mutable) that are allowed before
	 * they are committed. Default is 1000 if it's not specified otherwise.
	 */
	public static final int DEF_CORP_SYNC_COMMIT_BATCH_SIZE = 1000;
	
	/**
	 * Property for retrieving expiry time of day.
	 * Expected values are a time specification as parsed by
	 * DateFormat.getTimeInstance(DateFormat.FULL|LONG|MEDIUM|SHORT).parse(...)
	 */
	public static final String PROPERTY_GROUP_MEMBERS_EXPIRY_TIME_OF_DAY = "GroupMembersExpiryTimeOfDay";
	public static final String PROPERTY_CORP_USER_PROPS_EXPIRY_TIME_OF_DAY = "CorpUserPropsExpiryTimeOfDay";
	public static final String PROPERTY_GROUP_CACHE_PERIODIC_TIME_OF_DAY = "GroupCachePeriodicTimeOfDay";
	public static final String PROPERTY_CORP_USER_CACHE_PERIODIC_TIME_OF_DAY = "CorpUserCachePeriodicTimeOfDay";
	public static final String PROPERTY_ROLE_SYNC_PERIODIC_TIME_OF_DAY = "RoleSyncPeriodicTimeOfDay";
	public static final String PROPERTY_CORP_USER_SYNC_PERIODIC_TIME_OF_DAY = "CorpUserSyncPeriodicTimeOfDay";
	public static final String PROPERTY_GROUP_SYNC_PERIODIC_TIME_OF_DAY = "GroupSyncPeriodicTimeOfDay";
	public static final String PROPERTY_CORP_SYNC_COMMIT_BATCH_SIZE = "CorpSyncCommitBatchSize";
	
	//constants
    public static final String CORP_USERS_BY_POF_NAME_CACHE = "CorpUsersByPofNameCache";
    public static final String CORP_USERS_BY_ID_CACHE = "CorpUsersByIdCache";
    public static final String CORP_POF_USER_NAMES_CACHE = "CorpPofUserNamesCache";
    public static final String CORP_POF_USER_NAMES_NEG_CACHE = "CorpPofUserNamesNegCache";

    protected String mCorpRepoID;
    protected boolean mIsDefault = false;
	
	/**
	 * Field initializers run before this body, so mCorpUserPropsExpiryMillis already holds its 10
	 * minute default when isUsingCorpUserPropsCache() is checked below.
	 */
	public AbstractCorporateRepository()
	{
		// get the CorpSyncCommitBatchSize parameter
		try 
        {
			Properties p = EntityStoreManager.getEntityStoreProperties(
					AuthorizationDomain.getDefaultRelativeEntityStorePath());

			try
			{
				// A missing property gives parseInt(null), which throws NumberFormatException, so
				// an absent or non-numeric value leaves DEF_CORP_SYNC_COMMIT_BATCH_SIZE in place.
				mCorpSyncCommitBatchSize = Integer.parseInt(p.getProperty(PROPERTY_CORP_SYNC_COMMIT_BATCH_SIZE));
			} 
			catch(NumberFormatException nfe)
			{
				// not a number, keep the default
			}
			
			getLogger().debug("debugRole", getLogCategory(),
					"Corporate Repository (" + getName() + "): Corp Sync Commit Batch Size: " + mCorpSyncCommitBatchSize, null);
		}
		catch (IOException e)
        {
		}
		
		getLogger().debug("debugRole", getLogCategory(),
				"Max sync tries for Corp Repo (" + getName() + ") is: " + mMaxSyncTries, null);
		
		// The by-name and by-ID corp user caches exist only when property caching is on; every
		// later use of them is guarded by the same check, because otherwise they stay null.
		if (isUsingCorpUserPropsCache()) {
			mCorpUsersByPofNameCache = new ObjectCache(CORP_USERS_BY_POF_NAME_CACHE);
			mCorpUsersByIDCache = new ObjectCache(CORP_USERS_BY_ID_CACHE);
		}
		// The positive and negative name caches are always created, since name checks use them
		// whatever the expiry setting.
		mCorpPofUserNamesCache = new ObjectCache(CORP_POF_USER_NAMES_CACHE);
		mCorpPofUserNamesNegCache = new ObjectCache(CORP_POF_USER_NAMES_NEG_CACHE);
	}
	
	public void init() 
	{
		// The flag is checked and set under the instance lock, so performInit runs at most once
		// even when several service operations start at the same time.
		synchronized(this)
		{
			if( !mCorpRepoInitialized )
			{
				// The flag is set only after performInit returns, so an exception thrown there
				// leaves the repository uninitialized and the next init() tries again.
				performInit();
				mCorpRepoInitialized = true;
			}
		}
	}

	protected abstract void performInit();
	
	public final Class getEntityType()
	{
		return CorporateRepository.class;
	}
	
    public String getCorpRepoID()
    {
		return mCorpRepoID;
    }

    public void setCorpRepoID(String cid)
    {
		this.mCorpRepoID = cid;
    }

    public boolean isDefault()
    {
		return mIsDefault;
    }

    public void setDefault(boolean isDefault)
    {
		this.mIsDefault = isDefault;
    }
    
    /**
	 * Gets the maximum number of domain users that can be returned for any users search.
	 * This setting is defined at the AuthDomain level (shared between Users and CorpUsers). 
	 */
    public int getCorpUsersSearchLimit()
    {
        // For now, use the same limit for both Users and CorpUsers.
        return AuthorizationDomain.instance().getDomainUsersSearchLimit();
    }

	public void setCorpUsersSearchLimit(int limit)
	{
		this.mCorpUsersSearchLimit = limit;
	}


	/**
	 * Determines whether corporate user's name is domain based or not.
	 */
	public boolean isUsingNetBIOSDomainBasedNames()
	{
		return false;
	}

	
	//-------------------------------------------------------------------------
	// Groups
	protected transient boolean mCorpRepoInitialized = false;
    
    /**
	* Property for retrieving whether Group cache is for periodic refresh
	*/
	protected boolean mGroupCachePeriodicSetting = true;

	protected long mGroupCachePeriodicMillis = TimeOfDayUtil.MILLISECONDS_PER_HOUR * 12;
	protected long mGroupMembersExpiryMillis = DEF_GROUP_MEMBERS_EXPIRY_MILLIS;	// = 10 minutes 

	//
	// mCorpUserCachePeriodicSetting True  # periodic corp user cache refresh (return cached corp user)
	// mCorpUserCachePeriodicSetting False # real-time refresh (always return new corp user)
    //
    protected boolean mCorpUserCachePeriodicSetting = true;

    //
    // mCorpUserCachePeriodicMillis (in ms) > 0  # periodic corp user cache refresh (return cached corp user)
    // mCorpUserCachePeriodicMillis = 0          # real-time refresh (always return new corp user)
    //
	protected long mCorpUserCachePeriodicMillis = TimeOfDayUtil.MILLISECONDS_PER_HOUR * 12;
	protected long mCorpUserPropsExpiryMillis = DEF_CORP_USER_PROPS_EXPIRY_MILLIS;	// = 10 minutes 
    protected int mCorpUsersSearchLimit = DEF_CORP_USERS_SEARCH_LIMIT;
    
    //
	// mRoleSyncPeriodicSetting True 	# periodic role sync (returns cached role)
	// mRoleSyncPeriodicSetting False 	# real-time refresh (always return new role)
    //
    protected boolean mRoleSyncPeriodicSetting = true;

    //
    // mRoleSyncPeriodicMillis (in ms) > 0  # periodic role sync (returns cached merged role)
    // mRoleSyncPeriodicMillis = 0          # real-time refresh (always return new role)
    //
	protected long mRoleSyncPeriodicMillis = TimeOfDayUtil.MILLISECONDS_PER_HOUR * 12;
	
	/**
	 * Maximum number of tries while committing during synchronization.
	 */
	protected transient int mMaxSyncTries = DEF_MAX_SYNC_TRIES;
	
	protected boolean mRoleSyncEnabled = true;
	protected boolean mRoleAutoSyncEnabled = true;
	
	// whether only selected groups (and optionally their descendents) are synchronized with roles
	protected boolean mSyncSelectedRoles = false;
    protected List mGroupIdsForSync = new ArrayList();
    protected List mGroupIdsForSyncWithDescendants = new ArrayList();
    protected List mGroupGuidsForSync = new ArrayList();
    protected List mGroupGuidsForSyncWithDescendants = new ArrayList();
    
    protected transient HashList mGroupIdsForSyncHashList = null;
    protected transient HashList mGroupIdsForSyncWithDescendantsHashList = null;
    protected transient HashList mGroupGuidsForSyncHashList = null;
    protected transient HashList mGroupGuidsForSyncWithDescendantsHashList = null;
    
    // Group Periodic Sync related
    protected boolean mGroupSyncPeriodicSetting = true;

	protected long mGroupSyncPeriodicMillis = TimeOfDayUtil.MILLISECONDS_PER_HOUR * 12;

	protected boolean mGroupSyncEnabled = false;
	protected boolean mGroupAutoSyncEnabled = false;
	
	// User Periodic Sync related
	protected boolean mCorpUserSyncPeriodicSetting = true;

	protected long mCorpUserSyncPeriodicMillis = TimeOfDayUtil.MILLISECONDS_PER_HOUR * 12;

	protected boolean mCorpUserSyncEnabled = true;
	protected boolean mCorpUserAutoSyncEnabled = false;
	protected boolean mSyncCorpUserPropsEnabled = false;
	
	// cleaning up removed users during corp user sync
	protected boolean mCleanupRemovedUsersDuringSync = false;
	// preference towards new profiles when user has been renamed in corporate repository
	protected boolean mFavorNewProfileForRenamedUser = false;

	// Default CorpRepoServiceOperations
	protected transient ServiceOperation mCorpRepoGroupServiceOp = null;
	protected transient ServiceOperation mCorpRepoCorpUserServiceOp = null;
	protected transient ServiceOperation mCorpRepoAuthenticatorServiceOp = null;
	protected transient ServiceOperation mCorpRepoRoleSyncServiceOp = null;
	protected transient ServiceOperation mCorpRepoCorpUserSyncServiceOp = null;
	
    protected transient Map mGroupsIdMap = new HashMap(1024);
    protected transient Map mRootGroupsIdMap = new HashMap();
    
    protected transient Map mGroupsGuidMap = new HashMap(1024);
    protected transient Map mRootGroupsGuidMap = new HashMap();
    
	/**
	 * Caches of corp users by POF name and by ID.
	 */
    protected transient ExpirableCache mCorpUsersByPofNameCache = null;
    protected transient ExpirableCache mCorpUsersByIDCache = null;
    
    /**
	 * Caches of known (and known invalid) POF user names, with null values.
	 */
	protected transient ExpirableCache mCorpPofUserNamesCache = null;
	protected transient ExpirableCache mCorpPofUserNamesNegCache = null;
	
	//
	// batch size for commits during corp user and role synchronization
	//
	protected transient int mCorpSyncCommitBatchSize = DEF_CORP_SYNC_COMMIT_BATCH_SIZE;
	
	// find sync roles through a locally cached roles collection
	protected transient boolean mFindUsingLocalCachedRoles = true;
	// find sync roles through the roles of the Auth Domain rather than the mutable domain
	protected transient boolean mFindFromExistingRoles = false;
	protected transient boolean mConvertRoleToSyncRole = false;
	
	//the lock object used by the methods that synchronize roles
	protected transient Object mRoleSyncLock = new Object();
    
    /**
     * Created lazily on first call; this method takes no lock.
     */
    public ServiceOperation getCorpRepoGroupServiceOperation()
	{
		if (mCorpRepoGroupServiceOp == null)
		{
			mCorpRepoGroupServiceOp = new CorpRepoGroupServiceOp();
		}
		return mCorpRepoGroupServiceOp;
	}
	
	/**
	 * Redetermines the group hierarchies relationship.
	 * <br>
	 * It populates the <code>Group</code> maps of this object
	 * with the group-hierarchy as configured in the corporate repository. 
	 * 
	 * @throws ServerNotAvailableException
	 * @throws AllocationException
	 */
	public void recacheGroups() throws ServerNotAvailableException, AllocationException {	
		
		TimeTracker ect = getDomain().getInstrumentCollection().getTimeInstrument(
				"INTERVAL_GROUP_SYNCHRONIZE").start();
	
		long startTimeMillis = System.currentTimeMillis();
		getLogger().debug("infoRole", getLogCategory(), 
				"Starting recaching of groups at : [" + DateFormat.getInstance().format(new Date( startTimeMillis ) ) + "]", null);

		try {
			Map groupsIdMap = new HashMap(1024);
			Map rootGroupsIdMap = new HashMap();
			
			// Find all groups of this corporate repository
			findGroups(groupsIdMap, rootGroupsIdMap);
			
			// Remove loops in group memberships
			removeLoopsInGroups(groupsIdMap, rootGroupsIdMap);
			
			// Clear and refill happen under the mGroupsIdMap lock. Readers that took the values()
			// view earlier see the new contents, because the view belongs to the same map.
			synchronized(mGroupsIdMap)
			{
				mGroupsIdMap.clear();
				mGroupsIdMap.putAll(groupsIdMap);
				
				mRootGroupsIdMap.clear();
				mRootGroupsIdMap.putAll(rootGroupsIdMap);
				
				// create the Guid maps if configured to support Guids
				if(isCorpObjectGuidExposed())
				{
					// The guid maps are cleared first, so a guid whose group has gone is no
					// longer mapped.
					mGroupsGuidMap.clear();
					mRootGroupsGuidMap.clear();
					createGroupsGuidMaps();
				}
				
			}
		} finally {
			if (ect!=null) {
				ect.stop();
			}
			
			long finishTimeMillis = System.currentTimeMillis();
			getLogger().debug("infoRole", getLogCategory(), 
					"Finished recaching of groups at : [" + DateFormat.getInstance().format(new Date( finishTimeMillis )) + "]", null);
			getLogger().debug("infoRole", getLogCategory(), 
					"Elapsed time required in recaching of groups : [" + (finishTimeMillis - startTimeMillis)/1000 + "] seconds", null);
		}
	}
	
	/**
	 * Indexes the current ID maps by guid. Groups without a guid are left out, so guid lookups
	 * never find them.
	 */
	protected void createGroupsGuidMaps()
	{
		// create the Guid maps if configured to support Guids
		
		if(!(isCorpObjectGuidExposed())) return;
		
		Collection groups = mGroupsIdMap.values();
		for (Iterator iter = groups.iterator(); iter.hasNext();) {
			Group group = (Group) iter.next();
			String groupGuid = group.getGuid();
			if(groupGuid != null)
			{
				mGroupsGuidMap.put(groupGuid, group);
			}
		}		
		
		Collection rootGroups = mRootGroupsIdMap.values();
		for (Iterator iter = rootGroups.iterator(); iter.hasNext();) {
			Group group = (Group) iter.next();
			String groupGuid = group.getGuid();
			if(groupGuid != null)
			{
				mRootGroupsGuidMap.put(groupGuid, group);
			}
		}		
		
	}

	/**
	 * Turns the group graph into a forest with no cycles. Groups reachable from a root are walked
	 * first. Any group still unreached (for example one that only sits on a cycle) becomes a new
	 * root, and its subtree is walked next.
	 */
	protected void removeLoopsInGroups(Map groupsIdMap, Map rootGroupsIdMap) {
		Map nonRootGroups = new HashMap();
		Collection groups = groupsIdMap.values();
		for (Iterator iter = groups.iterator(); iter.hasNext();) {
			Group group = (Group) iter.next();
			nonRootGroups.put(group, null);
		}
		
		// remove groups that are referenced
		for(Iterator iter = rootGroupsIdMap.values().iterator(); iter.hasNext(); )
		{
			Group group = (Group) iter.next();
			removeLoopsInGroup(group, nonRootGroups, new HashMap());
		}
		
		// every group not reached from a root is made a new root
		while (nonRootGroups.size() > 0) {
			// Takes an arbitrary remaining group; a HashMap has no defined order, so which member
			// of an orphaned cycle becomes the root may vary between runs.
			Group g = null;
			for (Iterator iter = nonRootGroups.keySet().iterator(); iter.hasNext();) {
				g = (Group) iter.next();
				break;
			}
			nonRootGroups.remove(g);
			// Adds the group to the caller's root map, so the result holds both the roots from the
			// repository and these promoted ones.
			rootGroupsIdMap.put(g.getID(), g); //add new root group to return map
			removeLoopsInGroup(g, nonRootGroups, new HashMap());
		}
	}

	/**
	 * @param group
	 * @param nonRootGroups
	 * @param visitedGroups
	 * @return false if the group was already visited (a loop)
	 */
	protected boolean removeLoopsInGroup(Group group, Map nonRootGroups, Map visitedGroups) {
		
		if (visitedGroups == null) {
			visitedGroups = new HashMap();
		}

		if (visitedGroups.containsKey(group)) {
			getLogger().debug("warnRole", getLogCategory(), 
					"Detected circular loop for Group (" + group.getName() + "). The cycle is broken.", null);
			return false;
		}
		
		visitedGroups.put(group, null);
		
		// Reaching the group from any root means it is no longer an orphan candidate for promotion
		// to root.
		nonRootGroups.remove(group);
		
		List staticChildren = group.getStaticChildren();

		for(Iterator iter = staticChildren.iterator(); iter.hasNext(); )
		{
			Group childGroup = (Group) iter.next();
			boolean isValid = removeLoopsInGroup(childGroup, nonRootGroups, visitedGroups);
			if(!isValid) {
				// Removes the child link from the group's own static children list, so the cycle
				// is broken in the cached Group objects themselves and later recursive walks over
				// children end.
				iter.remove();
			} else {
				// Pops the child from the path after its subtree is done, so a sibling branch can
				// reach the same group again without it counting as a loop.
				visitedGroups.remove(childGroup);
			}
		}
		
		return true;
	}

	/**
	 * Only ServerNotAvailableException from the group service check reaches the caller; any other
	 * failure is ignored and the cached groups are returned as they are.
	 */
	public Collection getGroups() throws ServerNotAvailableException
	{
		// get groups cache
		try {
			getCorpRepoGroupServiceOperation().checkOperation();
		}
		catch(ServerNotAvailableException e) {
			throw e;
		}
		catch(Exception e) {}
		
		Collection ret = null;
		
		synchronized (mGroupsIdMap) {
			// Returns the live values view of the shared map. The lock covers only getting the
			// view, and the view changes when recacheGroups refills the map.
			ret = mGroupsIdMap.values();
		} 
				
        return ret;
	}
	
	public Collection getGroups(Group group) throws ServerNotAvailableException
	{
		// get groups cache
		try {
			getCorpRepoGroupServiceOperation().checkOperation();
		}
		catch(ServerNotAvailableException e) {
			throw e;
		}
		catch(Exception e) {}
		
		List ret = new ArrayList();
		getDescendantGroups(ret, group);
        return ret;
	}
	
	/**
	 * Walks children depth first with no cycle check; it relies on recacheGroups having already
	 * cut loops. A group reachable through several parents is added once but its subtree is walked
	 * once for each path.
	 */
	protected void getDescendantGroups(List groups, Group group) {
		List children = group.getStaticChildren();	
		
		for (Iterator iter = children.iterator(); iter.hasNext();) {
			Group child = (Group) iter.next();
			if (!groups.contains(child)) {
				groups.add(child);
			}
			getDescendantGroups(groups, child);
		}
	}
	
	/**
	 * Same walk as getDescendantGroups but collects IDs; the callers pass a HashList, so the
	 * contains check does not scan the list.
	 */
	protected void getDescendantGroupIds(List groupIds, Group group)
	{
	    	
	    List children = group.getStaticChildren();	
		
		for (Iterator iter = children.iterator(); iter.hasNext();) {
			Group child = (Group) iter.next();
			String id = child.getID();
			if (!groupIds.contains(id)) {
				groupIds.add(id);
			}
			getDescendantGroupIds(groupIds, child);
		}
	}

	public Iterator searchGroups(String pattern)
		throws ServerNotAvailableException
	{
		//Check the CorpRepoGroupServiceOperation
		try {
			getCorpRepoGroupServiceOperation().checkOperation();
		}
		catch(ServerNotAvailableException e) {
			throw e;
		}
		catch(Exception e) {}
			
		// pattern is just "*" then send all
		if(PatternMatcher.isUniversalPattern(pattern)) return getGroups().iterator();
		
		// get the "*" match iterator and compare the names
		PatternMatcher pm = new PatternMatcher(pattern, true);
		Iterator groupIterator = getGroups().iterator();
		Collection ret = new ArrayList();
		while(groupIterator.hasNext())
		{
			Group group = (Group)groupIterator.next();
			if(pm.matches(group.getName()))
			{
				ret.add(group);
			}
		}	
		
		return ret.iterator();
	}
	
	public Group getGroupByID(String id)
		throws ServerNotAvailableException
	{
		return getGroupByID(id, false);
	}
	
	public Group getGroupByID(String id, boolean isForcedRefresh)
		throws ServerNotAvailableException
	{
		//Check the CorpRepoGroupServiceOperation
		try {
			getCorpRepoGroupServiceOperation().checkOperation();
		}
		catch(ServerNotAvailableException e) {
			throw e;
		}
		catch(Exception e) {}
			
		// get group by ID from cache
		synchronized (mGroupsIdMap) {
			Group group = (Group)mGroupsIdMap.get(id);
			if (group != null) {
				return group;
			}
		}
		
		// not found in the cache, search the corporate repository implementation directly
		Group group = null;
		
		// A cache miss goes to the repository only when forced and only when the group cache is
		// periodic. Otherwise a miss returns null, because the periodic cache is treated as
		// complete until its next refresh.
		if( isForcedRefresh && isGroupCacheSetForPeriodic())
		{
			getLogger().debug("debugRole", getLogCategory(), 
					"Forced Retrieving Group with ID (" + id + ") from Corporate Repository (" + getName() + ")", null);
		
			group = findGroupByID(id);
			if( group != null )
			{
				synchronized (mGroupsIdMap) {
					String gId = group.getID();
					mGroupsIdMap.put(gId, group );
					// A group fetched on its own is also recorded as a root, since its place in
					// the hierarchy is not known until the next full recache.
					mRootGroupsIdMap.put(gId, group );
				
					if(isCorpObjectGuidExposed())
					{
						String groupGuid = group.getGuid();
						if(groupGuid != null)
						{
							mGroupsGuidMap.put(groupGuid, group);
							mRootGroupsGuidMap.put(groupGuid, group);
						}
					}
				}
			}
		}
				
		return group;
	}
	
	public Group getGroupByName(String name)
		throws ServerNotAvailableException
	{
		return getGroupByName(name, false);
	}
	
	/**
	 * Scans the cached groups one by one with an exact, case-sensitive name match; the service
	 * check happens inside getGroups().
	 */
	public Group getGroupByName(String name, boolean isForcedRefresh)
		throws ServerNotAvailableException
	{			
		Iterator iterator = getGroups().iterator();

		while (iterator.hasNext()) {
			Group group = (Group) iterator.next();
			if (group.getName().equals(name) ) {
				return group;
			}
		}
		
		// not found in the cache, search the corporate repository implementation directly
		Group group = null;
		
		if(isForcedRefresh && isGroupCacheSetForPeriodic())
		{
			getLogger().debug("debugRole", getLogCategory(), 
					"Forced Retrieving Group with Name (" + name + ") from Corporate Repository (" + getName() + ")", null);
			group = findGroupByName(name);
			if( group != null )
			{
				synchronized (mGroupsIdMap) {
					String groupId = group.getID();
					mGroupsIdMap.put(groupId, group );
					mRootGroupsIdMap.put(groupId, group );
				
					if(isCorpObjectGuidExposed())
					{
						String groupGuid = group.getGuid();
						if(groupGuid != null)
						{
							mGroupsGuidMap.put(groupGuid, group);
							mRootGroupsGuidMap.put(groupGuid, group);
						}
					}
				}
			}
		}
		
		return group;
	}	
	
	public Group getGroupByGuid(String guid)
	throws ServerNotAvailableException
	{
		return getGroupByGuid(guid, false);
	}

	public Group getGroupByGuid(String guid, boolean isForcedRefresh)
			throws ServerNotAvailableException
	{
		// this corporate repository does not support guids
		if(!(isCorpObjectGuidExposed())) return null;
		
		//Check the CorpRepoGroupServiceOperation
		try {
			getCorpRepoGroupServiceOperation().checkOperation();
		}
		catch(ServerNotAvailableException e) {
			throw e;
		}
		catch(Exception e) {}
		
		// get group by Guid from cache
		synchronized (mGroupsGuidMap) {
			Group group = (Group)mGroupsGuidMap.get(guid);
			if (group != null) {
				return group;
			}
		}
		
		// not found in the cache, search the corporate repository implementation directly
		Group group = null;

		if(isForcedRefresh && isGroupCacheSetForPeriodic())
		{
			getLogger().debug("debugRole", getLogCategory(), 
					"Forced Retrieving Group with Guid (" + guid + ") from Corporate Repository (" + getName() + ")", null);
			group = findGroupByGuid(guid);
			if( group != null )
			{
				synchronized (mGroupsIdMap) {
					String groupId = group.getID();
					mGroupsIdMap.put(groupId, group );
					mRootGroupsIdMap.put(groupId, group );
				
					if(isCorpObjectGuidExposed())
					{
						String groupGuid = group.getGuid();
						if(groupGuid != null)
						{
							mGroupsGuidMap.put(groupGuid, group);
							mRootGroupsGuidMap.put(groupGuid, group);
						}
					}
				}
			}
		}
		
		return group;
	}

	public Collection getRootGroups() throws ServerNotAvailableException
	{
		// get groups cache
		try {
			getCorpRepoGroupServiceOperation().checkOperation();
		}
		catch(ServerNotAvailableException e) {
			throw e;
		}
		catch(Exception e) {}
		
		Collection ret = null;
		
		synchronized (mRootGroupsIdMap) {
			ret = mRootGroupsIdMap.values();
		}
		
        return ret;
       
	}
	
	/**
	 * An expiry of 0 or less turns the group member cache off.
	 */
	public boolean isUsingGroupMembersCache()
	{
		if( getGroupMembersExpiryMillis() > 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}	
	
	public abstract boolean isGroupCacheRealtimePossible();

	/**
	* Whether groups cache is set to be updated at periodic intervals
	* 
	*/
	public boolean isGroupCacheSetForPeriodic()
	{
		return mGroupCachePeriodicSetting;
	}
	
	/**
	* Set groups cache to be updated at periodic intervals
	* 
	* @param isPeriodic
	*/
	public void setGroupCacheForPeriodic(boolean isPeriodic)
	{
		markForStorage();
		mGroupCachePeriodicSetting = isPeriodic;
	}
	
	/**
	 * Return the periodic interval (in milliseconds) for refreshing the groups cache 
	 * from the corporate repository.
	 */
	public long getGroupCachePeriodicMillis()
	{			
		return mGroupCachePeriodicMillis;
	}

	/**
	 * Determines the periodic interval (in milliseconds) for refreshing the groups cache 
	 * from the corporate repository.
	 */
	public void setGroupCachePeriodicMillis(long millisPeriod)
	{
		markForStorage();
		mGroupCachePeriodicMillis = millisPeriod;	
	}
	
	/**
	 * Determines the time of day expiry of groups cache 
	 * from the corporate repository.
	 */
	public String getGroupCachePeriodicTimeOfDay()
	{
		// A per-repository property overrides the domain-wide TimeOfDayForPeriodicSync value; null
		// from both means no time of day, which gives the epoch-aligned schedule.
		String time = getProperty(PROPERTY_GROUP_CACHE_PERIODIC_TIME_OF_DAY);
		return (time != null) ? time : getTimeOfDayForPeriodicSync();			
	}	
	
	/**
	 * Determines the time of day expiry of groups cache 
	 * from the corporate repository.
	 */
	public void setGroupCachePeriodicTimeOfDay(String timeStr)
	{
		markForStorage();
		setProperty(PROPERTY_GROUP_CACHE_PERIODIC_TIME_OF_DAY, timeStr);	
	}
	
	/**
	 * Expiry period (in milliseconds) of cached group members.
	 */
	public long getGroupMembersExpiryMillis()
	{
		return mGroupMembersExpiryMillis;
	}
	
	public void setGroupMembersExpiryMillis( long expiry )
	{
		markForStorage();
		mGroupMembersExpiryMillis = expiry;
	}
	
	/**
	 * Determines the time of day expiry of group members 
	 * from the corporate repository.
	 */
	public String getGroupMembersExpiryTimeOfDay()
	{
		String time = getProperty(PROPERTY_GROUP_MEMBERS_EXPIRY_TIME_OF_DAY);
		return (time != null) ? time : getTimeOfDayForExpiry();			
	}	
	
	/**
	 * Determines the time of day expiry of group members 
	 * from the corporate repository.
	 */
	public void setGroupMembersExpiryTimeOfDay(String timeStr)
	{
		markForStorage();
		setProperty(PROPERTY_GROUP_MEMBERS_EXPIRY_TIME_OF_DAY, timeStr);
	}
	
	public static long getDefaultGroupCachePeriodicMillis()
	{			
		return TimeOfDayUtil.MILLISECONDS_PER_HOUR * 12;
	}
	
	public static String getDefaultGroupCachePeriodicTimeOfDay()
	{			
		return "12:00:00 AM GMT";
	}
	
	public static long getDefaultGroupMembersExpiryMillis()
	{
		return DEF_GROUP_MEMBERS_EXPIRY_MILLIS;	// = 10 minutes 
	}
	
	public static String getDefaultGroupMembersExpiryTimeOfDay()
	{			
		return "12:00:00 AM GMT";
	}
	
	/**
	 * Determines the next call to refresh group cache time (in milliseconds) from the corporate repository.
	 *
	 * @return long next refresh of group cache time in milliseconds
	 */	
	public long getNextGroupCachePeriodicTime()
	{

		if( mGroupCachePeriodicMillis == 0 )
		{
			return 0;
		}
		
		// When the time of day is 0 (never set, unparsable or exactly 00:00:00 UTC), the next
		// multiple of the period counted from the epoch is used. For example, with a 12 h period
		// at 10:00 UTC the result is 12:00 UTC on the same day.
		long timeInMillisSinceMidnight = getGroupCachePeriodicTimeSinceMidnight();
		
		if( timeInMillisSinceMidnight == 0 )
		{

			return ((System.currentTimeMillis() / mGroupCachePeriodicMillis) + 1) * mGroupCachePeriodicMillis;
		}
		else
		{
			// With a time of day, the schedule is anchored at that time plus whole periods. For
			// example, 06:00 UTC every 12 h, asked at 10:00, gives a wait of 8 h, so the refresh
			// is at 18:00.
			return System.currentTimeMillis() + 
				TimeOfDayUtil.getTimeToRefresh(timeInMillisSinceMidnight, mGroupCachePeriodicMillis);
		}		
	}
	
	/**
	 * Determines the next call to refresh group membership time (in milliseconds) from the corporate repository.
	 *
	 * @return long next refresh of group membership time in milliseconds or 0 if expiry time is not set
	 */	
	public long getNextGroupMembersExpiryTime()
	{
		if( mGroupMembersExpiryMillis == 0 )
		{
			return 0;
		}
		
		long timeInMillisSinceMidnight = getGroupMembersExpiryTimeSinceMidnight();
		
		if( timeInMillisSinceMidnight == 0 )
		{
			return ((System.currentTimeMillis() / mGroupMembersExpiryMillis) + 1) * mGroupMembersExpiryMillis;
		}
		else
		{
			return System.currentTimeMillis() + 
				TimeOfDayUtil.getTimeToRefresh(timeInMillisSinceMidnight, mGroupMembersExpiryMillis);
		}		
	}
	
	/**
	 * Get list of Groups from corporate repository.
	 * 
	 * @param groupIdMap The mapping of group IDs to groups.
	 * @param rootGroupsMap A subset of this map of the groups that are root.
	 * @throws ServerNotAvailableException for communication or access failures.
	 */
	public abstract void findGroups(Map groupIdMap, Map rootGroupsMap) 
		throws ServerNotAvailableException, AllocationException;

	/**
	 * Get the Group with this ID from the corporate repository.
	 * 
	 * @param id The ID of the group being searched for.
	 * @return The Group instance with this ID.
	 * 
	 * @throws ServerNotAvailableException
	 * @throws AllocationException
	 */
	public abstract Group findGroupByID(String id)
		throws ServerNotAvailableException, AllocationException;
			
	/**
	 * Get the Group with this name from the corporate repository.
	 * 
	 * @param name The name of the group being searched for.
	 * @return The Group instance with this name.
	 * 
	 * @throws ServerNotAvailableException
	 * @throws AllocationException
	 */		
	public abstract Group findGroupByName(String name)
		throws ServerNotAvailableException, AllocationException;

	/**
	 * Get the Group with this guid from the corporate repository.
	 * 
	 * @param guid The guid of the group being searched for.
	 * @return The Group instance with this guid.
	 * 
	 * @throws ServerNotAvailableException
	 * @throws AllocationException
	 */		
	public abstract Group findGroupByGuid(String guid)
	throws ServerNotAvailableException, AllocationException;

	/**
	 * Service operation handling periodic loading of groups from the corporate
	 * repository.
	 */
	protected class CorpRepoGroupServiceOp extends AbstractSyncServiceOperation implements EventHandler
	{
		public CorpRepoGroupServiceOp()
		{
			super(true);
		}
		
		public void initOperation() throws Exception
		{
			// The first recache failure is logged and rethrown, so starting the operation fails
			// instead of leaving an empty group cache unnoticed.
			AbstractCorporateRepository.this.init();
			try
			{
				AbstractCorporateRepository.this.recacheGroups();
			}
			catch(ServerNotAvailableException e)
			{
				AbstractCorporateRepository.this.getLogger().debug("errorRole", AbstractCorporateRepository.this.getLogCategory(), Logger.getExceptionStackTrace(e), null);
				throw e;
			}
			catch(AllocationException e)
			{
				AbstractCorporateRepository.this.getLogger().debug("errorRole", AbstractCorporateRepository.this.getLogCategory(), Logger.getExceptionStackTrace(e), null);
				throw e;
			}
		}
		
		public void destroyOperation() throws Exception
		{
			
		}
		
		public boolean isPeriodic()
		{
			return isGroupCacheSetForPeriodic();
		}
		
		public Scheduler getScheduler() 
		{
			return AuthorizationDomain.instance().getCommonScheduler();
		}

		public EventHandler getScheduleEventHandler()
		{
			return this;
		}
		
		/**
		 * The recache runs on its own thread so the shared scheduler is not blocked while the
		 * repository is read. Failures are only logged, and the previous maps stay in use.
		 */
		public void onFire(Scheduler scheduler)
        {
        	Thread thread = new Thread(new Runnable() 
        	{
				public void run()
				{
					try
					{
						AbstractCorporateRepository.this.recacheGroups();
					}
					catch(ServerNotAvailableException e)
					{
						AbstractCorporateRepository.this.getLogger().debug("errorRole", AbstractCorporateRepository.this.getLogCategory(), Logger.getExceptionStackTrace(e), null);
					}
					catch(AllocationException e)
					{
						AbstractCorporateRepository.this.getLogger().debug("errorRole", AbstractCorporateRepository.this.getLogCategory(), Logger.getExceptionStackTrace(e), null);
					}
				} 
			});
        	    
        	thread.setDaemon(true);		// don't keep jvm from shutting down
		    thread.start();
        }
		
		/**
		 * fromMillis is ignored; the next time is always counted from the current clock.
		 */
		public long getNextTime(long fromMillis)
		{
			return getNextGroupCachePeriodicTime();
		}
		
		public void startRealtimeListeners() throws Exception
		{		                    
		}

		public void stopRealtimeListeners() throws Exception
		{
		}

		public String getName()
		{
			return AbstractCorporateRepository.this.getName();
		}

		public String getDisplayName()
		{
			return getName();
		}

		public String getDescription()
		{
			return getName();
		}
	}
	
	protected transient long mGroupCachePeriodicTimeSinceMidnight = 0;
	protected transient boolean mGroupCachePeriodicTimeSinceMidnightComputed = false;
	
	/**
	 * Parsed once per instance and then cached, so a later change to the time-of-day property does
	 * not take effect here until the object is rebuilt. A parse failure leaves 0, which selects
	 * the epoch-aligned schedule.
	 */
	protected long getGroupCachePeriodicTimeSinceMidnight()
	{
		if( !mGroupCachePeriodicTimeSinceMidnightComputed )
		{
			String groupCachePeriodicTimeOfDayStr = getGroupCachePeriodicTimeOfDay();
			
			if( (groupCachePeriodicTimeOfDayStr != null) &&
					!groupCachePeriodicTimeOfDayStr.equals("") )
			{
				try
				{
					// getTimeSinceMidnight can return -1 for a blank string, but blank strings are
					// already excluded by the check above.
					mGroupCachePeriodicTimeSinceMidnight = 
						TimeOfDayUtil.getTimeSinceMidnight(groupCachePeriodicTimeOfDayStr);
				}
				catch(ParseException pe)
				{
					// unparsable time of day, the current value is kept
				}
			}
			
			Logger.getLogger().debug("debugRole", "Entity", 
					"Group Cache Periodic Time Since Midnight computed = " + mGroupCachePeriodicTimeSinceMidnight + " msec (" 
						+ mGroupCachePeriodicTimeSinceMidnight * 1.0 / 3600.0 / 1000.0 + " hrs)", null );
			
			mGroupCachePeriodicTimeSinceMidnightComputed = true;
		}
		
		return mGroupCachePeriodicTimeSinceMidnight;
	}
	
	protected transient long mGroupMembersExpiryTimeSinceMidnight = 0;
	protected transient boolean mGroupMembersExpiryTimeSinceMidnightComputed = false;
	
	protected long getGroupMembersExpiryTimeSinceMidnight()
	{
		if( !mGroupMembersExpiryTimeSinceMidnightComputed )
		{
			String groupMembersExpiryTimeOfDayStr = getGroupMembersExpiryTimeOfDay();
			
			if( (groupMembersExpiryTimeOfDayStr != null) &&
					!groupMembersExpiryTimeOfDayStr.equals("") )
			{
				try
				{
					mGroupMembersExpiryTimeSinceMidnight = 
						TimeOfDayUtil.getTimeSinceMidnight(groupMembersExpiryTimeOfDayStr);
				}
				catch(ParseException pe)
				{
					// unparsable time of day, the current value is kept
				}
			}
			
			Logger.getLogger().debug("debugRole", "Entity", 
					"Group Members Expiry Time Since Midnight computed = " + mGroupMembersExpiryTimeSinceMidnight + " msec (" 
						+ mGroupMembersExpiryTimeSinceMidnight * 1.0 / 3600.0 / 1000.0 + " hrs)", null );
			
			mGroupMembersExpiryTimeSinceMidnightComputed = true;
		}
		
		return mGroupMembersExpiryTimeSinceMidnight;
	}
	
	protected static final long DEF_GROUP_CACHE_PERIODIC_TIME_SINCE_MIDNIGHT = 0;
	protected static final long DEF_GROUP_MEMBERS_EXPIRY_TIME_SINCE_MIDNIGHT = 0;
	
	/**
	 * Property for retrieving the <code>TimeOfDayForPeriodicSync</code> property value from the entity store properties
	 */
	public static final String PROPERTY_TIME_OF_DAY_FOR_PERIODIC_SYNC = "TimeOfDayForPeriodicSync";
	public static final String LOG_CATEGORY_LOAD_PROPERTY = "LoadProperty";
	
	protected static String sTimeOfDayForPeriodicSync = null;
	protected static boolean sTimeOfDayForPeriodicSyncRetrieved = false;
	
	/**
	 * Read once per JVM from the entity store properties and shared by every repository. An
	 * IOException still marks it as read, so the value stays null until restart.
	 */
	protected static synchronized String getTimeOfDayForPeriodicSync()
	{
		if (!sTimeOfDayForPeriodicSyncRetrieved)
		{
			try
			{
				Properties props = EntityStoreManager.getEntityStoreProperties(
					AuthorizationDomain.getDefaultRelativeEntityStorePath());
				sTimeOfDayForPeriodicSync = props.getProperty(PROPERTY_TIME_OF_DAY_FOR_PERIODIC_SYNC);

				Logger.getLogger().debug("debugRole", LOG_CATEGORY_LOAD_PROPERTY,
						PROPERTY_TIME_OF_DAY_FOR_PERIODIC_SYNC + " retrieved from AuthorizationDomain Properties: " + sTimeOfDayForPeriodicSync, null);
			}
			catch(IOException e) { /*NoOp*/ }
			sTimeOfDayForPeriodicSyncRetrieved = true;
		}
		return sTimeOfDayForPeriodicSync;			
	}
	
	/**
	 * Property for retrieving the <code>TimeOfDayForExpiry</code> property value from the entity store properties
	 */
	public static final String PROPERTY_TIME_OF_DAY_FOR_EXPIRY = "TimeOfDayForExpiry";
	
	protected static String sTimeOfDayForExpiry = null;
	protected static boolean sTimeOfDayForExpiryRetrieved = false;

	/**
	 * Same one-time, JVM-wide read as getTimeOfDayForPeriodicSync, but for the expiry time of day.
	 */
	protected static synchronized String getTimeOfDayForExpiry()
	{
		if (!sTimeOfDayForExpiryRetrieved)
		{
			try
			{
				Properties props = EntityStoreManager.getEntityStoreProperties(
					AuthorizationDomain.getDefaultRelativeEntityStorePath());
				sTimeOfDayForExpiry = props.getProperty(PROPERTY_TIME_OF_DAY_FOR_EXPIRY);

				Logger.getLogger().debug("debugRole", LOG_CATEGORY_LOAD_PROPERTY,
						PROPERTY_TIME_OF_DAY_FOR_EXPIRY + " retrieved from AuthorizationDomain Properties: " + sTimeOfDayForExpiry, null);
			}
			catch(IOException e) { /*NoOp*/ }
			sTimeOfDayForExpiryRetrieved = true;
		}
		return sTimeOfDayForExpiry;
	}
	
	//-------------------------------------------------------------------------
	// CorpUsers
	public ServiceOperation getCorpRepoCorpUserServiceOperation()
    {
		if (mCorpRepoCorpUserServiceOp == null)
		{
			mCorpRepoCorpUserServiceOp = new CorpRepoCorpUserServiceOp();
		}
		return mCorpRepoCorpUserServiceOp;
    }
	
	/**
	 * Clears the cached corp users and corp user names, so that they are
	 * reacquired from the corporate repository.
	 * 
	 * @throws ServerNotAvailableException
	 */
	public void recacheCorpUsers() throws ServerNotAvailableException
	{
		// remove all mappings from cache, this makes users reaquired if still referenced.
		try {
			// An IOException from one removeAll skips the later ones, so some caches may keep
			// their entries until they expire.
			if (isUsingCorpUserPropsCache()) {
				mCorpUsersByIDCache.removeAll();
				mCorpUsersByPofNameCache.removeAll();
			}
			
			mCorpPofUserNamesCache.removeAll();
			mCorpPofUserNamesNegCache.removeAll();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Searches the users from the corporate repository implementation, with this name.
	 * @param searchName corporate user name being searched for.
	 * @param searchLimit maximum number of users
	 * @return Corporate user names contained in the corporate repository 
	 * 	(of CorpUser object).
	 */
	public Iterator searchCorpUserNames(String searchName, int searchLimit) 
		throws AllocationException, ServerNotAvailableException
	{
		Iterator iterator = findUserNames(searchName, searchLimit);
		// The returned iterator records each name in the positive name cache as it is consumed, so
		// names that are never iterated are never cached.
		return new CachedUserNameIterator(iterator, false);
	}

	/**
	 * Searches the users from the corporate repository implementation, with this name.
	 * @param searchName corporate user name being searched for.
	 * @param searchLimit maximum number of users
	 * @return POF user names contained in the corporate repository 
	 * 	(of CorpUser object).
	 */
	public Iterator searchPofUserNames(String searchName, int searchLimit) 
		throws AllocationException, ServerNotAvailableException
	{
		Iterator iterator = findUserNames(searchName, searchLimit);
		return new CachedUserNameIterator(iterator, true);
	}
	
	/**
	 * @param searchName corporate user name being searched for.
	 * @param searchLimit maximum number of users
	 * @return CorpUser objects contained in the corporate repository.
	 */
	public Iterator searchUsers(String searchName, int searchLimit) 
		throws AllocationException, ServerNotAvailableException
	{
		Iterator iterator = findUsers(searchName, searchLimit);
		return new CachedCorpUserIterator(iterator);
	}
		
	/**
	 * Streams user names through unchanged or converted to POF form, and records each POF name as
	 * a known valid user as a side effect. Cache write failures are ignored.
	 */
	class CachedUserNameIterator extends AbstractStreamingIterator
	{
		boolean mToPofUserName;

		public CachedUserNameIterator(Iterator iterator, boolean toPofUserName)
		{
			super(iterator);
			mToPofUserName = toPofUserName;
		}

		public Object next()
		{
			String userName = (String) super.next();
			
			String pofUserName = AbstractCorpUser.toPofUserName(userName);
			
			try
			{
				mCorpPofUserNamesCache.put(pofUserName, null, getNextCorpUserPropsExpiryTime() );
			}
			catch(IOException e)
			{
			}
			
			return mToPofUserName ? pofUserName: userName;
		}
		
		public void remove() 
		{
			throw new UnsupportedOperationException(
					"AbstractCorporateRepository$CachedUserNameIterator.remove");
		}
	}

	/**
	 * Streams corp users through and caches each one by ID, by POF name and in the valid-name
	 * cache as it is consumed.
	 */
	class CachedCorpUserIterator extends AbstractStreamingIterator
	{
		public CachedCorpUserIterator(Iterator iterator)
		{
			super(iterator);
			
		}

		public Object next() 
		{
			CorpUser corpUser = (CorpUser) super.next();
			
			try {
				if (isUsingCorpUserPropsCache()) {
					// getNextCorpUserPropsExpiryTime is called for each put, so entries of one
					// user can get different expiry times if a boundary passes between calls.
					mCorpUsersByIDCache.put(corpUser.getID(), corpUser, getNextCorpUserPropsExpiryTime());
				
					mCorpUsersByPofNameCache.put(corpUser.getPofName(), corpUser,
						getNextCorpUserPropsExpiryTime());
				}
				
				mCorpPofUserNamesCache.put(corpUser.getPofName(), null, 
					getNextCorpUserPropsExpiryTime());
				
			} catch (IOException e) {
				// do nothing
			}
			
			return corpUser;
		}
		
		public void remove() 
		{
			throw new UnsupportedOperationException(
					"AbstractCorporateRepository$CachedCorpUserIterator.remove");
		}
	}
	
	/**
	 * Null or empty IDs return null without a lookup. A miss goes to the repository every time,
	 * because there is no negative cache for IDs.
	 */
	public CorpUser getUserByCorpID(String id) 
		throws AllocationException, ServerNotAvailableException
	{
		if ((id == null) || (id.equals(""))) {
			return null;
		}
		
		CorpUser corpUser = null;
		
		if (isUsingCorpUserPropsCache()) {
			corpUser = (CorpUser) mCorpUsersByIDCache.get(id);
		}

		if (corpUser == null ) {
			corpUser = findUserByCorpID(id);
			if(corpUser != null) {
				try {
					if (isUsingCorpUserPropsCache()) {
						mCorpUsersByIDCache.put(corpUser.getID(), corpUser, getNextCorpUserPropsExpiryTime());
						mCorpUsersByPofNameCache.put(corpUser.getPofName(), corpUser, getNextCorpUserPropsExpiryTime());
					}
					mCorpPofUserNamesCache.put(corpUser.getPofName(), null, getNextCorpUserPropsExpiryTime());
				} 
				catch (IOException e) {
					// do nothing
				}
			}
		} 

		return corpUser;
	}
	
	public CorpUser getUserByName(String name)
		throws AllocationException, ServerNotAvailableException
	{
		if ((name == null) || (name.equals(""))) {
			return null;
		}
		// Both caches are keyed by the POF form of the name, so names that differ only in what
		// toPofUserName normalizes share one entry.
		String pofName = AbstractCorpUser.toPofUserName(name);

		CorpUser corpUser = null;		
		if (isUsingCorpUserPropsCache()) {
			corpUser = (CorpUser) mCorpUsersByPofNameCache.get(pofName);
		}
		
		// A name in the negative cache is not looked up again until that entry expires, so a user
		// added to the repository in the meantime still resolves to null.
		if (corpUser == null && !mCorpPofUserNamesNegCache.containsKey(pofName)){
			corpUser = findUserByName(name);
			try {
				if(corpUser != null) {
					if (isUsingCorpUserPropsCache()) {
						mCorpUsersByIDCache.put(corpUser.getID(), corpUser, getNextCorpUserPropsExpiryTime());
						// Cached under the POF form of the requested name; the name cache below
						// uses the user's own POF name, and the two can differ.
						mCorpUsersByPofNameCache.put(pofName, corpUser, getNextCorpUserPropsExpiryTime());
					}
					mCorpPofUserNamesCache.put(corpUser.getPofName(), null, getNextCorpUserPropsExpiryTime());
				} else {
					mCorpPofUserNamesNegCache.put(pofName, null, getNextCorpUserPropsExpiryTime());
				}
			} 
			catch (IOException e) {
				// do nothing
			}
		}
		
		return corpUser;		
	}
	
	/**
	 * @param name user name to be checked if it is a valid CorpUser profile.
	 * @return true if corporate user exists with this name, false otherwise.
	 * @throws ServerNotAvailableException for communication or access failures.
	 * @throws AllocationException
	 */
	public boolean isValidCorpUser(String name) 
		throws AllocationException, ServerNotAvailableException
	{
		if ((name == null) || (name.equals(""))) {
			return false;
		}
		
		String pofName = AbstractCorpUser.toPofUserName(name);
		
		if (mCorpPofUserNamesCache.containsKey(pofName) ) {
			return true;
		}
		
		if (mCorpPofUserNamesNegCache.containsKey(pofName)) {
			return false;
		}		
		
		boolean isCorpUser = findIsValidCorpUser(name);
		
		try {
			if( isCorpUser ) {
				mCorpPofUserNamesCache.put(pofName, null, getNextCorpUserPropsExpiryTime());
			} else {
				mCorpPofUserNamesNegCache.put(pofName, null, getNextCorpUserPropsExpiryTime());
			}
		} catch (IOException e) {
			// do nothing
		}
	
		return isCorpUser;
	}

	public String getUserProperty(String name, String propName) 
		throws AllocationException, ServerNotAvailableException
	{
		CorpUser corpUser = getUserByName(name);
		if (corpUser != null) {
			return corpUser.getProperty(propName);
		}
		return null;
	}

	public Map getUserProperties(String name) 
		throws AllocationException, ServerNotAvailableException
	{
		CorpUser corpUser = getUserByName(name);
		if (corpUser != null) {
			return corpUser.getProperties();
		}
		return null;
	}
	
	/**
	 * An expiry of 0 or less turns off the per-user caches. This must not change once the
	 * constructor has run, because the caches are only created when it is true.
	 */
	public boolean isUsingCorpUserPropsCache()
	{
		if( getCorpUserPropsExpiryMillis() > 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}	
	
	public abstract boolean isCorpUserCacheRealtimePossible();
	
	/**
	* Whether corpUser cache is set to be updated at periodic intervals
	* 
	*/
	public boolean isCorpUserCacheSetForPeriodic()
	{
		return mCorpUserCachePeriodicSetting;
	}
	
	/**
	* Set corpUser cache to be updated at periodic intervals
	* 
	* @param isPeriodic
	*/
	public void setCorpUserCacheForPeriodic(boolean isPeriodic)
	{
		markForStorage();
		mCorpUserCachePeriodicSetting = isPeriodic;
	}
		
	/**
	 * Return the periodic interval (in milliseconds) for refreshing the corpUser cache 
	 * from the corporate repository.
	 */
	public long getCorpUserCachePeriodicMillis()
	{
		return mCorpUserCachePeriodicMillis;
	}

	/**
	 * Determines the periodic interval (in milliseconds) for refreshing the corpUser cache 
	 * from the corporate repository.
	 */
	public void setCorpUserCachePeriodicMillis(long millisPeriod)
	{
		markForStorage();
		mCorpUserCachePeriodicMillis = millisPeriod;	
	}
	
	/**
	 * Determines the time of day expiry of corpUser cache 
	 * from the corporate repository.
	 */
	public String getCorpUserCachePeriodicTimeOfDay()
	{
		String time = getProperty(PROPERTY_CORP_USER_CACHE_PERIODIC_TIME_OF_DAY);
		return (time != null) ? time : getTimeOfDayForPeriodicSync();			
	}	

	/**
	 * Determines the time of day expiry of corpUser cache 
	 * from the corporate repository.
	 */
	public void setCorpUserCachePeriodicTimeOfDay(String invalue)
	{
		markForStorage();
		setProperty(PROPERTY_CORP_USER_CACHE_PERIODIC_TIME_OF_DAY, invalue);	
	}
	
	public long getCorpUserPropsExpiryMillis()
	{
		return mCorpUserPropsExpiryMillis;
	}
	
	public void setCorpUserPropsExpiryMillis( long expiry )
	{
		markForStorage();
		mCorpUserPropsExpiryMillis = expiry;
	}
	
	/**
	 * Determines the time of day expiry of corp user properties
	 * from the corporate repository.
	 */
	public String getCorpUserPropsExpiryTimeOfDay()
	{
		String time = getProperty(PROPERTY_CORP_USER_PROPS_EXPIRY_TIME_OF_DAY);
		return (time != null) ? time : getTimeOfDayForExpiry();			
	}
	
	/**
	 * Determines the time of day expiry of corp user properties
	 * from the corporate repository.
	 */
	public void setCorpUserPropsExpiryTimeOfDay(String invalue)
	{
		markForStorage();
		setProperty(PROPERTY_CORP_USER_PROPS_EXPIRY_TIME_OF_DAY, invalue);
	}
	
	public static long getDefaultCorpUserCachePeriodicMillis()
	{			
		return TimeOfDayUtil.MILLISECONDS_PER_HOUR * 12;
	}
	
	public static String getDefaultCorpUserCachePeriodicTimeOfDay()
	{			
		return "12:00:00 AM GMT";
	}
	
	public static long getDefaultCorpUserPropsExpiryMillis()
	{			
		return DEF_CORP_USER_PROPS_EXPIRY_MILLIS;		// = 10 minutes
	}
	
	public static String getDefaultCorpUserPropsExpiryTimeOfDay()
	{			
		return "12:00:00 AM GMT";
	}
	
	/**
	 * Determines the next call to refresh the corp user cache (in milliseconds) from the corporate repository.
	 *
	 * @return long next refresh of the corp user cache in milliseconds
	 */	
	public long getNextCorpUserCachePeriodicTime()
	{
		if( mCorpUserCachePeriodicMillis == 0 )
		{
			return 0;
		}
		
		long timeInMillisSinceMidnight = getCorpUserCachePeriodicTimeSinceMidnight();
		
		if( timeInMillisSinceMidnight == 0 )
		{
			return ((System.currentTimeMillis() / mCorpUserCachePeriodicMillis) + 1) * mCorpUserCachePeriodicMillis;
		}
		else
		{
			return System.currentTimeMillis() + 
				TimeOfDayUtil.getTimeToRefresh(timeInMillisSinceMidnight, mCorpUserCachePeriodicMillis);
		}		
	}
	
	/**
	 * Determines the next call to refresh user properties time (in milliseconds) from the corporate repository.
	 *
	 * @return long next refresh of user properties time in milliseconds or 0 if expiry time is not set
	 */	
	public long getNextCorpUserPropsExpiryTime()
	{
		if( mCorpUserPropsExpiryMillis == 0 )
		{
			return 0;
		}
		
		long timeInMillisSinceMidnight = getCorpUserPropsExpiryTimeSinceMidnight();
		
		if( timeInMillisSinceMidnight == 0 )
		{
			return ((System.currentTimeMillis() / mCorpUserPropsExpiryMillis) + 1) * mCorpUserPropsExpiryMillis;
		}
		else
		{
			return System.currentTimeMillis() + 
				TimeOfDayUtil.getTimeToRefresh(timeInMillisSinceMidnight, mCorpUserPropsExpiryMillis);
		}		
	}

	public Cache getCorpUsersByPofNameCache()
	{
		return mCorpUsersByPofNameCache;
	}
	
	public Cache getCorpUsersByIDCache()
	{
		return mCorpUsersByIDCache;
	}

	
    /**
	 * Service operation handling periodic reloading of corp users from the corporate
	 * repository.
	 */
	protected class CorpRepoCorpUserServiceOp extends AbstractSyncServiceOperation implements EventHandler
	{
		public CorpRepoCorpUserServiceOp()
		{
			super(true);
		}
		
		public void initOperation() throws Exception
		{
			AbstractCorporateRepository.this.init();
			try
			{
				AbstractCorporateRepository.this.recacheCorpUsers();
			}
			catch(ServerNotAvailableException e)
			{
				AbstractCorporateRepository.this.getLogger().debug("errorRole", AbstractCorporateRepository.this.getLogCategory(), Logger.getExceptionStackTrace(e), null);
				throw e;
			}	
		}
		
		public void destroyOperation() throws Exception
		{
		}
		
		public boolean isPeriodic()
		{
			return isCorpUserCacheSetForPeriodic();
		}
		
		public Scheduler getScheduler() 
		{
			return AuthorizationDomain.instance().getCommonScheduler();
		}
		
		public EventHandler getScheduleEventHandler()
		{
			return this;
		}
		
		/**
		 * Runs on a separate daemon thread so the shared scheduler is not held; failures are only
		 * logged.
		 */
		public void onFire(Scheduler scheduler)
        {
        	Thread thread = new Thread(new Runnable() 
        	{
				public void run()
				{
					try
					{
						AbstractCorporateRepository.this.recacheCorpUsers();
					}
					catch(ServerNotAvailableException e)
					{
						AbstractCorporateRepository.this.getLogger().debug("errorRole", AbstractCorporateRepository.this.getLogCategory(), Logger.getExceptionStackTrace(e), null);
					}
					
				} 
			});
        	    
        	thread.setDaemon(true);		// don't keep jvm from shutting down
		    thread.start();
        }
		
		public long getNextTime(long fromMillis)
		{
			return getNextCorpUserCachePeriodicTime();
		}
		
		public void startRealtimeListeners() throws Exception
		{		                    
		}

		public void stopRealtimeListeners() throws Exception
		{
		}

		public String getName()
		{
			return AbstractCorporateRepository.this.getName();
		}

		public String getDisplayName()
		{
			return getName();
		}

		public String getDescription()
		{
			return getName();
		}
	}
	
	protected transient long mCorpUserCachePeriodicTimeSinceMidnight = 0;
	protected transient boolean mCorpUserCachePeriodicTimeSinceMidnightComputed = false;
	
	protected long getCorpUserCachePeriodicTimeSinceMidnight()
	{
		if( !mCorpUserCachePeriodicTimeSinceMidnightComputed )
		{
			String corpUserCachePeriodicTimeOfDayStr = getCorpUserCachePeriodicTimeOfDay();
			
			if( (corpUserCachePeriodicTimeOfDayStr != null) &&
					!corpUserCachePeriodicTimeOfDayStr.equals("") )
			{
				try
				{
					mCorpUserCachePeriodicTimeSinceMidnight = 
						TimeOfDayUtil.getTimeSinceMidnight(corpUserCachePeriodicTimeOfDayStr);
				}
				catch(ParseException pe)
				{
					// unparsable time of day, the current value is kept
				}
			}
			
			Logger.getLogger().debug("debugRole", "Entity", 
					"Corp User Cache Periodic Time Since Midnight computed = " + mCorpUserCachePeriodicTimeSinceMidnight + " msec (" 
						+ mCorpUserCachePeriodicTimeSinceMidnight * 1.0 / 3600.0 / 1000.0 + " hrs)", null );
			
			mCorpUserCachePeriodicTimeSinceMidnightComputed = true;
		}
		
		return mCorpUserCachePeriodicTimeSinceMidnight;
	}
	
	protected transient long mCorpUserPropsExpiryTimeSinceMidnight = 0;
	protected transient boolean mCorpUserPropsExpiryTimeSinceMidnightComputed = false;
	
	/**
	 * Computed once per instance like the other time-of-day values; 0 selects the epoch-aligned
	 * expiry.
	 */
	protected long getCorpUserPropsExpiryTimeSinceMidnight()
	{
		if( !mCorpUserPropsExpiryTimeSinceMidnightComputed )
		{
			String corpUserPropsExpiryTimeOfDayStr = getCorpUserPropsExpiryTimeOfDay();
			
			if( (corpUserPropsExpiryTimeOfDayStr != null) &&
					!corpUserPropsExpiryTimeOfDayStr.equals("") )
			{
				try
				{
					mCorpUserPropsExpiryTimeSinceMidnight = 
						TimeOfDayUtil.getTimeSinceMidnight(corpUserPropsExpiryTimeOfDayStr);
				}
				catch(ParseException pe)
				{
					// unparsable time of day, the current value is kept
				}
			}
				
			Logger.getLogger().debug("debugRole", "Entity", 
					"Corp User Props Expiry Time Since Midnight computed = " + mCorpUserPropsExpiryTimeSinceMidnight + " msec (" 
						+ mCorpUserPropsExpiryTimeSinceMidnight * 1.0 / 3600.0 / 1000.0 + " hrs)", null );
			
			mCorpUserPropsExpiryTimeSinceMidnightComputed = true;
		}
		
		return mCorpUserPropsExpiryTimeSinceMidnight;
	}
	
	protected static final long DEF_CORP_USER_CACHE_PERIODIC_TIME_SINCE_MIDNIGHT = 0;
	protected static final long DEF_CORP_USER_PROPS_EXPIRY_TIME_SINCE_MIDNIGHT = 0;
	
	/**
	 * Get the CorpUser with this corporate ID from the corporate repository.
	 * 
	 * @return The CorpUser instance with this corporate ID.
	 * @throws ServerNotAvailableException  for communication or access failures.
	 * @throws AllocationException
	 */
	public abstract CorpUser findUserByCorpID(String id)
		throws AllocationException, ServerNotAvailableException;

	/**
	 * Get the CorpUser with this name from the corporate repository.
	 * 
	 * @param name corporate user name being searched for.
	 * @return The CorpUser instance with this user profile name.
	 * @throws ServerNotAvailableException  for communication or access failures.
	 * @throws AllocationException
	 */
	public abstract CorpUser findUserByName(String name)
		throws AllocationException, ServerNotAvailableException;

	/**
	 * Get the users contained in the corporate repository with this name.
	 * @param searchName corporate user name being searched for.
	 * @param searchLimit maximum number of users
	 * @return corporate user names contained in the corporate repository
	 * 	(of CorpUser object).
	 */
	public abstract Iterator findUserNames(String searchName, int searchLimit) 
		throws AllocationException, ServerNotAvailableException;

	/**
	 * Get the users contained in the corporate repository with this name.
	 * @param searchName corporate user name being searched for.
	 * @param searchLimit maximum number of users
	 * @return CorpUser objects contained in the corporate repository.
	 */
	public abstract Iterator findUsers(String searchName, int searchLimit) 
		throws AllocationException, ServerNotAvailableException;


	/**
	 * @param name userName to be checked if it is a valid CorpUser profile.
	 * @return true if corporate user exists with this name, false otherwise.
	 */
	public abstract boolean findIsValidCorpUser(String name)
		throws AllocationException, ServerNotAvailableException;

	
	//-------------------------------------------------------------------------
	// Security Principal Authentication
	
	public ServiceOperation getCorpRepoAuthenticatorServiceOperation()
    {
		if (mCorpRepoAuthenticatorServiceOp == null)
		{
			mCorpRepoAuthenticatorServiceOp = new CorpRepoAuthenticatorServiceOp();
		}
		return mCorpRepoAuthenticatorServiceOp;
    }
	
	/**
	 * Only makes sure the repository is initialized when authentication starts; it has no
	 * schedule.
	 */
	protected class CorpRepoAuthenticatorServiceOp extends AbstractServiceOperation
	{
		public CorpRepoAuthenticatorServiceOp()
		{
			
		}
		
		public void performStartOperation() throws Exception
        {
			AbstractCorporateRepository.this.init();                
        }	
		
        public void performStopOperation() throws Exception
        {
                // no-op
        } 
                
        public String getName()
        {
                return AbstractCorporateRepository.this.getName();
        }

        public String getDisplayName()
        {
            return getName();
        }

        public String getDescription()
        {
            return getName();
        }
	}
	
	//-------------------------------------------------------------------------
	// Role Sync

	/**
	 * Returns the service operation handling periodic role synchronization with the
	 * corporate repository.
	 */
	public ServiceOperation getCorpRepoRoleSyncServiceOperation()
	{
		if (mCorpRepoRoleSyncServiceOp == null)
		{
			mCorpRepoRoleSyncServiceOp = new CorpRepoRoleSyncServiceOp();
		}
		return mCorpRepoRoleSyncServiceOp;
	}
	
	/**
	 * Scheduled role synchronization. Each run checks the auto-sync flag at that moment, so
	 * turning auto sync off takes effect from the next firing without rescheduling.
	 */
	protected class CorpRepoRoleSyncServiceOp extends AbstractSyncServiceOperation implements EventHandler
	{
		public CorpRepoRoleSyncServiceOp()
		{
			super(true);
		}
		
		public void initOperation() throws Exception
		{
			AbstractCorporateRepository.this.init();
			try
			{
				if( isRoleAutoSynchronizationEnabled() )
				{
					AbstractCorporateRepository.this.synchronizeRoles();
				}
				else
				{
					AbstractCorporateRepository.this.getLogger().debug("debugRole", AbstractCorporateRepository.this.getLogCategory(), "Auto synchronize: Not synchronizing corporate repository (" +
							AbstractCorporateRepository.this.getName() + ") since it is not enabled for auto synchronization", null);
				}
			}
			catch(Exception e)
			{
				AbstractCorporateRepository.this.getLogger().debug("errorRole", AbstractCorporateRepository.this.getLogCategory(), Logger.getExceptionStackTrace(e), null);
				// Any start-up sync failure is rethrown, which fails the start of the operation.
				throw e;
			}	
		}
		
		public void destroyOperation() throws Exception
		{
		}
		
		public boolean isPeriodic()
		{
			return isRoleSyncSetForPeriodic();
		}
		
		public Scheduler getScheduler() 
		{
			return AuthorizationDomain.instance().getCommonScheduler();
		}
		
		public EventHandler getScheduleEventHandler()
		{
			return this;
		}
		
		/**
		 * A sync that fails inside the thread is only logged; the next attempt is at the next
		 * scheduled time.
		 */
		public void onFire(Scheduler scheduler)
        {
        	Thread thread = new Thread(new Runnable() 
        	{
				public void run()
				{
					try
					{
						if( isRoleAutoSynchronizationEnabled() )
						{
							AbstractCorporateRepository.this.synchronizeRoles();
						}
						else
						{
							AbstractCorporateRepository.this.getLogger().debug("debugRole", AbstractCorporateRepository.this.getLogCategory(), "Auto synchronize: Not synchronizing corporate repository (" +
									AbstractCorporateRepository.this.getName() + ") since it is not enabled for auto synchronization", null);
						}
					}
					catch(Exception e)
					{
						AbstractCorporateRepository.this.getLogger().debug("errorRole", AbstractCorporateRepository.this.getLogCategory(), Logger.getExceptionStackTrace(e), null);
					}
					
				} 
			});
        	    
        	thread.setDaemon(true);		// don't keep jvm from shutting down
		    thread.start();
        }
		
		public long getNextTime(long fromMillis)
		{
			return getNextRoleSyncPeriodicTime();
		}
		
		public void startRealtimeListeners() throws Exception
		{		                    
		}

		public void stopRealtimeListeners() throws Exception
		{
		}

		public String getName()
		{
			return AbstractCorporateRepository.this.getName();
		}

		public String getDisplayName()
		{
			return getName();
		}

		public String getDescription()
		{
			return getName();
		}
	}
	
	/**
	 * Local class that holds the Group and corresponding Role instance to be synched
	 */
	protected class SyncRolesCollection {
		Map mGroupSyncRoleMap = new HashMap();
		
		/**
		 * Only roles already synchronized with a group are indexed; new roles are added through
		 * addRole as they are created.
		 */
		protected SyncRolesCollection(MutableAuthDomain mabd) {
			Iterator iter = mabd.getRoles().iterator();
			while(iter.hasNext())
			{
				Role role = (Role)iter.next();
				if(role.isSynchronizedWithGroup())
				{
					addRole(role);
				}
			}				
		}
		
		protected void addRole(Role role)
		{
			String groupId = role.getSynchronizedGroupID();
			
			if(isCorpObjectGuidExposed())
			{
				String groupGuid = role.getSynchronizedGroupGuid();
				if(groupGuid != null)
				{
					// When two roles point to the same group, the one added last replaces the
					// earlier one.
					mGroupSyncRoleMap.put(groupGuid, role);
				}
				else
				{
					mGroupSyncRoleMap.put(groupId, role);
				}
			}
			else
			{
				mGroupSyncRoleMap.put(groupId, role);
			}
		}
		
		protected Role getRole(String groupId)
		{
			return (Role)mGroupSyncRoleMap.get(groupId);
		}
		
		protected void destroy()
		{
			mGroupSyncRoleMap = null;
		}
		
		protected Iterator iterator()
		{
			return mGroupSyncRoleMap.values().iterator();	
		}

	}
	
	/**
	 * Local class that holds counters for the number of Commits, 
	 * New Roles, Updated Roles and Removed Roles during the role synchronization
	 */
	public static class RoleSyncCounter {
		int mNumCommitRoles = 0;
		int mNumSyncRoles = 0;
		int mNumNewRoles = 0;
		int mNumDelRoles = 0;
		
		protected int getNumCommitRoles()
		{
			return mNumCommitRoles;
		}
		
		protected void incNumCommitRoles()
		{
			mNumCommitRoles++;
		}
		
		protected void resetNumCommitRoles()
		{
			mNumCommitRoles = 0;
		}
		
		protected int getNumSyncRoles()
		{
			return mNumSyncRoles;
		}
		
		protected void incNumSyncRoles()
		{
			mNumSyncRoles++;
		}
		
		protected int getNumNewRoles()
		{
			return mNumNewRoles;
		}
		
		protected void incNumNewRoles()
		{
			mNumNewRoles++;
		}
		
		protected int getNumDelRoles()
		{
			return mNumDelRoles;
		}
		
		protected void incNumDelRoles()
		{
			mNumDelRoles++;
		}
	}
	
	/**
	 * Helper class that manages the functionality of role sync such as 
	 * creating and reinitializing Mutable domain, updating the counters
	 */
	protected class RoleSyncHelper {
		boolean mCacheRolesCollection = false;
		/**
		 * This default is always overwritten by the constructor argument.
		 */
		int mBatchSize = 50;
		MutableAuthDomain mMutAuthDomain;
		SyncRolesCollection mSyncRolesCollection = null;
		RoleSyncCounter mRoleSyncCounter;
		
		public RoleSyncHelper(boolean cacheRolesCollection, int batchSize)
		{
			mCacheRolesCollection = cacheRolesCollection;
			mBatchSize = batchSize;
			mRoleSyncCounter = new RoleSyncCounter();
			initialize();
		}
		
		private void initialize()
		{
			createMutableDomain();
			createSyncRolesCollection();
		}
		
		private void createMutableDomain()
		{
			if( mMutAuthDomain != null ) {
				destroyMutableDomain();
			}
			
			if (mMutAuthDomain == null) {
				mMutAuthDomain = AuthorizationDomain.getMutableDomain();
			}
		}
		
		private void createSyncRolesCollection()
		{
			if (mCacheRolesCollection) {
				if (mSyncRolesCollection != null) {
					destroySyncRolesCollection();
				}
				if (mSyncRolesCollection == null) {
					mSyncRolesCollection = new SyncRolesCollection(mMutAuthDomain);
				}
			}
		}
		
		/**
		 * Manages committing of the mutable domain and any updates to it in batches as
		 * configured in the corporate repository object
		 * @throws SyncCommitFailedException 
		 * @throws EntityInvalidSyntaxException 
		 */
		protected void commitIfBatchIsFull() throws SyncCommitFailedException, EntityInvalidSyntaxException
		{
			mRoleSyncCounter.incNumCommitRoles();
			
			// Counts each changed role, and commits and starts a new domain when the count reaches
			// the batch size. For example, with a batch of 1000 the commit happens on the 1000th
			// change.
			if(mRoleSyncCounter.getNumCommitRoles() >= mBatchSize)
			{
				commitAndReinitialize();
				mRoleSyncCounter.resetNumCommitRoles();
			}
		}
		
		private void commitAndReinitialize() throws SyncCommitFailedException, EntityInvalidSyntaxException
		{
			commit();
			// The old domain is destroyed and a new one taken, and the role collection is rebuilt
			// from it, so later lookups find roles committed in earlier batches.
			releaseResources();
			initialize();
			getLogger().debug("infoRole", getLogCategory(), 
					"Reinitialized Mutable Domain for Role Sync ...", null);			
		}
		
		/**
		 * Logs messages upon successful commit of the mutable domain or throws exceptions upon failure
		 * @throws SyncCommitFailedException 
		 * @throws EntityInvalidSyntaxException 
		 */
		protected void commit() throws SyncCommitFailedException, EntityInvalidSyntaxException
		{
			try
			{
				mMutAuthDomain.commit();
				getLogger().debug("infoRole", getLogCategory(), 
							"Committed Mutable Domain for Role Sync ...", null); 
				
				RoleSyncCounter counter = getRoleSyncCounter();
				String roleSyncStatus = "Role Sync Status: (" + counter.getNumSyncRoles() + " modified, "
						+ counter.getNumNewRoles() + " new, " + counter.getNumDelRoles() + " removed)";
				getLogger().debug("infoRole", getLogCategory(), roleSyncStatus, null);		
			}
			catch (EntityLockedException e)
			{
				// Only lock conflicts become SyncCommitFailedException, which the caller treats as
				// retryable; other commit failures propagate directly.
				throw new SyncCommitFailedException(e);
			}					
		}
		
		protected MutableAuthDomain getMutableDomain()
		{
			return mMutAuthDomain;
		}
		
		protected SyncRolesCollection getSyncRolesCollection()
		{
			return mSyncRolesCollection;
		}
		
		protected RoleSyncCounter getRoleSyncCounter()
		{
			return mRoleSyncCounter;
		}
		
		/**
		 * Rollback the mutable domain if there is an exception during commit
		 */
		protected void rollback()
		{
			// Rolls back only changes made since the last batch commit; earlier batches stay
			// committed.
			mMutAuthDomain.rollback();
		}
    	
    	private void releaseResources()
    	{
    		destroyMutableDomain();
    		destroySyncRolesCollection();
    	}
    	
    	private void destroyMutableDomain()
		{
			if( mMutAuthDomain != null )
			{
				mMutAuthDomain.destroy();
				mMutAuthDomain = null;
			}
		}
		
		private void destroySyncRolesCollection()
		{
			if(mCacheRolesCollection && mSyncRolesCollection != null )
			{
				mSyncRolesCollection.destroy();
				mSyncRolesCollection = null;
			}
		}
	}

	/**
	 * Looks up the repository registered in the domain under this name, which may be a different
	 * object from this one. Returns null when none is registered.
	 */
	protected AbstractCorporateRepository getOrigCorpRepo() {
		
		AbstractCorporateRepository origCorpRepo = null;
		
		try {
			origCorpRepo = (AbstractCorporateRepository)
					AuthorizationDomain.instance()
						.getCorporateRepositoryList()
						.getCorporateRepositoryByName(getName());
			} catch (EntityNotFoundException e) {
				
			}
		
		return origCorpRepo;
	}
	
	/**
	 * Synchronizes roles in this object with the groups in the corporate
	 * repository implementation. 
	 * <br>
	 * This synchronizes an entire corporate repository.
	 * @throws AllocationException
	 * @throws EntityInvalidSyntaxException
	 * @throws EntityLockedException
	 * @throws EntityStoreException
	 * @throws EntityNotFoundException
	 */
	public void synchronizeRoles() throws ServerNotAvailableException, AllocationException,
		EntityInvalidSyntaxException, EntityLockedException, EntityStoreException, EntityNotFoundException
	{
		// Holds the role sync lock across both steps, so no other role sync runs between syncing
		// and converting the selected group IDs.
		synchronized (mRoleSyncLock) {
			
			//invoke synchronize for null group (Root) i.e. all nested groups and their hierarchies
			synchronizeRoles(null, true);

			if(isCorpObjectGuidExposed())
			{					
				convertGroupIdsForSync();
			}
		}
	}
	
	/**
	 * Ensures that role synchronization is allowed for the corporate repository
	 * @return true if role synchronization is enabled, false otherwise
	 */
	protected boolean checkRoleSynchronizationEnabled()
	{
		
		if(!isRoleSynchronizationEnabled())
		{
			getLogger().debug("infoRole", getLogCategory(),
				"Role Synchronization cannot be performed since Role synchronization is disabled in this domain", null);
			return false;
		}
		
		return true;
	}
	
	/**
	 * This method is called to synchronize roles in this object
	 * with the groups in the corporate repository implementation.
	 * @param parentGroupId - ID of the parent group, or null for all groups
	 * @param includeGroupDescendants - whether to synchronize the group's descendants
	 * @throws AllocationException
	 * @throws EntityInvalidSyntaxException
	 * @throws EntityLockedException
	 * @throws EntityStoreException
	 * @throws EntityNotFoundException
	 */
	public void synchronizeRoles(String parentGroupId, boolean includeGroupDescendants) throws ServerNotAvailableException, AllocationException,
		EntityInvalidSyntaxException, EntityLockedException, EntityStoreException, EntityNotFoundException
	{
		//Ensure Role Synchronization is allowed for the corporate repository
		if(!checkRoleSynchronizationEnabled())
		{
			return;
		}
		
		// Every role synchronization runs under this lock, so only one sync of this repository's
		// roles proceeds at a time.
		synchronized (mRoleSyncLock) {
			// get the corporate repository that is being synched
			AbstractCorporateRepository corpRepo = getOrigCorpRepo();
				
			Group parent = null;
			if (parentGroupId != null) {
				// getOrigCorpRepo can return null, in which case this call fails with
				// NullPointerException.
				parent = corpRepo.getGroupByID(parentGroupId);
				if (parent == null) {
					throw new EntityNotFoundException(
						getDomain()
								.getDefaultAuthenticationContext()
								.getLocale(), Group.class,
						parentGroupId, null, true);
				}
			}
			
			//get start time for the synchronization
			long startTimeMillis = System.currentTimeMillis();

			String synchedGroupMsg = "all specified groups and their hierarchies";
			if(parent != null)
			{
				synchedGroupMsg = "group (" + parent.getID() + ")" + 
					(includeGroupDescendants ? " including its children" : " only");
			}
			getLogger().debug("infoRole", getLogCategory(), 
				"Starting role synchronization (" + synchedGroupMsg + ") from corporate repository (" + 
				getName() + ") at : [" + DateFormat.getInstance().format(new Date( startTimeMillis ) ) + "]", null);
			
			boolean success = false;
			
			// Groups are always reloaded before syncing. When the registered repository is a
			// different object, its freshly loaded maps are copied into this one so lookups here
			// match what the sync reads.
			try
			{
				// recache repositories groups (if recaching other corp repos then update our set of mGroups* maps)
				if( corpRepo != this )
				{
					corpRepo.recacheGroups();
					synchronized(mGroupsIdMap)
					{
						mGroupsIdMap.clear();
						mGroupsIdMap.putAll(corpRepo.mGroupsIdMap);
						mRootGroupsIdMap.clear();
						mRootGroupsIdMap.putAll(corpRepo.mRootGroupsIdMap);
						// create the Guid maps if configured to support Guids
						if(isCorpObjectGuidExposed())
						{
							createGroupsGuidMaps();
						}
					}
				}
				else
				{
					recacheGroups();
				}
			}
			catch(RuntimeException re)
			{
				getLogger().debug("infoRole", getLogCategory(), 
						"Exiting Role synchronization due to Exception while retrieving LDAP Groups (" + re + ")" , null);
				printSyncRolesStatus(null, synchedGroupMsg, success, startTimeMillis);
				// Only runtime exceptions are caught here; checked exceptions from the reload skip
				// the status log.
				throw re;
			}
						
			//get the RoleSyncHelper that manages the MutableDomain (Commit, Reinit),
			//the SyncRolesCollection and the RoleSyncCounter
			RoleSyncHelper roleSyncHelper = new RoleSyncHelper(mFindUsingLocalCachedRoles, mCorpSyncCommitBatchSize);
			
			try
			{
				getLogger().debug("debugRole", getLogCategory(), 
						"Max sync tries (mMaxSyncTries) for Corp Repo (" + this.getName() + ") is: "
						+ this.mMaxSyncTries, null);
			
				// Retries only after a commit lock failure, at most mMaxSyncTries times in total.
				// After the last failure the method returns normally and only logs the failure.
				for (int tryCount = 0; (tryCount < mMaxSyncTries); tryCount++)
				{
					if (tryCount != 0) 
					{
						getLogger().debug("infoRole", getLogCategory(), 
							"Trying role synchronization again (" + (tryCount + 1) 
							+ " of " + mMaxSyncTries + ")", null);
					}
					
					try
					{
						// invoke sync roles for the group
						if(parent == null)
						{
							syncRoles(roleSyncHelper);
						}
						else
						{
							if(includeGroupDescendants)
							{
								syncRoles(parent, roleSyncHelper);
							}
							else
							{
								syncRole(parent, roleSyncHelper);
							}
						}
						success = true;
						break;		// Exit loop (as we are successful)
					}
					// There was a commit exception in the Mutable domain during synchronisation
					catch(SyncCommitFailedException e)
					{
						getLogger().debug("warnRole", getLogCategory(), 
							"Commit during role synchronization failed due to: " + e.getException(), null);
						
						// rollback latest updated on the Mutable domain
						roleSyncHelper.rollback();
						// loop to start the synchronization again
					}
					
				}	// end for
			}
			finally
			{
				// log the messages for successful and unsuccessful Role synchronization
				printSyncRolesStatus(roleSyncHelper.getRoleSyncCounter(), synchedGroupMsg, 
						success, startTimeMillis);
				
				// Always destroys the mutable domain, including after an exception, so a failed
				// run does not keep it open.
				roleSyncHelper.releaseResources();
				roleSyncHelper = null;
			}

		}		// synchronized
	}
	
	/**
	 * Logs the Role Sync Status messages
	 * @param counter - the role synchronization counters
	 * @param synchedGroupMsg - Message showing the group(s) that was synchronized
	 * @param success - indicates whether the synchronization succeeded and
	 * 	the counters can be used to log the role synchronization status summary
	 * @param startTimeMillis - start time of the role synchronization
	 */
	protected void printSyncRolesStatus(RoleSyncCounter counter, String synchedGroupMsg, boolean success, long startTimeMillis)
	{
		long finishTimeMillis = System.currentTimeMillis();
		if(success)
		{
			getLogger().debug("infoRole", getLogCategory(), 
					"SUCCESSFULLY Finished role synchronization (" + synchedGroupMsg + ") from corporate repository (" + 
					getName() + ") at : [" + DateFormat.getInstance().format(new Date( finishTimeMillis ) ) + "]", null);
		}
		else
		{
			getLogger().debug("errorRole", getLogCategory(), 
					"UNSUCCESSFULLY Finished role synchronization (" + synchedGroupMsg + ") from corporate repository (" + 
					getName() + ") at : [" + DateFormat.getInstance().format(new Date( finishTimeMillis ) ) + "]", null);
			getLogger().debug("infoRole", getLogCategory(), 
					"UNSUCCESSFULLY Finished role synchronization (" + synchedGroupMsg + ") from corporate repository (" + 
					getName() + ") at : [" + DateFormat.getInstance().format(new Date( finishTimeMillis ) ) + "]", null);
		}
		getLogger().debug("infoRole", getLogCategory(), 
				"Elapsed time in role synchronization for corporate repository (" + getName() + ") : [" + (finishTimeMillis - startTimeMillis)/1000 + "] seconds", null);
		
		if (success)
		{
			getLogger().debug("infoRole", getLogCategory(), "Total number of modified Roles      [" + counter.getNumSyncRoles() + "]", null);
			getLogger().debug("infoRole", getLogCategory(), "Total number of newly created Roles [" + counter.getNumNewRoles() + "]", null);
			getLogger().debug("infoRole", getLogCategory(), "Total number of removed Roles       [" + counter.getNumDelRoles() + "]", null);
		}
	}
	
	/**
	 * Reads the groups and synchronizes the Roles appropriately
	 * @param roleSyncHelper
	 * @throws ServerNotAvailableException
	 * @throws EntityInvalidSyntaxException
	 * @throws EntityStoreException
	 * @throws SyncCommitFailedException
	 */
	protected void syncRoles(RoleSyncHelper roleSyncHelper) throws ServerNotAvailableException,
		EntityInvalidSyntaxException, 
		EntityStoreException, 
		SyncCommitFailedException
	{
		//Ensure Role Synchronization is allowed for the corporate repository
		if(!checkRoleSynchronizationEnabled())
		{
			return;
		}
		
		// A HashList is used so the many contains checks below do not scan the list.
		List syncedGroupIds = new HashList();

		// With no selection, every root and all its descendants are synced. With a selection, only
		// the chosen groups, plus descendants where requested, and everything synced is recorded
		// for the removal pass.
		if (!getSynchronizeSelectedGroups()) {
			// synchronized all groups
			List rootGroupsList = new ArrayList();
			
		    // fetches from corp repository collection of groups that are at the root of hierarchy
			rootGroupsList.addAll(getOrigCorpRepo().getRootGroups());
	
			// on root groups sync, it will synchronize its descendents too
			for (Iterator iter = rootGroupsList.iterator(); iter.hasNext();) {
				Group group = (Group) iter.next();
				syncRoles(group, roleSyncHelper);
			}
		} else {
			for (Iterator iter = getGroupsForSynchronization().iterator(); iter.hasNext();) {
				Group group = (Group) iter.next();
				String groupId = group.getID();
				
				if (!getIncludeGroupDescendentsInSynchronization(group)) 
				{
					syncRole(group, roleSyncHelper);
					if (!syncedGroupIds.contains(groupId)) {
						syncedGroupIds.add(groupId);
					}
				}
				else 
				{					
					syncRoles(group, roleSyncHelper);
					if (!syncedGroupIds.contains(groupId)) {
						syncedGroupIds.add(groupId);
					}
					// Descendant IDs must be recorded as well, otherwise their roles would be
					// deleted by the selected-groups check below.
					getDescendantGroupIds(syncedGroupIds, group);
				}
			}
		}
		
		// now check all Roles in domain
		
		Iterator roleIter = null;
		// When roles are cached locally, the collection built at the last reinitialization is
		// used, which includes roles created in this run.
		SyncRolesCollection roleSyncCollection = roleSyncHelper.getSyncRolesCollection();
		if(roleSyncCollection != null) {
			roleIter = roleSyncCollection.iterator();
		} else {
			roleIter = roleSyncHelper.getMutableDomain().getRoles().iterator();
		}
			
		// remove roles which does no longer have any valid group 
		while(roleIter.hasNext())
		{
			Role role = (Role) roleIter.next();
				
			if (!role.isSynchronizedWithGroup()) {
				continue;
			}
				
			Group syncGroup = role.getSynchronizedGroup();
				
			// the synchronized group no longer exists
			if (syncGroup == null) {
				breakLockAndMarkForDeletion(role);
				roleSyncHelper.getRoleSyncCounter().incNumDelRoles();
				continue;
			}
				
			//include only those that belong to groups selected to be synchronized
			if (getSynchronizeSelectedGroups() && !syncedGroupIds.contains(syncGroup.getID())) {
				breakLockAndMarkForDeletion(role);
				roleSyncHelper.getRoleSyncCounter().incNumDelRoles();
				continue;
			}
			
		} // end while
		
		// Final commit for the last partial batch, including the deletions above.
		roleSyncHelper.commit();
	}
	
	protected Role syncRoles(Group group, RoleSyncHelper roleSyncHelper) throws ServerNotAvailableException,
			EntityInvalidSyntaxException,
			EntityStoreException,
			SyncCommitFailedException
	{
		//Ensure Role Synchronization is allowed for the corporate repository
		if(!checkRoleSynchronizationEnabled())
		{
			return null;
		}
		
		// recursive call
		return syncRoles(group, roleSyncHelper, new HashMap());
	}
	
	/**
	 * visitedGroups holds the current path only. A group revisited on that path is a cycle and
	 * returns null; a group reached again through another parent is synced again.
	 */
	protected Role syncRoles(Group group, RoleSyncHelper roleSyncHelper, Map visitedGroups) throws ServerNotAvailableException,
		EntityInvalidSyntaxException,
		EntityStoreException,
		SyncCommitFailedException
	{
		if (visitedGroups == null) {
			visitedGroups = new HashMap();
		}	
		
		if (visitedGroups.containsKey(group)) {
			getLogger().debug("debugRole", getLogCategory(), 
					"Returning syncRoles(" + group.getName() + "), a circular loop is detected", null);
			return null; // circular loop: terminate recursion
		}
		
		getLogger().debug("debugRole", getLogCategory(), 
				"Starting syncRoles(" + group.getName() + ")" , null);
		
		visitedGroups.put(group, null);
		
		// The parent's role is synced before its children, so a child's parent role already exists
		// when the child is created or linked.
		Role synchronizedRole = syncRole(group, roleSyncHelper);
		
		List childGroups = group.getStaticChildren();
	    
		// syncRoles children 
		for(Iterator iter = childGroups.iterator(); iter.hasNext(); )
		{
			Group childGroup = (Group) iter.next();
			syncRoles(childGroup, roleSyncHelper, visitedGroups);
			visitedGroups.remove(childGroup);			
		}
	    
		getLogger().debug("debugRole", getLogCategory(), 
				"Finished syncRoles(" + group.getName() + ")" , null);
		
		return synchronizedRole;
	}
	
	/**
	 * Adds the Role if the Group corresponding to the role does not have one.
	 * Updates attributes of the Role if the group does have a Role.
	 * @param group
	 * @param roleSyncHelper
	 * @throws ServerNotAvailableException
	 * @throws EntityInvalidSyntaxException
	 * @throws EntityStoreException
	 * @throws SyncCommitFailedException
	 */
	protected Role syncRole(Group group, RoleSyncHelper roleSyncHelper) throws ServerNotAvailableException,
			EntityInvalidSyntaxException,
			EntityStoreException,
			SyncCommitFailedException
	{
		//Ensure Role Synchronization is allowed for the corporate repository
		if(!checkRoleSynchronizationEnabled())
		{
			return null;
		}
		
		getLogger().debug("debugRole", getLogCategory(), 
				"Starting syncRole(" + group.getName() + ")" , null);
		
		// Chooses create or update by whether any role is already mapped to this group, guid first
		// when guids are exposed.
		Role existingRole = findSyncRoleForGroup(group, roleSyncHelper);		
		
		Role syncRole = null;
		
		if (existingRole == null) {
			syncRole = syncNewRole(group, roleSyncHelper);
		} else {
			syncRole = syncExistingRole(existingRole, group, roleSyncHelper);
		}
		
		getLogger().debug("debugRole", getLogCategory(), 
				"Finished syncRole(" + group.getName() + ")" , null);
		return syncRole;
	}
	
	/**
	 * Creates the role under the first parent group that already has a role and adds it under each
	 * further parent's role where that is a valid child. If no parent group has a role yet, the
	 * role goes under the root role.
	 */
	protected Role syncNewRole(Group group, RoleSyncHelper roleSyncHelper)
				throws ServerNotAvailableException,
					EntityInvalidSyntaxException,
					EntityStoreException,
					SyncCommitFailedException
	{	
		Role newRole = null;
    
		boolean noParent = true;
		//get parents of "group" (from corporate repository)
		List parentGroupsList = group.getStaticParents();
			
		if (parentGroupsList.size() == 0) {
			Role rootRole = roleSyncHelper.getMutableDomain().getRootRole();
			newRole = createSyncRole (group, rootRole);
		} else {
			// add "newRole" as child of all roles found for parent groups (one or more)
			for(Iterator iter = parentGroupsList.iterator(); iter.hasNext(); )
			{
				Group parentGroup = (Group) iter.next();
					
				// the parent group may not have a synchronized role yet
				Role parentRole = findSyncRoleForGroup(parentGroup, roleSyncHelper);
			
				if (parentRole == null) {
					continue;
				}
			
				if (noParent) {
					noParent = false;
					newRole = createSyncRole(group, parentRole);
				} else {
					// add "parentRole" as a parent of "newRole"
					if (newRole.isValidChildOfRole(parentRole)) {
						addSyncRoleToParent(newRole, parentRole);
					}
				}
			}
			
			if(noParent)
			{
				Role rootRole = roleSyncHelper.getMutableDomain().getRootRole();
				newRole = createSyncRole (group, rootRole);
			}
		}
		
		roleSyncHelper.getRoleSyncCounter().incNumNewRoles();
		// add the newly created role in roleSyncCollection
		SyncRolesCollection roleSyncCollection = roleSyncHelper.getSyncRolesCollection();
		if (roleSyncCollection != null) {
			roleSyncCollection.addRole(newRole);
		}
		
		// Counting and a possible batch commit come after the role is added to the collection, so
		// a commit that rebuilds the collection includes it.
		roleSyncHelper.commitIfBatchIsFull();
		
		return newRole;
	}
	
	/** 
	 * Synchronize/update with new group mapping, group parents and group name
	 * @param role
	 * @param group
	 * @param roleSyncHelper
	 * @throws ServerNotAvailableException
	 * @throws EntityInvalidSyntaxException
	 * @throws EntityStoreException
	 * @throws SyncCommitFailedException
	 */		
	protected Role syncExistingRole(Role role, Group group, RoleSyncHelper roleSyncHelper)
					throws ServerNotAvailableException, 
						EntityInvalidSyntaxException,
						EntityStoreException,
						SyncCommitFailedException
	{	
		// Brings an existing role in line with its group: adds parent links that are missing,
		// removes links to parents that are no longer parent groups, and updates the group mapping
		// and the name. increased makes each role count at most once as modified.
		Role syncRole = role;
		boolean increased = false;
		    
		getLogger().debug("debugRole", getLogCategory(), 
				"Working on existing g-sync role (" + syncRole.getName() + ")", null);
		
		//first get the parents of the corresponding group. this is used to
		//remove any pre-existing parents of syncRole that no longer have
		//a corresponding group.
		List parentGroupsList = group.getStaticParents();
		List parentGroupIDsList = new ArrayList();
			
		boolean invalidParent = true;

		for(Iterator iter = parentGroupsList.iterator(); iter.hasNext(); )
		{
			Group parentGroup = (Group) iter.next();
			parentGroupIDsList.add(parentGroup.getID());
		
			// the parent group may not have a synchronized role yet
			Role parentRole = findSyncRoleForGroup(parentGroup, roleSyncHelper);
			if (parentRole == null) {
				continue;
			}
			
			// A parent link that is already present also proves the role has a valid group parent.
			if (parentRole.getChildren().contains(syncRole)) {
				invalidParent = false;
			} else {
				if (syncRole.isValidChildOfRole(parentRole)) {
					addSyncRoleToParent(syncRole, parentRole);
					if (!increased) {
						roleSyncHelper.getRoleSyncCounter().incNumSyncRoles();
						increased = true;
					}
					invalidParent = false;
				}
			}
		
		}// for no more parent
		
		// A group with no parents puts its role under the root role.
		if (parentGroupsList.size() == 0) {
			Role rootRole = roleSyncHelper.getMutableDomain().getRootRole();
			if(!rootRole.getChildren().contains(syncRole))
			{
				addSyncRoleToParent(syncRole, rootRole);
				if (!increased) {
					roleSyncHelper.getRoleSyncCounter().incNumSyncRoles();
					increased = true;
				}
			}
		} else {
			// The root link is removed only once the role has a valid group parent, so the role is
			// never left without a parent.
			if (!invalidParent) {
				Role rootRole = roleSyncHelper.getMutableDomain().getRootRole();
				if (rootRole.getChildren().contains(syncRole)) {
					removeSyncRoleFromParent(syncRole, rootRole);
					if (!increased) {
						roleSyncHelper.getRoleSyncCounter().incNumSyncRoles();
						increased = true;
					}
				}
			}
		}

		// iterate through all parents of syncRole and verify whether these
		// parent roles correspond to parent groups of group.
		Iterator roleIter = role.getParents().iterator();
		while(roleIter.hasNext())
		{
			Role pRole = (Role) roleIter.next();
			
			if (!pRole.isSynchronizedWithGroup()) {
				continue;
			}
			
			Group parentGroup = pRole.getSynchronizedGroup();
			if (parentGroup == null || 
					!parentGroupIDsList.contains(parentGroup.getID())) {
				// the parent role no longer corresponds to a parent group
				removeSyncRoleFromParent(syncRole, pRole);
				if (!increased) {
					roleSyncHelper.getRoleSyncCounter().incNumSyncRoles();
					increased = true;
				}
			}
		}
		
		// The mapping is rewritten when the group ID changed or when a guid is now available but
		// the role has none recorded, so roles created before guids were exposed pick up the guid.
		if (!group.getID().equals(syncRole.getSynchronizedGroupID())
			|| ( (group.getGuid() != null) && (syncRole.getSynchronizedGroupGuid() == null))) {
			// update the group mapping
			syncRole.setSynchronizedGroup(group);
			syncRole.markForStorage();
			if (!increased) {
				roleSyncHelper.getRoleSyncCounter().incNumSyncRoles();
				increased = true;		
			}
		}
		
		if (!group.getName().equals(syncRole.getName())) {
			// rename the role
			syncRole.setName(group.getName());
			syncRole.markForStorage();
			if (!increased) {
				roleSyncHelper.getRoleSyncCounter().incNumSyncRoles();
				increased = true;		
			}
		}
		
		// Only changed roles move the batch count, so an unchanged run commits nothing until the
		// final commit.
		if (increased) {
			roleSyncHelper.commitIfBatchIsFull();
		}
		return syncRole;
	}	
	
	/**
	 * Creates a role as a child of <code>parentRole</code> role and synchronize
	 * it with the group.
	 */
	protected Role createSyncRole (Group group, Role parentRole) {

		getLogger().debug("debugRole", getLogCategory(), 
				"Creating new g-sync role (" + group.getName() + ") under" +
				" role ("+ parentRole.getName() + ")", null);    
	
		Role newRole = null;		
		
        breakLockAndMarkForStorage(parentRole);
	       
        newRole = parentRole.addRole(Role.class, group.getName());
		
        try {
        	getLogger().debug("debugRole", getLogCategory(), 
					"Setting group for g-sync role (" + newRole.getName() + ")", null);

        	breakLockAndMarkForStorage(newRole);
        	newRole.setSynchronizedGroup(group);

		} catch (EntityInvalidSyntaxException e) {
			getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
		}
        
		return newRole;
	}

	protected void addSyncRoleToParent (Role childRole, Role parentRole) {
		
		getLogger().debug("debugRole", getLogCategory(), 
			"Adding g-sync role (" + childRole.getName() + ") under" +
			" role ("+ parentRole.getName() + ")", null);  
      
		breakLockAndMarkForStorage(parentRole);
        
        parentRole.addChild(childRole);
	}
	
	protected void removeSyncRoleFromParent (Role childRole, Role parentRole) {
		
		getLogger().debug("debugRole", getLogCategory(), 
			"Removing g-sync role (" + childRole.getName() + ") from" +
			" role ("+ parentRole.getName() + ")", null);  
      
		breakLockAndMarkForStorage(parentRole);
        
        parentRole.removeChild(childRole, false);
	}
	
	/**
	 * Breaks the lock on EntityLockedException and retries once; a second failure propagates.
	 */
	protected void breakLockAndMarkForStorage(Role role) {

	    try {
		    role.markForStorage();
	    } catch (EntityLockedException e) {
	    	getLogger().debug("infoRole", getLogCategory(), 
	    			"Breaking lock on role (" + role.getName() + ") to continue" +
	    			" Role synchronization with Corporate Repository.", null);
	    	role.breakLock();
	    	role.markForStorage();
	    }
	}
	
	protected void breakLockAndMarkForDeletion(Role role) {
		try {
			role.markForDeletion();
		} 
		catch (EntityLockedException e) {
	    	getLogger().debug("infoRole", getLogCategory(), 
	    			"Breaking lock on role (" + role.getName() + ") to continue" +
	    			" Role synchronization with Corporate Repository..", null);
	    	role.breakLock();
	    	role.markForDeletion();
		}
	}
	
	/**
	 * Looks up the role for a group. In the local collection, the guid is tried first and then the
	 * ID. In a full scan, guid equality decides when both sides have a guid; otherwise IDs are
	 * compared.
	 */
	private Role findSyncRoleForGroup(Group group, RoleSyncHelper roleSyncHelper) {
		
		if(group == null )
		{
			return null;
		}
		
		// When guids are exposed, the role is looked up by the group guid first,
		// falling back onto the group ID.
		SyncRolesCollection roleSyncCollection = roleSyncHelper.getSyncRolesCollection();
		if(roleSyncCollection != null) {

			getLogger().debug("debugRole", getLogCategory(), 
					"Finding g-sync role (using local Roles collection) for " +
					"group (" + group.getName() + ")", null);
			
			String id = group.getID();
			Role role = null;
			
			if(isCorpObjectGuidExposed())
			{
				String groupGuid = group.getGuid();
				if(groupGuid != null)
				{

					role = roleSyncCollection.getRole(groupGuid);
				}
				if(role == null) // try using id if not found as guid
				{

					role = roleSyncCollection.getRole(id);
				}
			}
			else
			{

				role = roleSyncCollection.getRole(id);
			}
			
			if (role != null ) {
				getLogger().debug("debugRole", getLogCategory(), 
						"Found g-sync role (" + role.getName() + ") for group (" + group.getName() + ")", null);
				return role;
			}
			
		} else {
			Collection roleCollection = null;
			
			// Searching the committed domain finds roles of another domain object than the one
			// being changed, so changes must not be made through the returned role.
			if (mFindFromExistingRoles) {
				getLogger().debug("debugRole", getLogCategory(), 
					"Finding g-sync role (through Auth Domain) for group (" + group.getName() + ")", null);
				roleCollection = AuthorizationDomain.instance().getRoles();
				getLogger().debug("debugRole", getLogCategory(), "Got all Roles (through Auth Domain)", null);
			} else {
				getLogger().debug("debugRole", getLogCategory(), 
				"Finding g-sync role (through Mutable Auth Domain) for group (" + group.getName() + ")", null);
				
				roleCollection = roleSyncHelper.getMutableDomain().getRoles();
				getLogger().debug("debugRole", getLogCategory(), "Got all Roles (through Mutable Auth Domain)", null);
			}
			
			Iterator iter = roleCollection.iterator();
			
			String id = group.getID();
			String guid = group.getGuid();
			
			while(iter.hasNext())
			{
				Role role = (Role) iter.next();
				Group roleGroup = role.getSynchronizedGroup();
				
				if(roleGroup == null)
				{
					continue;
				}
				
				boolean equivalent = false;
				String roleGroupId = roleGroup.getID();
				
				if(isCorpObjectGuidExposed())
				{
					String roleGroupGuid = roleGroup.getGuid();
					if(guid != null && roleGroupGuid != null)
					{
						if(roleGroupGuid.equals(guid))
						{
							equivalent = true;
						}
					}
					else if(id.equals(roleGroupId))
					{
						equivalent = true;
					}
				}
				else
				{
					if(id.equals(roleGroupId))
					{
						equivalent = true;
					}
				}
				
				if(equivalent)
				{
					getLogger().debug("debugRole", getLogCategory(), 
							"Found g-sync role (" + role.getName() + ") for group (" + group.getName() + ")", null);
					return role;
				}
			}					
		}
		
		getLogger().debug("debugRole", getLogCategory(), 
				"Not Found g-sync role for group (" + group.getName() + ")", null);
		return null;
	}
	
	public abstract boolean isRoleSyncRealtimePossible();
	
	/**
	* Whether the Role sync is set to be updated at periodic intervals
	* 
	*/
	public boolean isRoleSyncSetForPeriodic()
	{
		return mRoleSyncPeriodicSetting;
	}
	
	/**
	* Set Role sync to be updated at periodic intervals
	* 
	* @param isPeriodic
	*/
	public void setRoleSyncForPeriodic(boolean isPeriodic)
	{
		markForStorage();
		mRoleSyncPeriodicSetting = isPeriodic;
	}

	/**
	 * Return the periodic interval (in milliseconds) for role synchronization 
	 * with the corporate repository.
	 */
	public long getRoleSyncPeriodicMillis()
	{
		return mRoleSyncPeriodicMillis;
	}

	/**
	 * Determines the periodic interval (in milliseconds) for role synchronization 
	 * with the corporate repository.
	 */
	public void setRoleSyncPeriodicMillis(long millisPeriod)
	{
		markForStorage();
		mRoleSyncPeriodicMillis = millisPeriod;	
	}
	
	/**
	 * Determines the time of day of role synchronization 
	 * with the corporate repository.
	 */
	public String getRoleSyncPeriodicTimeOfDay()
	{
		String time = getProperty(PROPERTY_ROLE_SYNC_PERIODIC_TIME_OF_DAY);
		return (time != null) ? time : getTimeOfDayForPeriodicSync();			
	}	
	
	/**
	 * Determines the time of day of role synchronization 
	 * with the corporate repository.
	 */
	public void setRoleSyncPeriodicTimeOfDay(String invalue)
	{
		markForStorage();
		setProperty(PROPERTY_ROLE_SYNC_PERIODIC_TIME_OF_DAY, invalue);	
	}
	
	public boolean isRoleSynchronizationEnabled()
	{
		return mRoleSyncEnabled;
	}
	
	public void enableRoleSynchronization(boolean enable)
	{
		markForStorage();
		mRoleSyncEnabled = enable;
	}
	
	public boolean isRoleAutoSynchronizationEnabled()
	{
		return mRoleAutoSyncEnabled;
	}
	
	public void enableRoleAutoSynchronization(boolean enable)
	{
		markForStorage();
		mRoleAutoSyncEnabled = enable;
	}
	
	public static long getDefaultRoleSyncPeriodicMillis()
	{			
		return TimeOfDayUtil.MILLISECONDS_PER_HOUR * 12;
	}
	
	public static String getDefaultRoleSyncPeriodicTimeOfDay()
	{
		return "12:00:00 AM GMT";
	}
	
	/**
	 * Determines the next call to refresh sync role time (in milliseconds) from the corporate repository.
	 *
	 * @return long next refresh of sync role time in milliseconds
	 */
	public long getNextRoleSyncPeriodicTime()
	{
		if( mRoleSyncPeriodicMillis == 0 )
		{
			return 0;
		}
		
		long timeInMillisSinceMidnight = getRoleSyncPeriodicTimeSinceMidnight();
		
		if( timeInMillisSinceMidnight == 0 )
		{

			return ((System.currentTimeMillis() / mRoleSyncPeriodicMillis) + 1) * mRoleSyncPeriodicMillis;
		}
		else
		{
			return System.currentTimeMillis() + 
				TimeOfDayUtil.getTimeToRefresh(timeInMillisSinceMidnight, mRoleSyncPeriodicMillis);
		}		
	}
	
	public boolean getSynchronizeSelectedGroups()
	{
		return mSyncSelectedRoles;
	}
	
	public void setSynchronizeSelectedGroups(boolean val)
	{
		mSyncSelectedRoles = val;
	}
	
	/**
	 * Returns a HashList wrapper built once over the persisted list; later mutations go through
	 * that wrapper.
	 */
	protected List getGroupIdsForSync()
	{
		if(mGroupIdsForSync == null)
		{
			mGroupIdsForSync = new ArrayList();
		}
		
		if(mGroupIdsForSyncHashList == null)
		{
			mGroupIdsForSyncHashList = new HashList(mGroupIdsForSync);
		}
		
		return mGroupIdsForSyncHashList;
	}
	
	protected List getGroupIdsForSyncWithDescendants()
	{
		if(mGroupIdsForSyncWithDescendants == null)
		{
			mGroupIdsForSyncWithDescendants = new ArrayList();
		}
		
		if(mGroupIdsForSyncWithDescendantsHashList == null)
		{
			mGroupIdsForSyncWithDescendantsHashList = new HashList(mGroupIdsForSyncWithDescendants);
		}
		
		return mGroupIdsForSyncWithDescendantsHashList;	
	}
	
	protected List getGroupGuidsForSync()
	{
		if(mGroupGuidsForSync == null)
		{
			mGroupGuidsForSync = new ArrayList();
		}
		
		if(mGroupGuidsForSyncHashList == null)
		{
			mGroupGuidsForSyncHashList = new HashList(mGroupGuidsForSync);
		}
		
		return mGroupGuidsForSyncHashList;
	}
	
	protected List getGroupGuidsForSyncWithDescendants()
	{
		if(mGroupGuidsForSyncWithDescendants == null)
		{
			mGroupGuidsForSyncWithDescendants = new ArrayList();
		}
		
		if(mGroupGuidsForSyncWithDescendantsHashList == null)
		{
			mGroupGuidsForSyncWithDescendantsHashList = new HashList(mGroupGuidsForSyncWithDescendants);
		}
		
		return mGroupGuidsForSyncWithDescendantsHashList;
	}
	
	/**
	 * Entries are kept either by guid or by ID depending on whether guids are exposed, never both.
	 * Adding a group again without descendants removes its descendants flag.
	 */
	public void addGroupForSynchronization(Group group, boolean includeGroupDescendants)
	{
		if(isCorpObjectGuidExposed())
		{
			String groupGuid = group.getGuid();
			List groupGuidsForSync = getGroupGuidsForSync();
			
			if (!groupGuidsForSync.contains(groupGuid))
			{
				groupGuidsForSync.add(groupGuid);
			}
			
			List groupGuidsForSyncWithDescendants = getGroupGuidsForSyncWithDescendants();
			
			if (includeGroupDescendants) 
			{
				if (!groupGuidsForSyncWithDescendants.contains(groupGuid)) 
				{
					groupGuidsForSyncWithDescendants.add(groupGuid);
				}
			}
			else
			{
				groupGuidsForSyncWithDescendants.remove(groupGuid);
			}
			
		}
		else
		{
			String groupID = group.getID();
			List groupIdsForSync = getGroupIdsForSync();
			
			if (!groupIdsForSync.contains(groupID)) 
			{
				groupIdsForSync.add(groupID);
			}
			
			List groupIdsForSyncWithDescendants = getGroupIdsForSyncWithDescendants();
			
			if (includeGroupDescendants) 
			{
				if(!groupIdsForSyncWithDescendants.contains(groupID)) 
				{
					 groupIdsForSyncWithDescendants.add(groupID);
				}
			}
			else
			{
				groupIdsForSyncWithDescendants.remove(groupID);
			}
		}
	}
	
	/**
	 * Returns an empty list when this repository is not registered in the domain.
	 */
	public List getGroupsForSynchronization()
	{
		List groups = new ArrayList();

		if (getOrigCorpRepo() == null) {
			return groups;
		}

		groups = getGroupsForSynchronization(isCorpObjectGuidExposed());
		return groups;
	}
	
	/**
	 * Returns the groups selected for synchronization, looked up by guid or by ID.
	 */
	protected List getGroupsForSynchronization(boolean searchByGuid)
	{		
		List groups = new ArrayList();
		
		CorporateRepository origRepo = getOrigCorpRepo();
		if (origRepo == null) {
			return groups;
		}
        
        // if its for synch by guid return groups keyed by guids
        if(searchByGuid) {
        	if (mGroupGuidsForSync != null) {
				for (Iterator iter = mGroupGuidsForSync.iterator(); iter.hasNext();) {
					String groupGuid = (String) iter.next();
					// Forced lookups may fetch a selected group that is missing from the cache and
					// add it to the maps as a root; groups that are still not found are skipped
					// without notice.
					Group group = origRepo.getGroupByGuid(groupGuid, true);
					if (group != null) {
						groups.add(group);
					}
				}
        	}
        } else if (mGroupIdsForSync != null) {
			for (Iterator iter = mGroupIdsForSync.iterator(); iter.hasNext();) {
				String groupId = (String) iter.next();
				Group group = origRepo.getGroupByID(groupId, true);
				if (group != null) {
					groups.add(group);
				}
			}
        }
		return groups;  
	}
	
	public boolean getIncludeGroupDescendentsInSynchronization(Group group)
	{
		return getIncludeGroupDescendentsInSynchronization(group, isCorpObjectGuidExposed());
	}
	
	/**
	 * Whether the group's descendents are included, looked up by guid or by ID.
	 */
	protected boolean getIncludeGroupDescendentsInSynchronization(Group group, boolean searchByGuid)
	{
		boolean value = false;
		if(group == null) return false;
		
		if(searchByGuid)
		{
			value = getGroupGuidsForSyncWithDescendants().contains(group.getGuid());
		}
		else
		{
			value = getGroupIdsForSyncWithDescendants().contains(group.getID());
		}
		return value; 
	}
	
	/**
	 * Empties the persisted lists in place, so any HashList wrappers built over them see the lists
	 * as empty as far as they read through to them.
	 */
	public void removeAllGroupsFromSynchronization()
	{
		if (mGroupGuidsForSync != null)
		{
			mGroupGuidsForSync.clear();
		}
		else
		{
			mGroupGuidsForSync = new ArrayList();
		}
		
		if (mGroupGuidsForSyncWithDescendants != null)
		{
			mGroupGuidsForSyncWithDescendants.clear();
		}
		else
		{
			mGroupGuidsForSyncWithDescendants = new ArrayList();
		}

		if (mGroupIdsForSync != null)
		{
			mGroupIdsForSync.clear();
		}
		else
		{
			mGroupIdsForSync = new ArrayList();
		}
		
		if (mGroupIdsForSyncWithDescendants != null)
		{
			mGroupIdsForSyncWithDescendants.clear();
		}
		else
		{
			mGroupIdsForSyncWithDescendants = new ArrayList();
		}		
	}
	
	public void removeGroupFromSynchronization(Group group)
	{
		if(isCorpObjectGuidExposed())
		{
			String groupGuid = group.getGuid();
			getGroupGuidsForSync().remove(groupGuid);	
			getGroupGuidsForSyncWithDescendants().remove(groupGuid);
		}
		else
		{
			String groupID = group.getID();
			getGroupIdsForSync().remove(groupID);	
			getGroupIdsForSyncWithDescendants().remove(groupID);
		}
	}
	
	/**
	 * Re-adds the groups selected for synchronization by ID as guid entries; does nothing
	 * when guids are not exposed.
	 */
	protected void convertGroupIdsForSync()
	{
		if(!isCorpObjectGuidExposed()) {
			return;
		}
		
		// Read by ID, then each group that has a guid is moved from the ID entries to guid
		// entries; existing guid entries are kept.
		List groupsIdsListForSync = getGroupsForSynchronization(false);
		
		for (Iterator iter = groupsIdsListForSync.iterator(); iter.hasNext();) {
			Group group = (Group) iter.next();
			if (group.getGuid() == null) {
				continue;
			}
			boolean includeDescendants = getIncludeGroupDescendentsInSynchronization(group, false);
			getGroupIdsForSync().remove(group.getID());
			getGroupIdsForSyncWithDescendants().remove(group.getID());
			addGroupForSynchronization(group, includeDescendants);
		}
	}    
	
	protected transient long mRoleSyncPeriodicTimeSinceMidnight = 0;
	protected transient boolean mRoleSyncPeriodicTimeSinceMidnightComputed = false;
		
	protected long getRoleSyncPeriodicTimeSinceMidnight()
	{
		if( !mRoleSyncPeriodicTimeSinceMidnightComputed )
		{
			String roleSyncPeriodicTimeOfDayStr = getRoleSyncPeriodicTimeOfDay();
			
			if( (roleSyncPeriodicTimeOfDayStr != null) &&
					!roleSyncPeriodicTimeOfDayStr.equals("") )
			{
				try
				{
					mRoleSyncPeriodicTimeSinceMidnight = 
						TimeOfDayUtil.getTimeSinceMidnight(roleSyncPeriodicTimeOfDayStr);
				}
				catch(ParseException pe)
				{
					// unparsable time of day, the current value is kept
				}
			}
					
			Logger.getLogger().debug("debugRole", "Entity", 
					"Role Sync Periodic Time Since Midnight computed = " + mRoleSyncPeriodicTimeSinceMidnight + " msec (" 
						+ mRoleSyncPeriodicTimeSinceMidnight * 1.0 / 3600.0 / 1000.0 + " hrs)", null );				
		
			mRoleSyncPeriodicTimeSinceMidnightComputed = true;
		}
		
		return mRoleSyncPeriodicTimeSinceMidnight;
	}
	
	protected static final long DEF_ROLE_SYNC_PERIODIC_TIME_SINCE_MIDNIGHT = 0;

	/**
	 * @see com.tibco.pof.entity.Entity#readEntity(com.tibco.pof.entitystore.EntityInputStream)
	 */
	public void readEntity( EntityInputStream in ) throws IOException
	{
		super.readEntity(in);

        // Reload special properties
		mGroupIdsForSync = (ArrayList) in.readList("mGroupIdsForSync", mGroupIdsForSync, ArrayList.class);
		if (mGroupIdsForSync == null) mGroupIdsForSync = new ArrayList();
		
		mGroupIdsForSyncWithDescendants = (ArrayList) in.readList("mGroupIdsForSyncWithDescendants", 
				mGroupIdsForSyncWithDescendants, ArrayList.class);
		if (mGroupIdsForSyncWithDescendants == null) mGroupIdsForSyncWithDescendants = new ArrayList();
		
		mGroupGuidsForSync = (ArrayList) in.readList("mGroupGuidsForSync", mGroupGuidsForSync, ArrayList.class);
		if (mGroupGuidsForSync == null) mGroupGuidsForSync = new ArrayList();
		
		mGroupGuidsForSyncWithDescendants = (ArrayList) in.readList("mGroupGuidsForSyncWithDescendants",
				mGroupGuidsForSyncWithDescendants, ArrayList.class);
		if (mGroupGuidsForSyncWithDescendants == null) mGroupGuidsForSyncWithDescendants = new ArrayList();
	}
	
    //-------------------------------------------------------------------------
	// Corp User Sync

	/**
	 * Returns the service operation handling periodic synchronization of users with the
	 * corporate repository.
	 */
	public ServiceOperation getCorpRepoCorpUserSyncServiceOperation()
	{
		if (mCorpRepoCorpUserSyncServiceOp == null)
		{
			mCorpRepoCorpUserSyncServiceOp = new CorpRepoCorpUserSyncServiceOp();
		}
		return mCorpRepoCorpUserSyncServiceOp;
	}
	
	/**
	 * Scheduled user synchronization; it runs only while auto sync is on, and failures in the
	 * scheduled thread are only logged.
	 */
	protected class CorpRepoCorpUserSyncServiceOp extends AbstractSyncServiceOperation implements EventHandler
	{
		public CorpRepoCorpUserSyncServiceOp()
		{
			super(true);
		}
		
		public void initOperation() throws Exception
		{
			AbstractCorporateRepository.this.init();
			try
			{
				if( isCorpUserAutoSynchronizationEnabled() )
				{
					AbstractCorporateRepository.this.synchronizeCorpUsers();
				}
			}
			catch(Exception e)
			{
				AbstractCorporateRepository.this.getLogger().debug("errorRole", AbstractCorporateRepository.this.getLogCategory(), Logger.getExceptionStackTrace(e), null);
				throw e;
			}	
		}
		
		public void destroyOperation() throws Exception
		{
		}
		
		public boolean isPeriodic()
		{
			return isCorpUserSyncSetForPeriodic();
		}
		
		public Scheduler getScheduler() 
		{
			return AuthorizationDomain.instance().getCommonScheduler();
		}
		
		public EventHandler getScheduleEventHandler()
		{
			return this;
		}
		
		public void onFire(Scheduler scheduler)
        {
        	Thread thread = new Thread(new Runnable() 
        	{
				public void run()
				{
					try
					{
						if( isCorpUserAutoSynchronizationEnabled() )
						{
							AbstractCorporateRepository.this.synchronizeCorpUsers();
						}
					}
					catch(Exception e)
					{
						AbstractCorporateRepository.this.getLogger().debug("errorRole", AbstractCorporateRepository.this.getLogCategory(), Logger.getExceptionStackTrace(e), null);
					}
					
				} 
			});
        	    
        	thread.setDaemon(true);		// don't keep jvm from shutting down
		    thread.start();
        }
		
		public long getNextTime(long fromMillis)
		{
			return getNextCorpUserSyncPeriodicTime();
		}
		
		public void startRealtimeListeners() throws Exception
		{		                    
		}

		public void stopRealtimeListeners() throws Exception
		{
		}

		public String getName()
		{
			return AbstractCorporateRepository.this.getName();
		}

		public String getDisplayName()
		{
			return getName();
		}

		public String getDescription()
		{
			return getName();
		}
	}
	
	/**
	 * Synchronizes domain users with the corporate user profiles from the
	 * corporate repository implementation. 
	 * <br>
	 * This synchronizes an entire corporate repository.
	 * @throws EntityInvalidSyntaxException
	 * @throws EntityLockedException
	 * @throws EntityStoreException
	 */
	public void synchronizeCorpUsers() throws ServerNotAvailableException,
		EntityInvalidSyntaxException, EntityLockedException, EntityStoreException
	{
		// invokes 'synchronizeCorpUsers()' with corp repository preference for CleanupRemovedUsers
		synchronizeCorpUsers(isCleanupRemovedUsersDuringSync());
	}
	
	/**
	 * @see #synchronizeCorpUsers()
	 * 
	 * @param cleanupRemovedCorpUsers whether to cleanup removed corp users from this domain
	 */
	public void synchronizeCorpUsers(boolean cleanupRemovedCorpUsers) throws ServerNotAvailableException,
		EntityInvalidSyntaxException, EntityLockedException, EntityStoreException      
	{
		//Ensure Corp User Synchronization is allowed for the corporate repository
		if(!isCorpUserSynchronizationEnabled())
		{
			getLogger().debug("infoRole", getLogCategory(), 
					"Synchronizing Users is not allowed for the corporate repository (" + 
					getName() + ")", null);
			return;
		}
				
		//get start time for the synchronization
		long startTimeMillis = System.currentTimeMillis();

		getLogger().debug("infoRole", getLogCategory(), 
			"Starting synchronization of users for corporate repository (" + 
			getName() + ") at : [" + DateFormat.getInstance().format(new Date( startTimeMillis ) ) + "]", null);
		
		Iterator iter;
		boolean syncProps = false;
		
		try
		{
			if( isSynchronizeCorpUserPropertiesEnabled() ) {
				syncProps = true;
			}
	    	
			// find all corp users of the corporate repository, without a name pattern and limit
			iter = searchUsers(null, 0);
		
		} catch(AllocationException e) {
			getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
			return;
		}

		AuthDomain authDomain = AuthorizationDomain.instance();
		MutableAuthDomain mabd = AuthorizationDomain.getMutableDomain();
		
		if (authDomain.isUsingCorporateRepositories()) {
			// The guid index of all domain users is built once at the start and dropped after the
			// create and update phase, so profiles added during this run are not indexed.
			CorpUserGuidCache.getInstance();
		}
		
		Map syncedCorpUserNames = new HashMap();
		int numOperations = 0;
		int numUsersCreatedUpdated = 0;
		Exception exceptionOnCommit = null;
		
        while(iter.hasNext())
		{
        	User user = null;
			CorpUser corpUser = (CorpUser)iter.next();
			
			if (corpUser == null) {
				continue;
			}
			
			// if the user profile exists, update it, else create it
			user = resolveAndFindDomainUserProfile(corpUser, mabd);

			String profileName = corpUser.getName();
			
			if (user == null) {	
				// create domain user
				user = mabd.addUser(profileName, User.USER_SOURCE_SYNCHRONIZED);
				syncedCorpUserNames.put(user.getName(), null);
				// set the properties for the user if it is configured and available
				if (syncProps) {
					Map corpUserProps = null;
					try{
						corpUserProps = corpUser.getProperties();
					} catch (AllocationException ae) {
						// On this path the new user is not counted toward the batch commit or the
						// created total.
						continue;
					}
					if (corpUserProps != null) {
						Iterator propNames = corpUserProps.keySet().iterator();
						while(propNames.hasNext()) {
							String propName = (String) propNames.next();
							Object propValue = corpUserProps.get(propName);
							if (propValue != null && propValue instanceof String) {
								user.setProperty(propName, (String) propValue);
							}
						}
					}
				}
				numOperations++;
				numUsersCreatedUpdated++;
			} else {
				syncedCorpUserNames.put(user.getName(), null);
				// check and upgrade user if needed
				boolean dirty = user.upgrade(corpUser);
				int userSrc = user.getUserSource();
				if (userSrc == User.USER_SOURCE_UNDEFINED) {
					// A stored source of 0 means not yet recorded; computeUserSource derives it.
					userSrc = UserImpl.computeUserSource(user);
				}
				// sync the properties only for corporate users
				if (userSrc == User.USER_SOURCE_SYNCHRONIZED && syncProps) {
					Map corpUserProps = null;
					try{
						corpUserProps = corpUser.getProperties();
					} catch (AllocationException ae) {
						continue;
					}
					if (corpUserProps != null) {
						Iterator propNames = corpUserProps.keySet().iterator();
						while(propNames.hasNext()) {
							String propName = (String) propNames.next();
							Object propValue = corpUserProps.get(propName);
							// getProperty(name, true) is compared, so only values that actually
							// differ from the repository mark the user dirty.
							if (propValue != null && propValue instanceof String
									&& !propValue.equals(user.getProperty(propName, true))) {
								// update the property with the value from the corporate repository
								user.setProperty(propName, (String) propValue);
								dirty = true;
							}
						}
					}
				}
				if (dirty) {
					user.markForStorage();
					numOperations++;
					numUsersCreatedUpdated++;
				}
			}
			
			
			// The count is reset even when the commit fails, so the next commit includes the
			// failed batch's changes with the new ones.
			if (numOperations >= mCorpSyncCommitBatchSize) {
				try {
					mabd.commit();
					String statusMsg = "User Sync Status: In Creating/Updating phase: (so far " + numUsersCreatedUpdated + " created/updated)";
					getLogger().debug("infoRole", getLogCategory(), statusMsg, null); 
				} 
				catch (Exception e) {
					getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null); 
					exceptionOnCommit = e;
				}
				// reset operations and continue
				numOperations = 0;
			}			
		}

		if (authDomain.isUsingCorporateRepositories()) {
			// clear CorpUserGuidCache
			CorpUserGuidCache.destroyInstance();
		}
		
		if (numOperations > 0) {
			try {
				mabd.commit();
			} 
			catch (Exception e) {
				getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
				exceptionOnCommit = e;
			}
		}
		
		int numUsersRemoved = 0;
		// cleanup removed users if requested
		if (cleanupRemovedCorpUsers) {
			try {
				numUsersRemoved = cleanupRemovedUsers(syncedCorpUserNames, true);
			} 
			catch (Exception e) {
				getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
				exceptionOnCommit = e;
			}
		}
		
		//get finish time for the synchronization
		long finishTimeMillis = System.currentTimeMillis();
		
		getLogger().debug("infoRole", getLogCategory(), 
				"Finished synchronization of user for corporate repository (" + 
				getName() + ") at : [" + DateFormat.getInstance().format(new Date( finishTimeMillis ) ) + "]", null);
		
		getLogger().debug("infoRole", getLogCategory(), 
				"Total number of created/updated Users      [" + numUsersCreatedUpdated + "]", null);
		getLogger().debug("infoRole", getLogCategory(), 
				"Total number of removed Users              [" + numUsersRemoved + "]", null);
		
		getLogger().debug("infoRole", getLogCategory(), 
				"Elapsed time required in synchronization of users for corporate repository (" + 
				getName() + ") : [" + (finishTimeMillis - startTimeMillis)/1000 + "] seconds", null);
		
		// Only the four listed types are rethrown; any other recorded failure is logged and then
		// dropped.
		if (exceptionOnCommit != null) {
			//trying to propagate exceptions up for appropriate handling
			if (exceptionOnCommit instanceof EntityStoreException) {
				throw (EntityStoreException) exceptionOnCommit;
			} else if (exceptionOnCommit instanceof EntityLockedException) {
				throw (EntityLockedException) exceptionOnCommit;
			} else if (exceptionOnCommit instanceof EntityInvalidSyntaxException) {
				throw (EntityInvalidSyntaxException) exceptionOnCommit;
			} else if (exceptionOnCommit instanceof ServerNotAvailableException) {
				throw (ServerNotAvailableException) exceptionOnCommit;
			}
		}
		
		// Not reached when a failure is rethrown above.
		mabd.destroy();
	}
    
	/**
	 * Finds the domain user profile of the corp user, resolving profiles of renamed users.
	 * @param corpUser
	 * @param mabd
	 * @return the domain user profile, or null if there is none
	 */
    protected User resolveAndFindDomainUserProfile(CorpUser corpUser, MutableAuthDomain mabd) {
    	
    	Iterator domainUsersIter = findDomainUserProfiles(corpUser, mabd);

    	// if not using guid only IDs, there can be only one
    	if(!isCorpObjectGuidExposed()) {
    		if (domainUsersIter.hasNext()) {
    			return (User) domainUsersIter.next(); // return the only user profile
    		} else {
    			return null; // no user profile for synchronizing
    		}
    	}

    	// Several domain users may be registered for this object guid, e.g. when the
    	// user has been renamed at the corporate repository.

    	String objectName = AbstractCorpUser.toPofUserName(corpUser.getName());
    	User pofProfile = null;
    	User corpProfile = null;
    	long corpProfileLastMod = 0; // handle multiple domain user objects
    	
    	List allDomainUsersForGuid = new ArrayList(); // classify and mark for delete
    	while (domainUsersIter.hasNext()) {
    		User nextDomainUser = (User) domainUsersIter.next();
    		allDomainUsersForGuid.add(nextDomainUser);
    		
			if(nextDomainUser.getName().equals(objectName)) {
				pofProfile = nextDomainUser; // will only be one or none
			} else {
				int src = nextDomainUser.getUserSource();
				if (src == User.USER_SOURCE_UNDEFINED) {
					src = UserImpl.computeUserSource(nextDomainUser);
				}
				// Profiles of source 1 are never chosen as the old profile and are never deleted
				// below.
				if(src != User.USER_SOURCE_LOCAL) {
					if (corpProfileLastMod < nextDomainUser.getLastModified()) {
						corpProfileLastMod = nextDomainUser.getLastModified();
						corpProfile = nextDomainUser;
					}
				}
			}
    	}
    	
    	if(corpProfile == null) {
    		return pofProfile;
    	} else {
	    	// handle cases where there are multiple old profiles
			for(Iterator iter = allDomainUsersForGuid.iterator(); iter.hasNext();) {
				User nextDomainUser = (User) iter.next();
				if(	nextDomainUser == pofProfile ||
					nextDomainUser == corpProfile) {
					continue; 
				}
				
				int src = nextDomainUser.getUserSource();
				if (src == User.USER_SOURCE_UNDEFINED) {
					src = UserImpl.computeUserSource(nextDomainUser);
				}
				if(src == User.USER_SOURCE_LOCAL) {
					continue;
				}
				// now get rid of the old profiles
				nextDomainUser.markForDeletion();
			}
			
			// Only an old profile exists: it is renamed to the current name so the user keeps one
			// profile.
			if (pofProfile == null) {
				// renamed at corp repo: the old profile takes the new name
				corpProfile.setName(objectName);
				corpProfile.markForStorage();
				return corpProfile;
			}
			else {
				int src = pofProfile.getUserSource();
				if (src == User.USER_SOURCE_UNDEFINED) {
					src = (UserImpl.computeUserSource(pofProfile));
				}
				// A source 1 profile with the new name wins, and the old profile is deleted.
				if (src == User.USER_SOURCE_LOCAL) {
					corpProfile.markForDeletion();
					return pofProfile; // return the passthrough user unmodified
				}
				// determine how to match renamed profiles
				if(favorNewProfileForRenamedUser()) {
					// keep the new profile
					corpProfile.markForDeletion();
					return pofProfile;
				} else {
					// delete the new profile
		    		pofProfile.markForDeletion();

			    	// rename the old profile taking the new name
    				corpProfile.setName(objectName);
    				corpProfile.markForStorage();
    				return corpProfile;
				}
			}
    	}
    }
    
    /**
     * Tries the guid index first and falls back to a name lookup when there is no guid or no
     * match. The result holds zero or one user unless guids matched.
     */
    protected Iterator findDomainUserProfiles(CorpUser corpUser, AuthDomain domain) {
        
       if(isCorpObjectGuidExposed())
       { 
    		// look up the domain users registered for the corp user's object guid
    		String corpObjectGuid = corpUser.getGuid();
    		if(corpObjectGuid != null) {
    			Iterator iter = CorpUserGuidCache.getInstance().getDomainUsers(corpObjectGuid);
    			if (iter.hasNext()) {
    				return iter;
    			}
    		}
       }
       
       // return the user that could have a name mapping
       
       String objectName = AbstractCorpUser.toPofUserName(corpUser.getName());
       
       User domainUser = (User) domain.getChildByName(User.class, objectName);
       List userList = new ArrayList();
       if(domainUser != null) {
    	   userList.add(domainUser);
       }
	   return userList.iterator();
    }
	
    // Guid cache (CorpUser object guid -> List of domain users)
    static class CorpUserGuidCache {
    	
    	protected static CorpUserGuidCache sInstance = null;
    	protected Map mCorpUserGuidMap = new HashMap();
    	
    	private CorpUserGuidCache() {
    		loadGuidMap();
    	}

    	public static synchronized CorpUserGuidCache getInstance() {
    		if (sInstance == null) {
    			sInstance = new CorpUserGuidCache();
    		}
    		return sInstance;
    	}

    	public static synchronized void destroyInstance() {
    		sInstance = null;
    	}
    	
    	private void loadGuidMap() {
    		Iterator iter = AuthorizationDomain.instance().searchUsers(null);
    		User nextUser = null;
    		while(iter.hasNext()) {
    			nextUser = (User) iter.next();
    			String objectId = nextUser.getCorpObjectGuid();
    			if (objectId == null) { 
    				continue;
    			}
    			List users = (List) mCorpUserGuidMap.get(objectId);
    			if (users == null) {
    				users = new ArrayList();
    				mCorpUserGuidMap.put(objectId,users);
    			}
    			users.add(nextUser);
    		}
    	}

    	public synchronized Iterator getDomainUsers(String objectGuid) {
    		List users = (List) mCorpUserGuidMap.get(objectGuid);
    		if (users == null) {
    			return (new ArrayList()).iterator(); // zero length user iterator
    		} else {
    			// Returns an iterator over the shared list itself, not over a copy.
    			return users.iterator();
    		}
    	}
    	
    }
	
	/**
	 * Removes domain users that are no longer present in the corporate repository
	 **/
	public void cleanupRemovedUsers() throws ServerNotAvailableException,
		EntityInvalidSyntaxException, EntityLockedException, EntityStoreException
	{
		//get start time for the cleanup
		long startTimeMillis = System.currentTimeMillis();

		getLogger().debug("infoRole", getLogCategory(), 
			"Starting deleting invalid users for corporate repository (" + 
			getName() + ") at : [" + DateFormat.getInstance().format(new Date( startTimeMillis ) ) + "]", null);
		
		Map corpPofNameMap = new HashMap();
		Iterator iter;
		
		try
		{
			// search without a name pattern and limit
			iter = searchPofUserNames(null, 0);
		
		} catch(AllocationException e) {
			getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);	
			return;
		}
			
		// Every name returned is also placed in the valid-name cache by the iterator.
		while (iter.hasNext()) {
			corpPofNameMap.put((String) iter.next(), null);
		}
		
		int numUsersRemoved = 0;
		Exception exceptionOnCommit = null;
		
		try {
			numUsersRemoved = cleanupRemovedUsers(corpPofNameMap, false);
		} 
		catch (Exception e) {
			getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
			exceptionOnCommit = e;
		}
		
		//get finish time for the cleanup
		long finishTimeMillis = System.currentTimeMillis();
		
		getLogger().debug("infoRole", getLogCategory(), 
				"Finished deleting invalid users for corporate repository (" + 
				getName() + ") at : [" + DateFormat.getInstance().format(new Date( finishTimeMillis ) ) + "]", null);
		getLogger().debug("infoRole", getLogCategory(), 
				"Total number of removed Users              [" + numUsersRemoved + "]", null);
		
		getLogger().debug("infoRole", getLogCategory(), 
				"Elapsed time required in deleting invalid users for corporate repository (" + 
				getName() + ") : [" + (finishTimeMillis - startTimeMillis)/1000 + "] seconds", null);
	}
	
	/**
	 * Deletes every domain user whose name is not in corpPofNameMap and that has no credentials,
	 * committing in batches. Users with stored credentials are always kept.
	 */
	protected int cleanupRemovedUsers(Map corpPofNameMap, boolean isSyncCorpUsersCall) 
		throws ServerNotAvailableException, EntityInvalidSyntaxException,
		EntityLockedException, EntityStoreException
	{
		MutableAuthDomain mabd = AuthorizationDomain.getMutableDomain();
		// Scans all existing users in the domain, not only users created from this repository.
		Iterator existingUserIter = mabd.searchExistingUsers(null, false);
    	
		int numOfUsersToCommit = 0;
		int numOfUsersRemoved = 0;
		Exception exceptionOnCommit = null;
		
		while (existingUserIter.hasNext()) {
			
    		User nextUser = (User) existingUserIter.next();
			String userName = nextUser.getName();
			
			// remove users not found in the corporate repository,
			// unless they have credentials
			if( !(corpPofNameMap.containsKey(userName)) &&
			     (nextUser.getCredentials().size() == 0) )
			{
				nextUser.markForDeletion();
				numOfUsersToCommit++;
				numOfUsersRemoved++;
			}
			
    		if (numOfUsersToCommit >= mCorpSyncCommitBatchSize) {
    			// commit in a batch and continue
				try {
					mabd.commit();
					String statusMsg;
					if (isSyncCorpUsersCall) {
						statusMsg = "User Sync Status: Removal Phase: (so far " + numOfUsersRemoved + " removed)";
					} 
					else {
						statusMsg = "Deleting Invalid Users: (so far " + numOfUsersRemoved + " removed)";
					}
					getLogger().debug("infoRole", getLogCategory(), statusMsg, null);
				} 
				catch (Exception e) {
					getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
					exceptionOnCommit = e;
				}
				numOfUsersToCommit = 0;
    		}
		} 
		
		// commit the users left over from the last batch
		if (numOfUsersToCommit > 0) {
			try {
				mabd.commit();
			} 
			catch (Exception e) {
				getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e), null);
				exceptionOnCommit = e;
			}
		}

		if (exceptionOnCommit != null) {
			// trying to propagate exceptions up for appropriate handling
			if (exceptionOnCommit instanceof EntityStoreException) {
				throw (EntityStoreException) exceptionOnCommit;
			} else if (exceptionOnCommit instanceof EntityLockedException) {
				throw (EntityLockedException) exceptionOnCommit;
			} else if (exceptionOnCommit instanceof EntityInvalidSyntaxException) {
				throw (EntityInvalidSyntaxException) exceptionOnCommit;
			} else if (exceptionOnCommit instanceof ServerNotAvailableException) {
				throw (ServerNotAvailableException) exceptionOnCommit;
			}
		}

		mabd.destroy();
		return numOfUsersRemoved;
	}
	
	public abstract boolean isCorpUserSyncRealtimePossible();
	
	/**
	* Whether the CorpUser sync is set to be updated at periodic intervals
	* 
	*/
	public boolean isCorpUserSyncSetForPeriodic()
	{
		return mCorpUserSyncPeriodicSetting;
	}
	
	/**
	* Set CorpUser sync to be updated at periodic intervals
	* 
	* @param isPeriodic
	*/
	public void setCorpUserSyncForPeriodic(boolean isPeriodic)
	{
		markForStorage();
		mCorpUserSyncPeriodicSetting = isPeriodic;
	}

	/**
	 * Return the periodic interval (in milliseconds) for synchronizing corp users 
	 * with the corporate repository.
	 */
	public long getCorpUserSyncPeriodicMillis()
	{
		return mCorpUserSyncPeriodicMillis;
	}

	/**
	 * Determines the periodic interval (in milliseconds) for synchronizing corp users 
	 * with the corporate repository.
	 */
	public void setCorpUserSyncPeriodicMillis(long millisPeriod)
	{
		markForStorage();
		mCorpUserSyncPeriodicMillis = millisPeriod;	
	}
	
	/**
	 * Determines the time of day of corp user synchronization 
	 * with the corporate repository.
	 */
	public String getCorpUserSyncPeriodicTimeOfDay()
	{
		String time = getProperty(PROPERTY_CORP_USER_SYNC_PERIODIC_TIME_OF_DAY);
		return (time != null) ? time : getTimeOfDayForPeriodicSync();			
	}	
	
	/**
	 * Determines the time of day of corp user synchronization 
	 * with the corporate repository.
	 */
	public void setCorpUserSyncPeriodicTimeOfDay(String invalue)
	{
		markForStorage();
		setProperty(PROPERTY_CORP_USER_SYNC_PERIODIC_TIME_OF_DAY, invalue);	
	}
	
	public boolean isCorpUserAutoSynchronizationEnabled()
	{
		return mCorpUserAutoSyncEnabled;
	}
	
	public void enableCorpUserSynchronization(boolean enable)
	{
		markForStorage();
		mCorpUserSyncEnabled = enable;
	}
	
	public boolean isCorpUserSynchronizationEnabled()
	{
		return mCorpUserSyncEnabled;
	}
	
	public void enableCorpUserAutoSynchronization(boolean enable)
	{
		markForStorage();
		mCorpUserAutoSyncEnabled = enable;
	}

	public boolean isSynchronizeCorpUserPropertiesEnabled()
	{
		return mSyncCorpUserPropsEnabled;
	}
	
	public void enableSynchronizeCorpUserProperties(boolean enable)
	{
		markForStorage();
		mSyncCorpUserPropsEnabled = enable;
	}

	// corp user cleanup preferences
	public boolean isCleanupRemovedUsersDuringSync() {
		return mCleanupRemovedUsersDuringSync;
	}

	public void setCleanupRemovedUsersDuringSync(
			boolean cleanupRemovedUsersDuringSync) {
		markForStorage();
		mCleanupRemovedUsersDuringSync = cleanupRemovedUsersDuringSync;
	}

	public boolean favorNewProfileForRenamedUser() {
		return mFavorNewProfileForRenamedUser;
	}

	/**
	 * Unlike the other setters, this one does not call markForStorage, so the change is not saved
	 * unless something else marks the entity.
	 */
	public void setFavorNewProfileForRenamedUser(
			boolean favorNewProfileForRenamedUser) {
		
		mFavorNewProfileForRenamedUser = favorNewProfileForRenamedUser;
	}

	public static long getDefaultCorpUserSyncPeriodicMillis()
	{			
		return TimeOfDayUtil.MILLISECONDS_PER_HOUR * 12;
	}
	
	public static String getDefaultCorpUserSyncPeriodicTimeOfDay()
	{
		return "12:00:00 AM GMT";
	}
	
	/**
	 * Determines the next call to refresh sync corp user time (in milliseconds) from the corporate repository.
	 *
	 * @return long next refresh of sync corp user time in milliseconds
	 */
	public long getNextCorpUserSyncPeriodicTime()
	{
		if( mCorpUserSyncPeriodicMillis == 0 )
		{
			return 0;
		}
		
		long timeInMillisSinceMidnight = getCorpUserSyncPeriodicTimeSinceMidnight();
		
		if( timeInMillisSinceMidnight == 0 )
		{

			return ((System.currentTimeMillis() / mCorpUserSyncPeriodicMillis) + 1) * mCorpUserSyncPeriodicMillis;
		}
		else
		{
			return System.currentTimeMillis() + 
				TimeOfDayUtil.getTimeToRefresh(timeInMillisSinceMidnight, mCorpUserSyncPeriodicMillis);
		}		
	}	
	
	/**
	 * Marks a commit lost to a lock conflict; synchronizeRoles treats it as retryable. The cause
	 * is kept in its own field and is not passed to Exception.
	 */
	public class SyncCommitFailedException extends Exception
	{
		protected Exception mCause;

		public SyncCommitFailedException(Exception cause)
		{
			mCause = cause;
		}

		public Exception getException()
		{
			return mCause;
		}
	}
	
	protected transient long mCorpUserSyncPeriodicTimeSinceMidnight = 0;
	protected transient boolean mCorpUserSyncPeriodicTimeSinceMidnightComputed = false;
		
	protected long getCorpUserSyncPeriodicTimeSinceMidnight()
	{
		if( !mCorpUserSyncPeriodicTimeSinceMidnightComputed )
		{
			String corpUserSyncPeriodicTimeOfDayStr = getCorpUserSyncPeriodicTimeOfDay();
			
			if( (corpUserSyncPeriodicTimeOfDayStr != null) &&
					!corpUserSyncPeriodicTimeOfDayStr.equals("") )
			{
				try
				{
					mCorpUserSyncPeriodicTimeSinceMidnight = 
						TimeOfDayUtil.getTimeSinceMidnight(corpUserSyncPeriodicTimeOfDayStr);
				}
				catch(ParseException pe)
				{
					// unparsable time of day, the current value is kept
				}
			}
					
			Logger.getLogger().debug("debugRole", "Entity", 
					"Corp User Sync Periodic Time Since Midnight computed = " + mCorpUserSyncPeriodicTimeSinceMidnight + " msec (" 
						+ mCorpUserSyncPeriodicTimeSinceMidnight * 1.0 / 3600.0 / 1000.0 + " hrs)", null );				
		
			mCorpUserSyncPeriodicTimeSinceMidnightComputed = true;
		}
		
		return mCorpUserSyncPeriodicTimeSinceMidnight;
	}
		
	//-------------------------------------------------------------------------
	// Group Sync
	
	public boolean isGroupAutoSynchronizationEnabled()
	{
		return mGroupAutoSyncEnabled;
	}
	
	public void enableGroupSynchronization(boolean enable)
	{
		markForStorage();
		mGroupSyncEnabled = enable;
	}
	
	public boolean isGroupSynchronizationEnabled()
	{
		return mGroupSyncEnabled;
	}
	
	public void enableGroupAutoSynchronization(boolean enable)
	{
		markForStorage();
		mGroupAutoSyncEnabled = enable;
	}
	
	public abstract boolean isGroupSyncRealtimePossible();
	
	/**
	 * Whether the group sync is set to be updated at periodic intervals
	 * @return true if the group sync is set for periodic intervals, false otherwise.
	 */
	public boolean isGroupSyncSetForPeriodic()
	{
		return mGroupSyncPeriodicSetting;
	}
	
	/**
	 * Set group sync to be updated at periodic intervals
	 * @param isPeriodic 
	 */
	public void setGroupSyncForPeriodic(boolean isPeriodic)
	{
		markForStorage();		
		mGroupSyncPeriodicSetting = isPeriodic;
	}

	/**
	 * Return the periodic interval (in milliseconds) for group synchronization 
	 * with the corporate repository.
	 * @return the time interval between group synchronizations.
	 */
	public long getGroupSyncPeriodicMillis()
	{
		return mGroupSyncPeriodicMillis;
	}

	/**
	 * Determines the periodic interval (in milliseconds) for group synchronization 
	 * with the corporate repository.
	 * @param millisPeriod the time interval between group synchronizations.
	 */
	public void setGroupSyncPeriodicMillis(long millisPeriod)
	{
		markForStorage();
		mGroupSyncPeriodicMillis = millisPeriod;	
	}
	
	/**
	 * Determines the time of day, in String format, of group synchronization with the corporate repository. 
	 * 
	 * @return String time of day of group synchronization
	 */
	public String getGroupSyncPeriodicTimeOfDay()
	{
		// Unlike the other time-of-day getters, there is no fallback to the domain-wide default;
		// null means none is set.
		return getProperty(PROPERTY_GROUP_SYNC_PERIODIC_TIME_OF_DAY);			
	}
	
	/**
	 * Set the time of day, in String format, of group synchronization with the corporate repository. 
	 * 
	 * @param invalue String time of day of group synchronization
	 */
	public void setGroupSyncPeriodicTimeOfDay(String invalue)
	{
		markForStorage();
		setProperty(PROPERTY_GROUP_SYNC_PERIODIC_TIME_OF_DAY, invalue);					
	}

	public static long getDefaultGroupSyncPeriodicMillis()
	{
		return TimeOfDayUtil.MILLISECONDS_PER_HOUR * 12;
	}

	public static String getDefaultGroupSyncPeriodicTimeOfDay()
	{
		return "12:00:00 AM GMT";
	}
	
	protected static final long DEF_CORP_USER_SYNC_PERIODIC_TIME_SINCE_MIDNIGHT = 0;

	/**
	 * Time of day helpers.
	 */
	public static class TimeOfDayUtil
	{
		public final static int MILLISECONDS_PER_HOUR = 1000 * 60 * 60;
		/**
		 * 86 400 000 fits in an int; arithmetic that uses it with longs is done in long.
		 */
		public final static int MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;
		
		protected static DateFormat sTimeInstanceFull = DateFormat.getTimeInstance(DateFormat.FULL);
		protected static DateFormat sTimeInstanceLong = DateFormat.getTimeInstance(DateFormat.LONG);
		protected static DateFormat sTimeInstanceMedium = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		protected static DateFormat sTimeInstanceShort = DateFormat.getTimeInstance(DateFormat.SHORT);
		
		/**
		 * Strict parsing rejects out-of-range fields such as 25:00 instead of rolling them over.
		 */
		static
		{
			sTimeInstanceFull.setLenient(false);
			sTimeInstanceLong.setLenient(false);
			sTimeInstanceMedium.setLenient(false);
			sTimeInstanceShort.setLenient(false);
		}
		
		/**
		 * Get the time since midnight for this timeOfDayStr, to the nearst millisecond.
		 * 
		 * @param timeOfDayStr The string representation of the time of day as parsed by DateFormat.getTimeInstance(DateFormat.FULL|LONG|MEDIUM|SHORT).parse(...)
		 * @return long Time of day in milliseconds since midnight, or -1 if argument is blank
		 * @throws ParseException
		 */
		public static long getTimeSinceMidnight(String timeOfDayStr) throws ParseException
	    {
			// Blank input gives -1 rather than an exception.
			if( (timeOfDayStr == null) || timeOfDayStr.trim().equals("") )
			{
				return -1;
			}
			
			Date d = null;
			
			try
			{
				// Tries formats from most to least detailed; only the SHORT parser's exception
				// reaches the caller.
				d = sTimeInstanceFull.parse(timeOfDayStr);
			}
			catch(ParseException pe)
			{
				try
				{
					d = sTimeInstanceLong.parse(timeOfDayStr);
				}
				catch(ParseException pe2)
				{
					try
					{
						d = sTimeInstanceMedium.parse(timeOfDayStr);
					}
					catch(ParseException pe3)
					{
						try
						{
							d = sTimeInstanceShort.parse(timeOfDayStr);
						}
						catch(ParseException pe4)
						{
							throw pe4;
						}
					}
				}
			}
			
			// The parsed date falls on the epoch day, so getTime() is milliseconds since midnight
			// UTC. A zone in the string shifts it; a time before midnight UTC can come out
			// negative.
			return d.getTime();
	    }
	    
	    /**
		 * Decode the time since midnight for this timeOfDay, to the nearest millisecond,
		 * back to a string using java.text.DateFormat.
		 *
		 * @param timeSinceMidnight Time of day in milliseconds since midnight
	     */
		public static String displayTimeSinceMidnight(long timeSinceMidnight)
		{
			Date d = new Date(timeSinceMidnight);
			return sTimeInstanceFull.format(d);
		}

	    /**
		 * Get the time to refresh for this timeOfDay, to the nearest millisecond.
		 * 
		 * @param timeSinceMidnight Time of day in milliseconds since midnight
		 * @param refreshInterval Time to wait between refreshes, in milliseconds.
		 * @return long Time to next refresh in milliseconds.
		 */
		protected static long getTimeToRefresh(long timeSinceMidnight, long refreshInterval)
	    {			
			long timeNow = System.currentTimeMillis();
			// Midnight here is UTC midnight, because it is computed from epoch milliseconds.
			long timeAtLastMidnight = geTimeAtLastMidnight(timeNow);
			long timeAtNextRefresh = timeAtLastMidnight + timeSinceMidnight;
			
			long timeToNextRefresh = timeAtNextRefresh - timeNow;
			
			// refreshInterval must be non-zero; the callers return early when their period is 0.
			long waitTime = timeToNextRefresh - (long) (Math.floor((double) timeToNextRefresh / refreshInterval) * refreshInterval);
			
			return waitTime;
	    }
	    
	    /**
		 * Get the time since midnight for this timeOfDay at the current timezone, to the nearst millisecond.
		 * 
		 * @param timeOfDayStr The string representation of the time of day as parsed by DateFormat.getTimeInstance(DateFormat.FULL|LONG|MEDIUM|SHORT).parse(...)
		 * @return long Time of day in milliseconds since midnight, at the current/local timezone
		 * @throws ParseException
		 */
		public static long getLocalTimeSinceMidnight(String timeOfDayStr) throws ParseException
	    {
			return getTimeSinceMidnight(timeOfDayStr) + getLocalOffset(TimeZone.getDefault(), TimeZone.getDefault().useDaylightTime());
	    }
	    
	    /**
		 * Decode the time since midnight at the current timezone for this timeOfDay, to the nearest millisecond,
		 * back to a string using java.text.DateFormat.
		 *
		 * @param localTimeSinceMidnight Time of day in milliseconds since midnight, for the current timezone
	     */
		public static String displayLocalTimeSinceMidnight(long localTimeSinceMidnight)
		{
			long timeSinceMidnight = localTimeSinceMidnight - getLocalOffset(TimeZone.getDefault(), TimeZone.getDefault().useDaylightTime());
			Date d = new Date(timeSinceMidnight);
			return sTimeInstanceFull.format(d);
		}

	    /**
		 * Get the time to refresh for this timeOfDay for the current timezone, to the nearest millisecond.
		 * 
		 * @param localTimeSinceMidnight Time of day in milliseconds since midnight, for the current timezone
		 * @param refreshInterval Time to wait between refreshes, in milliseconds.
		 * @return long Time to next refresh in milliseconds.
		 */
		protected static long getTimeToRefreshFromLocal(long localTimeSinceMidnight, long refreshInterval)
	    {			
			// Same calculation as getTimeToRefresh, but with the clock shifted to local time
			// first, so the local time of day is used.
			long timeNow = System.currentTimeMillis() + getLocalOffset(TimeZone.getDefault(), TimeZone.getDefault().useDaylightTime());
			long timeAtLastMidnight = geTimeAtLastMidnight(timeNow);
			long timeAtNextRefresh = timeAtLastMidnight + localTimeSinceMidnight;
			
			long timeToNextRefresh = timeAtNextRefresh - timeNow;
			
			long waitTime = timeToNextRefresh - (long) (Math.floor((double) timeToNextRefresh / refreshInterval) * refreshInterval);
			
			return waitTime;
	    }
	    
		/**
		 * Get the offset of the time zone (in milliseconds), plus its daylight savings
		 * offset if requested.
		 */
		public static long getLocalOffset(TimeZone localeTZ, boolean isDST)
	    {			
			GregorianCalendar.getInstance();
			
			int timeOffsetFromBaseTZ = localeTZ.getOffset(0, 1, 2, 5, 7, 14);
			
			if (isDST) {
				// If we have daylight savings
				return timeOffsetFromBaseTZ + Calendar.getInstance(localeTZ).get(Calendar.DST_OFFSET);
			}
			return timeOffsetFromBaseTZ;
	    }
	    
	    /**
	     * Get the time at last midnight
	     * 
	     * @param timeNow The current time (not necessarily now)
	     * @return Time at last midnight relative to timeNow
	     */
	    public static long geTimeAtLastMidnight(long timeNow)
	    {            
			// Works for positive times. For example, 90 000 000 ms (25 h) gives 86 400 000, which
			// is the midnight that started that day.
			return timeNow - (timeNow % MILLISECONDS_PER_DAY);
	    }

	    /*
	     * Test Method
	     */
	    public static void testTimeOfDayUtil(String[] args) throws Exception
	    {    
	    	if (args.length < 1) {
	    		System.out.println("Please enter Time of Day");
	    		System.exit(0);
	    	}
	    	
	    	String refreshTimeOfDayStr;
	    	refreshTimeOfDayStr = args[0];

	        System.out.println("refreshTimeOfDayStr=" + refreshTimeOfDayStr);
	        
	        long refreshInterval = MILLISECONDS_PER_HOUR * 6;
	        
	        System.out.println("refreshInterval=" + refreshInterval + " (" + refreshInterval * 1.0 / 3600.0 / 1000.0 + " hrs)");
			System.out.println();

            long refreshTimeSinceMidnight = getTimeSinceMidnight(refreshTimeOfDayStr);
            
	        System.out.println("refreshTimeSinceMidnight=" + refreshTimeSinceMidnight + " (" + refreshTimeSinceMidnight * 1.0 / 3600.0 / 1000.0 + " hrs)");
            
            String outputRefreshTimeOfDayStr = displayTimeSinceMidnight(refreshTimeSinceMidnight);
            System.out.println("refershTimeOfDayStr=" + outputRefreshTimeOfDayStr);

            long timeToRefresh = getTimeToRefresh(refreshTimeSinceMidnight, refreshInterval);

            System.out.println("timeToRefresh = " + timeToRefresh + " (" + timeToRefresh * 1.0 / 3600.0 / 1000.0 + " hrs)");
            System.out.println();

            long offset = getLocalOffset(TimeZone.getDefault(), TimeZone.getDefault().useDaylightTime());
            System.out.println("offset=" + offset + " (" + offset * 1.0 / 3600.0 / 1000.0 + " hrs)");

            long localRefreshTimeSinceMidnight = getLocalTimeSinceMidnight(refreshTimeOfDayStr);
            System.out.println("localRefreshTimeSinceMidnight=" + localRefreshTimeSinceMidnight + " (" + localRefreshTimeSinceMidnight * 1.0 / 3600.0 / 1000.0 + " hrs)");
            
            String localOutputRefreshTimeOfDayStr = displayLocalTimeSinceMidnight(localRefreshTimeSinceMidnight);
            System.out.println("refershTimeOfDayStr=" + localOutputRefreshTimeOfDayStr);

            long localTimeToRefresh = getTimeToRefreshFromLocal(localRefreshTimeSinceMidnight, refreshInterval);

            System.out.println("timeToRefresh = " + localTimeToRefresh + " (" + localTimeToRefresh * 1.0 / 3600.0 / 1000.0 + " hrs)");
            System.out.println();
        }
	}
 
	/**
	 * @throws Exception
	 */
    public static void testNextExpriyTime(String[] args) throws Exception
 	{
 		CorporateRepository cCorpRepo = AuthorizationDomain.instance().getCorporateRepositoryList().getDefaultCorporateRepository();
 			 		
 		long nextGroupMembersExpiryTime = cCorpRepo.getNextGroupMembersExpiryTime();
 		System.out.println("Next Group Members Expiry=" + nextGroupMembersExpiryTime + " (" + new Date(nextGroupMembersExpiryTime) + ")");
 		long nextCorpUserPropsExpiryTime = cCorpRepo.getNextCorpUserPropsExpiryTime();
 		System.out.println("Next Corp Users Expiry=" + nextCorpUserPropsExpiryTime + " (" + new Date(nextCorpUserPropsExpiryTime) + ")");
 	} 
 	
 	public static void testRecacheGroups() throws Exception
 	{
 		AuthorizationDomain.instance().getCorpGroupCollection().recacheGroups();
 	}
 
 	public static void main(String[] args) throws Exception {
 		testRecacheGroups();
 	}
}
