/*
 * Synchronizes roles from each corporate repository and reacts to fault-tolerance member actions.
 * synchronizeRoles walks every repository, tolerates repositories with no matching roles, and logs
 * other failures. Afterwards it rethrows the last failure if that failure has one of the declared
 * types. A static callback reaches the synchronizer through the authorization domain and forwards
 * each action to a lazily created inner handler. That handler starts the service operation on
 * activation and stops it on deactivation.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.authorization.AuthDomain;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CorpRoleSynchronizer;
import com.tibco.pof.authorization.CorporateRepository;
import com.tibco.pof.authorization.CorporateRepositoryList;
import com.tibco.pof.authorization.serviceop.ServiceOperation;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.log.Logger;
import com.tibco.runtime.pool.AllocationException;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvFtMemberCallback;

import java.util.Iterator;

public class CorpRoleSynchronizerImpl extends AbstractCorpRuntime implements CorpRoleSynchronizer
{
	/**
	 * Category under which synchronization failures are logged at debug level.
	 */
	public static final String LOG_CATEGORY = "CorpRoleSynchronizer";//$NON-NLS-1$

	
	public CorpRoleSynchronizerImpl(CorporateRepositoryList crList)
	{
		super(crList);
	}
	
	public String getCorpRuntimeName()
	{
		return "Corporate Synchronizer";
	}
	
	public ServiceOperation getCorpRepoServiceOperation(CorporateRepository corpRepo)
	{
		return corpRepo.getCorpRepoRoleSyncServiceOperation();
	}
	
	/**
	 * Created on the first call and reused afterwards, so every forwarded action reaches the same
	 * handler instance.
	 */
	public TibrvFtMemberCallback getRvFtCallbackHandler()
	{
		if( mRvFtCallbackHandler == null )
			mRvFtCallbackHandler = new RvFtCallbackHandler();
		return mRvFtCallbackHandler;
	}
	
	/**
	 * @see com.tibco.pof.authorization.CorpRoleSynchronizer#synchronizeRoles()
	 */
	public void synchronizeRoles()
	throws ServerNotAvailableException, AllocationException,
			EntityInvalidSyntaxException, EntityLockedException,
			EntityStoreException
	{
		// A null pattern and replace set to true are passed on to every repository.
		synchronizeRoles(null, true);
	}
	
	/**
	 * @see com.tibco.pof.authorization.CorpRoleSynchronizer#synchronizeRoles(java.lang.String, boolean)
	 */
	public void synchronizeRoles(String aRegex, boolean replace)
	throws ServerNotAvailableException, AllocationException,
			EntityInvalidSyntaxException,
			EntityLockedException, EntityStoreException
	{
		CorporateRepository corpRepo = null;
		// exception keeps the last failure seen, and foundRoles turns true only when some
		// repository completes without throwing.
		Exception exception = null;
		boolean foundRoles = false;
		for(Iterator iter = getCorporateRepositories().iterator() ; iter.hasNext();)
		{
			corpRepo = (CorporateRepository)iter.next();
			try
			{
				corpRepo.synchronizeRoles(aRegex, replace);
				foundRoles = true;// at least one does not throw EntityNotFoundException
			}
			catch(EntityNotFoundException e)
			{
				// This is the only exception that we "know" is ok.
				// It simply means that we did not find any roles for this corporate repository.
			}
			catch(Exception e)
			{
				// Log the exception and continue, but note that we had an exception for later
				Logger.getLogger().debug("errorRole", LOG_CATEGORY, Logger.getExceptionStackTrace(e), null);
				Logger.getLogger().debug("infoRole", LOG_CATEGORY, "Synchronizing Roles failed for the corporate repository (" 
						+ corpRepo.getName() +
								"). Continuing to next corporate repository, if any.", null);
				// Later failures overwrite earlier ones, so only the last exception caught can be
				// rethrown.
				exception =  e;
			}
		}
		// The exception is rethrown even if another repository succeeded; an exception of any type
		// other than these five is not rethrown and falls through to the foundRoles check.
		if( exception != null )	// an exception occurred
		{
			if( exception instanceof EntityStoreException )
				throw (EntityStoreException)exception;
			else if( exception instanceof EntityLockedException )
				throw (EntityLockedException) exception;
			else if( exception instanceof EntityInvalidSyntaxException )
				throw (EntityInvalidSyntaxException) exception;
			else if( exception instanceof ServerNotAvailableException )
				throw (ServerNotAvailableException) exception;
			else if( exception instanceof AllocationException )
				throw (AllocationException) exception;
		}
		// Reached when no repository completed, such as an empty repository list or every
		// repository throwing EntityNotFoundException; the pattern is placed in the POF-12051
		// message.
		if( !foundRoles )
		{
			throw new EntityInvalidSyntaxException("POF-12051", new String[] { aRegex });
		}
	}
	
	/**
	 * Starts or stops the service operation when this member is activated or deactivated.
	 */
	protected class RvFtCallbackHandler implements TibrvFtMemberCallback
	{
		public void onFtAction(TibrvFtMember member, String groupName, int action)
		{
			// Actions other than activate and deactivate are ignored.
			switch(action)
			{
				case TibrvFtMember.ACTIVATE:
					{
						ServiceOperation corpRepoServOpr = getServiceOperation();
						corpRepoServOpr.startOperation();
					}
					break;
				case TibrvFtMember.DEACTIVATE:
					ServiceOperation corpRepoServOpr = getServiceOperation();
					corpRepoServOpr.stopOperation();
					break;
				default:
					break;
			}
		}
	}
	
	protected TibrvFtMemberCallback mRvFtCallbackHandler = null;
	
	
	/**
	 * Forwards fault tolerance actions to the domain's corporate role synchronizer, if any.
	 */
	public static class CorpRoleSynchronizerCallback implements TibrvFtMemberCallback
	{
		public void onFtAction(TibrvFtMember member, String groupName, int action)
		{
			AuthDomain domain = AuthorizationDomain.instance();
			// Nothing is forwarded when the domain does not use corporate repositories or has no
			// synchronizer.
			if( domain.isUsingCorporateRepositories() )
			{					
				CorpRoleSynchronizer crSync = domain.getCorpRoleSynchronizer();
				if(crSync == null)
				{
					return;
				}
				crSync.getRvFtCallbackHandler().onFtAction(member, groupName, action);
			}
		}
	}
		
}
