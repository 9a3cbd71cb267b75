/*
 * Implements a writable application domain. Nearly every mutating, transactional, locking, caching
 * and stream operation is forwarded to one MutableDomainChildFactory, which the constructor builds
 * and also installs as the inherited mCF factory. Locking state, session ID and storage marks are
 * read from that factory's EntityTransaction. destroy drops the factory, so it must be the last
 * call: every delegating method afterwards has no factory to use.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityImporter;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLock;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableEntityStoreConfiguration;
import com.tibco.pof.entitystore.EntityImporterImpl;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityTransaction;
import com.tibco.pof.pool.config.ConnectionFactoryConfig;

import java.io.InputStream;
import java.io.Reader;

public class
	MutableAppDomain
	extends AppDomain
	implements MutableDomain, InternalMutableDomain
{
	MutableDomainChildFactory	childFactory;
	
	boolean mIsUpdateDisabled = false;

	public
	MutableAppDomain(
		EntityStore store,
		AuthenticationContext authContext
		)
	{
		super(store, authContext);

		childFactory = new MutableDomainChildFactory(
			store,
			this,
			authContext
			);
		
		// Putting the same factory into the inherited mCF field makes base-class code and this
		// class work through one factory.
		mCF = childFactory;
	}

	public MutableEntity
	addChild(
        Class entityClass,
        String rawName
        )
	{
		return childFactory.addChild(entityClass, rawName);
	}

	public void
	removeBrokenChildURI(String unresolvedChildURI) {
		childFactory.removeBrokenChildURI(unresolvedChildURI);
	}

	public boolean 
	addChild(Entity entity) {
		return childFactory.addChild(entity);
	}

	public boolean
	removeChild(Entity entity) {
		return childFactory.removeChild(entity);
	}

	public void
	moveChild(Entity entity) {
		childFactory.moveChild(entity);
	}

	public void 
	validate()
		throws EntityStoreException, EntityLockedException, EntityInvalidSyntaxException
	{
		childFactory.validate();
	}

	public int
	commit()
		throws
            EntityStoreException,
            EntityLockedException,
            EntityInvalidSyntaxException
	{
		return childFactory.commit();
	}

	public int
	commitAndDestroy()
		throws
            EntityStoreException,
            EntityLockedException,
            EntityInvalidSyntaxException
	{
		return childFactory.commitWithDestroy();
	}

	public int
	apply()
		throws
            EntityStoreException,
            EntityLockedException,
            EntityInvalidSyntaxException
	{
		return childFactory.apply();
	}

	public void
	rollback() {
	    childFactory.rollback();
	}

	public void
	storeInputStream(
		String uri,
		InputStream stream,
		long length
		)
	{
		childFactory.storeInputStream(uri, stream, length);
	}

	public void
	removeInputStream(String uri) {
		childFactory.removeInputStream(uri);
	}

	public void
	renameEntity(String oldURI, String newURI)
	{
		childFactory.renameEntity(oldURI, newURI);
	}

	public void
	store(Entity entity)
	{
		childFactory.store(entity);
	}

	public void
	delete(Entity entity)
	{
		childFactory.delete(entity);
	}

	public MutableEntity
	newEntity(Class entityClass)
	{
		// Builds an unnamed entity through the shared static helper instead of going through
		// childFactory.
		return AbstractMutableChildFactory.addChildHelper(entityClass, null, this, null);
	}

	public ConnectionFactoryConfig
	addConnectionFactoryConfig(
        Class poolClass
        )
    {
		return null;
	}

	public EntityImporter
	getEntityImporter(
        Reader reader
        )
	{
		return new EntityImporterImpl(this, reader);
	}

    public MutableEntityStoreConfiguration
	getMutableEntityStoreConfigurationByName(String name) throws EntityNotFoundException
    {
        return (MutableEntityStoreConfiguration)getEntityStoreConfigurationByName(name);
    }

	public MutableEntityStoreConfiguration
	getMutableEntityStoreConfiguration()
	{
        // This domain's own configuration is found under the domain's name.
        return (MutableEntityStoreConfiguration)getEntityStoreConfigurationByName(getName());
	}

	public MutableEntityStoreConfiguration
	addEntityStoreConfiguration(
        Class targetClass,
        String name
        )
	{
		// Only configuration classes are accepted; any other entity class throws
		// IllegalArgumentException before a child is added.
		if (!MutableEntityStoreConfiguration.class.isAssignableFrom(targetClass)) {
            throw new IllegalArgumentException("Class " + targetClass.getName() +
            		" must implement the EntityStoreConfiguration class ");
        }

		MutableEntityStoreConfiguration child = (MutableEntityStoreConfiguration)addChild(targetClass, name);

		// Fills in default implementation mappings on the new configuration before returning it.
		setDefaultImplementations(child);

		return child;
    }

	public AuthenticationContext
	getApplicationLevelAuthenticationContext()
	{
		return childFactory.getApplicationLevelAuthenticationContext();
	}

	public void
	setLockingEnabled(boolean enabled)
	{
		childFactory.setLockingEnabled(enabled);
	}

	public void
	setNotificationEnabled(boolean enabled)
	{
		childFactory.setNotificationEnabled(enabled);
	}

	public boolean
	getLockingEnabled()
	{
		// Locking counts as enabled when the transaction's disable-locking flag is false.
		return !childFactory.getEntityTransaction().getDisableLocking();
	}

	public EntityTransaction
	getEntityTransaction()
	{
		return childFactory.getEntityTransaction();
	}

	public boolean
	isMarkedForStorage(String URI)
	{
		return getEntityTransaction().isMarkedForStorage(URI);
	}

	public boolean
	isMarkedForDeletion(String URI)
	{
		return getEntityTransaction().isMarkedForDeletion(URI);
	}

	public MutableEntity
	copy(Entity entity)
	{
		return childFactory.copy(entity);
	}

	public boolean
	isUpdateDisabled()
	{
		// Only stored here; delete in this class forwards to the factory without reading it.
		return mIsUpdateDisabled;
	}
	
	public void
	setIsUpdateDisabled(boolean value)
	{
		mIsUpdateDisabled = value;
	}
	
	public boolean
	isSameLockHolder(EntityLock lock)
	{
		AuthenticationContext authContext = this.getDefaultAuthenticationContext();
		String userName = authContext.getUserName();

		// Without a user name in the default context, no lock is treated as held by this domain.
		if (userName == null) {
            return false;
		}
		
		// With a different user, the lock still matches when the transaction id equals lock user,
		// dash, lock session: lock user "u1" with session "s7" matches tid "u1-s7".
		if (!lock.getUserName().equals(userName)) {
			if (getEntityTransaction() != null &&
				getEntityTransaction().getTid() != null)
			{
			   String tid = getEntityTransaction().getTid();

			   // if the tid is not null, then the lock holder consists
			   // of the userName plus the sessionID
			   StringBuffer b = new StringBuffer();
			   b.append(lock.getUserName());
			   b.append('-');
			   b.append(lock.getSessionID());

			   return tid.equals(b.toString());
			}

			return false;
		}

		// With the same user, the session IDs must also match.
		return (lock.getSessionID().equals(getSessionID()));
	}	
	
	public void
	breakLock(Lockable lockable)
		throws EntityStoreException
	{
		childFactory.breakLock(lockable);
	}
	
	
	// Locking
	
	public String
	getSessionID()
	{
		return getEntityTransaction().getSessionID();
	}
	
	public boolean
	removeFromCache(
		String		uri
		)
	{
		return childFactory.removeFromCache(uri);
	}
	
	public Entity
	getParent(
		Entity		entity
		)
	{
		return childFactory.getParent(entity);
	}
	
	public void
	destroy() {
		// The null check makes a second destroy call do nothing.
		if (childFactory != null) {
			childFactory.destroy();

			childFactory = null;
		}
	}
	
	@Override
	protected void
	finalize()
		throws Throwable
	{
		// Releases the factory at garbage collection when destroy was never called.
		destroy();
		
		super.finalize();
	}

	public void
	setCachingDisabled(boolean flag) {
		childFactory.setCachingDisabled(flag);
	}
}
