/*
 * Runs user synchronization and removed-user cleanup against every corporate repository in the
 * inherited list, continuing past a failing repository instead of stopping. Each failure is logged
 * with the repository name, and only the last failure is rethrown once all repositories have been
 * tried. The class also hands out one lazily created Rendezvous fault-tolerance callback that
 * starts or stops the service operation. A static callback class routes fault-tolerance events to
 * whatever synchronizer the authorization domain currently returns.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CorpUserSynchronizer;
import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.pof.authorization.CorporateRepositoryList;
import com.tibco.pof.authorization.serviceop.ServiceOperation;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvFtMemberCallback;

import java.util.Iterator;

/**
 * Synchronizes the corporate users of all corporate repositories within a
 * particular POF domain.
 *
 * @see com.tibco.pof.authorization.CorpUser
 *
 */
public class CorpUserSynchronizerImpl extends AbstractCorpRuntime implements CorpUserSynchronizer {

    //
    //  Constants
    //
    public static final String LOG_CATEGORY = "CorpUserSynchronizer";

    //
    //  Instance Fields
    //
    /** The Rendezvous handler for Fault-Tolerance events. */
    protected transient TibrvFtMemberCallback mRvFtCallbackHandler = null;

    //
    //  Constructors
    //

    public CorpUserSynchronizerImpl(CorporateRepositoryList reposList) {
        super(reposList);
    }


    //
    //  Abstract Methods Inherited
    //

    public String getCorpRuntimeName() { return "Corporate Synchronizer"; }

    /**
     * Selects the user-synchronization operation of each repository, where the user collection
     * selects the user-lookup operation instead.
     */
    public ServiceOperation getCorpRepoServiceOperation(
        CorporateRepository corpRepo) {
        return corpRepo.getCorpRepoCorpUserSyncServiceOperation();
    }

    /**
     * Returns an instance of the object to listen to Rendezvous FT events to
     * determine if this Domain should be running.
     *
     * @return an instance of an object that implements the
     *         {@link com.tibco.tibrv.TibrvFtMemberCallback} interface.
     */
    public TibrvFtMemberCallback getRvFtCallbackHandler() {

        // The handler is created on the first call and kept in the field, so later calls return
        // the same instance.
        if (null == mRvFtCallbackHandler) {
            mRvFtCallbackHandler = new RvFtCallbackHandler();
        }
        return mRvFtCallbackHandler;
    }

    public void synchronizeCorpUsers()
        throws ServerNotAvailableException,
            EntityInvalidSyntaxException,
            EntityLockedException,
            EntityStoreException {

        // Holds only the most recent failure; earlier failures survive only in the debug log.
        Exception exception = null;
        Iterator corpRepoIter = getCorporateRepositories().iterator();

        while (corpRepoIter.hasNext()) {
            // The call to next() sits outside the try block, so an error from the repository
            // iterator itself is not caught and ends the loop at once.
            CorporateRepository nextCorpRepo = (CorporateRepository) corpRepoIter.next();
            try {
                // Catching Exception covers both checked and runtime failures, so one repository
                // cannot stop the rest. With three repositories where the second throws
                // EntityLockedException and the third succeeds, all three are tried and
                // EntityLockedException is then thrown.
                nextCorpRepo.synchronizeCorpUsers();
            } catch (Exception ex) {
                Logger.getLogger().debug(
                    "errorRole",
                    LOG_CATEGORY,
                    Logger.getExceptionStackTrace(ex),
                    null);

                // A second debug entry names the failed repository, since the stack trace alone
                // does not say which repository failed.
                Logger.getLogger().debug("infoRole", LOG_CATEGORY,
                   "Synchronizing Corp Users failed for the corporate repository (" +
                   nextCorpRepo.getName() + "). " +
                   "Continuing to next corporate repository, if any.", null);
                exception = ex;
            }
        }
        // Only the last failure is rethrown. Any exception other than the four declared types is
        // rethrown unchecked.
        if (exception != null) {
            // The declared checked types are tested first and rethrown unchanged. A
            // RuntimeException passes through as it is, and any other checked type is wrapped.
            if (exception instanceof EntityStoreException) {
                throw (EntityStoreException) exception;
            } else if (exception instanceof EntityLockedException) {
                    throw (EntityLockedException) exception;
            } else if (exception instanceof EntityInvalidSyntaxException){
                 throw  (EntityInvalidSyntaxException) exception;
            }else if (exception instanceof ServerNotAvailableException){
                throw (ServerNotAvailableException) exception;
            } else if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            } else {
                // The wrapping is needed because the method cannot throw a checked exception it
                // does not declare.
                throw new RuntimeException(exception);
            }
        }
    }

    public void synchronizeCorpUsers(boolean cleanupRemovedUser)
        throws ServerNotAvailableException,
            EntityInvalidSyntaxException,
            EntityLockedException,
            EntityStoreException {
        
        // Same scheme as the no-argument form: remember the last failure, keep going, and rethrow
        // it after the loop.
        Exception exception = null;
        
        for (Iterator it = getCorporateRepositories().iterator(); it.hasNext();) {
            CorporateRepository nextCorpRepo = (CorporateRepository) it.next();
            try {
                // The cleanup flag is passed unchanged to each repository, which decides what to
                // do with it.
                nextCorpRepo.synchronizeCorpUsers(cleanupRemovedUser);
            } catch (Exception ex) {
                Logger.getLogger().debug(
                    "errorRole",
                    LOG_CATEGORY,
                    Logger.getExceptionStackTrace(ex),
                    null);

                Logger.getLogger().debug("infoRole", LOG_CATEGORY,
                   "Synchronizing Corp Users failed for the corporate repository (" +
                   nextCorpRepo.getName() + "). " +
                   "Continuing to next corporate repository, if any.", null);
                exception = ex;
            }
        }
        
        // The last failure is rethrown. Exceptions other than the declared types are rethrown
        // unchecked.
        if (exception != null) {
            // Same rethrow order as the no-argument form, so callers see the same exception types
            // from both methods.
            if (exception instanceof EntityStoreException) {
                throw (EntityStoreException) exception;
            } else if (exception instanceof EntityLockedException) {
                throw (EntityLockedException) exception;
            } else if (exception instanceof EntityInvalidSyntaxException){
                throw (EntityInvalidSyntaxException) exception;
            } else if (exception instanceof ServerNotAvailableException){
                throw (ServerNotAvailableException) exception;
            } else if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            } else {
                throw new RuntimeException(exception);
            }
        }       
    }
    
    
    public void cleanupRemovedUsers()
        throws ServerNotAvailableException,
            EntityInvalidSyntaxException,
            EntityLockedException,
            EntityStoreException{
        
        // Only the last cleanup failure is kept. A single failed repository therefore makes the
        // whole call throw, even though the others were cleaned.
        Exception exception = null;
        
        for (Iterator it = getCorporateRepositories().iterator(); it.hasNext();) {
            CorporateRepository nextCorpRepo = (CorporateRepository) it.next();
            try {
                // A failure here is logged and recorded, and the loop moves on to the next
                // repository.
                nextCorpRepo.cleanupRemovedUsers();
            }
            catch (Exception ex) {
                Logger.getLogger().debug("errorRole",
                    LOG_CATEGORY,
                    Logger.getExceptionStackTrace(ex),
                    null);

                Logger.getLogger().debug("infoRole", LOG_CATEGORY,
                   "Cleaning Removed Users failed for the corporate repository (" +
                   nextCorpRepo.getName() + "). " +
                   "Continuing to next corporate repository, if any.", null);
                exception = ex;
            }
        }
        
        // As in the synchronize methods, undeclared exception types are rethrown unchecked.
        if (exception != null) {
            // The declared types are tested in the same order as in both synchronize methods.
            if (exception instanceof EntityStoreException) {
                throw (EntityStoreException) exception;
            } else if (exception instanceof EntityLockedException) {
                throw (EntityLockedException) exception;
            } else if (exception instanceof EntityInvalidSyntaxException){
                throw (EntityInvalidSyntaxException) exception;
            } else if (exception instanceof ServerNotAvailableException){
                throw (ServerNotAvailableException) exception;
            } else if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            } else {
                throw new RuntimeException(exception);
            }
        }       
        
    }
    
    /////////////////////////////////////////////////////////////////////////
    //  RV FT implementation.
    /////////////////////////////////////////////////////////////////////////

    //
    //  Support Classes
    //

    /**
     * Inner class for callback when Rendezvous FT events occur.
     */
    protected class RvFtCallbackHandler implements TibrvFtMemberCallback {

        /**
         * Called when a Rendezvous Fault-Tolerance event occurs. This
         * implementation starts the service operation when this member is
         * activated and stops it when it is deactivated.
         *
         * @param member
         *            the FT member where the event occurred
         * @param groupName
         *            the FT group name
         * @param newAction
         *            the new action that is occurring
         */
        public void onFtAction( TibrvFtMember member, String groupName,
            int newAction) {

            // Action 2 starts the enclosing synchronizer's service operation and action 3 stops
            // it; every other action value is ignored.
            switch (newAction) {
                case 2 :
                    {
                        // As an inner class, the handler reaches the enclosing synchronizer's
                        // service operation, so it acts on the instance that created it.
                        getServiceOperation().startOperation();
                        break;
                    }
                case 3 :
                    {
                       getServiceOperation().stopOperation();
                       break;
                    }
            }
        }
    }

    /**
     * Being static, this callback holds no synchronizer of its own. Each event looks up the
     * domain's current synchronizer and hands the event to that synchronizer's handler.
     */
    public static class CorpUserSynchronizerCallback implements TibrvFtMemberCallback {
        public void onFtAction(TibrvFtMember member,
                               String group,
                               int action) {
        	CorpUserSynchronizer corpUserSync =
                AuthorizationDomain.instance().getCorpUserSynchronizer();
        	// When the domain has no synchronizer, the event is dropped silently.
        	if (corpUserSync != null) {
        		// The first forwarded event creates the synchronizer's handler through
        		// getRvFtCallbackHandler; later events reuse it.
        		corpUserSync.getRvFtCallbackHandler().onFtAction(member, group, action);
        	}
        }
    }
}
