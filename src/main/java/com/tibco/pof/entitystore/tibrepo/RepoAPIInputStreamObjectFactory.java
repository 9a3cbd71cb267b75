/*
 * Writes, replaces or removes the stream content stored in the repository for a notification's
 * relative URI, using the virtual-file factory of the transaction given at construction. Each of
 * create, update and delete maps the URI through the store's getInputStreamURI and sets the
 * hasBeenCalled flag before any repository work. Each turns an ObjectRepoException into an
 * EntityStoreException after first passing it to the store's timeout check. clear resets the flag
 * and then the inherited state, so getHasBeenCalled reports whether any operation ran since the
 * last clear.
 */
package com.tibco.pof.entitystore.tibrepo;

import com.tibco.objectrepo.ObjectRepoException;
import com.tibco.objectrepo.vfile.VFileFactory;
import com.tibco.objectrepo.vfile.VFileStream;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entitystore.AbstractInputStreamObjectFactory;
import com.tibco.pof.notification.CreateNotification;
import com.tibco.pof.notification.DeleteNotification;
import com.tibco.pof.notification.UpdateNotification;
import com.tibco.pof.notification.impl.CreateInputStreamNotificationImpl;
import com.tibco.pof.notification.impl.UpdateInputStreamNotificationImpl;

public class RepoAPIInputStreamObjectFactory
	extends AbstractInputStreamObjectFactory
{
/**
 * Kept in its concrete type because only this type supplies getVFileFactory; the same object is
 * also passed to the superclass.
 */
TibRepoEntityTransaction mTransaction;
	
	private boolean hasBeenCalled = false;
	
	public RepoAPIInputStreamObjectFactory(TibRepoEntityStore repoStore, TibRepoEntityTransaction transaction, MutableDomain domain)
	{
		super(repoStore, transaction, domain);
		mTransaction = transaction;
	}

	public String getLogCategory()
	{
		return "TIBRepoEntityStore";
	}

	
	/**
	 * {@inheritDoc}
	 * 
	 * @exception EntityStoreException
	 */
	public void create(CreateNotification notification) throws EntityStoreException
	{
		VFileFactory vFac = mTransaction.getVFileFactory();
		// Set before the lookup and write, so the flag is already true even when the write below
		// fails.
		hasBeenCalled = true;
		String vfileURL = ((TibRepoEntityStore)mEntityStore).getInputStreamURI(notification.getRelativeURI());
		try {
			VFileStream vFile;
			// An existing file is reused and its content replaced, so create does not fail when
			// the file is already there.
			if(vFac.exists(vfileURL))
				vFile = (VFileStream) vFac.get(vfileURL);
			else
				vFile = (VFileStream) vFac.create(vfileURL, true);
			// The cast assumes a CreateInputStreamNotificationImpl; another CreateNotification
			// type gives a ClassCastException, which the catch below does not handle.
			vFile.update(((CreateInputStreamNotificationImpl)notification).getInputStream());
		}
		catch (ObjectRepoException e)
		{
			// Called first so a timeout cause can surface as the store's timeout exception; if it
			// returns normally, the generic wrapper is thrown.
			TibRepoEntityStore.throwTimeoutEntityStoreException(e);
			throw new EntityStoreException(getLogCategory(), e);
		}
	}

	
	public void update(UpdateNotification notification) throws EntityStoreException
	{
		VFileFactory vFac = mTransaction.getVFileFactory();
		hasBeenCalled = true;
		String vfileURL = ((TibRepoEntityStore)mEntityStore).getInputStreamURI(notification.getRelativeURI());
		try {
			// Unlike create, the file is fetched with no existence check and no fallback to
			// creating it.
			VFileStream vFile = (VFileStream) vFac.get(vfileURL);
			vFile.update(((UpdateInputStreamNotificationImpl)notification).getInputStream());
		}
		catch (ObjectRepoException e)
		{
			TibRepoEntityStore.throwTimeoutEntityStoreException(e);
			throw new EntityStoreException(getLogCategory(), e);
		}
	}
	
	
	public void delete(DeleteNotification notification) throws EntityStoreException
	{
		VFileFactory vFac = mTransaction.getVFileFactory();
		hasBeenCalled = true;
		String vfileURL = ((TibRepoEntityStore)mEntityStore).getInputStreamURI(notification.getRelativeURI());
		try {
			vFac.delete(vfileURL);
		}
		catch (ObjectRepoException e)
		{
			TibRepoEntityStore.throwTimeoutEntityStoreException(e);
			throw new EntityStoreException(getLogCategory(), e);
		}
	}
	
	/**
	 * Returns <code>true</code> if some operation has been called on this 
	 * <code>RepoAPIInputStreamObjectFactory</code>. 
	 * Otherwise, <code>false</code> .
	 *  
	 * @return <code>true</code> if some operation has been called on this 
	 * <code>RepoAPIInputStreamObjectFactory</code>. 
	 * Otherwise, <code>false</code>
	 */
	public boolean getHasBeenCalled(){
		return hasBeenCalled;
	}
	
	/**
	 * The flag is reset before the inherited clear, so getHasBeenCalled starts false again.
	 */
	public void clear()
	{
		hasBeenCalled =false;
		super.clear();
	}
	
}
