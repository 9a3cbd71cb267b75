package com.tibco.pof.authorization.impl;

import com.tibco.pof.administrator.model.AdministratorPlugInFile;
import com.tibco.pof.authorization.ACL;
import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.CorpUserGroupException;
import com.tibco.pof.authorization.CorporateRepositoryList;
import com.tibco.pof.authorization.PasswordPolicyEntity;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.RoleMembershipDescriptor;
import com.tibco.pof.authorization.User;
import com.tibco.pof.authorization.build.MutableAuthDomain;
import com.tibco.pof.authorization.build.MutableRoleMembershipDescriptor;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityImporter;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLock;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableEntityStoreConfiguration;
import com.tibco.pof.entity.impl.AbstractMutableChildFactory;
import com.tibco.pof.entity.impl.InternalMutableDomain;
import com.tibco.pof.entity.impl.MutableDomainChildFactory;
import com.tibco.pof.entitystore.EntityImporterImpl;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityTransaction;
import com.tibco.pof.log.Logger;
import com.tibco.pof.pool.config.ConnectionFactoryConfig;
import com.tibco.security.swi.tibcryptx.pswd.PasswordPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.Properties;

/**
 * Authorization domain that queues adds, updates and deletes through a single child factory until
 * commit(), apply() or rollback() is called. Once destroy() has run the factory reference is null,
 * and the domain counts as destroyed from then on.
 */
public class MutableAuthDomainImpl extends AuthDomainImpl implements
		MutableAuthDomain, InternalMutableDomain {
	/**
	 * Also installed as the inherited mCF in the constructor, so reads and writes go through the
	 * same pending transaction. Set to null by destroy().
	 */
	MutableDomainChildFactory mDCF;
	/**
	 * When true, commit, commitAndDestroy, apply and rollback throw UnsupportedOperationException.
	 * store and delete instead return silently and record nothing.
	 */
	boolean mIsUpdateDisabled = false;

	public MutableAuthDomainImpl(EntityStore store,
			AuthenticationContext authContext) {
		super(store, authContext);
		this.mIsMutableDomain = true;
		// The factory must exist before mCF is assigned from it. Reads through the base class
		// would otherwise not see pending children.
		mDCF = new MutableDomainChildFactory(store, this, authContext);
		mCF = mDCF;
	}

	public AuthenticationContext getApplicationLevelAuthenticationContext() {
		return mDCF.getApplicationLevelAuthenticationContext();
	}

	/**
	 * Add a new User to the MutableAuthorizationDomain The User will not be
	 * added to the back-end until the commit() method is called on the
	 * MutableAuthorizationDomain It is safe to call addUser() on multiple
	 * instances of MutableAuthorizationDomain, but it is the caller's
	 * responsibility to ensure that only one instance calls commit()
	 * 
	 * @param name
	 *            - the user's name
	 * @return User
	 */
	public User addUser(String name) {
		return addUser(UserImpl.class, name, User.USER_SOURCE_UNDEFINED);
	}

	/**
	 * Add a new User with a source to the MutableAuthorizationDomain source should only take a value of User.USER_SOURCE_SYNCHRONIZED or User.USER_SOURCE_LOCAL or
     * not take any value
	 * The User will not be added to the back-end until the commit() method is
	 * called on the MutableAuthorizationDomain It is safe to call addUser() on
	 * multiple instances of MutableAuthorizationDomain, but it is the caller's
	 * responsibility to ensure that only one instance calls commit()
	 * 
	 * @param name
	 *            - the user's name
	 * @return User
	 */

	public User addUser(String name, int source) {
		return addUser(UserImpl.class, name, source);
	}

	/**
	 * Add a new User to the MutableAuthorizationDomain The sub-class
	 * implementation of the User object must be provided as the first argument
	 * to the method.
	 * 
	 * The User will not be added to the back-end until the commit() method is
	 * called on the MutableAuthorizationDomain It is safe to call addUser() on multiple
	 * instances of MutableAuthorizationDomain, but it is the caller's
	 * responsibility to ensure that only one instance calls commit()
	 * 
	 * @param userClass
	 *            - the inherited User object
	 * @return User
	 */
	public User addUser(Class userClass) {
		return addUser(userClass, null, User.USER_SOURCE_UNDEFINED);
	}

	/**
	 * Add a new User to the MutableAuthorizationDomain The sub-class
	 * implementation of the User object must be provided as the first argument
	 * to the method,
	 * 
	 * target bean(EntityBean/AdministratorPlugIn) name must be provided as
	 * the second String parameter.
	 * 
	 * The User will not be added to the back-end until the commit() method is
	 * called on the MutableAuthorizationDomain It is safe to call addUser() on multiple
	 * instances of MutableAuthorizationDomain, but it is the caller's
	 * responsibility to ensure that only one instance calls commit()
	 * 
	 * @param userClass
	 *            - the inherited User object
	 * @param name
	 *            - the String name of the user
	 * @return User
	 */
	public User addUser(Class userClass, String name) {
		return addUser(userClass, name, User.USER_SOURCE_UNDEFINED);
	}

	/**
	 * Add a new User to the MutableAuthorizationDomain The sub-class
	 * implementation of the User object must be provided as the first argument
	 * to the method,
	 * 
	 * target bean(EntityBean/AdministratorPlugIn) name must be provided as
	 * the second String parameter.
	 * 
	 * The User will not be added to the back-end until the commit() method is
	 * called on the MutableAuthorizationDomain It is safe to call addUser() on multiple
	 * instances of MutableAuthorizationDomain, but it is the caller's
	 * responsibility to ensure that only one instance calls commit()
	 * 
	 * @param userClass
	 *            - the inherited User object
	 * @param name
	 *            - the String name of the user
	 * @param source
	 *            - the source of the user
	 * @return User
	 */
	protected User addUser(Class userClass, String name, int source) {
		// no source given: derive it from the corporate repository
		if (source == User.USER_SOURCE_UNDEFINED) {
			if (isValidCorpUser(name)) {
				source = User.USER_SOURCE_SYNCHRONIZED;
			} else {
				source = User.USER_SOURCE_LOCAL;
			}
		}
		// The class is checked only after the source lookup. A bad class therefore still costs one
		// corporate repository query before it is rejected.
		if (!User.class.isAssignableFrom(userClass)) {
			throw new IllegalArgumentException("Class " + userClass.getName()
					+ " must implement the User class ");
		}
		// The User interface itself cannot be instantiated, so it is replaced with the default
		// implementation.
		if (User.class.equals(userClass)) {
			userClass = UserImpl.class;
		}
		User user = (User) this.addChild(userClass, name);
		user.setUserSource(source);

		return user;
	}

	/**
	 * Add a new RoleMembershipDescriptor to the MutableAuthorizationDomain The
	 * sub-class implementation of the RoleMembershipDescriptor object must be
	 * provided as the first argument to the method.
	 * 
	 * The RoleMembershipDescriptor will not be added to the back-end until the
	 * commit() method is called on the MutableAuthorizationDomain It is safe to
	 * call addRoleMembershipDescriptor() on multiple instances of
	 * MutableAuthorizationDomain, but it is the caller's responsibility to
	 * ensure that only one instance calls commit()
	 * 
	 * @param roleMemberClass
	 *            - the inherited RoleMembershipDescriptor object
	 * @param apiFile
	 *            - the AdministratorPlugIn source for the RoleMembership plugin
	 * @return MutableRoleMembershipDescriptor
	 */
	public MutableRoleMembershipDescriptor addRoleMembershipDescriptor(
			Class roleMemberClass, AdministratorPlugInFile apiFile) {
		return addRoleMembershipDescriptor(roleMemberClass, null, apiFile);
	}

	/**
	 * Add a new RoleMembershipDescriptor to the MutableAuthorizationDomain The
	 * sub-class implementation of the RoleMembershipDescriptor object must be
	 * provided as the first argument to the method,
	 * 
	 * target bean(EntityBean/AdministratorPlugIn) name must be provided as
	 * the second String parameter.
	 * 
	 * The RoleMembershipDescriptor will not be added to the back-end until the
	 * commit() method is called on the MutableAuthorizationDomain It is safe to
	 * call addRoleMembershipDescriptor() on multiple instances of
	 * MutableAuthorizationDomain, but it is the caller's responsibility to
	 * ensure that only one instance calls commit()
	 * 
	 * @param roleMemberClass
	 *            - the inherited RoleMembershipDescriptor object
	 * @param name
	 *            - the String name of the descriptor
	 * @param apiFile
	 *            - the AdministratorPlugIn source for the RoleMembership plugin
	 * @return MutableRoleMembershipDescriptor
	 */
	public MutableRoleMembershipDescriptor addRoleMembershipDescriptor(
			Class roleMemberClass, String name, AdministratorPlugInFile apiFile) {

		if (!RoleMembershipDescriptor.class.isAssignableFrom(roleMemberClass)) {
			throw new IllegalArgumentException(
					"Class "
							+ roleMemberClass.getName()
							+ " must implement the RoleMembershipDescriptor class ");
		}
		// Unlike addUser, there is no substitution when the interface itself is passed. The caller
		// must give a concrete class that also implements MutableRoleMembershipDescriptor, or the
		// cast fails.
		MutableRoleMembershipDescriptor descriptor = (MutableRoleMembershipDescriptor) this.addChild(roleMemberClass, name);
		// A null apiFile leaves the descriptor without a plugin file rather than clearing one.
		if (apiFile != null)
			descriptor.setAdministratorPluginFile(apiFile);
		return descriptor;
	}

	/**
	 * Add a new Role to the MutableAuthorizationDomain The sub-class
	 * implementation of the Role object must be provided as the first argument
	 * to the method.
	 * 
	 * The Role will not be added to the back-end until the commit() method is
	 * called on the MutableAuthorizationDomain
	 * 
	 * @param roleClass
	 * @return Role object
	 */
	public Role addRole(Class roleClass) {
		// Unlike addRole(Class, String), this overload performs no Role type check. A class of the
		// wrong type only fails at the cast.
		return (Role) this.addChild(roleClass, null);
	}

	/**
	 * Add a new AccessControlList to the MutableAuthorizationDomain The
	 * sub-class implementation of the AccessControlList object must be provided
	 * as the first argument to the method.
	 * 
	 * The AccessControlList will not be added to the back-end until the commit() method is
	 * called on the MutableAuthorizationDomain
	 * 
	 * @param roleClass
	 * @return AccessControlList object
	 */
	public AccessControlList addAccessControlList(Class roleClass) {
		return addAccessControlList(roleClass, null);
	}

	public AccessControlList addAccessControlList(Class roleClass, String name) {
		if (!AccessControlList.class.isAssignableFrom(roleClass)) {
			throw new IllegalArgumentException("Class " + roleClass.getName()
					+ " must implement the AccessControlList class ");
		}
		// Any failure from addChild is logged at debug level and rethrown as a RuntimeException
		// that carries only the message text. The original cause chain is not kept.
		try {
			return (AccessControlList) this.addChild(roleClass, name);
		} catch (Exception e) {
			getLogger().debug("errorRole",
					getLogCategory(), Logger.getExceptionStackTrace(e), null);
			throw new RuntimeException(e.toString());
		}

	}

	/**
	 * Add a new Role to the MutableAuthorizationDomain The sub-class
	 * implementation of the Role object must be provided as the first argument
	 * to the method,
	 * 
	 * target bean(EntityBean/AdministratorPlugIn) name must be provided as
	 * the second String parameter.
	 * 
	 * The Role will not be added to the back-end until the commit() method is
	 * called on the MutableAuthorizationDomain
	 * 
	 * @param roleClass
	 * @param name
	 * @return Role object
	 */
	public Role addRole(Class roleClass, String name) {
		if (!Role.class.isAssignableFrom(roleClass)) {
			throw new IllegalArgumentException("Class " + roleClass.getName()
					+ " must implement the Role class ");
		}
		return (Role) this.addChild(roleClass, name);
	}

	/**
	 * Returns the existing list for the authorizable and operation pair, or creates a pending one
	 * when none exists. A call on a fresh pair therefore has a side effect until rollback.
	 */
	public ACL getAccessControlList(Authorizable authorizable, String operation) {
		if (authorizable == null) {
			throw new IllegalArgumentException("Must specify an "
					+ "Authorizable object when retrieving an access control"
					+ " list from the AuthorizationManager.");
		}
		if (operation == null) {
			throw new IllegalArgumentException(
					"Must specify an operation when retrieving an access control"
							+ " list from the AuthorizationManager.");
		}

		// The lookup key is the combined URI of the authorizable and the operation, so each
		// operation has its own list.
		String uri = AuthorizationDomain.getURI(
				authorizable.getAuthorizableURI(), operation);

		AccessControlList acl = (AccessControlList) this.getChildByName(
				AccessControlList.class, uri);

		if (acl != null)
			return acl;

		return addAccessControlList(authorizable, operation);
	}

	/**
	 * Add a ConnectionFactoryConfig property object
	 * 
	 * The ConnectionFactoryConfig will not be added to the back-end until the
	 * commit() method is called on the MutableEntityDomain.
	 * 
	 * The ConnectionFactoryConfig objects are an inherited class from the
	 * ConnectionFactoryConfig object, and contain all necessary properties for
	 * the initialization of a pool of JDBC connections.
	 * 
	 * @param configClass
	 */
	public ConnectionFactoryConfig addConnectionFactoryConfig(Class configClass) {
		if (!ConnectionFactoryConfig.class.isAssignableFrom(configClass)) {
			throw new IllegalArgumentException("Class " + configClass.getName()
					+ " must implement the ConnectionFactoryConfig class ");
		}
		return (ConnectionFactoryConfig) this.addChild(configClass,
				null);
	}

	/**
	 * This method will add the corporate repository list for a domain. The
	 * corporate repository list can be specified only once
	 * 
	 * @throws CorpUserGroupException.
	 */

	public CorporateRepositoryList addCorporateRepositoryList()
			throws CorpUserGroupException {
		// At most one corporate repository list per domain. A second call throws instead of
		// replacing the first one.
		if (this.getCorporateRepositoryList() != null)
			throw new CorpUserGroupException(
					"Corporate repository List is already specified for the Authorization Domain.");
		else
			return (CorporateRepositoryList) addChild(
					com.tibco.pof.authorization.CorporateRepositoryList.class,
					"");
	}

	/**
	 * This method will add the domainuserssearch limit for a domain.
	 * 
	 * @param DomainUsersSearchLimit .
	 * 
	 */

	public void setDomainUsersSearchLimit(int DomainUsersSearchLimit) {
		// Read, modify, write on the domain's own store configuration. Other properties are kept,
		// and the limit is stored as text, for example 500 becomes "500".
		MutableEntityStoreConfiguration mesc = getMutableEntityStoreConfiguration();
		Properties properties = mesc.getProperties();
		properties.setProperty("DomainUsersSearchLimit", String
				.valueOf(DomainUsersSearchLimit));
		mesc.setProperties(properties);
	}


	/**
	 * This method should only be used in response to a entity being 
	 * renamed. It creates a new entity reference of class clazz,
	 * giving it the name provided, and adds it to this domain.
	 * 
	 * Please NOTE that this can possibly accidentally overrite an 
	 * existing object. If a name is not specified, a name will be
	 * generated for this entity's username (in the case of a 
	 * MutableUserRole only).
	 * 
	 * The entity will not be added to the back-end until the commit() method is
	 * called on the MutableEntityDomain.
	 * 
	 * @param clazz
	 *            - Class object representing the entity.
	 * @param name
	 */
	public MutableEntity addChild(Class clazz, String name) {
		// All child creation delegates here. The name may be null, which lets the factory choose
		// one. With a destroyed domain this throws NullPointerException.
		return mDCF.addChild(clazz, name);
	}

	public void removeBrokenChildURI(String uri){
		mDCF.removeBrokenChildURI(uri);
	}

	/**
	 * Add a pre-built entity reference into the MutableEntityDomain. This
	 * mechanism is intended for simplifying moving entities between repository
	 * systems so that a copy of the entity can first be constructed based on
	 * information obtained from a getEntity() call on a EntityDomain, then that
	 * entity will be able to be added to a MutableEntityDomain.
	 * 
	 * Please NOTE that this can possibly accidentally override an existing
	 * object.
	 * 
	 * The User will not be added to the back-end until the commit() method is
	 * called on the MutableEntityDomain.
	 * 
	 * @param entity
	 *            Entity
	 * @return boolean
	 */
	public boolean addChild(Entity entity) {
		return mDCF.addChild(entity);
	}

	public boolean removeChild(Entity entity) {
		return mDCF.removeChild(entity);
	}

	/**
	 * Perform validation of the pending data set against the target repository.
	 * If there are any problems with the data set being stored, then exceptions
	 * will be thrown. This call will only index the locks and check to see if
	 * all adds are valid, and all updates are valid.
	 * 
	 * @throws EntityStoreException
	 *             EntityLockedException EntityInvalidSyntaxException
	 */

	public void validate() throws EntityStoreException, EntityLockedException,
			EntityInvalidSyntaxException {
		mDCF.validate();
	}

	/**
	 * Write all of the pending updates to the target repository.
	 * 
	 * @return int The result reported by the underlying child factory.
	 * @throws EntityStoreException
	 *             EntityLockedException EntityInvalidSyntaxException
	 */

	public int commit() throws EntityStoreException, EntityLockedException,
			EntityInvalidSyntaxException {
		// The disabled check comes before the destroyed check. A destroyed domain that is also
		// disabled reports the generic UnsupportedOperationException.
		if (mIsUpdateDisabled)
			throw new UnsupportedOperationException();
		if (null == this.mDCF)
			throw new UnsupportedOperationException(
					"calling commit on destroyed auth domain");
		return mDCF.commit();
	}
	
	/**
	 * Commits all of the changes made to the domain and then closes this instance.
	 * This is useful, especially when we are dealing with instances,
	 * and helps manage the resources held.
	 * 
	 * @return
	 * @throws EntityStoreException
	 * @throws EntityLockedException
	 * @throws EntityInvalidSyntaxException
	 */
	public int commitAndDestroy() throws EntityStoreException, EntityLockedException,
			EntityInvalidSyntaxException {
		if (mIsUpdateDisabled)
			throw new UnsupportedOperationException();

		if (null == this.mDCF)
			throw new UnsupportedOperationException(
					"calling commitAndDestroy on destroyed auth domain");

		// The factory commits first and the domain is destroyed afterwards. If the commit throws,
		// destroy is skipped and the instance stays usable for rollback.
		int result = mDCF.commitWithDestroy();
			this.destroy();
		return result;
	}

	/**
	 * Flush all of the pending updates to the target repository and clear the
	 * pending entity transaction. This commit does not have transactional
	 * characteristics, but is still safe for writing data to the target
	 * repository. If there are any problems with flushing data to the
	 * repository, then an exception will be thrown.
	 * 
	 * @return int The result reported by the underlying child factory.
	 * @throws EntityStoreException
	 *             EntityLockedException EntityInvalidSyntaxException
	 */

	public int apply() throws EntityStoreException, EntityLockedException,
			EntityInvalidSyntaxException {
		if (mIsUpdateDisabled)
			throw new UnsupportedOperationException();

		if (null == this.mDCF)
			throw new UnsupportedOperationException(
					"calling apply on destroyed auth domain");
		return mDCF.apply();
	}

	/**
	 * Rollback any previous changes that have been performed.
	 */

	public void rollback() {
		if (mIsUpdateDisabled)
			throw new UnsupportedOperationException();
		// Rollback on a destroyed domain does nothing, but commit and apply throw.
		if (mDCF != null)
			mDCF.rollback();
	}

	/**
	 * Store the new input stream via the MutableEntityDomain.
	 * 
	 * @param url
	 *            the unique identifier of the input stream
	 * @param in
	 *            the input stream to store.
	 * @param length
	 *            the size of the input stream
	 * @throws EntityStoreException
	 */

	public void storeInputStream(String url, InputStream in, long length) {
		mDCF.storeInputStream(url, in, length);
	}

	/**
	 * Remove an entity's input stream via the EntityDomain to the user.
	 * 
	 * @param url
	 *            the URL of the input stream to remove.
	 * @throws EntityStoreException
	 */

	public void removeInputStream(String url) {
		mDCF.removeInputStream(url);
	}

	/**
	 * Renames the given object.
	 * 
	 * @param oldName
	 * @param newName
	 */
	public void renameEntity(String oldName,String newName){
		mDCF.renameEntity(oldName, newName);
	}

	/**
	 * Retrieve the MutableEntityDomainConfiguration for the given named
	 * EntityStoreConfiguration object.
	 * 
	 * @param name
	 *            The name of the EntityStoreConfiguration of which to retrieve
	 *            the MutableEntityStoreConfiguration for.
	 * @return MutableEntityStoreConfiguration rtn The MutableEntityDomain
	 *         configuration for the given named EntityStoreConfiguration
	 *         object.
	 * @throws EntityNotFoundException
	 *             If the named EntityStoreConfiguration does not exist in this
	 *             entity domain.
	 */

	public MutableEntityStoreConfiguration getMutableEntityStoreConfigurationByName(
			String name) throws EntityNotFoundException {
		return (MutableEntityStoreConfiguration) getEntityStoreConfigurationByName(name);
	}

	/**
	 * Retrieve the MutableEntityDomainConfiguration for the located
	 * EntityStoreConfiguration object.
	 * 
	 * @return MutableEntityStoreConfiguration rtn The MutableEntityDomain
	 *         configuration for the given located EntityStoreConfiguration
	 *         object.
	 * @throws EntityNotFoundException
	 *             If the named EntityStoreConfiguration does not exist in this
	 *             entity domain.
	 */
	public MutableEntityStoreConfiguration getMutableEntityStoreConfiguration() {
		// The domain's own configuration is the store configuration whose name matches the domain
		// name.
		return (MutableEntityStoreConfiguration) getEntityStoreConfigurationByName(getName());
	}

	/**
	 * The AdminDomain will create a new EntityStoreConfiguration object of the
	 * named type.
	 * 
	 * @param entityConfigurationClass
	 *            The class object of the given EntityStoreConfiguration object
	 *            to add to this domain configuration.
	 * @param name
	 *            The name of the EntityStoreConfiguration object to add.
	 * @return EntityStoreConfiguration The newly created
	 *         EntityStoreConfiguration
	 */

	public MutableEntityStoreConfiguration addEntityStoreConfiguration(
			Class entityConfigurationClass, String name) {

		if (!MutableEntityStoreConfiguration.class
				.isAssignableFrom(entityConfigurationClass)) {
			throw new IllegalArgumentException(
					"Class "
							+ entityConfigurationClass.getName()
							+ " must implement the EntityStoreConfiguration class ");
		}

		MutableEntityStoreConfiguration child = (MutableEntityStoreConfiguration) addChild(
				entityConfigurationClass, name);
		// Default implementations are filled in right after creation, so the returned child is
		// already populated.
		setDefaultImplementations(child);

		return child;
	}

	/**
	 * Store the entity in the collection of pending entity objects in the
	 * current entity transaction, and flag it for storing upon the next commit
	 * operation.
	 * 
	 * @param entity
	 *            the entity to store in the repository.
	 */

	public void store(Entity entity) {
		// With updates disabled the entity is dropped without any error.
		if (mIsUpdateDisabled)
			return;
		mDCF.store(entity);
	}
	
	/**
	 * Delete the entity from the current entity transaction, and flag it for
	 * deletion upon the next commit operation.
	 * 
	 * @param entity
	 *            the entity to delete from the repository.
	 */
	public void delete(Entity entity) {
		if (mIsUpdateDisabled)
			return;
		mDCF.delete(entity);
	}

	/**
	 * Return a new entity of the specified type with a new UID assigned.
	 * 
	 * @return Entity
	 */

	public MutableEntity newEntity(Class clazz) {
		// Builds an entity tied to this domain without going through mDCF. This still works after
		// destroy().
		return AbstractMutableChildFactory.addChildHelper(clazz, null, this,
				null);
	}

	public void breakLock(Lockable lockableEntity) throws EntityStoreException {
		mDCF.breakLock(lockableEntity);
	}

	/**
	 * Releases the factory if the domain was never destroyed explicitly. destroy() tolerates being
	 * called twice.
	 */
	protected void finalize() throws Throwable {
		this.destroy();
		super.finalize();
	}

	public boolean isMarkedForStorage(String urn) {
		return getEntityTransaction().isMarkedForStorage(urn);
	}

	public boolean isMarkedForDeletion(String urn) {
		return getEntityTransaction().isMarkedForDeletion(urn);
	}

	/**
	 * gets the current sessionID of this EntityDomain
	 * 
	 * @return String
	 */
	public String getSessionID() {
		return getEntityTransaction().getSessionID();
	}

	/**
	 * Does the provided EntityLock belong to this particular MutableEntityDomain.
	 * LOCK INTERFACE lock.
	 * 
	 * @return boolean whether this lock is held by this MutableEntityDomain object.
	 */
	public boolean isSameLockHolder(EntityLock lock) {

		// A lock matches in either of two ways. The user name and session ID can both equal the
		// current ones. Otherwise the transaction id can equal "<lockUser>-<lockSession>", for
		// example user "u1" with session "s9" gives the id "u1-s9".
		AuthenticationContext ac = getDefaultAuthenticationContext();
		String currentUserName = ac.getUserName();
		// An anonymous context never holds a lock.
		if (currentUserName == null)
			return false;

		if (!lock.getUserName().equals(currentUserName)) {
			if (getEntityTransaction() != null
					&& getEntityTransaction().getTid() != null) {
				return getEntityTransaction().getTid().equals(
						lock.getUserName() + '-' + lock.getSessionID());
			} else {
				return false;
			}
		}

		if (!lock.getSessionID().equals(getSessionID()))
			return false;

		return true;
	}

	public MutableEntity copy(Entity entity) {
		return mDCF.copy(entity);
	}

	public Entity getParent(Entity entity) {
		return mDCF.getParent(entity);
	}

	public void setPasswordPolicy(PasswordPolicy passwordPolicy)
			throws IOException {
		PasswordPolicyEntity entity = (PasswordPolicyEntity) getChild(PasswordPolicyEntity.class);
		// At most one password policy child is kept. It is reused if present and created under the
		// fixed name "PasswordPolicy" otherwise.
		if (entity == null)
			entity = (PasswordPolicyEntity) addChild(PasswordPolicyEntity.class,
					"PasswordPolicy");
		entity.setPasswordPolicy(passwordPolicy);
	}

	public void removePasswordPolicy() {
		PasswordPolicyEntity entity = (PasswordPolicyEntity) getChild(PasswordPolicyEntity.class);
		// Deletion is only flagged and takes effect at the next commit.
		if (entity != null)
			entity.markForDeletion();
	}

	public void setCachingDisabled(boolean cachingDisabled){
		mDCF.setCachingDisabled(cachingDisabled);
	}

	public void destroy() {
		// Setting mDCF to null is what marks the domain destroyed, and it makes repeat calls a
		// no-op.
		if (null != mDCF) {
			mDCF.destroy();
			mDCF = null;
		}
	}

	public boolean isDestroyed() {
		return null == mDCF;
	}

	public Iterator getInputStreamURIs(String entityURI)
	{
		return mDCF.getInputStreamURIs(entityURI);
	}

	public InputStream getInputStream(String inputstreamURI)
	{
    	try{
    		return mDCF.getInputStream(inputstreamURI);
    	}catch(IOException e){
    		// Checked I/O failures are surfaced as the store's own exception type.
    		throw new EntityStoreException(getLogCategory(), e);
    	}
	}

	

	public void setLockingEnabled(boolean enableLocking) {
			mDCF.setLockingEnabled(enableLocking);
	}

	public void setNotificationEnabled(boolean enableNotification) {
			mDCF.setNotificationEnabled(enableNotification);
	}

	public boolean getLockingEnabled(){
		// Reports the inverse of the transaction's disable flag.
		return ! mDCF.getEntityTransaction().getDisableLocking();
	}

	public EntityTransaction getEntityTransaction() {
		return mDCF.getEntityTransaction();
	}

	public boolean removeFromCache(String entityURI) {
		return mDCF.removeFromCache(entityURI);
	}

	public boolean isUpdateDisabled() {
		return mIsUpdateDisabled;
	}

	public void setIsUpdateDisabled(boolean isUpdateDisabled) {
		this.mIsUpdateDisabled = isUpdateDisabled;
	}

	@Override
	public EntityImporter getEntityImporter(Reader xmlFile) {
		return new EntityImporterImpl(this,xmlFile);
	}

	@Override
	public void moveChild(Entity entity) {
		mDCF.moveChild(entity);
		
	}

}
