/*
 * Stores, changes and removes entities as repository nodes. Each entity gets a directory named by
 * the store's getEntityDirName, holding one object node __Reserved whose data is the entity
 * converted by entityToAssoc plus a __transactionID entry. create makes the directory if needed
 * and then the object; update first renames the directory when the entity's URI changed, then
 * overwrites the object's data or creates it if missing; delete removes the directory node.
 * Repository lock failures become EntityLockedException carrying a lock built by the store, and
 * other failures are wrapped in EntityStoreException.
 */
package com.tibco.pof.entitystore.tibrepo;

import com.tibco.infra.base.GlobalName;
import com.tibco.infra.repository.Assoc;
import com.tibco.infra.repository.NodeExistsException;
import com.tibco.infra.repository.NodeLockedException;
import com.tibco.infra.repository.NodeNotFoundException;
import com.tibco.infra.repository.RepoException;
import com.tibco.infra.repository.RepoNode;
import com.tibco.infra.repository.RepoObjectNode;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityLock;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entitystore.AbstractEntityObjectFactory;
import com.tibco.pof.notification.CreateEntityNotification;
import com.tibco.pof.notification.CreateNotification;
import com.tibco.pof.notification.DeleteEntityNotification;
import com.tibco.pof.notification.DeleteNotification;
import com.tibco.pof.notification.UpdateEntityNotification;
import com.tibco.pof.notification.UpdateNotification;

import java.io.IOException;

public class TibRepoEntityObjectFactory
	extends AbstractEntityObjectFactory
{
	/**
	 * Hold the same objects as the superclass, typed concretely so repository-specific calls need
	 * no cast.
	 */
	TibRepoEntityStore mRepoStore;
	TibRepoEntityTransaction mTransaction;
	
	public TibRepoEntityObjectFactory(TibRepoEntityStore store, TibRepoEntityTransaction transaction, MutableDomain domain)
	{
		super(store, transaction, domain);
		mRepoStore = store;
		mTransaction = transaction;
	}
	
	public String getLogCategory()
	{
		return "TIBRepoEntityStore";
	}
	

	/**
	 * Requires the notification to be a CreateEntityNotification
	 */
	public void create(CreateNotification notification)
		throws EntityStoreException
	{		
		// A wrong notification type is a caller error and escapes as IllegalArgumentException,
		// outside the EntityStoreException wrapping below.
		if (!(notification instanceof CreateEntityNotification))
			throw new IllegalArgumentException("notification must implement CreateEntityNotification");
			
		try
		{
			Entity entity = ((CreateEntityNotification)notification).getEntity();
			GlobalName dirName = mRepoStore.getEntityDirName(entity);
			
			try {
				// An existing directory is not an error; only this directory step tolerates
				// NodeExistsException.
				mTransaction.getRepoClient().createDirectory(dirName);
			} catch (NodeExistsException ne) {
				//Do nothing
			}
			
			GlobalName objName = dirName.append("__Reserved");			
			Assoc mAssoc = mRepoStore.entityToAssoc(entity);		
			// Stamped with the current transaction ID so the stored data records which transaction
			// wrote it.
			mAssoc.put("__transactionID", getTransactionNotification().getTransactionID());
			
			if (mEntityStore.getLogger().isRoleActive("debugRole"))
			{
				mEntityStore.getLogger().debug(
					"debugRole",
					mRepoStore.getLogCategory(),
					"CREATE: (" + objName.toString() + "): " + mAssoc,
					null);
			}
			mTransaction.getRepoClient().createObject(objName, mAssoc);								
		}
		catch (Exception e)
		{
			// Any failure, including one from the repository, goes through the timeout check
			// before the generic wrapper.
			TibRepoEntityStore.throwTimeoutEntityStoreException(e);
			throw new EntityStoreException(mEntityStore.getLogCategory(), e);	
		}
	}

	/**
	 * Requires the notification to be an UpdateEntityNotification
	 */
	public void update(UpdateNotification notification) 
		throws EntityStoreException
	{		
		if (!(notification instanceof UpdateEntityNotification))
			throw new IllegalArgumentException("notification must implement UpdateEntityNotification");
		
		RepoObjectNode objNode = null;
		GlobalName objName = null;
		
		try
		{
			Entity entity = ((UpdateEntityNotification)notification).getEntity();
			objName = mRepoStore.getEntityDirName(entity).append("__Reserved");

//			if the entity's URI changed since it was last stored, rename its old directory
			String prevURI = ((InternalEntity)entity).getPreviousURI();
			// The rename comes before the write so objName, built above from the new URI, points
			// into the renamed directory; for a previous URI a and current URI b, a's directory
			// becomes b's, then b's __Reserved is written.
			if ( prevURI != null && !prevURI.equals(entity.getURI()))
			{
				GlobalName oldName;
				try {
					oldName = mRepoStore.getEntityDirName(prevURI);
				} catch (ClassNotFoundException e) {
					throw new EntityStoreException(getLogCategory(), e);	
				}
				GlobalName newName = mRepoStore.getEntityDirName(entity);
				RepoNode oldNode = mTransaction.getRepoClient().getNode(oldName, false, false, false, false);

				oldNode.renameNode(newName);
			}

			Assoc assoc = mRepoStore.entityToAssoc(entity);
			assoc.put("__transactionID", getTransactionNotification().getTransactionID());
			
			if (mEntityStore.getLogger().isRoleActive("debugRole"))
			{
				mEntityStore.getLogger().debug(
					"debugRole",
					mRepoStore.getLogCategory(),
					"UPDATE: (" + objName.toString() + "): " + assoc,
					null);
			}
			
			try {
				// A missing object node is created instead of being reported, so update also works
				// when no object was stored yet.
				objNode = (RepoObjectNode) (mTransaction.getRepoClient().getNode(objName, false, false, false, false));				
				objNode.setData(assoc);
			} catch (NodeNotFoundException nnfe) {			 
				mTransaction.getRepoClient().createObject(objName, assoc);
			} catch (NodeLockedException nle) {
				// The lock is built from the locker named in the repository exception, which is
				// kept as the cause.
				EntityLock lock = ((TibRepoEntityStore) mEntityStore).generateLock(nle.getLocker(), entity);
				EntityLockedException ele = new EntityLockedException(entity, lock, mEntityDomain);
				ele.setCause(nle);
				throw ele;
			}
		}
		catch (IllegalAccessException iae) {
			throw new EntityStoreException(mEntityStore.getLogCategory(), iae);
		}
		catch (IOException ioe) {			
			throw new EntityStoreException(mEntityStore.getLogCategory(), ioe);
		} catch (ClassNotFoundException e) {
			throw new EntityStoreException(mEntityStore.getLogCategory(), e);
		} catch (RepoException e) {
			TibRepoEntityStore.throwTimeoutEntityStoreException(e);
			throw new EntityStoreException(mEntityStore.getLogCategory(), e);			
		}
	}


	/**
	 * Requires the notification to be a DeleteEntityNotification
	 */
	public void delete(DeleteNotification notification)
		throws EntityStoreException
	{		
		if (!(notification instanceof DeleteEntityNotification))
			throw new IllegalArgumentException("notification must implement DeleteEntityNotification");
		
		RepoNode repoNode;
		try
		{
			Entity entity = ((DeleteEntityNotification)notification).getEntity();
			// The directory is found from the notification's relative URI, not from the entity as
			// in create and update.
			GlobalName objDirName = mRepoStore.getEntityDirName(notification.getRelativeURI());
	
			try {
				repoNode = mTransaction.getRepoClient().getNode(objDirName, false, false, false, false);
			} catch (NodeNotFoundException e) {
				if (mEntityStore.getLogger().isRoleActive("debugRole"))
				{
					mEntityStore.getLogger().debug(
						"debugRole", 
						mEntityStore.getLogCategory(), 
						"Unable to find node " + objDirName + " for DELETE", 
						null);
				}
				// A missing directory counts as already deleted: the call returns without error
				// and logs only when debug logging is on.
				return;
			} catch (Exception e) {
				TibRepoEntityStore.throwTimeoutEntityStoreException(e);
				throw new EntityStoreException(mEntityStore.getLogCategory(), e);
			}
			deleteEntityNode(entity, repoNode);
		}
		catch (EntityLockedException ele)
		{
			// Rethrown unchanged so the lock details are not wrapped by the generic handler below.
			throw ele;
		}
		catch (Exception e)
		{
			TibRepoEntityStore.throwTimeoutEntityStoreException(e);
			throw new EntityStoreException(mEntityStore.getLogCategory(), e);	
		}		
	}
	

	/**
	 * Deletes the given node and logs it when debug is on; a NodeLockedException becomes
	 * EntityLockedException with the cause attached, while other repository errors propagate to
	 * the caller.
	 */
	private void deleteEntityNode(Entity entity, RepoNode nodeToDelete) throws RepoException 
	{
		try {
			nodeToDelete.deleteNode();
			if (mEntityStore.getLogger().isRoleActive("debugRole"))
			{
				mEntityStore.getLogger().debug(
					"debugRole",
					mEntityStore.getLogCategory(),
					"DELETE: (" + nodeToDelete.getName().toString() + ")",
					null);
				}
		} catch(NodeLockedException nle) {
			EntityLock lock = ((TibRepoEntityStore) mEntityStore).generateLock(nle.getLocker(), entity);
			EntityLockedException ele = new EntityLockedException(entity, lock, mEntityDomain);
			ele.setCause(nle);
			throw ele;
		}
	}

}
