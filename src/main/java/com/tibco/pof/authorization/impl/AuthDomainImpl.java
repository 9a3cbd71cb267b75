package com.tibco.pof.authorization.impl;

import com.tibco.external.usermgmt.UserManager;
import com.tibco.pof.admindomain.AdminDomain;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.administrator.model.authorization.AuthorizableRoot;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.authorization.ACL;
import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.AuthenticationHandler;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CorpAuthenticator;
import com.tibco.pof.authorization.CorpGroupCollection;
import com.tibco.pof.authorization.CorpRoleSynchronizer;
import com.tibco.pof.authorization.CorpUser;
import com.tibco.pof.authorization.CorpUserCollection;
import com.tibco.pof.authorization.CorpUserSynchronizer;
import com.tibco.pof.authorization.CorporateRepositoryList;
import com.tibco.pof.authorization.PasswordPolicyEntity;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.RoleMembershipDescriptor;
import com.tibco.pof.authorization.SuperRole;
import com.tibco.pof.authorization.User;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.http.HttpRequestContext;
import com.tibco.pof.authorization.ldap.LdapGroup;
import com.tibco.pof.authorization.plugin.StandardRoleMembershipConfig;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityIterator;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.impl.AbstractEntityDomain;
import com.tibco.pof.entity.impl.AbstractEntityIterator;
import com.tibco.pof.entity.impl.DomainChildFactory;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.entitystore.tibrepo.TibRepoEntityStore;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.HashList;
import com.tibco.pof.util.ReaderWriterMonitor;
import com.tibco.pof.util.RoleComparator;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.runtime.schedule.Scheduler;
import com.tibco.runtime.schedule.helpers.SchedulerImpl;
import com.tibco.security.swi.tibcryptx.excp.password.InvalidPasswordPolicyException;
import com.tibco.security.swi.tibcryptx.pswd.PasswordPolicy;
import com.tibco.security.tibcryptx.password.PasswordEnforcementMgr;
import com.tibco.security.tibcryptx.password.impl.PasswordPolicyEnforcementImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Implementation class for an authorization domain.
 *
 */
public class AuthDomainImpl extends AbstractEntityDomain implements AuthDomain {

	static final transient boolean DEBUG = false;

	private static PasswordEnforcementMgr passwordEnforcementMgr = new PasswordPolicyEnforcementImpl();

	protected transient Scheduler mCommonScheduler = null;
	protected transient boolean mIsMutableDomain = false;

	private transient String guestRoleURI = null;
	private transient String rootRoleURI = null;

	protected MutableDomain getMutableDomainInstance(EntityStore entityStore, AuthenticationContext ac) {
		return new MutableAuthDomainImpl(entityStore, ac);
	}

	protected transient Boolean mIsUsingCorporateRepository = null;
	protected transient String mSuperRoleURI;

	/**
	 * Constructor
	 *
	 * @param es the entity store where this authorization domain persists
	 * @param ac the current authentication context
	 */
	public AuthDomainImpl(EntityStore es, AuthenticationContext ac) {

		super(es, ac);

   		//	Created the entity factory used to create children entities.
   		mCF = new DomainChildFactory(this, es);


   		// The schema version check runs only for the read-only domain; a mutable domain shares the
   		// same store and skips it so it does not stamp or reject the store a second time.
   		if(!(this instanceof MutableDomain)) {

            int currentSchemaVersionNumber = es.getCurrentSchemaVersionNumber();
            // A stored version of 0 means the store has never been stamped, so it is stamped with
            // this code's version and the checks below then pass.
            if(currentSchemaVersionNumber == 0) {
              currentSchemaVersionNumber = getSchemaVersionNumberInternal();
              es.setCurrentSchemaVersionNumber(currentSchemaVersionNumber);
            }

            // A store older than this code is rejected with POF-12087; the arguments are the new
            // and old TRA versions in that order.
            if(getSchemaVersionNumberInternal() > currentSchemaVersionNumber) {

              String oldTRAVersion = getTRAVersion(currentSchemaVersionNumber);
              String newTRAVersion = getTRAVersion(getSchemaVersionNumberInternal());

              throw new EntityStoreException("POF-12087",new Object[] {newTRAVersion,oldTRAVersion});
            }
            else
            if(getSchemaVersionNumberInternal() != currentSchemaVersionNumber) {

              String oldTRAVersion = getTRAVersion(currentSchemaVersionNumber);
              String newTRAVersion = getTRAVersion(getSchemaVersionNumberInternal());

              throw new EntityStoreException("POF-12088",new Object[] {newTRAVersion,oldTRAVersion});
            }

            // If using Tibrepo, then force all the entities in the authz domain to be loaded.
            if (! (this instanceof MutableDomain) && (es instanceof TibRepoEntityStore)) {
               loadAuthorizationEntities();
            }
         }

         // The super role URI is cached in relative form so getSuperRole can resolve it with
         // getChildByURI; a fully qualified URI is converted before it is stored.
         // A mutable domain gets its own child factory after this constructor; looking the role up
         // here would leave a cache of the mutable domain's entities on the shared store.
         SuperRole sr = (this instanceof MutableDomain) ? null : (SuperRole)getChild(SuperRole.class);
         if( null != sr ) {

                 mSuperRoleURI = sr.getURI();

                 if( null != mSuperRoleURI && UriFactory.isFullyQualifiedURI(mSuperRoleURI)) {

                      mSuperRoleURI = UriFactory.getRelativeURI(mSuperRoleURI);
                 }
         }
	}

	/**
	 * Each call below exists only for its side effect of pulling entities into memory; the
	 * returned values are discarded on purpose.
	 */
	private void loadAuthorizationEntities() {

	   Collection c = getRoles();
	   Iterator it = c.iterator();
      Role currentRole;
      while (it.hasNext()) {
         currentRole = (Role) it.next();
         // Reading the membership config loads each role's membership entity along with the role.
         currentRole.getMembershipConfig();
      }

	   Iterator acls = getAccessControlLists().iterator();
      while (acls.hasNext()) {
         acls.next();
      }

      Iterator itEH = getEntityHomes().iterator();
      while (itEH.hasNext()) {
         itEH.next();
      }

	   getChild(SuperRole.class);

      // Passing false keeps this from fetching corporate users, so loading at construction never
      // contacts a corporate repository.
      Iterator users = searchExistingUsers(null, false);
      while (users.hasNext()) {
         users.next();
      }

      CorporateRepositoryList corpRepoList = getCorporateRepositoryList();
      if (corpRepoList != null) {
         corpRepoList.getCorporateRepositories();
      }

	}

    /**
     * This is the schema version this code writes and expects; raising it makes every store
     * stamped with an older value fail in the constructor.
     */
    private int getSchemaVersionNumberInternal() {
      return 2;
    }

    /**
     *  Obtain a reference to the monitor of this authorization domain.
     *  Applications need not have permission to call this method
     *  because they cannot access the monitor outside of normal
     *  synchronization through the use of Entity methods.
     *
     * @return the monitor associated with this authorization domain
     *
     */
  	public ReaderWriterMonitor getMonitor() {

  	 	 return getEntityStore().getMonitor(null);
  	}

   	public Collection getUsers() {

        return getUsers(true, true);
   	}

    protected Collection getUsers(boolean bLocalUsersOnly) {

        return getUsers(bLocalUsersOnly, false);
    }

    /**
     * The two flags choose the source: with corporate repositories and bLocalUsersOnly false,
     * existing users are filtered against corporate names; with bLocalUsersOnly true, searchUsers
     * returns all valid users; if both flags are false, or no corporate repository is used, all
     * stored user entities are returned.
     */
    protected Collection getUsers(boolean bLocalUsersOnly, boolean bAllowFetchCorpUsers) {

        // When neither flag is set the corporate repository is never consulted, even if one is
        // configured.
        if(isUsingCorporateRepositories() && (bLocalUsersOnly || bAllowFetchCorpUsers) ) {

            if(!bLocalUsersOnly) {

                try {

                    List lst = new ArrayList();

                    Iterator iter = searchExistingUsers(null,bAllowFetchCorpUsers);
                    User userObj = null;

                    while(iter.hasNext()) {

                        userObj = (User) iter.next();

                        lst.add(userObj);
                    }

                    return lst;
                }
                catch(ServerNotAvailableException ex) {

                    getLogger().debug("infoRole", getLogCategory(),
                            "Due to not being able to search user names from Corporate Repository(ies)," +
                                    " returning all local users, instead of only valid local users.",null);
                }

                // If the corporate search fails, every stored user entity is returned, including
                // corporate users who may no longer be valid.
                return getChildren(User.class);
            }
            else {

                try {

                    List lst = new ArrayList();
                    Iterator iter = searchUsers(null);
                    User userObj = null;

                    while(iter.hasNext()) {

                        // A SearchLimitException ends the listing quietly, so the result is
                        // truncated rather than failing.
                        try {  userObj = (User) iter.next(); } catch(SearchLimitException ex) { break; }

                        lst.add(userObj);
                    }

                    return lst;
                }
                catch(ServerNotAvailableException ex) {

                    getLogger().debug("infoRole", getLogCategory(),
                            "Due to not being able to search user names from Corporate Repository(ies)," +
                                    " returning only local users, instead of all valid users.",null);
                }
            }
        }

        // This is reached without corporate repositories, when both flags are false, or when the
        // corporate search in the local-only branch fails.
        return getChildren(User.class);
    }

    /**
     *  Get an iterator of all valid users.
     *
     * @param searchExpr the name based qualifier that will be used to
     *                   restrict the users returned.
     *
     * @return Iterator containing all User collection objects that match the search criteria
     *
     */
    public Iterator searchUsers(String searchExpr) throws ServerNotAvailableException {

        return searchUsers(searchExpr, 0);
    }

    /**
     *  This function is the same as
     *  searchUsers(String) with the addition of a limit parameter.
     *  This version of the function takes a parameter which places
     *  an upper limit on the number of collection objects to be returned.
     *
     * @param searchExpr the name based qualifier that will be used to
     *   restrict the users returned. A null or empty value means no restrictions
     * @param limit the upper limit on the number of collection objects to be used.
     *  Use the following parameter values to set different search limits :
     *  <ul>
     *  	<li>0 - no limit on search result set</li>
     *  	<li>a negative value - use limit set in Entity Store Configuration(DomainUsersSearchLimit)</li>
     *    <li>a specific limit based on user requirement</li>	
     *  </ul>
     *
     * @return Iterator containing all valid users that match the given search criteria
     *
     */
    public Iterator searchUsers(String searchExpr, int limit) throws ServerNotAvailableException {

        // With corporate repositories the raw limit goes to both searches and to the iterator; the
        // negative-means-configured rule below applies only to local searches.
        if(isUsingCorporateRepositories()) {

            try {

                Iterator corpUserNameIter = getCorpUserCollection().searchPofUserNames(searchExpr, limit);

                // The collected names feed ValidUserObjectsIterator, which removes each name as a
                // matching entity is found; names left over drive syncing.
                List corpUserNameLst = new HashList();
                String userName = null;

                // Only the first bad corporate name is logged; later failures are skipped silently
                // so a bad entry does not flood the log.
                boolean logExWarning = true;

                while(corpUserNameIter.hasNext()) {

                    try {

                        userName = (String) corpUserNameIter.next();

                        corpUserNameLst.add(userName);
                    }
                    catch(RuntimeException ex) {

                        if(logExWarning) {
                            logExWarning = false;
                            getLogger().debug("errorRole", getLogCategory(),Logger.getExceptionStackTrace(ex),null);
                        }
                    }
                }

                Iterator iter = super.searchEntities(User.class, searchExpr, limit);

                // syncUserProfiles is true, so valid corporate users without a user entity get one
                // created as the iterator reaches them.
                return new ValidUserObjectsIterator(iter, corpUserNameLst, limit, true, false);
            }
            catch(AllocationException ex) {

                getLogger().debug("errorRole",getLogCategory(),"Could not search user names from Corporate Repository(ies)",null);
                getLogger().debug("errorRole", getLogCategory(),Logger.getExceptionStackTrace(ex),null);

                throw ex;
            }
        }

        // A limit of 0 stays 0, meaning no limit; a negative limit uses the configured
        // DomainUsersSearchLimit, for example -1 becomes 10000 when the property is unset.
        int msi_limit = 0;

        if(limit != 0 ) {
            if(limit < 0) {
                msi_limit = getDomainUsersSearchLimit();
            }
            else {
                msi_limit = limit;
            }
        }
        return super.searchEntities(User.class, searchExpr, msi_limit);
    }

   	public Iterator searchExistingUsers(String searchExpr) {

        return searchExistingUsers(searchExpr, true);
   	}

    /**
     * Unlike searchUsers, corporate names here are converted with toPofUserName before matching,
     * and no missing entities are created.
     */
    public Iterator searchExistingUsers(String searchExpr, boolean bAllowFetchCorpUsers)
            throws ServerNotAvailableException {

        if(isUsingCorporateRepositories() && bAllowFetchCorpUsers) {

            try {

                Iterator corpUserNameIter = getCorpUserCollection().searchCorpUserNames(searchExpr, 0);

                List corpUserNameLst = new HashList();
                String userName = null;
                String pofUserName = null;

                boolean logExWarning = true;

                while(corpUserNameIter.hasNext()) {

                    try {

                        userName = (String) corpUserNameIter.next();

                        pofUserName = AbstractCorpUser.toPofUserName(userName); // need to convert to POF user name

                        corpUserNameLst.add(pofUserName);
                    }
                    catch(RuntimeException ex) {

                        if(logExWarning) {
                            logExWarning = false;
                            getLogger().debug("errorRole", getLogCategory(),Logger.getExceptionStackTrace(ex),null);
                        }
                    }
                }

                Iterator iter = super.searchEntities(User.class, searchExpr);

                // Limit 0 and syncUserProfiles false mean the iterator yields only existing
                // entities that are local or still valid corporate users.
                return new ValidUserObjectsIterator(iter, corpUserNameLst, 0, false, false);
            }
            catch(AllocationException ex) {

                getLogger().debug("errorRole", getLogCategory(),"Could not search for user names from Corporate Repository(ies)",null);
                getLogger().debug("errorRole", getLogCategory(),Logger.getExceptionStackTrace(ex),null);

                throw ex;
            }
        }

        // Without corporate lookup every stored user entity matching searchExpr is returned,
        // including corporate users no longer valid.
        return super.searchEntities(User.class, searchExpr);
   	}

    /**
     *  Get an iterator over user entities that have been
     *  synchronized with Corporate Users that have the given
     *  Corporate GUID.
     *
     * @param corpGUID the corporate globally unique identifier.  The user entity must
     * 					have the same GUID string in order to be included in this search
     *
     * @return iterator containing user entities with the same GUID or an empty iterator if no matches found
     */
    public Iterator searchExistingUsersByCorpObjectGuid(String corpGUID) {

        // A null GUID returns an empty iterator instead of matching users whose GUID is also null.
        if(corpGUID == null) return (new ArrayList()).iterator();

        // This is a full scan of all user entities, so its cost grows with the number of users.
        Iterator iter = super.searchEntities(User.class, null);

        List lst = new ArrayList();

        while(iter.hasNext()) {

            User user = (User) iter.next();

            String userGUID = user.getCorpObjectGuid();
            if(corpGUID.equals(userGUID)) lst.add(user);
        }

        return lst.iterator();
    }




    /**
     *  Get an iterator over user entities that have the given
     *  corporate object ID, or an empty iterator if the ID is null.
     */
    public Iterator searchExistingUsersByCorpObjectID(String corpObjectID) {

        // A null ID returns an empty iterator instead of matching users whose ID is also null.
        if(corpObjectID == null) return (new ArrayList()).iterator();

        Iterator iter = super.searchEntities(User.class, null);

        List lst = new ArrayList();

        while(iter.hasNext()) {

            User user = (User) iter.next();

            String userObjID = user.getCorpObjectID();
            if(corpObjectID.equals(userObjID)) lst.add(user);
        }

        return lst.iterator();
    }





  /**
   * Yields stored users that are local or whose name is in the valid corporate name list, then
   * optionally the corporate names that had no entity. The first element is fetched ahead in the
   * constructor so hasNext can answer without side effects.
   */
  class ValidUserObjectsIterator extends AbstractEntityIterator {

      /**
       * This list is consumed: matched names are removed, so it must be a fresh list owned by this
       * iterator.
       */
      protected List mValidCorpPofUserNames = null;
      /**
       * A limit of 0 or less means unlimited; a positive limit stops hasNext after that many next
       * calls.
       */
      protected int  mSearchLimit = 0;
      protected boolean mSyncUserProfiles = false;
      protected boolean mUserNamesOnly = false;
      protected UserObject mNextUserObject = null;
      protected Iterator mValidCorpPofUserNamesIter = null;
      protected int mUsersCounter = 0;


      public ValidUserObjectsIterator(Iterator iter, List corpPofUserNames, int searchLimit, boolean syncUserProfiles, boolean userNamesOnly) {

          super(iter);
          mValidCorpPofUserNames = corpPofUserNames;
          mSearchLimit = searchLimit;
          mSyncUserProfiles = syncUserProfiles;
          mUserNamesOnly = userNamesOnly;

          // The look-ahead must happen after the fields are set, since getNextUserObject reads
          // them.
          mNextUserObject = getNextUserObject();
      }

      public boolean hasNext() {

          if(mNextUserObject == null) return false;

          if(mSearchLimit > 0) {
              // The counter counts next calls, so the limit caps returned items, not scanned
              // entities.
              if(mUsersCounter == mSearchLimit) return false;
          }

          return true;
      }

      /**
       * Calling next after hasNext returned false throws a NullPointerException when no element is
       * buffered; callers must check hasNext first.
       */
      public Object next() {

          // set actual tracker variables for next call
          mUsersCounter++;

          // The following code block will update 'mNextUserObject' variable
          // for next call.
          UserObject retVal = mNextUserObject;
          mNextUserObject = getNextUserObject();
          return retVal.getUserObject();
      }

      protected UserObject getNextUserObject() {

          User pofUser = null;

          while(super.hasNext()) {

              pofUser = (User) super.next();

              int userSrc = pofUser.getUserSource();
              // A source of 0 marks an entity stored before the source field existed; it is
              // computed here, with 1 meaning local and 2 corporate.
              if(userSrc == User.USER_SOURCE_UNDEFINED) userSrc = UserImpl.computeUserSource(pofUser); // support backwards compatible

              if(userSrc == User.USER_SOURCE_LOCAL) {

                  // local user

                  mValidCorpPofUserNames.remove(pofUser.getName());
                  return createUserObject(pofUser);
              }
              else
              if(mValidCorpPofUserNames.contains(pofUser.getName())) {

                  // user is a valid & corporate user

                  mValidCorpPofUserNames.remove(pofUser.getName()); // remove user name from iterator bcoz it
                                                                    // is known to be associated a pofUser
                  return createUserObject(pofUser);
              }
          }

          // post process to determine if additional pofUsers need to be synced from the
          // valid corp users that do not have a relating pof user.

          if(!mUserNamesOnly) {  // then check if user profiles need to be synced.

              // When full user objects are wanted without syncing, leftover corporate names are
              // dropped and iteration ends.
              if(!mSyncUserProfiles) return null;
          }

          // if 1) user names only are requested; or
          //    2) user profiles are requested for sync from Corp to Pof

          if(mValidCorpPofUserNamesIter == null) mValidCorpPofUserNamesIter = mValidCorpPofUserNames.iterator();

          String pofUserName = null;
          pofUser = null;

          while(mValidCorpPofUserNamesIter.hasNext()) {

              pofUserName = (String) mValidCorpPofUserNamesIter.next();

              if(mUserNamesOnly) return new UserObject(pofUserName);


              try {

                  // getUserByName creates and commits an entity for a valid corporate user that
                  // lacks one, so iterating with sync enabled writes to the store.
                  pofUser = getUserByName(pofUserName);
                  // A null here ends the whole iteration, not just this name.
                  if(pofUser == null) return null;

                  return new UserObject(pofUser);
              }
              catch(EntityNotFoundException ex) {

                  // A name that cannot be resolved or created is skipped and the next leftover
                  // name is tried.
                  continue;
              }
          }

          return null;
      }

      protected UserObject createUserObject(User pofUser) {

          if(mUserNamesOnly) {

              return new UserObject(pofUser.getName());
          }

          return new UserObject(pofUser);
      }

      public void remove() {

          // Removal is unsupported because the underlying search and the consumed name list cannot
          // be kept consistent.
          throw new UnsupportedOperationException("AuthDomainImpl$UsersIterator.remove");
      }


      class UserObject {

          Object mUserObject = null;

          UserObject(Object userObject) {

              mUserObject = userObject;
          }

          Object getUserObject() {

              return mUserObject;
          }
      }
  }





    /**
     *  Obtain the user entity identified by the given user name.
     *
     * @param name the name of the authorization user
     *
     * @return the user, or null if the given name is null
     *
     * @throws EntityNotFoundException if no valid user exists for the given name
     */
    public User getUserByName(String name) throws EntityNotFoundException {

        return getUserByName(name, true, true);
    }

    /**
     * bValidCorpUserOnly makes an existing corporate user entity count only while still valid in
     * the repository; bAllowCorpUserSyncup lets a missing entity be created for a valid corporate
     * user. Null input returns null, not an exception.
     */
    protected User getUserByName(String name, boolean bValidCorpUserOnly, boolean bAllowCorpUserSyncup) throws EntityNotFoundException {

      if(name == null) return null;

        // Lookups use the converted name, which getChildByName also lower-cases, so "Bob" and
        // "bob" find the same entity.
        String pofUserName = AbstractCorpUser.toPofUserName(name);

        User pofUser = (User) getChildByName(User.class, pofUserName);
        if(pofUser != null) {

            int userSrc = pofUser.getUserSource();
            if(userSrc == User.USER_SOURCE_UNDEFINED) userSrc = UserImpl.computeUserSource(pofUser); // support backwards compatible

            if(userSrc == User.USER_SOURCE_LOCAL) {
                return pofUser;
            }

            if(bValidCorpUserOnly) {
                // isValidCorpUser can throw AllocationException or ServerNotAvailableException
                // through here, since neither is caught in this method.
                if(isValidCorpUser(name)) return pofUser;
                throw new EntityNotFoundException(Locale.getDefault(), User.class, name, null, false);
            }
            else { // basically, this is for non-valid corp.user or for a backwards compatible local pof user
                return pofUser;
            }
        }

        if(!isUsingCorporateRepositories()) {
            throw new EntityNotFoundException(Locale.getDefault(), User.class, name, null, false);
        }

        // Lookup for Corporate User whether he/she is a valid corp user;
        // and
        // Then automatically create/sync a pof user entity for this valid corp user.
        //
        if(bAllowCorpUserSyncup && isValidCorpUser(name)) {

            // The repository may hold the name in a different form, so its spelling is preferred
            // for the new entity when it can be fetched; on failure the given name is used.
            String pofCorpUserName = name;

            try {
                    CorpUser corpUser = getCorpUserCollection().getUserByName(name);
                    if(corpUser != null) pofCorpUserName = corpUser.getName();
            }
            catch(AllocationException ex) {

                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(ex),null);
            }
            catch(ServerNotAvailableException ex) {

                getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(ex),null);
            }

            String corpPofUserName = AbstractCorpUser.toPofUserName(pofCorpUserName);

            // If the repository spelling maps to a different entity name, an existing entity under
            // that name is reused instead of creating a duplicate.
            if(!pofUserName.equals(corpPofUserName)) {

                pofUser = (User) getChildByName(User.class, corpPofUserName);
                if(pofUser != null) return pofUser;
            }

            MutableAuthDomain auth = AuthorizationDomain.getMutableDomain();

            // 2 = corporate user source
            auth.addUser(pofCorpUserName, User.USER_SOURCE_SYNCHRONIZED);

            Throwable ex = null;

            try {

                auth.commit();

                if(getLogger().isRoleActive("debugRole")) {

                    getLogger().debug("debugRole", getLogCategory(),
                            "Created a new user entity (" + name +") for a valid Corporate user (by AuthDomain.getUserByName())", null);
                }
            }
            catch (EntityStoreException e) {

                ex = e;
            }
            catch (EntityLockedException e) {

                ex = e;
            }
            catch (EntityInvalidSyntaxException e) {

                ex = e;
            }
            finally {

                auth.destroy();
            }

            if(ex != null) {

                getLogger().debug("errorRole", getLogCategory(),
                    "Could not create new user entity in Auth Domain for a valid Corporate user (" + pofCorpUserName + ")",null);

                getLogger().debug("errorRole", getLogCategory(),Logger.getExceptionStackTrace(ex),null);

                // Commit failures are logged and reported as not found, so callers see one
                // exception type.
                throw new EntityNotFoundException(getDefaultAuthenticationContext().getLocale(), User.class, name, null, false);
            }

            // This reads back under the name converted from the repository spelling, which is the
            // name the new entity is stored under.
            return (User) getChildByName(User.class, corpPofUserName);
        }

        throw new EntityNotFoundException(Locale.getDefault(), User.class, name, null, false);
    }

    /**
     *  Obtain the user entity identified by the given user ID.
     *
     * @param id the entity ID of the user
     *
     * @return the user object
     *
     * @throws EntityNotFoundException if entity with given ID does not exist or is not
     * 		   a user entity
     */
    public User getUserByID(String id) throws EntityNotFoundException {

        // A null result covers both a missing ID and an entity of another type.
        User user = (User) getChildByID(User.class, id);
        if(user == null) {
            throw new EntityNotFoundException(getDefaultAuthenticationContext().getLocale(), User.class, id, null, true);
        }

        return user;
    }

    /**
     * Return true if the given user name represents a valid POF user or valid corp user.
     *
     * @param userName The String representation of the authorization user to test.
     */
    public boolean isValidUser(String userName) {

        if(userName == null) return false;

        if(isUsingCorporateRepositories()) {

            if(isValidLocalUser(userName)) return true;

            try {
                return isValidCorpUser(userName);
            }
            catch(AllocationException ex) {

                getLogger().debug("errorRole",getLogCategory(), Logger.getExceptionStackTrace(ex), null);
            }
            catch(ServerNotAvailableException ex) {

                getLogger().debug("errorRole",getLogCategory(), Logger.getExceptionStackTrace(ex), null);
            }

            try {
                // With lookup unavailable, any stored user entity counts as valid, including
                // corporate users that may have been removed from the repository.
                User user = getUserByName(userName, false, false);
                if(user != null) return true;
            }
            catch(EntityNotFoundException ex) {

                return false;
            }

            return false;
        }

        return isValidLocalUser(userName);
    }

    /**
     * Return true if the given user name represents a valid local POF user.
     */
    public boolean isValidLocalUser(String userName) {

        if(userName == null) return false;

        User user = null;

        try {

            user = getUserByName(userName, false, false);
        }
        catch(EntityNotFoundException ex) {

            return false;
        }

        if(user == null) return false;

        int userSrc = user.getUserSource();
        if(userSrc == User.USER_SOURCE_UNDEFINED) userSrc = UserImpl.computeUserSource(user); // support backwards compatible

        // 1 = local user source
        return userSrc == User.USER_SOURCE_LOCAL;
    }

    /**
     * Return true if the given user name represents a valid corporate user.
     */
    public boolean isValidCorpUser(String userName) throws AllocationException,ServerNotAvailableException {

        if(userName == null) return false;

        
	if (!isUsingCorporateRepositories()) {
            return false;
        }

		AuthDomain dom = null;
		// A mutable domain may not have the corporate collection loaded, so the read-only domain
		// over the same store is asked instead.
		if (mIsMutableDomain) {
			dom = (AuthDomain) EntityStoreManager.getReadOnlyEntityDomain(this);
		}else {
			dom = this;
		}
        try {

            CorpUserCollection corpUserColl = dom.getCorpUserCollection();
            // A missing collection means invalid; it does not fall back to stored entities.
            if(corpUserColl == null) return false;

            return corpUserColl.isValidCorpUser(userName);
        }
        catch(AllocationException ex) {

            getLogger().debug("errorRole",getLogCategory(), Logger.getExceptionStackTrace(ex), null);
        }
        catch(ServerNotAvailableException ex) {

            getLogger().debug("errorRole",getLogCategory(), Logger.getExceptionStackTrace(ex), null);
        }

        // Reached only when the repository call failed; the stored entity's source then decides,
        // with 2 meaning corporate.
        User pofUser = null;

        try {
            pofUser = getUserByName(userName, false, false);
        }
        catch(EntityNotFoundException ex) {

            pofUser = null;
        }

        if(pofUser != null) {

            // 2 = corporate user source
            return pofUser.getUserSource() == User.USER_SOURCE_SYNCHRONIZED;
        }

        return false;
    }

    /**
     *  Get an Iterator of all valid user names.
     *
     * @param searchExpr the name based qualifier used to restrict the names returned
     *
     * @return iterator containing all valid user names that match the given search criteria
     *
     */
    public Iterator searchUserNames(String searchExpr) throws EntityStoreException,AllocationException,ServerNotAvailableException {

        return searchUserNames(searchExpr, 0);
    }

    /**
     *  This function is the same as
     *  searchUserNames(String) with the addition of a limit parameter.
     *  This version of the function takes a parameter which places
     *  an upper limit on the number of collection objects to be returned.
     *
     * @param searchExpr the name based qualifier used to restrict the names returned
     * @param limit the upper limit on the number of collection objects to be used.
     *  Use the following parameter values to set different search limits :
     *  <ul>
     *    <li>0 - no limit on search result set</li>   
     *  	<li>UserManager.USE_DOMAIN_USERS_SEARCH_LIMIT - use limit set in Entity Store Configuration(DomainUsersSearchLimit)</li>
     *    <li>a specific limit based on user requirement</li>
     *  </ul>
     *
     * @return Iterator containing all valid user names that match the given search criteria
     *
     */
    public Iterator searchUserNames(String searchExpr, int limit) throws EntityStoreException,AllocationException,ServerNotAvailableException {

        // Without corporate repositories only UserManager.USE_DOMAIN_USERS_SEARCH_LIMIT selects
        // the configured limit; other negative values are passed on as they are.
        if(!isUsingCorporateRepositories()) {
            int msi_limit = 0;

            if(limit != 0 ) {
                if(limit == UserManager.USE_DOMAIN_USERS_SEARCH_LIMIT) {
                    msi_limit = getDomainUsersSearchLimit();
                }
                else {
                    msi_limit = limit;
                }
            }
            return super.searchEntityNames(User.class, searchExpr, msi_limit);
        }

        Iterator corpUserNameIter = getCorpUserCollection().searchPofUserNames(searchExpr, limit);

        List corpUserNameLst = new HashList();

        String userName = null;

        boolean logExWarning = true;

        while(corpUserNameIter.hasNext()) {

            try {

                userName = (String) corpUserNameIter.next();

                corpUserNameLst.add(userName);
            }
            catch(RuntimeException ex) {

                if(logExWarning) {
                    logExWarning = false;
                    getLogger().debug("errorRole", getLogCategory(),Logger.getExceptionStackTrace(ex),null);
                }
            }
        }

        Iterator iter = super.searchEntities(User.class, searchExpr, limit);

        // userNamesOnly is true, so the iterator yields name strings, including valid corporate
        // names with no stored entity.
        return new ValidUserObjectsIterator(iter, corpUserNameLst, limit, false, true);
    }

    /**
     *  Obtain a child entity by entity name.
     *
     * @param childType the entity type of the child
     * @param name the entity name used to locate the child.
     *
     * @return the child entity or null if entity with given name
     *  does not exists or is not a child of the container entity
     */
    public Entity getChildByName(Class childType, String name) throws EntityStoreException {

        // User names are stored lower-case, so lookups are made case-insensitive by lower-casing
        // here; other entity types keep their case.
        if(User.class.isAssignableFrom(childType) && (name != null))
            name = name.toLowerCase();

        return super.getChildByName(childType, name);
    }

    /**
     *  Obtain a collection containing the role membership descriptors
     *  in the authorization domain.
     *
     * @return the collection of role membership descriptors 
     *
     */
  	public Collection getRoleMembershipDescriptors() {

  		return getChildren(RoleMembershipDescriptor.class);
  	}


    /**
     *  Obtain a role membership descriptor by name.
     *
     * @param name the name of the role membership descriptor
     *
     * @return the role membership descriptor object
     *
     * @throws EntityNotFoundException if no role membership descriptor exists for the given name
     *
     */
  	public RoleMembershipDescriptor getRoleMembershipDescriptorByName(String name) throws EntityNotFoundException {

  	    
        RoleMembershipDescriptor doneByParam1FSList =(RoleMembershipDescriptor) getChildByName(RoleMembershipDescriptor.class, name);
        
        if(doneByParam1FSList == null) {
           throw new EntityNotFoundException(getDefaultAuthenticationContext().getLocale(), RoleMembershipDescriptor.class, name, null, false);
        }
        return doneByParam1FSList;
    }


    /**
     *  Obtain a role membership descriptor by its globally unique identifier.
     *
     * @param id the identifier of the role membership descriptor
     *
     * @return the role membership descriptor object
     *
     * @throws EntityNotFoundException if no role membership descriptor exists for the given id
     *
     */
  	public RoleMembershipDescriptor getRoleMembershipDescriptorByID(String id) throws EntityNotFoundException {

       
        RoleMembershipDescriptor doneByParam1FSList =(RoleMembershipDescriptor) getChildByID(RoleMembershipDescriptor.class, id);
        
        if(doneByParam1FSList == null) {
           throw new EntityNotFoundException(getDefaultAuthenticationContext().getLocale(), RoleMembershipDescriptor.class, id, null, true);
        }
        return doneByParam1FSList;
     }

    /**
     *  Obtain a collection containing all role entities. 
     *
     * @return the collection of role entities
     *
     */
  	public Collection getRoles() {

  		return getChildren(Role.class);
  	}




    /**
     *  Obtain the root role in this authorization domain.
     *
     * @return the root role in the authorization domain
     *
     */
    public Role getRootRole() {

        // The root role URI is cached on first success; later calls resolve it by URI and do not
        // recheck the entity home.
        if(rootRoleURI != null) {

            return (Role) getChildByURI(rootRoleURI);
        }
        else {

            try {
                Role rootRole = getRoleByID(getEntityHome(Role.class).getRootID());

                rootRoleURI = rootRole.getURI();

                return rootRole;
            }
            catch(EntityNotFoundException ex) {

                getLogger().debug("errorRole", getLogCategory(),Logger.getExceptionStackTrace(ex),null);
                // A domain without a root role is treated as corrupt, so this fails with an
                // unchecked exception rather than returning null.
                throw new RuntimeException("Missing root entity (ID not set) for collection " + this.toString());
            }
        }
    }





    /**
     *  Obtain a role entity by name. 
     *
     * @param name the entity name of the role
     *
     * @return the role entity
     *
     * @throws EntityNotFoundException if role with the given entity name cannot be found
     *
     */
  	public Role getRoleByName(String name) throws EntityNotFoundException {

  		Role doneByParam1FSList = (Role) getChildByName(Role.class, name);
        if (doneByParam1FSList == null) {
             throw new EntityNotFoundException(getDefaultAuthenticationContext().getLocale(), Role.class, name, null, false);
        }

        return doneByParam1FSList;
  	}


    /**
     *  Obtain a role entity by entity ID. 
     *
     * @param id the entity ID of the role
     *
     * @return the role
     *
     * @throws EntityNotFoundException if role with the given ID cannot be found
     *
     */
  	public Role getRoleByID(String id) throws EntityNotFoundException {

  		Role doneByParam1FSList = (Role) getChildByID(Role.class, id);

        if(doneByParam1FSList == null) {
           throw new EntityNotFoundException(getDefaultAuthenticationContext().getLocale(), Role.class, id, null, true);
        }
        return doneByParam1FSList;
  	}

    /**
     *  Obtain a role by the path to the role in the
     *  authorization domain's role hierarchy.
     *  The format of the string passed in should
     *  contain each role separated by a slash (/).
     *  For example, the path to a test role under
     *  the DesignRoot might look like this:
     *  "DesignRoot/eng/test".
     *
     * @param path the path to the role
     *
     * @return the role addressed by the path
     *
     * @throws EntityNotFoundException if no role exists for the given path
     *
     */
    public Role getRoleByPath(String path) throws EntityNotFoundException {

        return getRoleByPath(path, false);
    }


    /**
     *  Obtain a role by path, specifying whether to create
     *  missing roles the path references up to and including
     *  the role referenced by the path.
     *  Note that no authorization is presently performed 
     *  on the creation of roles by this method.
     *
     * @param path the path to the role
     * @param createMissing true if all roles in the path should be
     *                      created if needed.
     *
     * @return the role addressed by the path
     *
     * @throws EntityNotFoundException if no role exists for the given path
     *
     */
    public Role getRoleByPath(String path, boolean createMissing)
        throws EntityNotFoundException {

        return getRoleByPath((Boolean) null, path, createMissing);
    }


	/**
	 *  Obtain a child role of a given parent role by long name.
	 *
	 * @param parent the parent role of the child
	 * @param longName the long name of the child role
	 *
	 * @return the child role entity
	 *
	 * @throws EntityNotFoundException if role with given long name
	 *  		does not exists or is not a child role of the parent
	 */
	public Role getRoleByLongName(Role parent,String longName)
		throws EntityNotFoundException {

		return getRoleByLongName((Boolean) null, parent, longName);
	}


	/**
	 * wantSynchronization null matches any child; TRUE matches only children synchronized with a
	 * corporate group; FALSE only children that are not.
	 */
	public Role getRoleByLongName(Boolean wantSynchronization,
				Role parent, String longName)
		throws EntityNotFoundException {

       // The root matches by its own long name only when it is passed as the parent, so a path may
       // start with the root's name.
       if(parent.getIsRoot() && parent.getLongName().equals(longName)) {

			return parent;
		}

       // child role을 가져온다.
		List children = parent.getChildren();
       // 일치하는지 비교한다.
		int size = children.size();
		for(int i = 0; i < size; ++i) {

			Role child = (Role) children.get(i);

			if(null != wantSynchronization &&
				(child.getSynchronizedGroupID() == null) != wantSynchronization)
				continue;

			if(child.getLongName().equals(longName)) {

				return child;
			}
		}

       // 유사한 값이 없다면 오류를 던진다.
       throw new EntityNotFoundException(parent.getDomain().getDefaultAuthenticationContext().getLocale(), parent.getEntityType(), longName, parent, false);
	}

	/**
	 * Path tokens are matched by long name first and then by entity name. With createMissing, the
	 * first missing role and every later token are created as new children, without checking for
	 * existing ones. An empty path or one made only of slashes returns null.
	 */
	public Role getRoleByPath(Boolean wantSynchronization, String path,
				boolean createMissing)
		throws EntityNotFoundException {

        // 	root role을 하나 가져온다.
		Role parent = getRootRole();

        // 	가져온 rootRole의 이름과 입력한 path가 같다면
        // 	rootRole을 리턴시킨다.
		if(parent.getName().equals(path)) {
			return parent;
		}

		Role child = null;

        // root role 이름과 다르다면 tokenizer를 생성한다.
        StringTokenizer tokenizer = new StringTokenizer(path, "/", false);

        String tok = null;
        boolean addedParent = false;

        // 토큰에 다음 값이 존재한다면 loop
        while (tokenizer.hasMoreTokens()) {

            try {
				tok = tokenizer.nextToken();

                // 처음 아래의 getRoleByLongName으로 rootRole을 지정한다.
                if(!addedParent) {
					// The first token usually names the root itself, which getRoleByLongName
					// returns when the parent is root.
					child = getRoleByLongName(parent, tok);
					parent = child;
					continue;
				}

                // once a missing parent has been created, create the remaining roles
				child = parent.addRole(RoleImpl.class, tok);
				Class ugpi = null;
				try {
                    // The users-groups plug-in is used as membership config when it is on the
                    // classpath; otherwise the standard config is used.
                    ugpi = Class.forName(
                    		"com.tibco.pof.authorization.plugin.UsersGroupsPlugIn");
				}
				catch(ClassNotFoundException ex) {
                    ugpi = StandardRoleMembershipConfig.class;
				}
                child.setMembershipConfig(ugpi);

                getLogger().debug("infoRole", getLogCategory(),
                        "Created missing parent role: " + RoleComparator.getRolePath(child), null);

                parent = child;

            } catch (EntityNotFoundException ex) {

                //만약 부모가 없다면 생성시킨다.
                if(createMissing) {

                    child = parent.addRole(RoleImpl.class, tok);
                    Class ugpi = null;
                    try {
                        ugpi = Class.forName(
                                "com.tibco.pof.authorization.plugin.UsersGroupsPlugIn");
                    }
                    catch(ClassNotFoundException ex2) {
                        ugpi = StandardRoleMembershipConfig.class;
                    }
                    child.setMembershipConfig(ugpi);

                    parent = child;

                    getLogger().debug("infoRole", getLogCategory(),
                            "Created missing parent role: " + RoleComparator.getRolePath(child), null);

                    addedParent = true;
                    continue;
                }

                // Without createMissing, the token is retried as an entity name among direct
                // children; no match, or more than one, rethrows the original not-found exception.
                List children = parent.getChildren();
                int size = children.size();
                Role matched = null;

                for(int i = 0; i < size; ++i) {

                    child = (Role)children.get(i);

                    // 새부모 역할의 이름이 존재하는지 체크한다.
                    if(!child.getName().equals(tok)
                    		||
                    		null != wantSynchronization &&
                    			(child.getSynchronizedGroupID() == null) != wantSynchronization.booleanValue() ) {

						continue;
					}

                    if(null != matched) {
						throw ex; // can't have two with that name
					}
					matched = child;
				}

				//매치되는게 없다면 오류를 던진다.
				if(null == matched) {
					throw ex;
				}

				parent = matched;
				child = matched;
			}
		}

		return child;
	}



    /**
     *  Obtain an iterator of role entities matching the given search criteria.
     *
     * @param roleName the role name to search for 
     *
     * @return the iterator of the Role entities found
     *
     */
    public Iterator searchRoles(String roleName) throws EntityStoreException {

       if(!isUsingCorporateRepositories()) {
           return searchEntities(Role.class, roleName);
       }

       // With NetBIOS names only the domain part is lower-cased, for example "CORP\\Admins"
       // becomes "corp\\Admins", to match how role names are stored.
       if(getCorporateRepositoryList().getDefaultCorporateRepository().isUsingNetBIOSDomainBasedNames()) {

          String netBIOSDomain = AuthorizationDomain.getNetBIOSDomainName(roleName);

          if(netBIOSDomain != null) {

             netBIOSDomain = netBIOSDomain.toLowerCase();

             String basicAccountName = AuthorizationDomain.getNameWithoutNetBIOSDomain(roleName);

             roleName = netBIOSDomain + '\\' + basicAccountName;
          }
      }

      return searchEntities(Role.class, roleName);
    }

    /**
     *  Obtain the role entity representing a group in a corporate repository.
     *
     * @param groupID the group identifier from the corporate repository for the group.
     *
     * @return the role representing the group if group is synchronized
     *
     * @throws EntityNotFoundException - thrown when no role is found in this auth domain for a group in the corporate repository.
     */
    public Role getGroupSynchronizedRole(String groupID) throws EntityNotFoundException  {

       if(groupID == null) {
            throw new EntityNotFoundException(getDefaultAuthenticationContext().getLocale(), Role.class, groupID, null, true);
        }

        // The ID is normalized before comparison, so stored synchronized IDs must be in the same
        // normalized form.
        groupID = LdapGroup.normalizeID(groupID);

        Iterator roles = getRoles().iterator();

        // Iterate through roles in root role tree

        Role currRole = null;
        String synchGroupID = null;

        while(roles.hasNext()) {

            currRole = (Role) roles.next();
            synchGroupID = currRole.getSynchronizedGroupID();

            // This scans every role and returns the first match; with duplicate synchronized IDs,
            // which one is returned depends on getRoles order.
            if((synchGroupID != null) && (synchGroupID.equals(groupID))) {
                return currRole;
            }
        }

        throw new EntityNotFoundException(getDefaultAuthenticationContext().getLocale(), Role.class, groupID, null, true);
    }


/*-------------------------------------------------------------

 Access Controls

-------------------------------------------------------------*/

  	/**
  	 * Obtain a collection of access control lists in the authorization domain.
  	 *
  	 * @return the collection of access control lists 
  	 */
    public Collection getAccessControlLists() {

        return getChildren(AccessControlList.class);
    }



    /**
     * Not supported on a read-only domain; use a MutableAuthDomain.
     *
     * @param entity the entity to reference in the access control list
     * @param name the entity type of the access control list
     *
     * @throws UnsupportedOperationException always
     *
     */
    public AccessControlList addAccessControlList(Authorizable entity, String name) {

      	// The read-only domain cannot add entities; adding goes through MutableAuthDomain.
      	throw new UnsupportedOperationException("Please use a MutableAuthDomain.");
  	}


    /**
     *  Obtain an access control list by name in the authorization domain.
     *
     * @param name the name of the access control list to locate
     *
     * @return the access control list
     *
     * @throws EntityNotFoundException if no access control list exists
     *          for the given name
     *
     */
    public AccessControlList getAccessControlListByName(String name) throws EntityNotFoundException {

        AccessControlList acl = (AccessControlList) getChildByName(AccessControlList.class, name);

        if(acl == null) {
            throw new EntityNotFoundException(getDefaultAuthenticationContext().getLocale(), AccessControlList.class, name, null, false);
        }
        return acl;
    }


    /**
     *  Obtain an access control list by identifier.
     *
     * @param id the identifier of the access control list to locate
     *
     * @return the access control list
     *
     * @throws EntityNotFoundException if no access control list exists
     *          for the given identifier
     *
     */
    public AccessControlList getAccessControlListByID(String id) throws EntityNotFoundException {

        AccessControlList acl = (AccessControlList) getChildByID(AccessControlList.class, id);

        if(acl == null){
            throw new EntityNotFoundException(getDefaultAuthenticationContext().getLocale(), AccessControlList.class, id, null, true);
        }

        return acl;
    }

    /**
     * Add all users who are authorized to perform the named
     * operation on the given authorizable object to the given user map. This performs
     * two-level indirection: it resolves all authorized roles to all
     * expanded authorized users and groups.
     *
     * @param map this map contains a list of user names that have authorization and the user objects 
     * @param a the security object to which the user requires authorization
     * @param operation the name of the operation on which the user requires authorization
     */

    public void getAuthorizedUsers(java.util.Map map, Authorizable a, String operation) {

        searchAuthorizedUsers(map, null, 0, a, operation);
    }

    /**
     * Add all users who are authorized to perform the named operation on the given authorizable object
     * to the given map given the scope of the operation.
     *
     * @param map this map contains a list of user names that have authorization and the user objects
     * @param a the security object to which the user requires authorization
     * @param operation the name of the operation on which the user requires authorization
     * @param scope the scope of the given operation
     */
    public void getAuthorizedUsers(java.util.Map map, Authorizable a, String operation, String scope) {

        searchAuthorizedUsers(map, null, 0, a, operation, scope);
    }

    /**
     * Search for all authorized users who can perform the given operation
     * on the authorizable object that match the search criteria. This
     * method performs two-level indirection: it resolves all authorized
     * roles to all  authorized users.
     *
     * @param map this map contains a list of user names that have authorization and the user objects 
     * @param searchExpr UNIX style search string
     * @param limit the upper limit on the maximum number of user names to return
     * @param a the security object to which the user requires authorization
     * @param operation the name of the operation on which the user requires authorization
     *
     * @return the number of user names added
     */
    public int searchAuthorizedUsers(java.util.Map map,
                                     String searchExpr,
                                     int limit,
                                     Authorizable a,
                                     String operation) throws SearchLimitException {

       return searchAuthorizedUsers(map, searchExpr, limit, a, operation, "");
    }

    /**
     * Search for all authorized users who can perform the given operation
     * on the authorizable object that match the search criteria. This method performs two-level
     * indirection: it resolves all authorized roles to all  authorized users.
     *
     * @param map this map contains a list of user names that have authorization and the user objects 
     * @param searchExpr UNIX style search string
     * @param limit the upper limit on the maximum number of user names to return
     * @param a the security object to which the user requires authorization
     * @param operation the name of the operation on which the user requires authorization
     * @param scope the scope of the given operation
     *
     * @return the number of user names added
     */
    public int searchAuthorizedUsers(java.util.Map map,
                                     String searchExpr,
                                     int limit,
                                     Authorizable a,
                                     String operation,
                                     String scope) throws SearchLimitException {

       // tookRead is never set, so the finally block never releases a monitor read here.
       boolean tookRead = false;
       int totRet;
       boolean inherit;
       int msi_limit;
       int remainingLimit;
       boolean bLimitOverflow;

       try {
           inherit = true;
           totRet = 0;

           // Convert the customer specified limit to the MSI limit
           // 0 means no limit in MSI
           msi_limit = 0;
           if (limit != 0) {
             if (limit < 0) {
               msi_limit = getDomainUsersSearchLimit();
             } else {
               msi_limit = limit;
             }
           }
           remainingLimit = msi_limit;

           int ret;
           bLimitOverflow = false;

           ACL acl = a.getStoredACLByOperation(operation);

           if (acl != null) {
             inherit = acl.getInherit();
             ret = acl.searchAuthorizedUsers(map, searchExpr, remainingLimit);
             totRet += ret;
           }
           else {
             // With no ACL for the operation, members of the super role are the authorized users.
             SuperRole superRole = getSuperRole();
             ret = superRole.searchAuthorizedUsers(map, searchExpr, remainingLimit);
             totRet += ret;
           }

           // We need to get a limit w/ any remaining limit if
           // there was a limit to begin w/.
           if (msi_limit != 0) {
             remainingLimit = msi_limit - totRet;

             if (remainingLimit <= 0) {
                       bLimitOverflow = true;
             }
           }

           // If inheriting, then call on parents
           if(inherit) {

             List axparents = a.getAuthorizableParents();

             // When the object reports no parents, scope-based parents from the administration
             // domain are used, which only yields parents for the "Administrator" scope.
             if( (axparents == null) ||
                     (axparents.size()  == 0) ) {
                             AdminDomain adminDomain = AdministrationDomain.instance();
                             axparents = getParents(a,scope,adminDomain);
             }

           if(axparents != null) {

             int axparentsSize = axparents.size();

             for(int indx = 0; indx < axparentsSize; indx++) {

               // Once the limit is used up, each further source is searched into a scratch map;
               // any user there missing from map means the true result exceeds the limit, so
               // SearchLimitException is thrown instead of truncating silently.
               if(bLimitOverflow) {

                 Map tmpMap = new HashMap();
                 searchAuthorizedUsers(tmpMap, searchExpr, msi_limit, (Authorizable )axparents.get(indx), operation, scope);

                 //Check if master map 'map' contains all users that also reside in 'tmpMap'.
                  Iterator keyIter = tmpMap.keySet().iterator();
                  while(keyIter.hasNext()) {
                      if(!map.containsKey(keyIter.next()))    // a user beyond the limit was found
                          throw new SearchLimitException(getDefaultAuthenticationContext().getLocale(),"POF-12100", msi_limit, null);
                  }
               }
               else {
                 ret = searchAuthorizedUsers(map, searchExpr, remainingLimit, (Authorizable )axparents.get(indx), operation, scope);
                 totRet += ret;
               }

               // Check to see if additional returns are ok.
               if (msi_limit != 0) {
                 remainingLimit = msi_limit - totRet;

                 if (remainingLimit <= 0) {

                  bLimitOverflow = true;
                 }
               }
             }
           }
          }

          // Now, process any chained operations.
          // Note that we should not ever inherit
          // up the parent hierarchy *and* chain
          // for the same op, but it maybe a good
          // idea to error check that.
          List chainedOps = a.getChainedOperations(operation);

          if(chainedOps != null) {

            for(int indx = 0; indx < chainedOps.size(); indx++) {

              // we also know that the additional op(s)
              // defined must be a subset of the op(s) defined
              // by the original op.
              if(bLimitOverflow) {

                  Map tmpMap = new HashMap();
                  searchAuthorizedUsers(tmpMap, searchExpr, msi_limit, a, (String) chainedOps.get(indx), scope);

                  //Check if master map 'map' contains all users that also reside in 'tmpMap'.
                  Iterator keyIter = tmpMap.keySet().iterator();
                  while(keyIter.hasNext()) {
                      if(!map.containsKey(keyIter.next()))    // a user beyond the limit was found
                          throw new SearchLimitException(getDefaultAuthenticationContext().getLocale(),"POF-12100", msi_limit, null);
                  }
              }
              else {
                  ret = searchAuthorizedUsers(map, searchExpr, remainingLimit, a, (String) chainedOps.get(indx), scope);
                  totRet += ret;
              }

              if (msi_limit != 0) {
                remainingLimit = msi_limit - totRet;

                if(remainingLimit <= 0)  {
                  bLimitOverflow = true;
                }
              }

            }
          }

          return totRet;
        }
        finally {
            if(tookRead)
                getMonitor().stopReading();
        }
    }

    /**
     * Gets the parents of Authorizable and returns a List object
     * representing them.
     *
     * @param a the security object to which the user requires authorization
     * @param scope  the <code>String</code> implied scope
     * @param adminDomain  the <code>AdminDomain</code> owned by the
     *                     desired <code>AuthDomain</code>
     *
     * @return <code>List</code> representing the parents of the
     *			the given <code>Authorizable</code>
     */
     public List getParents(Authorizable a, String scope, AdminDomain adminDomain) {

      List axparents = null;

      // Only the "Administrator" scope yields parents; any other scope returns null, so the
      // inheritance walk stops at the object. A null scope throws NullPointerException.
      if((scope).equals("Administrator")) {

        if((a) instanceof Role) { //a's parents are the AuthRootEntity

             axparents = adminDomain.getRootRoleAuthorizableParents();
        }
        // a is the root, just return because there are no
        // parents.
        else if((a) instanceof AuthorizableRoot) { }

        // a has no parents, except an AuthorizableRoot
        else {
             axparents = Collections.singletonList(ConsoleFactory.getAdministratorAuthorizableRoot(adminDomain));
         }
      }
      return axparents;
    }



    /**
     * Check if a specified user - based on authentication context - has authorization to
     * perform the operation on an authorizable object.
     *
     * @param a the security object to which the user requires authorization
     * @param operation the name of the operation on which the user requires authorization
     * @param ac the authentication context of the user to be authorized
     *
     * @return true if user is authorized
     *
     */
    public boolean isAuthorized(Authorizable a, String operation, AuthenticationContext ac)
    	throws ServerNotAvailableException {

        return isAuthorized(a, operation, ac, "", AdministrationDomain.instance());
    }

    /**
     * Check if a specified user - based on authentication context - has authorization to
     * perform the operation on an authorizable object with the operation scope.
     *
     * @param a the security object to which the user requires authorization
     * @param operation the name of the operation on which the user requires authorization
     * @param ac the authentication context of the user to be authorized
     * @param scope the scope of the given operation
     *
     * @return true if user is authorized
     *
     */
    public boolean isAuthorized(Authorizable a, String operation, AuthenticationContext ac, String scope)
    	throws ServerNotAvailableException {

        return isAuthorized(a, operation, ac, scope, AdministrationDomain.instance());
    }

    /**
     * Version of above.
     *
     * @param adminDomain   required to check authorization for Admin functions
     */
    public boolean isAuthorized(Authorizable a, String operation,
    							AuthenticationContext ac, String scope,
    							AdminDomain adminDomain)
    	throws ServerNotAvailableException {

        boolean tookRead = false;
        try {

            // A null authorizable is denied rather than thrown, and the stack trace is logged only
            // when debug logging is on.
            if (a == null) {

              	if(getLogger().isRoleActive("debugRole"))
                   getLogger().debug("errorRole", getLogCategory(),
                            Logger.getExceptionStackTrace(new Exception("Null authorizable")), null);

                return false;
            }

            // The authorizable is passed both as the chain start and as the object being
            // authorized; recursion then changes only the first.
            return (isAuthorized(a, operation, ac, scope,
            			a,
            			adminDomain,
            			getSuperRole()));
        }
        finally {
            if(tookRead)
                getMonitor().stopReading();
        }
    }

    /**
     * Check if a user entity represented by an authentication context
     * is authorized to perform an operation
     * for an authorizable object.
     *
     * @param a the security object that specifies the inheritance chain
     * @param operation the name of the operation
     * @param ac the authentication context of the user to be authorized
     * @param scope the authorization scope
     * @param authorizableToAuthz - the object over which authorization will
     *		take place
     * @param superRole - the authorization(s) the user must have in order
     *		to perform this operation.  If access to certain resources is a privilege for certain
     *		users, check this super role.  Some authorizable entities (like corporate users)
     * 		will not be directly authorized; only super roles (when authorized) can perform this operation.
     *
     * @return boolean result of authorization
     */
    protected boolean isAuthorized(Authorizable a, String operation,
    							   AuthenticationContext ac, String scope,
    							   Authorizable authorizableToAuthz,
    							   AdminDomain adminDomain,
    							   SuperRole superRole)
    	throws ServerNotAvailableException {

       final boolean logDecisions;

       // Decisions are logged only at the top call, where the object in the chain is the object
       // being authorized, so the parent walk does not log one line per level.
       if(authorizableToAuthz != null && authorizableToAuthz != a) {

        logDecisions = false; // since at this point, can't distinguish whether the
                            // error occurs within the tree of branches of an object
      }
      else {
        	logDecisions = true;
      }

      if (a == null) {

          if(getLogger().isRoleActive("debugRole"))
            getLogger().debug("errorRole", getLogCategory(),
                Logger.getExceptionStackTrace(new Exception("Null authorizable")), null);

          return false;
      }

	  // Always allow access from superroles.
      if(superRole.isAuthorized(ac, authorizableToAuthz)) {

              return true;
      }

      boolean inherit = true;

      ACL acl = a.getStoredACLByOperation(operation);

      // A matching ACL that does not grant access still stops inheritance when its inherit flag is
      // false; chained operations are still tried after that.
      if(acl != null) {

        inherit = acl.getInherit();

        if(acl.isAuthorized(ac, authorizableToAuthz)) {

                 if(logDecisions)
                                    if(getLogger().isRoleActive("debugRole"))
                    getLogger().debug("debugRole", getLogCategory(),
                      operation + " access granted to user " + ac.getUserName() + " for " + a, null);

                 return true;
        }
      }

      // If inheriting, then call on parents
      if(inherit) {

        List axparents = a.getAuthorizableParents();

        if( (axparents == null) ||
            (axparents.size()  == 0) ) {

  					axparents = getParents(a,scope,adminDomain);
        }

        if(axparents != null) {

          int axparentsSize = axparents.size();

          for(int indx = 0; indx < axparentsSize; indx++) {

            // null parents are skipped
            if(axparents.get(indx) == null) {
              continue;
            }

            if(isAuthorized((Authorizable )axparents.get(indx), operation, ac, scope,
                            authorizableToAuthz, adminDomain, superRole)) {

              if(logDecisions) {

               	if(getLogger().isRoleActive("debugRole"))

          			getLogger().debug("debugRole", getLogCategory(),
            			operation + " access granted (thru parent " + axparents.get(indx) + ") to user " +
    					ac.getUserName() + " for " + a, null);
              }

              return true;
            }
          }
        }
      }


      // Now, process any chained operations.
      List chainedOps = a.getChainedOperations(operation);

      if(chainedOps != null) {

        for(int indx = 0; indx < chainedOps.size(); indx++) {

          // we also know that the additional op(s)
          // defined must be a subset of the op(s) defined
          // by the original op.

          if(isAuthorized(a, (String )chainedOps.get(indx), ac, scope,
          				  authorizableToAuthz, adminDomain, superRole)) {
            if(logDecisions) {

              	if(getLogger().isRoleActive("debugRole"))
          			getLogger().debug("debugRole", getLogCategory(),
            			operation + " access granted (by chain " + chainedOps.get(indx) + ") to user " +
    					ac.getUserName() + " for " + a, null);
            }

            return true;
          }
        }
	  }


      if(logDecisions) {

        if(getLogger().isRoleActive("debugRole"))
		getLogger().debug("debugRole", getLogCategory(),
    			operation + " access denied to user " + ac.getUserName() + " for " + a + " with parents " +
            		a.getAuthorizableParents(), null);
      }

      return false;
    }

    /**
     * Check if a specified role has authorization to
     * perform an operation on an authorizable object.
     *
     * @param a the security object that specifies the inheritance chain
     * @param operation the name of the operation on which the user requires authorization
     * @param role the role for which authorization is required
     *
     * @return true if user is authorized
     *
     */
    public boolean isAuthorized(Authorizable a, String operation, Role role)
    	throws ServerNotAvailableException {

        return isAuthorized(a, operation, role, "");
    }

    /**
     * Check if a specified role has authorization to
     * perform an operation on an authorizable object.
     *
     * @param a the security object that specifies the inheritance chain
     * @param operation the name of the operation on which the user requires authorization
     * @param role the role for which authorization is required
     * @param scope the scope of the given operation
     *
     * @return true if user is authorized
     *
     */
    public boolean isAuthorized(Authorizable a, String operation, Role role, String scope)
    	throws ServerNotAvailableException {

        return isAuthorized(a, operation, role, scope, AdministrationDomain.instance());
    }

    /**
     * Check if a specified role has authorization to perform an operation on an authorizable object with the operation scope.
     *
     * @param a the security object that specifies the inheritance chain
     * @param operation the name of the operation on which the user requires authorization
     * @param role the role for which authorization is required
     * @param scope the scope of the given operation
     * @param adminDomain currently checked administration domain
     *
     * @return true if role is authorized
     *
     */
    public boolean isAuthorized(Authorizable a, String operation,
    							Role role, String scope, AdminDomain adminDomain)
    	throws ServerNotAvailableException {

        if (a == null) {
              if(getLogger().isRoleActive("debugRole"))

            getLogger().debug("errorRole", getLogCategory(),
                Logger.getExceptionStackTrace(new Exception("Null authorizable")), null);

          return false;
        }

        if(getLogger().isRoleActive("debugRole"))
          getLogger().debug("debugRole", getLogCategory(),
            "checking access for " + a.toString() + " for role " + role.getName(), null);


        boolean tookRead = false;
        try {

        boolean inherit = true;

        ACL acl = a.getStoredACLByOperation(operation);

        if(acl != null) {

          inherit = acl.getInherit();

          // A role is authorized only when it is listed in the ACL directly; the super role and
          // role hierarchy play no part here.
          if(acl.getRoles().contains(role)) {

         		if(getLogger().isRoleActive("debugRole"))
          			getLogger().debug("debugRole", getLogCategory(),
            			"role " + role.getName() + " is authorized", null);

            return true;
        	}
        }

        // If inheriting, then call on parents
        if(inherit) {

          List axparents = a.getAuthorizableParents();

          if( (axparents == null) ||
              (axparents.size()  == 0) ) {

								axparents = getParents(a,scope,adminDomain);
          }

          if(axparents != null) {

            int axparentsSize = axparents.size();

            for(int indx = 0; indx < axparentsSize; indx++) {

              // Unlike the user check, null parents are not skipped here; a null parent is denied
              // by the null check at the top of the recursive call.
              if(isAuthorized((Authorizable )axparents.get(indx), operation, role, scope, adminDomain)) {

                if(getLogger().isRoleActive("debugRole"))
                  getLogger().debug("debugRole", getLogCategory(),
                    operation + " access granted (thru parent " + axparents.get(indx) + ") to role " +
                      role + " for " + a, null);

              return true;
            		}
            }
          }
        }

        // Now, process any chained operations.
        List chainedOps = a.getChainedOperations(operation);

        if(chainedOps != null) {

          for(int indx = 0; indx < chainedOps.size(); indx++) {

            // we also know that the additional op(s)
            // defined must be a subset of the op(s) defined
            // by the original op.

            if(isAuthorized(a, (String )chainedOps.get(indx), role, scope, adminDomain)) return true;

          }
        }

        if(getLogger().isRoleActive("debugRole"))
          getLogger().debug("debugRole", getLogCategory(),
            "role " + role.getName() + " is not authorized", null);

        return false;
      }
      finally {
       	if(tookRead)
       	  getMonitor().stopReading();
      }
    }

    /**
     * Obtain the default user search limit for this authorization domain.
     *
     * @return the limit of the number of users that can be returned by the "Search Users" function
     */
    public int getDomainUsersSearchLimit() {

        final String PROP_NAME = "DomainUsersSearchLimit";

        // The default of 10000 applies when the property is missing, cannot be parsed, or the
        // store properties cannot be read.
        int msi_limit = DEF_DOMAIN_USERS_SEARCH_LIMIT;

        try	{

            String limit = EntityStoreManager.getEntityStoreProperties(AuthorizationDomain.getDefaultRelativeEntityStorePath())
                    .getProperty(PROP_NAME);

            if (limit != null) {

              try {

                // The parsed value is not range-checked, so 0 or a negative number is passed on as
                // the limit.
                msi_limit = Integer.parseInt(limit);
              }
              catch (NumberFormatException e) {

                  getLogger().debug("errorRole", getLogCategory(),
                      "The property (" + PROP_NAME + ") is not formatted corectly in Entity Store Configuration",null);
              }
            }
        }
        catch (IOException e) {

        }

        getLogger().debug("debugRole",getLogCategory(),"The domain users search limit is: "+ msi_limit,null);

        return msi_limit;
    }

    /**
     * Obtain the collection of corporate repository(ies) that can be used in
     * relationship with this auth domain.
     *
     * @return an entity object containing the list of corporate repositories
     */
    public CorporateRepositoryList getCorporateRepositoryList() {

        CorporateRepositoryList corpRepoList = (CorporateRepositoryList) getChild(CorporateRepositoryList.class);
        return corpRepoList;
    }

    /**
     * Obtain the collection of groups that can be used in
     * relationship with this auth domain.
     *
     * @return the collection of groups
     *
     */
    public CorpGroupCollection getCorpGroupCollection() {

        CorporateRepositoryList corpRepoList = getCorporateRepositoryList();
        if(corpRepoList != null) { return corpRepoList.getCorpGroupCollection(); }
        return null;
    }


    /**
     * Obtain the collection of corporate users that can be used in
     * relationship with this auth domain.
     *
     * @return the collection of corporate users
     *
     */
    public CorpUserCollection getCorpUserCollection() {

        CorporateRepositoryList corpRepoList = getCorporateRepositoryList();
        if(corpRepoList != null) { return corpRepoList.getCorpUserCollection(); }
        return null;
    }



    /**
     * Obtain the corporate synchronizer implementation that can be used in
     * relationship with this auth domain.
     *
     * @return the corporate synchronizer implementation
     *
     */
    public CorpRoleSynchronizer getCorpRoleSynchronizer() {

        CorporateRepositoryList corpRepoList = getCorporateRepositoryList();
        if(corpRepoList != null) { return corpRepoList.getCorpRoleSynchronizer(); }
        return null;
    }

    /**
     * Obtain the corporate user synchronizer implementation that can be used in
     * relationship with this auth domain.
     *
     * @return the corporate user synchronizer implementation
     *
     */
    public CorpUserSynchronizer getCorpUserSynchronizer() {

        CorporateRepositoryList corpRepoList = getCorporateRepositoryList();
        if(corpRepoList != null) { return corpRepoList.getCorpUserSynchronizer(); }
        return null;
    }

    /**
     * Obtain the corporate authenticator implementation that can be used in
     * relationship with this auth domain.
     *
     * @return the corporate authenticator implementation
     *
     */
    public CorpAuthenticator getCorpAuthenticator() {

        CorporateRepositoryList corpRepoList = getCorporateRepositoryList();
        if(corpRepoList != null) { return corpRepoList.getCorpAuthenticator(); }
        return null;
    }


    /**
     * Obtain the corporate group/user collection implementation.
     * This will only exist if using a corporate repository.
     *
     * @deprecated Use 'getCorporateRepositoryList' or 'getCorpGroupCollection'.
     *
     * @return the collection of groups and users
     *
     */
    public CorpGroupCollection getGroupCollection() {

        return getCorpGroupCollection();
    }

	/**
	 * Obtain the HTTP authentication handler of the first service binding
	 * of the current container.
	 *
	 * @return the authentication handler
	 */
	public AuthenticationHandler getAuthenticationHandler() throws EntityNotFoundException
	{
		// Get the deployment configuration
		ContainerConfiguration container =
				AdministrationDomain.instance().getCurrentContainer();
		
		Iterator i = container.getServiceContainerBindings().iterator();
		
		if (!i.hasNext()) {
			throw new RuntimeException(
				"Could not find ServiceContainerBinding associated with " +
				 "Container: " +
				container.toString());
		}

		ServiceContainerBinding binding = (ServiceContainerBinding) i.next();

		AuthenticationHandler result =
				binding.getServiceConfiguration().getDeploymentConfiguration()
				.getAuthenticationHandler(HttpRequestContext.class);
				
		if (result == null) {
			throw new EntityNotFoundException(
					getDefaultAuthenticationContext().getLocale(), 
				AuthenticationHandler.class, 
				AuthenticationHandler.class.getName(), null, false);
		}
	    return result;
	}

    /**
     * Obtain the super role in this authorization domain.  Any members
	 * of this role will be authorized to perform all operations
	 * on all objects in this user pool.
     *
     * @return the super role of the authorization domain
     */
    public SuperRole getSuperRole() {

    	SuperRole superRole = null;

        if( null != mSuperRoleURI ) {
	        superRole = (SuperRole)getChildByURI(mSuperRoleURI);
        }

        if( null == superRole ) {

        	superRole = (SuperRole)getChild(SuperRole.class);
        }

        if(superRole == null) {

          throw new RuntimeException("Could not find the super role.");
        }

        return superRole;
    }

    /**
     * Indicates whether this authorization domain is "using corporate repositories"--c.f.,
     * "consulting corporate repositories"--or not. The value is computed once, on first use,
     * from the presence of a corporate repository list entity and cached afterwards.
     *
     * @return "using corporate repositories" (not an evaluated value).
     */
    public boolean isUsingCorporateRepositories() {

        if(mIsUsingCorporateRepository == null) {

            // Computed once and cached; a corporate repository list added later is not seen by
            // this domain instance.
            mIsUsingCorporateRepository =  new Boolean(getCorporateRepositoryList() != null);
        }

        return mIsUsingCorporateRepository.booleanValue();
    }

    /**
     * Indicates whether the authorization domain is "using corporate authorization"
     * or not.
     *
     * @return true if this authorization domain uses a corporate repository.
     *
     * @deprecated Use 'isUsingCorporateRepositories' or 'isUsingCorpUserGroupCollection'.
     */

   	public boolean isUsingCorporateAuthorization() {

        return isUsingCorporateRepositories();
    }


    /**
     * Indicates whether the authorization domain is "using corporate user/group collection"
     * or not.
     *
     * @return true if this authorization domain uses a corporate user/group collection.
     */
    public boolean isUsingCorpUserGroupCollection() {

        return isUsingCorporateRepositories();
    }

    /**
     * Indicates whether the authorization domain is "using NetBIOS domain based names"
     * or not.
     *
     * @return true if this authorization domain uses NetBIOS domain based names.
     */
    public boolean isUsingNetBIOSDomainBasedNames() {

        if(isUsingCorporateRepositories()) {

            // This assumes a default corporate repository exists whenever the list exists.
            return getCorporateRepositoryList().getDefaultCorporateRepository().isUsingNetBIOSDomainBasedNames();
        }

        return false;
    }


    /**
     *  Get the Common Scheduler.
     */
    public synchronized Scheduler getCommonScheduler() {

        // Created lazily under the domain lock; its name includes the domain name.
        if(mCommonScheduler == null) {

        	 mCommonScheduler = new SchedulerImpl("CommonScheduler(" + getName() + ")");
        }

        return mCommonScheduler;
    }

    /**
     *  Set the Common Scheduler.  This method may be called only
	 *  once during an authorization domain's lifetime.  That is,
	 *  if a common scheduler currently exists in the authorization
	 *  domain, this method will not overwrite this common scheduler.
	 *  A true or false value indicating success or failure is returned.
     */
    public synchronized boolean setCommonScheduler(Scheduler scheduler) {

		// The first scheduler set or created wins; once one exists, later calls return false and
		// leave it unchanged.
		if(mCommonScheduler == null) {
			mCommonScheduler = scheduler;
			return true;
		}
		return false;
	}

        public Role getGuestRole() {

          // check uri

          if (guestRoleURI != null) {

             // After the first lookup the guest role is resolved by its cached URI.
             return (Role) getChildByURI(guestRoleURI);
          }
           else {

              Role role;
              Iterator gIter = getChildren(Role.class).iterator();

              try {

                while(gIter.hasNext()) {

                   role = (Role) gIter.next();

                   // check instanceof
                   if (role instanceof GuestRole) {

                     guestRoleURI = role.getURI();
                     return role;
                   }
                }

              } finally {

                 // release the entity iterator
                 if(gIter instanceof com.tibco.pof.entity.EntityIterator)
                    ((com.tibco.pof.entity.EntityIterator) gIter).release();
              }
          }

              // Null means no role in the domain is a GuestRole; nothing is cached then, so each
              // call scans again.
              return null;
        }

    public MutableAuthDomain getMutableAuthDomain(AuthenticationContext ac) {

        return (MutableAuthDomain) getMutableDomain(ac);
    }

    protected MutableDomain getMutableDomain(EntityStore es, AuthenticationContext ac) {

        return new com.tibco.pof.authorization.impl.MutableAuthDomainImpl(es, ac);
    }

    public synchronized void destroy() {
      // destroy the common scheduler
      if (mCommonScheduler != null) {
        // The scheduler is terminated and cleared before the parent teardown, so a later
        // getCommonScheduler call would create a new one.
        mCommonScheduler.terminate();
        mCommonScheduler = null;
      }
      super.destroy();
    }

    /* (non-Javadoc)
     * @see com.tibco.pof.authorization.AuthDomain#getPasswordPolicy()
     */
    public PasswordPolicy getPasswordPolicy() throws IOException,
                                                     InvalidPasswordPolicyException {

        PasswordPolicyEntity ppEntity =
            (PasswordPolicyEntity) getChild(PasswordPolicyEntity.class);

        // Null means the domain has no password policy entity.
        if(ppEntity == null) return null;

        return ppEntity.getPasswordPolicy();
    }

    public PasswordEnforcementMgr getPasswordEnforcementMgr() {
        // A single enforcement manager is shared by all domain instances.
        return passwordEnforcementMgr;
    }

}
