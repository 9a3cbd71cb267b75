package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CorpUser;
import com.tibco.pof.authorization.CorpUserCollection;
import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.pof.authorization.CorporateRepositoryList;
import com.tibco.pof.authorization.serviceop.ServiceOperation;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.log.Logger;
import com.tibco.pof.util.StreamingIterator;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a collection of all corporate users within a particular POF domain.
 *
 * @see com.tibco.pof.authorization.CorpUser
 *
 */
public class CorpUserCollectionImpl extends AbstractCorpRuntime
    implements CorpUserCollection {

    //
    //  Constants
    //
    public static final String LOG_CATEGORY = "CorpUserCollection";

    //
    //  Instance Fields
    //

    /**  Maps each CorpUserID to each CorpUser's CorporateRepository. */
    protected Map mCorpRepoByCorpUserIDMap = new HashMap();


    //
    //  Constructors
    //

    public CorpUserCollectionImpl(CorporateRepositoryList reposList) {
        super(reposList);
    }


    //
    //  Abstract Methods Inherited
    //

    public String getCorpRuntimeName() { return "Corporate User Collection"; }

    public ServiceOperation getCorpRepoServiceOperation(
        CorporateRepository corpRepo) {

        return corpRepo.getCorpRepoCorpUserServiceOperation();
    }

    /**
     * Forces all corporate repositories to recache corporate users. A failure
     * in one corporate repository does not stop the recaching of the others.
     *
     * @throws ServerNotAvailableException
     *             if the last failure among the corporate repositories was a
     *             ServerNotAvailableException.
     */
    public void recacheCorpUsers()
        throws ServerNotAvailableException {

        // Every repository is tried even after an earlier one fails. Only the last failure is
        // kept.
        Iterator corpRepoIter = getCorporateRepositories().iterator();

        RuntimeException exception = null;
        while (corpRepoIter.hasNext()) {
            CorporateRepository nextCorpRepo = null;
            try {
                nextCorpRepo = (CorporateRepository) corpRepoIter.next();
                nextCorpRepo.recacheCorpUsers();
            }
            catch (AllocationException exp) {
                exception = exp;
            }
            catch (ServerNotAvailableException exp) {
                exception = exp;
            }
        }
        // Only a ServerNotAvailableException is rethrown, and only when it is the last failure. If
        // the last failure is an AllocationException, the call ends normally.
        if (null != exception && exception instanceof ServerNotAvailableException) {
            throw (ServerNotAvailableException) exception;
        }

    }

    /**
     * Retrieves the names of all CorpUsers, across all corporate repositories,
     * whose names match the given search name. A corporate repository whose
     * search cannot be started is logged and skipped.
     *
     * @param searchName
     *            an expression to use for searching CorpUser names.
     * @param limitCode
     *            the desired search limit; 0 means no limit, a negative value
     *            means the domain's users search limit.
     * @throws AllocationException
     *             if no corporate repository could be searched.
     * @throws ServerNotAvailableException
     *             if no corporate repository could be searched.
     */
    public Iterator searchCorpUserNames( String searchName, int limitCode)
        throws AllocationException, ServerNotAvailableException{

        // The iterator starts the first repository search right away, so a failure that affects
        // every repository surfaces here rather than from hasNext.
        return new MultiCorpRepoUserIterator( searchName, limitCode,
            MultiCorpRepoUserIterator.ITERTYPE_CORP_USERNAMES);
    }

    /**
     * Retrieves the names of POF users who have names that match the given search
     * name, and who have associated CorpUsers in the corporate repositories.
     * A corporate repository whose search cannot be started is logged and
     * skipped.
     *
     * @param searchName
     *            an expression to use for searching user names.
     * @param limitCode
     *            the desired search limit; 0 means no limit, a negative value
     *            means the domain's users search limit.
     * @throws AllocationException
     *             if no corporate repository could be searched.
     * @throws ServerNotAvailableException
     *             if no corporate repository could be searched.
     */
    public Iterator searchPofUserNames( String searchName, int limitCode)
        throws AllocationException, ServerNotAvailableException{

        return new MultiCorpRepoUserIterator( searchName, limitCode,
            MultiCorpRepoUserIterator.ITERTYPE_POF_USERNAMES);
    }

    /**
     * Retrieves CorpUser objects, across all corporate repositories, that match
     * a given CorpUser search string. A corporate repository whose search
     * cannot be started is logged and skipped.
     *
     * @param namePattern
     *            an expression to use for searching CorpUser names.
     * @param limitCode
     *            the desired search limit; 0 means no limit, a negative value
     *            means the domain's users search limit.
     * @throws AllocationException
     *             if no corporate repository could be searched.
     * @throws ServerNotAvailableException
     *             if no corporate repository could be searched.
     */
    public Iterator searchUsers( String namePattern, int limitCode)
        throws AllocationException, ServerNotAvailableException{

        return new MultiCorpRepoUserIterator( namePattern, limitCode,
            MultiCorpRepoUserIterator.ITERTYPE_COPR_USERS);
    }

    /**
     * Streams search results from every corporate repository in list order, one repository search
     * at a time. It enforces an overall search limit across repositories. For user searches it
     * also records, for each returned CorpUser, which repository it came from.
     */
    class MultiCorpRepoUserIterator
        implements StreamingIterator {

        public final static int ITERTYPE_COPR_USERS = 1;
        public final static int ITERTYPE_CORP_USERNAMES = 2;
        public final static int ITERTYPE_POF_USERNAMES = 3;

        protected String mSearchString;
        protected int mSearchLimit;
        protected int mIterType;

        /**
         * The limit in force for the whole search: 0 means unlimited. mNetSearchLimit counts down
         * from it as results are returned.
         */
        protected int mActualSearchLimit;
        protected int mNetSearchLimit;
        /**
         * Set once the overall limit is used up before moving to another repository. After that,
         * next() throws SearchLimitException instead of returning a result.
         */
        protected boolean mSearchLimitFinished;

        protected Iterator mCorpRepoIter;
        protected Iterator mUserIter = null;
        protected CorporateRepository mCurrRepo = null;

        public MultiCorpRepoUserIterator(String searchName, int limitCode, int iterType)
            throws AllocationException, ServerNotAvailableException {

            mSearchString = searchName;
            mSearchLimit = limitCode;
            mIterType = iterType;

            AuthDomain authDomain = AuthorizationDomain.instance();

            // A requested limit of 0 means unlimited. A negative limit takes the domain's users
            // search limit, which may itself be 0. A positive limit is used as given.
            if (0 == mSearchLimit) {
                mActualSearchLimit = 0;
            }
            else if (mSearchLimit < 0) {
                mActualSearchLimit =
                    authDomain.getDomainUsersSearchLimit();
            }
            else {
                mActualSearchLimit = mSearchLimit;
            }
            mNetSearchLimit = mActualSearchLimit;
            mSearchLimitFinished = false;

            switch (iterType) {
                case (ITERTYPE_COPR_USERS) :
                case (ITERTYPE_CORP_USERNAMES) :
                case (ITERTYPE_POF_USERNAMES) :

                    // The loop below tries repositories in turn until one search starts. Failed
                    // repositories are logged and skipped.
                    mCorpRepoIter = getCorporateRepositories().iterator();

                    boolean corpRepoFound = false;
                    RuntimeException exception = null;
                    while (!corpRepoFound) {
                        try {
                            if (!iterateNextCorpRepo()) {
                                break;
                            }
                            corpRepoFound = true;

                        }
                        catch (ServerNotAvailableException exp) {
                            exception = exp;
                            Logger.getLogger().debug( "errorRole", LOG_CATEGORY,  //$NON-NLS-S$
                                    Logger.getExceptionStackTrace( exp), null);
                        }
                        catch (AllocationException exp) {
                            exception = exp;
                            Logger.getLogger().debug( "errorRole", LOG_CATEGORY,  //$NON-NLS-S$
                                    Logger.getExceptionStackTrace( exp), null);
                        }

                    }
                    // Nothing is thrown when the list has no repositories. mUserIter then stays
                    // null and hasNext() returns false. An exception is rethrown only when
                    // repositories existed and every one failed; the last failure is the one
                    // thrown.
                    if (!corpRepoFound && null != exception) {
                        if (exception instanceof AllocationException) {
                            throw (AllocationException) exception;
                        }else if (exception instanceof ServerNotAvailableException) {
                            throw (ServerNotAvailableException) exception;
                        }
                    }
                    break;

                default :
                    // This branch applies only to iterTypes other than the three ITERTYPE
                    // constants.
                    throw new RuntimeException(
                        "The requested Iterator Type not supported by MultiCorpRepoUserIterator"); //$NON-NLS-S$

            }
        }

        public boolean hasNext() {

            boolean hasNext;

            // mUserIter is null only when no repository search has started yet, or when none could
            // be started.
            if (null != mUserIter) {
                hasNext = mUserIter.hasNext();
                if (hasNext) {
                    return hasNext;
                }
            }

            // The finished repository's result stream is released before the next search replaces
            // mUserIter.
            release();

            boolean corpRepoFound = false;
            // Repositories whose search fails here are logged and skipped, because hasNext cannot
            // throw checked exceptions. Reaching the end of the list ends the iteration.
            while (!corpRepoFound) {
                try {
                    if (!iterateNextCorpRepo()) {
                        return false;
                    }
                    corpRepoFound = true;
                }
                catch (ServerNotAvailableException exp) {
                    Logger.getLogger().debug( "errorRole", LOG_CATEGORY,  //$NON-NLS-S$
                        Logger.getExceptionStackTrace( exp), null);
                }
                catch (AllocationException exp) {
                    Logger.getLogger().debug( "errorRole", LOG_CATEGORY,  //$NON-NLS-S$
                        Logger.getExceptionStackTrace( exp), null);
                }
            }

            // The new repository may return no results, so the check recurses. Each call consumes
            // a repository, so the depth is at most the number of repositories.
            return hasNext();
        }

        protected boolean iterateNextCorpRepo()
            throws AllocationException, ServerNotAvailableException{

            if (!mCorpRepoIter.hasNext()) {
                return false;
            }

            mCurrRepo = (CorporateRepository) mCorpRepoIter.next();

            // The flag is checked when moving to the next repository. Example: with a limit of 10,
            // if the first repository returns 10 results, mNetSearchLimit is 0. Moving to the
            // second repository then sets the flag, so any further match makes next() throw.
            if ((0 != mActualSearchLimit) && (mNetSearchLimit <= 0)) {
                mSearchLimitFinished = true;
            }
            // The per-repository limit is recomputed from what is left of the overall limit.
            // Example: domain limit 100, with 70 already returned and a repository limit of 50,
            // this repository is searched with 30.
            int corpRepoLimit =
                getNetCorpUsersSearchLimit(
                    mSearchLimit,
                    mNetSearchLimit,
                    mCurrRepo.getCorpUsersSearchLimit());

            switch (mIterType) {
                case (ITERTYPE_COPR_USERS) :
                    mUserIter = mCurrRepo.searchUsers(mSearchString, corpRepoLimit);
                    break;
                case (ITERTYPE_CORP_USERNAMES) :
                    mUserIter = mCurrRepo.searchCorpUserNames(mSearchString, corpRepoLimit);
                    break;

                case (ITERTYPE_POF_USERNAMES) :
                    mUserIter = mCurrRepo.searchPofUserNames(mSearchString, corpRepoLimit);
                    break;


            }
            return true;
        }

        public Object next() throws SearchLimitException {

            // Calling hasNext() here advances to the next repository when the current one is
            // exhausted, so next() also works without a prior hasNext() call.
            if (!hasNext()) {
                throw new RuntimeException(
                    "hasNext must be called before next() in LdapSearchIterator."); //$NON-NLS-S$
            }

            // The limit is reported only once another result actually exists. Running out exactly
            // at the limit, with nothing left, just ends the iteration.
            if (mSearchLimitFinished) {
                AuthDomain authDomain = AuthorizationDomain.instance();

                throw new SearchLimitException(
                    authDomain.getDefaultAuthenticationContext().getLocale(),
                    "POF-12100", mActualSearchLimit, null);
            }

            Object nextObject = mUserIter.next();

            switch (mIterType) {
                case (ITERTYPE_COPR_USERS) :
                    CorpUser user = (CorpUser) nextObject;
                    // The source repository is remembered so that getUserByCorpID and
                    // getCorpRepoForCorpUserID can go straight to it later.
                    mCorpRepoByCorpUserIDMap.put(((CorpUser) nextObject).getID(), mCurrRepo);
                    break;
            }

            // The remaining budget is consumed only when a limit is in force. With no limit,
            // mNetSearchLimit is never used.
            if (0 != mActualSearchLimit) {
                mNetSearchLimit--;
            }
            return nextObject;
        }
        /**
         * Combines the requested search limit, the remaining overall search
         * limit and the per-repository search limit into the limit used for
         * the next corporate repository search. A requested limit of 0 means
         * no limit.
         */
        public int getNetCorpUsersSearchLimit(
            int currentSearchLimit,
            int netSearchLimitGoal,
            int perRepoSearchLimit) {

            // Example, negative requested limit with domain limit 100 and repository limit 50:
            // remaining 100 gives 50, and remaining 30 gives 30. A positive requested limit
            // ignores the repository limit.
            if (0 == currentSearchLimit) {
                return 0;
            }

            AuthDomain authDomain = AuthorizationDomain.instance();
            int domainUserSearchLimit = authDomain.getDomainUsersSearchLimit();

            if (currentSearchLimit < 0 && 0 == domainUserSearchLimit) {
                return perRepoSearchLimit;
            }

            // When the budget is used up, one result is still requested. This lets hasNext see
            // whether another match exists, and next() can then raise SearchLimitException.
            if (0 == netSearchLimitGoal) {
                return 1;
            }

            if (0 == perRepoSearchLimit) {
                return netSearchLimitGoal;
            }

            if (currentSearchLimit > 0) {
                return netSearchLimitGoal;
            }
            else {
                return netSearchLimitGoal < perRepoSearchLimit
                    ? netSearchLimitGoal
                    : perRepoSearchLimit;
            }
        }

        public void remove() {
            throw new UnsupportedOperationException("CorpUserCollectionImpl$MultiCorpRepoUserIterator.remove"); //$NON-NLS-S$

        }

        /**
         * Only streaming result iterators hold resources to release. Plain iterators are left
         * alone.
         */
        public void release(){
            if (null != mUserIter && mUserIter instanceof StreamingIterator) {
                ((StreamingIterator) mUserIter).release();
            }
        }

        /**
         * Releases the current repository stream if the caller never called release().
         */
        public void finalize(){
            release();
        }
    }

    /**
     * Retrieves the CorpUser identified by the given CorpUserID in the
     * corporate user store.
     *
     * @return a CorpUser object that represents the corporate user matching the
     *         given id, or <code>null</code> if no such corporate user exists.
     *
     * @param corpUserID
     *            the CorpUserID of a corporate user that is configured within
     *            this POF domain
     * @throws AllocationException
     *             if an appropriate connection to the corporate store could not
     *             be allocated.
     */
    public CorpUser getUserByCorpID(String corpUserID)
        throws AllocationException, ServerNotAvailableException {

        // The map is filled by searchUsers results and by earlier lookups here. A hit avoids
        // scanning every repository.
        CorporateRepository corpRepo =
            (CorporateRepository) mCorpRepoByCorpUserIDMap.get(corpUserID);

        if (null != corpRepo) {
            return corpRepo.getUserByCorpID(corpUserID);
        }

        CorpUser corpUser = null;
        // Repositories are asked in list order, and the first one that returns a user wins. An
        // exception from any repository stops the scan and propagates. If no repository knows the
        // ID, the result is null and nothing is cached.
        Iterator corpRepoIter = getCorporateRepositories().iterator();

        CorporateRepository nextRepo;
        while (corpRepoIter.hasNext()) {
            nextRepo = (CorporateRepository) corpRepoIter.next();
            corpUser = nextRepo.getUserByCorpID(corpUserID);
            if (null != corpUser) {
                // The user is cached under the ID the user reports, not the ID passed in.
                mCorpRepoByCorpUserIDMap.put(corpUser.getID(), nextRepo);
                break;
            }
        }

        return corpUser;
    }

    /**
     * Retrieves the CorpUser from the default corporate repository identified
     * by the given CorpUserName in the corporate user store.
     *
     * @param corpUserName
     *            the CorpUserName of a corporate user that is configured within
     *            this POF domain
     * @throws AllocationException
     *             If a corporate runtime object could not be allocated, or a
     *             connection couldn't be obtained from that pool.
     * @throws ServerNotAvailableException
     *             If no connections in the corporate runtime will currently
     *             service requests.
     */
    public CorpUser getUserByName( String corpUserName)
        throws AllocationException, ServerNotAvailableException{

        CorporateRepository corpRepo = getCorpRepoForUserName(corpUserName);

        if (null != corpRepo) {
            return corpRepo.getUserByName(corpUserName);
        }
        else {
            return null;
        }
    }

    /**
     * Retrieves the CorpUser from the given corporate repository identified
     * by the given CorpUserName in the corporate user store.
     *
     * @param repoID
     *            the corporate repository name
     * @param corpUserName
     *            the CorpUserName of a corporate user that is configured within
     *            this POF domain
     * @throws AllocationException
     *             If a corporate runtime object could not be allocated, or a
     *             connection couldn't be obtained from that pool.
     * @throws ServerNotAvailableException
     *             If no connections in the corporate runtime will currently
     *             service requests.
     */
    public CorpUser getUserByName( String repoID, String corpUserName)
        throws AllocationException, ServerNotAvailableException{

        CorporateRepository corpRepo = null;
        try {
            corpRepo =
                getCorporateRepositoryList().getCorporateRepositoryByRepoID(repoID);
        }
        catch (EntityNotFoundException exp) {
            // An unknown repository ID yields null rather than an exception.
            return null;
        }

        return corpRepo.getUserByName(corpUserName);
    }

    /**
     * Retrieves all CorpUsers from the all the corporate repositories configured
     * in this POF domain identified by the given CorpUserName
     * in the corporate user store.
     * @return A <code>Collection</code> of CorpUser objects corresponding to the
     *  given <code>corpUserName</code> across all corporate repositories.
     * @param corpUserName
     *            the CorpUserName of a corporate user that is configured within
     *            this POF domain
     * @throws AllocationException
     *             If every corporate repository failed and the last failure
     *             was an AllocationException.
     * @throws ServerNotAvailableException
     *             If every corporate repository failed and the last failure
     *             was a ServerNotAvailableException.
     */
    public Collection getUsersByName( String corpUserName) throws AllocationException, ServerNotAvailableException {

        List corpUsersList = new ArrayList();

        Iterator corpRepoIter = getCorporateRepositoryList().getCorporateRepositories().iterator();
        CorporateRepository corpRepo = null;
        CorpUser corpUser = null;
        RuntimeException exception = null;
        // Get the corpUsers by Name from all Corporate Repositories.
        boolean allFailed = true;
        while (corpRepoIter.hasNext()) {

            try{
                corpRepo = (CorporateRepository) corpRepoIter.next();
                corpUser = corpRepo.getUserByName(corpUserName);
                allFailed = false;
                if(null != corpUser){
                    corpUsersList.add(corpUser);
                }
                continue;

            }catch (AllocationException e) {

                exception = e;
                Logger.getLogger().debug("errorRole", LOG_CATEGORY,  Logger.getExceptionStackTrace(e), null);
            }catch(ServerNotAvailableException e){

                exception = e;
                Logger.getLogger().debug("errorRole", LOG_CATEGORY,  Logger.getExceptionStackTrace(e), null);
            }
        }
        // With no repositories at all, exception is null and an empty list is returned. Partial
        // failures are only logged.
        if(allFailed){
            if(exception instanceof AllocationException){
                throw (AllocationException)exception;

            }else if(exception instanceof ServerNotAvailableException){
                throw (ServerNotAvailableException)exception;
            }
        }

        return corpUsersList;

    }

    /**
     * Wrapped version of {@link CorporateRepository#isValidCorpUser(String)}.  This
     * method uses the corporate repository that handles the named user.
     *
     * @param userName
     *            the user name
     * @throws AllocationException
     *             if something goes wrong while obtaining a connection to the
     *             corporate store.
     * @throws ServerNotAvailableException
     *             if the corporate store's connection pool is unable to
     *             service the request about the provided user.
     */
    public boolean isValidCorpUser(String userName)
        throws AllocationException, ServerNotAvailableException{

        CorporateRepository corpRepo = getCorpRepoForUserName(userName);

        if (null != corpRepo) {
            return corpRepo.isValidCorpUser(userName);
        }
        else {
            return false;
        }
    }

    /**
     * Wrapped version of {@link CorporateRepository#isValidCorpUser(String)}.  This
     * method uses the corporate repository with the given ID, and returns
     * <code>false</code> if that corporate repository does not exist in this
     * POF domain.
     *
     * @param repoID
     *            the corporate repository name
     * @param userName
     *            the user name
     * @throws AllocationException
     *             if something goes wrong while obtaining a connection to the
     *             corporate store.
     * @throws ServerNotAvailableException
     *             if the corporate store's connection pool is unable to
     *             service the request about the provided user.
     */
    public boolean isValidCorpUser( String repoID, String userName)
        throws AllocationException, ServerNotAvailableException {

        CorporateRepository corpRepo = null;
        try {
            corpRepo =
                getCorporateRepositoryList().getCorporateRepositoryByRepoID(repoID);
        }
        catch (EntityNotFoundException exp) {
            return false;
        }

        return corpRepo.isValidCorpUser(userName);
    }

    /**
     * Determines the CorporateRepository that handles the provided user name.
     * Every user name is handled by the default corporate repository.
     *
     * @param userName
     *            the user name
     * @throws AllocationException
     *             if something goes wrong while obtaining a connection to the
     *             corporate store.
     * @throws ServerNotAvailableException
     *             if the corporate store's connection pool is unable to
     *             service the request about the provided user.
     */
    public CorporateRepository getCorpRepoForUserName( String userName)
        throws AllocationException, ServerNotAvailableException{

        // The user name is not consulted. Every name-based method in this class therefore uses the
        // default repository.
        return getCorporateRepositoryList().getDefaultCorporateRepository();

    }

    /**
     * Determines the CorporateRepository that handles the provided
     * CorpUserId.
     *
     * @param corpUserId
     *            the corporate user ID
     * @throws AllocationException
     *             if something goes wrong while obtaining a connection to the
     *             corporate store.
     * @throws ServerNotAvailableException
     *             if the corporate store's connection pool is unable to
     *             service the request about the provided user.
     */
    public CorporateRepository getCorpRepoForCorpUserID( String corpUserId)
        throws AllocationException, ServerNotAvailableException{

        CorporateRepository corpRepo =
            (CorporateRepository) mCorpRepoByCorpUserIDMap.get(corpUserId);

        if (null != corpRepo) {
            return corpRepo;
        }

        // The result is discarded. The call is made only for its side effect of filling
        // mCorpRepoByCorpUserIDMap, so the lookup below is null when no repository knows the ID.
        getUserByCorpID(corpUserId);

        return (CorporateRepository) mCorpRepoByCorpUserIDMap.get(corpUserId);
    }

    /**
     * Retrieves a custom property of a POF User through its corporate repository.
     *
     * @param userName
     *            the POF user name
     * @param propertyName
     *            the custom property name
     * @return the property value or null if the property doesn't exist
     * @throws AllocationException
     *             if a connection to the user directory server cannot be
     *             acquired.
     * @throws ServerNotAvailableException
     *             if the user directory server is unavailable.
     */
    public String getUserProperty( String userName, String propertyName)
        throws AllocationException, ServerNotAvailableException{

        CorporateRepository corpRepo = getCorpRepoForUserName(userName);

        if (null != corpRepo) {
            return corpRepo.getUserProperty(userName, propertyName);
        }
        else {
            return null;
        }
    }

    /**
     * Retrieves all custom properties of a POF user through its corporate
     * repository as a Map.
     *
     * @param userName
     *            the POF user name
     * @return the user properties Map keyed by the property name, or null
     * @throws AllocationException
     *             if a connection to the user directory server cannot be
     *             acquired.
     * @throws ServerNotAvailableException
     *             if the user directory server is unavailable.
     */
    public Map getUserProperties( String userName)
        throws AllocationException, ServerNotAvailableException {

        CorporateRepository corpRepo = getCorpRepoForUserName(userName);

        if (null != corpRepo) {
            return corpRepo.getUserProperties(userName);
        }
        else {
            return null;
        }
    }

    /**
     * Retrieves names of all custom properties of a POF user.
     *
     * @param userName
     *            the POF User name
     * @return <code>Collection</code> of user property names
     * @throws AllocationException
     *             if a connection to the user directory server cannot be
     *             acquired.
     * @throws ServerNotAvailableException
     *             if the user directory server is unavailable.
     */
    public Collection getUserPropertyNames( String userName)
        throws AllocationException, ServerNotAvailableException{

        CorporateRepository corpRepo = getCorpRepoForUserName(userName);

        if (null != corpRepo) {
            Map userProperties = corpRepo.getUserProperties(userName);
            if( null != userProperties){
                // This returns the key set of the map the repository returned, not a separate copy
                // made here.
                return userProperties.keySet();
            }
        }
        return null;

    }

    /**
     * Determines if a POF user has a specific custom property.
     *
     * @param userName
     *            the POF User name
     * @param propName
     *            the custom property name
     * @return <code>true</code> if the property exists; otherwise
     *         <code>false</code>
     * @throws AllocationException
     *             if a connection to the user directory server cannot be
     *             acquired.
     * @throws ServerNotAvailableException
     *             if the user directory server is unavailable.
     */
    public boolean userPropertyExists( String userName, String propName)
        throws AllocationException, ServerNotAvailableException{

        CorporateRepository corpRepo = getCorpRepoForUserName(userName);

        if (null != corpRepo) {
            // A property that exists with a null value is reported as absent.
            return corpRepo.getUserProperty(userName, propName) != null;
        }
        else {
            return false;
        }
    }


}
