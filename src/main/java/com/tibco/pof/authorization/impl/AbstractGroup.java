/*
 * Provides the shared logic for a directory group: identity by ID, membership tests and member
 * listing, and navigation of the static group hierarchy held by the CorporateRepository. The
 * direct lookups are deferred to subclasses through findIsMember, findMembers and
 * getInheritMembersFromChildren. When the repository enables group member caching, each group
 * keeps a positive cache of member names and a negative cache of non-members, and isMember
 * consults both before asking the subclass and then recursing into child groups. A full,
 * unpatterned searchMembers marks the membership as loaded, so later isMember cache misses return
 * false without a lookup, until an expiry listener on the positive cache clears that flag.
 * Visited-group maps stop the recursive walks from looping on cycles in the hierarchy.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.external.usermgmt.UserManager;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.pof.authorization.Group;
import com.tibco.pof.cache.Cache;
import com.tibco.pof.cache.CacheExpiryListener;
import com.tibco.pof.cache.ExpirableCache;
import com.tibco.pof.cache.impl.ObjectCache;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.instrument.InstrumentContextFactory;
import com.tibco.pof.instrument.TimeTracker;
import com.tibco.pof.util.PatternMatcher;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractGroup implements Group
{
    public static final String LOG_CATEGORY = "AbstractGroup";
    /**
     * Prefixes for the two cache names, each followed by the group ID and name in
     * getMembersCacheName and getMembersNegativeCacheName.
     */
    public static final String CACHE_GROUP_MEMBERS_POSITIVE = "CacheGroupMembersPositive";
    public static final String CACHE_GROUP_MEMBERS_NEGATIVE = "CacheGroupMembersNegative";
    

    protected String mGroupName;
    protected String mGroupID;
    protected String mGroupGuid;
    protected CorporateRepository mCorpRepo;
    /**
     * User names known to be members, stored as keys with null values; isMember stores them
     * lower-cased, while searchMembers stores names as findMembers returned them. It stays null
     * when the repository has group member caching off.
     */
    protected ExpirableCache mMembersCache; 
    /**
     * User names known not to be members; only isMember writes it, always lower-cased. It stays
     * null when caching is off.
     */
    protected ExpirableCache mMembersNegativeCache;
    /**
     * Set by searchMembers after a complete unpatterned listing and cleared by
     * GroupCacheExpiryListener; while true, isMember treats a positive-cache miss as a definite
     * non-member.
     */
    protected boolean mGroupMembershipLoaded;

    protected AbstractGroup(CorporateRepository corpRepo, String groupID, String groupGuid, String groupName)
    {
        mMembersCache = null;
        mMembersNegativeCache = null;
        mGroupMembershipLoaded = false;
        mGroupID = groupID;
        mGroupGuid = groupGuid;
        mGroupName = groupName;
        mCorpRepo = corpRepo;
        // Both caches are created only when the repository enables group member caching; otherwise
        // they stay null and every cache step below is skipped.
        if (mCorpRepo.isUsingGroupMembersCache())
        {
        	mMembersCache = new ObjectCache(getMembersCacheName());
        	// Only the positive cache gets an expiry listener, because the loaded flag is valid
        	// only while that cache still holds the complete member list.
        	mMembersCache.registerCacheExpiryListener(new GroupCacheExpiryListener());
        	mMembersNegativeCache = new ObjectCache(getMembersNegativeCacheName());
        }
    }
    
    /**
     * An inner class, so it can reset the enclosing group's loaded flag; after that, isMember
     * falls back to negative-cache and subclass lookups for names missing from the positive cache.
     */
    public class GroupCacheExpiryListener implements CacheExpiryListener
    {
        /**
         * Called when the cache expires
         */
        public void onCacheExpiry()
        {
        	// The check means the debug message is logged only on the change from loaded to not
        	// loaded.
        	if (mGroupMembershipLoaded)
        	{
            	mGroupMembershipLoaded = false;
    			((InternalEntity)mCorpRepo).getLogger().debug("debugRole", LOG_CATEGORY, "Group membership for (Name=" + getName() + "; ID="
                        + getID() + ") have expired (now or sometime in past)", null);
        	}
        }
    }

    public String getID()
    {
        return mGroupID;
    }

    public String getGuid()
    {
        return mGroupGuid;
    }

    public String getName()
    {
        return mGroupName;
    }

    /**
     * Returns the name alone or the name followed by the ID in parentheses. With uniquify false
     * the ID is always appended. With uniquify true it is appended only when a sibling has the
     * same name and a different ID; siblings are the other root groups for a root group, or the
     * given parent's static children. For example, two root groups named Sales with IDs 7 and 9
     * give Sales(7) for the first.
     */
    public String getDisplayName(Group group, boolean uniquify)
    {
        // A non-root group needs its parent to find its siblings, so uniquifying without a parent
        // is rejected.
        if(!isRoot() && group == null && uniquify)
            throw new RuntimeException("Display name for a non-root group in context of parent can only be created when parent group is specified");
        String groupName = getName();
        String displayName = groupName;
        String groupID = getID();
        if(!uniquify)
            return displayName + "(" + groupID + ")";
        Iterator iterator = null;
        if(isRoot())
            iterator = getCorporateRepository().getRootGroups().iterator();
        else
            iterator = group.getStaticChildren().iterator();
        // The loop stops at the first same-named sibling with a different ID; the group itself
        // matches on ID and so never triggers the suffix.
        do
        {
            if(!iterator.hasNext())
                break;
            Group candidate = (Group)iterator.next();
            if(groupName.equals(candidate.getName()) && !groupID.equals(candidate.getID()))
            {
                displayName = displayName + "(" + groupID + ")";
                break;
            }
        } while(true);
        return displayName;
    }

    public CorporateRepository getCorporateRepository()
    {
        return mCorpRepo;
    }

    /**
     * Entry point that starts the recursion with a fresh visited map. When the
     * INTERVAL_GROUP_MEMBER instrument is enabled, the whole check, child groups included, is
     * timed against this group's ID.
     */
    public boolean isMember(AuthenticationContext context)
        throws AllocationException, ServerNotAvailableException
    {
        InstrumentCollection instrumentCollection = mCorpRepo.getDomain().getInstrumentCollection();
        TimeTracker timeTracker = null;
        if (instrumentCollection.isInstrumentEnabled("INTERVAL_GROUP_MEMBER"))
        {
            InstrumentContextFactory.set(context.getUserName());
            timeTracker = instrumentCollection.getTimeInstrument("INTERVAL_GROUP_MEMBER").start(getID());
        }
        try
        {
            return isMember(context, new HashMap());
        }
        finally
        {
            // The finally block stops the tracker even when the lookup throws.
            if (timeTracker != null)
            {
                timeTracker.stop();
            }
        }
    }

    /**
     * Used to track which groups have already been visited since this group's inception to prevent a circular
     * checking loop.
     */
    public boolean isMember(AuthenticationContext context, Map visitedGroups)
        throws AllocationException, ServerNotAvailableException
    {
        // A null map is replaced, so callers may start a recursion without one.
        if (visitedGroups == null)
        {
            visitedGroups = new HashMap();
        }
        // A group reached a second time in one check answers false, which ends recursion through
        // cyclic child links. The group is marked as visited before the null checks, so even an
        // early return counts as a visit.
        if (visitedGroups.containsKey(this))
        {
            return false;
        }
        visitedGroups.put(this, null);
        if (context == null)
        {
            return false;
        }
        String userName = context.getUserName();
        if (userName == null)
        {
            return false;
        }
        // Names are compared lower-cased, so cache hits ignore the case of the login name.
        userName = userName.toLowerCase();
        
        //first check positive cache
        if (mMembersCache != null)
        {
        	// Cache reads and writes lock on the group, the same lock that addMembersToCache and
        	// the loaded-flag update in searchMembers take.
        	synchronized(this)
        	{
        		if (mMembersCache.containsKey(userName))
        		{
        			return true;
        		}
        	}
        }
        
        //Check whether group membership is completely loaded
        if (mGroupMembershipLoaded)
        {
    		// Once a full listing has filled the positive cache, a name absent from it is not a
    		// member, so neither the negative cache nor the subclass is consulted.
    		return false;
        }
                
        //then check negative cache
        if (mMembersNegativeCache != null)
        {
        	synchronized(this)
        	{
        		if (mMembersNegativeCache.containsKey(userName))
        		{
        			return false;
	    		}
        	}
        }

        //Query plugin to check if user is found
        boolean isMember = findIsMember(context);
        
        // A direct hit from the subclass is cached with the repository's next expiry time and
        // returned at once, without walking the children.
        if (isMember)
        {
        	synchronized(this)
        	{	
		        if (mMembersCache != null)
		        {
	        		try
	        		{
	                    //If person is found, add to the positive cache
	        			mMembersCache.put(userName, null, mCorpRepo.getNextGroupMembersExpiryTime());
	        		}
	        		catch (IOException e)
	        		{
	        			//do nothing
	        		}
		        }			
        	}
            return true;
        }
        
        //If not found, check child groups.
        if (getInheritMembersFromChildren())
        {
            // Children are searched only when the subclass asks to inherit their members. Each
            // child shares the visited map, and the first child that reports membership ends the
            // loop.
            Iterator staticChildren = getAllChildren().iterator();
            while (staticChildren.hasNext())
            {
                Group childGroup = (Group) staticChildren.next();
                if (((AbstractGroup)childGroup).isMember(context, visitedGroups))
                {
                    isMember = true;
                    break;
                }
            }
        }
        
        // The final answer is cached under the lower-cased name, in the positive or negative
        // cache, so repeat checks skip both the subclass and the child walk until the entry
        // expires.
        synchronized(this)
        {
	        //caching the result
	       	if (isMember)
	        {
		        if (mMembersCache != null)
		        {
	        		try
	        		{
	        			mMembersCache.put(userName, null, mCorpRepo.getNextGroupMembersExpiryTime());
	        		}
	        		catch (IOException e)
	        		{
	        			//do nothing
	        		}
		        }			
	        }
	        else
	        {
	        	if (mMembersNegativeCache != null)
		        {
	        		try
	        		{
	        			mMembersNegativeCache.put(userName, null, mCorpRepo.getNextGroupMembersExpiryTime());
	        		}
	        		catch (IOException e)
	        		{
	        			//do nothing
	        		}
		        }			
	        }
        }
        
        return isMember;
    }
    
    /**
     * Subclass lookup of direct membership only; child groups are handled by isMember.
     */
    public abstract boolean findIsMember(AuthenticationContext context) throws AllocationException, ServerNotAvailableException;
    

    /**
     * Lists every member, with a null pattern and limit 0, meaning no limit.
     */
    public void getMembers(Map map)
        throws AllocationException, ServerNotAvailableException
    {
    	searchMembers(map, null, 0);
    }
    
    /**
     * Public search entry point. A limit of 0 means unlimited,
     * UserManager.USE_DOMAIN_USERS_SEARCH_LIMIT selects the domain's users search limit, and any
     * other value is used as given. The resulting value is passed both as the total limit and as
     * the starting remaining count, with fresh matching and visited maps. The call is timed by
     * INTERVAL_GROUP_ALL_MEMBERS when that instrument is enabled.
     */
    public int searchMembers(Map map, String pattern, int searchLimit)
        throws AllocationException, ServerNotAvailableException, SearchLimitException
    {
        TimeTracker timeTracker = null;
        InstrumentCollection instrumentCollection = mCorpRepo.getDomain().getInstrumentCollection();
        if (instrumentCollection.isInstrumentEnabled("INTERVAL_GROUP_ALL_MEMBERS"))
        {
            timeTracker = instrumentCollection.getTimeInstrument("INTERVAL_GROUP_ALL_MEMBERS").start(getID());
        }
        try
        {
        	//Compute the limit to pass on to the searchMembers() call
        	int searchLimitForPlugin = 0;
        	if (searchLimit != 0)
        	{
	            AuthDomain domain = AuthorizationDomain.instance();
	            if (searchLimit == UserManager.USE_DOMAIN_USERS_SEARCH_LIMIT)
	            {
	            	searchLimitForPlugin = domain.getDomainUsersSearchLimit();
	            }
	            else
	            {
	            	searchLimitForPlugin = searchLimit;
	            }
        	}
            return searchMembers(map, pattern, searchLimitForPlugin, searchLimitForPlugin, new HashMap(), new HashMap());
        }
        finally
        {
            if (timeTracker != null)
            {
            	timeTracker.stop();
            }
        }
    }
    
    /**
     * Adds to map the matching members of this group, and of its children when inheritance is on,
     * and returns how many names were new to map. searchLimitRemaining drops by one for each new
     * name, and going below zero throws SearchLimitException. matchingGroups collects groups
     * reached a second time in this walk, which decides at the end whether this group's listing
     * counts as complete.
     */
    protected int searchMembers(Map map, String pattern, int searchLimit, int searchLimitRemaining, Map matchingGroups, Map visitedGroups)
        throws AllocationException, ServerNotAvailableException, SearchLimitException
    {
        if (visitedGroups == null)
        {
            visitedGroups = new HashMap();
        }
        
        // A revisited group adds nothing, since its members were gathered where it was first
        // visited. It is recorded in matchingGroups so its ancestors know their own listing
        // skipped it.
        if (visitedGroups.containsKey(this))
        {
        	matchingGroups.put(this, null);
            return 0;
        }
        visitedGroups.put(this, null);

        // count tracks only names that were new to map.
        int count = 0;
        
        // Set once the remaining limit reaches zero; after that, children are only probed to see
        // whether they would add anything new.
        boolean limitExceededParentSide = false;
        AuthDomain domain = AuthorizationDomain.instance();
        // This call runs only when member caching is on.
        if (mMembersCache != null)
        {
            mMembersCache.getCacheKeys();
        }
        // When membership is fully loaded, the answer comes from the positive cache alone: each
        // cached name that matches and is not yet in map is added, using up one unit of the limit.
        // For example, with a limit of 2 and two new names already added, a third new name takes
        // the remaining count to -1 and throws.
        if (mGroupMembershipLoaded)
        {
            synchronized(this) 
            {
            	if (mMembersCache != null)
                {
                    Iterator memberNames = mMembersCache.getCacheKeys();
                    // getMembers passes a null pattern here.
                    PatternMatcher matcher = new PatternMatcher(pattern);
                    while (memberNames.hasNext()) 
                    {
                        String memberName = (String) memberNames.next();
                        if (matcher.matches(memberName)) 
                        {
                            if (!map.containsKey(memberName))
                            {
                            	if (searchLimit != 0)
                            	{
	                    			searchLimitRemaining--;
	                    			if (searchLimitRemaining < 0)
	                    			{
	                    	            throw new SearchLimitException(domain.getDefaultAuthenticationContext().getLocale(),
                                            "POF-12100", searchLimit, null);
	                    			}
                            	}
                                map.put(memberName, null);
                                count++;
                            }
                        }
                    }
                }
            }
            return count;
        }
        
        // groupMembers gathers this group's own members and then each child's results, so the
        // whole set can be cached together at the end.
        Map groupMembers = new HashMap();
        int foundCount = 0;
    	try
    	{
            // When any limit applies, the subclass receives the repository's corporate users
            // search limit rather than the caller's remaining count; 0 means unlimited.
            foundCount += findMembers(groupMembers, pattern, (searchLimit == 0 ? 0 : mCorpRepo.getCorpUsersSearchLimit()));
            
            
            // Only names not already in map use up the limit and increase count.
            Iterator memberNames = groupMembers.keySet().iterator();
            while (memberNames.hasNext())
            {
                String memberName = (String) memberNames.next();
                if (!map.containsKey(memberName))
                {
                	if (searchLimit != 0)
                	{
	        			searchLimitRemaining--;
	        			if (searchLimitRemaining < 0)
	        			{
	        	            throw new SearchLimitException(domain.getDefaultAuthenticationContext().getLocale(),
                                "POF-12100", searchLimit, null);
	        			}
                	}
                    map.put(memberName, null);
                    count++;
                }            
            }
    	}
    	catch (SearchLimitException e)
    	{
    		// On overflow, the names gathered so far are still cached and copied into map before
    		// the exception propagates, so map holds the partial result.
    		addMembersToCache(groupMembers);
    		map.putAll(groupMembers);
            throw e;
    	}

        // Reaching exactly zero is not yet an error, since the remaining children may add no new
        // names.
        if (searchLimit != 0 && searchLimitRemaining <= 0)
        {
            limitExceededParentSide = true;
        }

        if (getInheritMembersFromChildren())
        {
            Iterator staticChildren = getAllChildren().iterator();
            Object firstChild = null;
            Map matchVisitedGroups = new HashMap();
            while (staticChildren.hasNext())
            {
                Group childGroup = (Group) staticChildren.next();
                Map childGroupMatches = new HashMap();
                // With the limit used up, each child is searched into a scratch map with a fresh
                // limit. Any name not already in map proves the limit would be exceeded and throws
                // SearchLimitException; if every name is already present, the search ends
                // successfully at exactly the limit.
                if (limitExceededParentSide)
                {
                	//Need to do further search in order to determine if the search limit is exceeded in the case where limitExceededParentSide is true
                	Map childMembers = new HashMap();
	                ((AbstractGroup)childGroup).searchMembers(childMembers, pattern, searchLimit, searchLimit, childGroupMatches, visitedGroups);
	                Iterator memberNames = childMembers.keySet().iterator();
		            while (memberNames.hasNext())
		            {
		                if (!map.containsKey(memberNames.next()))
	                    {
	                        throw new SearchLimitException(domain.getDefaultAuthenticationContext().getLocale(),
                                    "POF-12100", searchLimit, null);
	                    }
		            }
                }
                else
                {
                	try
                	{
	            		// The child adds into groupMembers rather than map, using the current
	            		// remaining count. groupMembers is then rescanned in full, so names from
	            		// this group and earlier children that are already in map are skipped.
	            		foundCount += ((AbstractGroup)childGroup).searchMembers(groupMembers, pattern, searchLimit, searchLimitRemaining, childGroupMatches, visitedGroups);
	                    
	                    Iterator memberNames = groupMembers.keySet().iterator();
	                    while (memberNames.hasNext())
	                    {
	                        String memberName = (String) memberNames.next();
	                        if (!map.containsKey(memberName))
	                        {
	                        	if (searchLimit != 0)
	                        	{
		                            searchLimitRemaining--;
		                            if (searchLimitRemaining < 0)
		                            {
		                	            throw new SearchLimitException(domain.getDefaultAuthenticationContext().getLocale(),
                                            "POF-12100", searchLimit, null);
		                            }
	                        	}
	                            map.put(memberName, null);
	                            count++;
	                        }            
	                    }
                	}
                	catch (SearchLimitException e)
                	{
                		addMembersToCache(groupMembers);
                		map.putAll(groupMembers);
                        throw e;
                	}
                }
                // Groups the child's walk met twice are passed up, so the completeness check below
                // sees them.
                matchingGroups.putAll(childGroupMatches);
                if (searchLimit != 0 && searchLimitRemaining <= 0)
                {
                	limitExceededParentSide = true;
                }
            }
        }
        
        // Gathered names are cached even for a patterned search, but the group is marked loaded
        // only for a universal pattern. The subtree must also have met no revisited group, or only
        // this group itself, which means the cycle closed here. Clearing matchingGroups keeps this
        // subtree's entries out of the caller's map, so they do not stop a parent from being
        // marked loaded.
        synchronized(this) 
        {
        	addMembersToCache(groupMembers);
	        if ((matchingGroups.size() == 0 || matchingGroups.containsKey(this))
	                && PatternMatcher.isUniversalPattern(pattern))
	        {
	        	mGroupMembershipLoaded = true;
	        	matchingGroups.clear();
	        }
        }
        
        return count;
    }


	/**
	 * Does nothing when caching is off. Otherwise it sets the cache's next expiry from the
	 * repository once, then puts each name with a null value, keeping names as given rather than
	 * lower-casing them as isMember does.
	 */
	protected synchronized void addMembersToCache(Map groupMembers)
	{
		if (mMembersCache != null)
		{
			mMembersCache.setNextExpireTime(mCorpRepo.getNextGroupMembersExpiryTime());
		    Iterator members = groupMembers.keySet().iterator();
		    while (members.hasNext())
		    {
		        try
		        {
		        	mMembersCache.put(members.next(), null);
		        }
	    		catch (IOException e)
	    		{
	    			//do nothing
	    		}
		    }
		}
	}

    protected String getMembersCacheName()
    {
        // For example, ID 12 and name Sales give CacheGroupMembersPositive:12:Sales.
        return CACHE_GROUP_MEMBERS_POSITIVE + ":" + getID() + ":" + getName();
    }

    protected String getMembersNegativeCacheName()
    {
        return CACHE_GROUP_MEMBERS_NEGATIVE + ":" + getID() + ":" + getName();
    }

    public Cache getMembersCache()
    {
        return  mMembersCache;
    }
    
    public Cache getMembersNegativeCache()
    {
    	return mMembersNegativeCache;
    }

    /**
     * Indicate whether or not the group is at the root of the static hierarchy.
     */
    public boolean isRoot() throws ServerNotAvailableException
    {
        boolean root = false;
        // List.contains uses equals, which compares IDs, so any Group object with this ID counts.
        if (mCorpRepo.getRootGroups().contains(this))
        {
            root = true;
        }
        return root;
    }

    /**
     * Get the static parent groups.
     * @throws ServerNotAvailableException 
     */
    public List getStaticParents() throws ServerNotAvailableException
    {
        // Scans every group in the repository and collects each one whose static children include
        // this group by ID. A root group returns an empty list without scanning.
        List parents = new ArrayList();
        if (isRoot())
        {
            return parents;
        }
        Iterator allGroups = mCorpRepo.getGroups().iterator();
        while (allGroups.hasNext())
        {
            Group group = (Group) allGroups.next();
            List children = group.getStaticChildren();
            Iterator childrenIt = children.iterator();
            while (childrenIt.hasNext())
            {
                Group child = (Group) childrenIt.next();
                if (this.equals(child))
                {
                   parents.add(group);
                   break;
                }
            }
        }
        return parents;
    }

    public boolean isStaticParent(Group group) throws ServerNotAvailableException    
    {
        boolean parent = false;
        if (isRoot())
        {
        	// A root group has no static parents
            return parent;
        }
        // True when the given group lists this group among its static children, that is, when it
        // is a direct parent.
        List children = group.getStaticChildren();
        Iterator childrenIt = children.iterator();
        while (childrenIt.hasNext())
        {
            Group child = (Group) childrenIt.next();
            if (this.equals(child))
            {
               parent = true;
               break;
            }
        }
        return parent;
    }
    
    /**
     * Indicate whether or not there is a static loop which terminates in this group.
     * @throws ServerNotAvailableException 
     */
    public boolean isInStaticLoop() throws ServerNotAvailableException
    {
        if (isRoot())
        {
        	// A root group is not treated as part of a loop
            return false;
        }
        // A non-root group is in a loop when the descent from one of its static children reaches
        // this group again. One visited map is shared across all children, so a subtree reachable
        // from two children is walked only once.
        boolean inLoop = false;
        Iterator childrenIt = getStaticChildren().iterator();
        Map visitedGroups = new HashMap();
    	while (childrenIt.hasNext())
    	{
    	   Group child = (Group) childrenIt.next();
    	   inLoop = this.isStaticAncestor(child, visitedGroups);
    	   if (inLoop)
    	   {
    		   break;
    	   }
    	}
    	return inLoop;    
    }
    
    public boolean isStaticAncestor(Group group) throws ServerNotAvailableException
    {
        // Starts the ancestor search with a fresh visited map.
        return isStaticAncestor(group, new HashMap());
    }

    protected boolean isStaticAncestor(Group group, Map visitedGroups) throws ServerNotAvailableException
    {
    	if (group == this)
    	{
    		//The group is its own ancestor (indirectly static parent).   
    		//This is just a loop, but the problem will not be caught by looking at the direct children's loops
    		return true;
    	}
        if (isRoot())
        {
        	// A root group is not treated as an ancestor of another group
            return false;
        }
        if (visitedGroups == null)
        {
            visitedGroups = new HashMap();
        }
        if (visitedGroups.containsKey(group))
        {
        	//Loop found but not involving 'this' group. This will be caught by this group's direct child's search for ancestor
            return false;
        }
        // The group is marked before its children are walked, so a cycle below it ends at the
        // check above.
        visitedGroups.put(group, null);
        boolean isAncestor = false;
        // Depth-first: the first child path that reaches this group ends the walk with true.
        Iterator childrenIt = group.getStaticChildren().iterator();
    	while (childrenIt.hasNext())
    	{
    	    isAncestor = isStaticAncestor((Group)childrenIt.next(), visitedGroups);
    	    if (isAncestor)
    	    {
    		    break;
    	    }
    	}
    	return isAncestor;
    }
    
	/**
	 * Adds all the members of the current group matching the pattern to the map argument.
	 */
	public abstract int findMembers(Map members, String pattern, int searchLimitForPlugin)
		throws AllocationException, ServerNotAvailableException, SearchLimitException;

    /**
     * If this method returns false then only the direct members are returned otherwise
     * member from child groups are also returned.
     *@return true if members from children should also be returned otherwise false.
     */
    public abstract boolean getInheritMembersFromChildren();

    public boolean equals(Object object)
    {
        // Equality is by ID alone and holds against any Group implementation, while compareTo and
        // toString use the name.
        if (object != null && object instanceof Group)
        {
            if (getID().equals(((Group) object).getID()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the string forms
     */
    public int compareTo(Object object)
    {
        // Ordering follows the group names from toString, whereas equals compares IDs.
        return toString().compareTo(object.toString());
    }

    /**
     * Display the name
     */
    public String toString()
    {
        return getName();
    }

}
