package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.SuperRole;
import com.tibco.pof.authorization.User;
import com.tibco.pof.entity.AbstractLogicalEntity;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityImporter;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.ReflectionSerializable;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.entity.build.MutableChildFactory;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityOutputStream;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.instrument.InstrumentContextFactory;
import com.tibco.pof.instrument.TimeTracker;
import com.tibco.pof.util.HashList;
import com.tibco.pof.util.PatternMatcher;
import com.tibco.pof.util.ReaderWriterMonitor;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An access control list for one operation, named "<something>|<operation>". User names are kept
 * lower-cased in mUserNames, with mUserNamesHashList as a lookup view over that same list, so
 * membership checks must lower-case their input.
 */
public class AccessControlListImpl extends AbstractLogicalEntity implements AccessControlList, ReflectionSerializable
{	
	
	// Implementation of AccessControlList interface
	public AccessControlListImpl()
	{
	}
	
	final public Class getEntityType()
	{
		return AccessControlList.class;
	}
	
	public ReaderWriterMonitor getMonitor()
	{
		return AuthorizationDomain.instance().getMonitor();
	}
	
	public void setName( String name )
	{
		super.setName(name);
	}
	
	@Override
	public void onStore(Entity currEntity) throws EntityInvalidSyntaxException, EntityLockedException 
	{
		// A name without '|' has no operation part, so getOperation could not derive one; storing
		// such an entity is refused.
		if (this.getName().indexOf("|") == -1)
		{
		    throw new EntityInvalidSyntaxException(this.getDomain().getDefaultAuthenticationContext().getLocale(), "POF-12025", new Object[] {this.getName()});
		}
		
		super.onStore(currEntity);
	}
	
	/**
	 * 
	 * @see com.tibco.pof.authorization.AccessControlList#getOperation()
	 */
	public String getOperation() 
	{
		if (operation == null) 
		{
			// Takes everything after the first '|', e.g. "orders|read" gives "read". Once set, the
			// value is cached and does not follow later renames.
			operation = this.getName().substring(this.getName().indexOf("|") + 1);
		}
		return operation;
	}

	public void setOperation(String op) 
	{
		operation = op;
	}
	
	/**
	 * 
	 * @see com.tibco.pof.authorization.AccessControlList#getRoles()
	 */
	public List getRoles()
	{
		return getReferences(Role.class);
	}

	
	/**
	 * Returns a view of the user ids in this access control list.
	 */
	public Collection getUserIDs()
	{
		return new UserIDCollection(mUserNamesHashList, getLogger());
	}

	//	 Property change oriented methods
	
	/**
	 * 
	 * @see com.tibco.pof.authorization.AccessControlList#addUser(com.tibco.pof.authorization.User)
	 */
	public boolean addUser(User user)
	{
		return addUser(user.getName());
	}
	
	public boolean removeUser(User user)
	{
		return removeUser(user.getName());
	}

	/**
	 * 
	 * @see com.tibco.pof.authorization.AccessControlList#addUser(java.lang.String)
	 */
	public boolean addUser(String name)
	{
		if (name == null)
			throw new IllegalArgumentException("Username must be specified.");
		// Names are stored lower-cased so that "Bob" and "bob" count as one user.
		name = name.toLowerCase();
		if (!isMutable())
		{
			throw new IllegalArgumentException("Cannot update cached entity " +
					toStringInstance() + ". Please call getMutableClone before updating an entity.");
		}
		boolean sucess=false;
		// Adding a name that is already present is a no-op and does not mark the entity for
		// storage.
		if (mUserNamesHashList.contains(name)) {
			return sucess;
		}
		markForStorage();
		// Until getValidUserNames has built the collection view, new names are also recorded in
		// mNewUserNamesHashList so the view can pick them up when it is built. Afterwards all
		// additions go through that view.
		if(userNameCollection==null){
			mNewUserNamesHashList.add(name);
			sucess=mUserNamesHashList.add(name);
		}
		else{
			sucess= userNameCollection.add(name);
		}
		return sucess;
	}
	
	/**
	 * @throws IllegalArgumentException if the user name is null or this ACL is not mutable
	 * 
	 * @see com.tibco.pof.authorization.AccessControlList#removeUser(java.lang.String)
	 */
	public boolean removeUser(String userName)
	{
		if (userName == null)
			throw new IllegalArgumentException("Username must be specified.");
		userName = userName.toLowerCase();
		if (!isMutable())
		{
			throw new IllegalArgumentException("Cannot update cached entity " +
					toStringInstance() + ". Please call getMutableClone before updating an entity.");
		}
		// check if the embedded list contains userName
		if (!mUserNamesHashList.contains(userName))
		{
			return false;
		}
		boolean sucess=false;
		markForStorage();
		if (userNameCollection==null){
			sucess= mUserNamesHashList.remove(userName);
		}
		else{
			sucess= userNameCollection.remove(userName);
		}
		return sucess;
	}

	public boolean containsUser(String userName) 
	{
		if (userName == null)
			throw new IllegalArgumentException("Username must be specified.");
		userName = userName.toLowerCase();
		return mUserNamesHashList.contains(userName);
	}
	
	
	/**
	 * 
	 * @see com.tibco.pof.authorization.AccessControlList#addRole(com.tibco.pof.authorization.Role)
	 */
	public boolean addRole(Role role) 
	{
		// Duplicate roles are not added; removeRole always reports true whether or not the role
		// was present.
		if (getReferences(Role.class).contains(role))
			return false;
		else
			addReference(role);
		return true;
	}

	public boolean removeRole(Role role) 
	{
		removeReference(role);
		return true;
	}

	public boolean getInherit()
	{
		return mInherit;
	}
	
	/**
	 * 
	 * @see com.tibco.pof.authorization.AccessControlList#setInherit(boolean)
	 */
	public void setInherit( boolean inherit )
	{
		// if value not changing then do nothing
		if (inherit != mInherit)
		{	
			markForStorage();
			mInherit = inherit;
		}
	}
	
	/**
	 * 
	 * @see com.tibco.pof.authorization.AccessControlList#getValidUserNames()
	 */
	public List getValidUserNames()
	{
		if (userNameCollection==null){
			userNameCollection=new UserNameCollection(this, mUserNamesHashList,mNewUserNamesHashList, getLogger());
			// The pending new names are handed to the collection when it is created, then cleared
			// so they are not passed on twice.
			mNewUserNamesHashList.clear();
		}
		return userNameCollection;
	}
	
	/**
	 * Replaces an old user name in this ACL's collection of user names with a
	 * new user name. The old user name must exist in the collection of
	 * user names.
	 * 
	 * @param oldUserName the old user name
	 * 
	 * @param newUserName the new user name
	 * 
	 * @return {@code true} if the user name was replaced, {@code false}
	 * if the old user name did not exist.
	 */
	public boolean replaceUserName(String oldUserName, String newUserName)
	{
		// Both names are lower-cased, like other names.
		int oldIndex = mUserNamesHashList.indexOf(oldUserName.toLowerCase());
		if (oldIndex == -1)
		{
			return false;
		}
		mUserNamesHashList.set(oldIndex, newUserName.toLowerCase());
		markForStorage();
		// Drops the cached view so that the next getValidUserNames builds it again from the
		// changed list.
		userNameCollection = null;
		return true;
	}
	
	
	/**
	 * 
	 * @see com.tibco.pof.authorization.AccessControlList#getUserNames()
	 */
	public List getUserNames()
	{
		 return Collections.unmodifiableList(mUserNamesHashList.getEmbeddedList());
	}
	
	public boolean isAuthorized(AuthenticationContext context)
	throws ServerNotAvailableException 
	{
		return isAuthorized(context, null /*no authorizable*/);
	}

	/**
	 * 
	 * @see com.tibco.pof.authorization.AccessControlList#isAuthorized(com.tibco.pof.authorization.AuthenticationContext, com.tibco.pof.authorization.Authorizable)
	 */
	public boolean isAuthorized(AuthenticationContext context, Authorizable authorizable)
	throws ServerNotAvailableException 
	{
		boolean lock = false;
		
		InstrumentCollection ic = null;
		TimeTracker tt = null;
		
	    try 
	    {
	    	final String userName = context.getUserName();
	    	
	    	ic = getDomain().getInstrumentCollection();
	        boolean AclInstrument = ic.isInstrumentEnabled("INTERVAL_ACL_MEMBER");
	        
	        if(AclInstrument)
	        {
	    		InstrumentContextFactory.set(userName);
	            tt = ic.getTimeInstrument("INTERVAL_ACL_MEMBER").start(getName());
	        }
			// The super role grants access before any of this ACL's own entries are checked.
			if (AuthorizationDomain.instance().getSuperRole().isAuthorized(context, authorizable))
			{
				return true;
			}
			
			
			if (getDomain() == null)
				return false;
		
			// Check explicit user names specified in the list of user names.
			if ((userName != null) && mUserNamesHashList.contains(userName.toLowerCase())) 
				{
				return true;
				}
	    	
			// Check the explicit roles specified in the ACL
			List<Role> roles = getRoles();
	    	for (int i = 0, size = roles.size(); i < size; i++) 
			{
	    		// Roles are checked with the context only, not with the authorizable.
	    		if (roles.get(i).isAuthorized(context))
	    		{
	    			return true;
	    		}
			}
			return false;
		}
		finally
	    {
			if(tt != null){
				tt.stop();
            }
			if (lock)
				getMonitor().stopReading();
		}
	}
	
	
	/**
	 * 
	 * @see com.tibco.pof.authorization.AccessControlList#getAuthorizedUsers(java.util.Map)
	 */
    public void getAuthorizedUsers(Map aResultMap)
	throws ServerNotAvailableException
	{
    	searchAuthorizedUsers(aResultMap, null, 0);
	}
	
    /**
     * 
     * @see com.tibco.pof.authorization.AccessControlList#searchAuthorizedUsers(java.util.Map, java.lang.String, int)
     */
	public int searchAuthorizedUsers(Map aResultMap, String pattern, int limit)
	throws ServerNotAvailableException, SearchLimitException 
	{
		int countUsers = 0;
		
        TimeTracker tt = null;
        try {
    		InstrumentCollection ic = getDomain().getInstrumentCollection();
            boolean membersAclInstrument = ic.isInstrumentEnabled("INTERVAL_ACL_ALL_MEMBERS");
            
            if(membersAclInstrument)
            {
                tt = ic.getTimeInstrument("INTERVAL_ACL_ALL_MEMBERS").start(getName());
            }
			
			AuthDomain domain = AuthorizationDomain.instance();
			
			// A limit of 0 means no limit, and a negative limit means the domain's default search
			// limit. For example, with limit 10 and 4 users found through the super role, 6 slots
			// remain.
			if (limit != 0)
			{
				if (limit < 0)
				{
					limit = domain.getDomainUsersSearchLimit();
				}
			}
			else
			{
				limit = 0;
			}
	    	int remainingLimit = limit;
			boolean searchLimitReached = false;
			
	        // First do the superrole
			if (getDomain() != null)
			{
		        SuperRole superRole = AuthorizationDomain.instance().getSuperRole();
		
		        // The super role's users are added first, so later duplicates already in the map
		        // are skipped.
		        countUsers += superRole.searchAuthorizedUsers(aResultMap, pattern, remainingLimit);
	    		if (limit != 0)
	    		{
	    			remainingLimit = limit - countUsers;
	    			if (remainingLimit <= 0)
	    			{
	    				searchLimitReached = true;
	    			}
	    		}
			}

	    	// Stored user names
			Iterator iter = getValidUserNames().iterator();
			
			domain.isUsingCorporateRepositories();
			
			// build the regex pattern matcher
			PatternMatcher matcher =  new PatternMatcher(pattern);
			
			while(iter.hasNext()) {
				String name = (String)iter.next();
				if (!matcher.matches(name))
				{
					// Name does not match the search pattern, so we are done processing it
	                continue;
				}
				// A name already in the result map is not counted again.
				if (aResultMap.containsKey(name)) 
				{
					continue;
				}
				
				if (limit != 0)
				{
					remainingLimit -= 1;
					// The exception is thrown only when a new name would go over the limit.
					// Reaching the limit exactly is allowed.
					if (searchLimitReached || remainingLimit < 0)
					{
						throw new SearchLimitException(getDomain().getDefaultAuthenticationContext().getLocale(),  "POF-12100", limit, null);
					}
				}
				aResultMap.put(name, null);
				countUsers += 1;
			}

			if (limit != 0)
			{
				if (remainingLimit <= 0)
				{
					searchLimitReached = true;
				}
			}
			
			Role role = null;
	    	for (Iterator<Role> i = getRoles().iterator(); i.hasNext();) 
	    	{
	    		role = i.next();
				if (searchLimitReached)
				{
					// Once the limit is reached, each role is searched into a scratch map. Only a
					// user that is not already in the results triggers the limit exception, so
					// roles that add nothing new are tolerated.
					Map aTempResultMap = new HashMap();
					role.searchAuthorizedUsers(aTempResultMap, pattern, limit);
		        	Iterator iterator = aTempResultMap.keySet().iterator();
		        	while (iterator.hasNext())
		        	{
		        		if (!aResultMap.containsKey(iterator.next()))
		        		{
							throw new SearchLimitException(getDomain().getDefaultAuthenticationContext().getLocale(),  "POF-12100", limit, null);
		        		}
		        	}
					aTempResultMap = null;
				}
				else
				{
					countUsers += role.searchAuthorizedUsers(aResultMap, pattern, remainingLimit);				
				}
	    		if (limit != 0)
	    		{
	    			remainingLimit = limit - countUsers;
	    			if (remainingLimit <= 0)
	    			{
	    				searchLimitReached = true;
	    			}
	    		}
			}
        } finally {
        	if( tt != null){ tt.stop(); }
        }
		return countUsers;
	}
	
	public void readEntity(EntityInputStream in) throws IOException
	{
		super.readEntity(in);
		mInherit = in.readBoolean("mInherit");
		// An absent list is read as null and replaced with an empty list, so later code never sees
		// null.
		mUserNames = (ArrayList)in.readList("mUserNames", mUserNames, ArrayList.class);
		if(mUserNames == null)
			mUserNames = new ArrayList();
		
		// post process
		mUserNamesHashList = new HashList(mUserNames);
	}

	public void writeEntity(EntityOutputStream out) throws IOException
	{ 
		super.writeEntity(out);
		out.writeBoolean("mInherit", mInherit);
		out.writeList("mUserNames", mUserNames);
	}
	
	public void markForStorage()
	{
		super.markForStorage();
	}
	
	/**
	 * After import, an ACL whose name still contains '|' is renamed to the
	 * URI built from its parent authorizable and its operation, if URI
	 * migration is requested.
	 */
	public void onImport(EntityImporter importer) throws ClassNotFoundException
	{
		super.onImport(importer);
        // A name that still holds '|' is in the old format. With migration on, the entity is
        // removed from its parent and added back under the new name, so the parent is keyed by the
        // name that was changed.
        if (this.getName().lastIndexOf('|') != -1)
        {//entity is in the old format
            if(importer.getMigrateURIs()){
                Entity parent = this.getEntityStoreParent();

    			//entity may be orphaned in which case there is nothing that we can do about it.
                if ( parent != null && ( parent instanceof Authorizable) && (parent instanceof MutableChildFactory) ) 
                {
                    ((MutableChildFactory)parent).removeChild(this);
                    String newName = AuthorizationDomain.getURI( ((Authorizable) parent).getAuthorizableURI(), this.getOperation());
                    this.setName(newName);
                    ((MutableChildFactory)parent).addChild(this);
                }
            }
        }
    }
	
	// for persistence
	protected boolean mInherit = true;
	protected ArrayList mUserNames = new ArrayList();
	
	// for non persistence
	protected transient HashList mUserNamesHashList = new HashList(mUserNames);
	// use a new list to keep track of new entries coming in
	protected transient HashList mNewUserNamesHashList = new HashList();
	
   /**
     * list view of the user names,
     * initialized when the method {@link AccessControlListImpl#getValidUserNames()} is first called.
     */
    private transient UserNameCollection userNameCollection=null;
    // method name or operation
    private transient String operation=null;
   
}// AccessControlListImpl
