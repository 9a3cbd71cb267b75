/*
 * Implements an entity transaction that collects create, update, delete, rename and input-stream
 * notifications and passes them to registered object factories when it is committed or applied.
 * store and remove record changes as they happen. They lock each entity, or its nearest lockable
 * ancestor, through a separate lock domain and remember it in mLocks. commitInternal then runs
 * validate, releaseLocks, update and audit in that order, followed by finishTransaction and
 * commits of other cached store configurations, and times the whole run. During validate, entity
 * listeners can react to each change, and the pendingRemoval field lets a listener's remove call
 * drop a delete notification. Locks outlive apply but are released on commit; rollback and destroy
 * release them and also reset the transaction.
 */
package com.tibco.pof.entitystore;

import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.Deployment;
import com.tibco.pof.authorization.ACL;
import com.tibco.pof.authorization.AccessControlList;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.Role;
import com.tibco.pof.authorization.RoleMembershipConfig;
import com.tibco.pof.authorization.SuperRole;
import com.tibco.pof.authorization.User;
import com.tibco.pof.authorization.plugin.StandardRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.UsersGroupsRoleMembershipConfig;
import com.tibco.pof.authorization.plugin.UsersRoleMembershipConfig;
import com.tibco.pof.entity.ChildFactory;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityListenerManager;
import com.tibco.pof.entity.EntityLock;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.EntityTransactionListener;
import com.tibco.pof.entity.Lockable;
import com.tibco.pof.entity.build.MutableChildFactory;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableEntityStoreConfiguration;
import com.tibco.pof.entity.impl.EntityLockImpl;
import com.tibco.pof.entity.impl.InternalEntity;
import com.tibco.pof.entity.impl.InternalMutableDomain;
import com.tibco.pof.instrument.InstrumentContextFactory;
import com.tibco.pof.instrument.TimeInstrument;
import com.tibco.pof.instrument.TimeTracker;
import com.tibco.pof.log.Logger;
import com.tibco.pof.notification.CreateEntityNotification;
import com.tibco.pof.notification.CreateNotification;
import com.tibco.pof.notification.DeleteEntityNotification;
import com.tibco.pof.notification.DeleteNotification;
import com.tibco.pof.notification.EntityNotification;
import com.tibco.pof.notification.Notification;
import com.tibco.pof.notification.RenameNotification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.notification.UpdateNotification;
import com.tibco.pof.notification.impl.CreateInputStreamNotificationImpl;
import com.tibco.pof.notification.impl.DeleteInputStreamNotificationImpl;
import com.tibco.pof.notification.impl.EntityNotificationImpl;
import com.tibco.pof.notification.impl.MaybeRenameNotification;
import com.tibco.pof.notification.impl.TransactionNotificationImpl;
import com.tibco.pof.notification.impl.UpdateInputStreamNotificationImpl;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.sdk.tools.MTrace;
import com.tibco.security.audit.AuditSecurityException;
import com.tibco.security.audit.client.AuditLogClient;
import com.tibco.security.audit.client.impl.DefaultAuditLogClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class implements {@link EntityTransaction} interface on top of
 * {@link TransactionNotificationImpl}.
 */
public abstract class AbstractEntityTransaction extends
		TransactionNotificationImpl implements EntityTransaction {
	
	/**
	 * flag to disable locking on the entities in this transcation
	 */
	protected transient boolean mDisableLocking = false;

	/**
	 * flag to disable notification on this transaction
	 */
	protected transient boolean mDisableNotification = false;

	/**
	 * Store this transaction belongs to; it supplies locks, loggers, the store-level audit call,
	 * the transaction notifier and the caches.
	 */
	protected transient EntityStore mTEntityStore;

	/**
	 * This is the Domain that this transaction will be bound to
	 */
	protected transient MutableDomain mEntityDomain;

	/**
	 * Factories are consulted in the order they were added; storeInternal, update, clear and
	 * destroy each walk the whole list.
	 */
	protected transient List mObjectFactories = new java.util.ArrayList(11);

	/**
	 * Entities this transaction holds a lock for, each at most once. An apply keeps them, a commit
	 * empties the list through releaseLocks, and breakLock or clearLocks remove entries.
	 */
	protected transient List mLocks = new java.util.ArrayList();
	
	/**
	 * The Entity currently being removed while the transaction is validated.
	 */
	private transient Entity pendingRemoval = null;

	/**
	 * Event codes are passed unchanged to the audit log client. In each auditCollectionChanges
	 * call, the first code of a pair marks members added and the second marks members removed.
	 */
	private static final int aclUserNamesEventCode = 30;
	private static final int aclRolesEventCode = 31;
	private static final int roleMemberEventCode = 29;
	private static final int groupMemberEventCode = 29;
	private static final int aclUserNamesCachedEventCode = 23;
	private static final int aclRolesCachedEventCode = 24;
	private static final int roleChildEventCode = 25;
	private static final int roleParentEventCode = 25;
	private static final int userRoleEventCode = 26;
	private static final int roleUsersAddEventCode = 27;
	private static final int roleUsersRemoveEventCode = 28;

	/**
	 * The constructor needs a non-null store even when a context is given, because a null
	 * authentication context falls back to the store's default.
	 */
	protected AbstractEntityTransaction(EntityStore pTEntityStore,
			AuthenticationContext pAuthenticationContext,
			MutableDomain pEntityDomain) {
		// The resolved context is also kept by the superclass as mAuthenticationContext, which
		// maybeLockEntityInternal uses to open its lock domain.
		super(null, (pAuthenticationContext == null) ? pTEntityStore.getDefaultAuthenticationContext() : pAuthenticationContext, true, pEntityDomain);
		mTEntityStore = pTEntityStore;
		// The bound domain is the base for lock domains and instrumentation, and supplies the
		// session ID stamped on locks.
		mEntityDomain = pEntityDomain;
	}

	@Override
	public EntityStore getEntityStore() {
		return mTEntityStore;
	}

	/**
	 * This method adds an {@link ObjectFactory} to this transaction.
	 * 
	 * @param pObjectFactory
	 *            the ObjectFactory to be added.
	 */
	public void add(ObjectFactory pObjectFactory) {
		mObjectFactories.add(pObjectFactory);
	}

	/**
	 * This method returns a {@link List} of {@link ObjectFactory} added by this
	 * transaction.
	 * 
	 * @return returns a {@link List} of {@link ObjectFactory} added by this
	 *         transaction.
	 */
	public List getObjectFactories() {
		return mObjectFactories;
	}

	/**
	 * Locks the entity.
	 * 
	 * @param pEntity
	 *            the Entity to be locked.
	 *
	 * @return true if the entity is new, locking is disabled for this
	 *         transaction, or the entity is an instance of Lockable.
	 */
	protected boolean maybeLockEntityInternal(Entity pEntity) {
		// New entities are not locked
		if (pEntity.isNew()) {
			// A new entity does not exist in the store yet, so there is nothing to lock. Returning
			// true tells maybeLockEntity not to fall back to the parent.
			return true;
		}

		// With locking disabled, every entity counts as handled, so no lock is taken anywhere in
		// the parent chain.
		if (getDisableLocking()) {
			return true;
		}

		// Only non-Lockable entities return false, which makes maybeLockEntity try the parent
		// instead.
		if (pEntity instanceof Lockable) {
			// Repeated store or remove calls on one entity acquire its lock only once, because
			// mLocks is checked first.
			if (!mLocks.contains(pEntity)) {
				// A Lockable that reports no need to lock still returns true, but nothing is added
				// to mLocks, so later calls ask it again.
				if (((Lockable) pEntity).needToLock()) {
                    MutableDomain lockDomain = mEntityDomain;
                    // When locks are kept as entities, the lock is taken in a fresh mutable domain
                    // with notification switched off. That domain is committed on its own, so the
                    // lock exists before this transaction commits.
                    boolean isLockDomain = usesEntitiesForLocks();
                    try {
                        if (isLockDomain) {
                            lockDomain = mEntityDomain.getMutableDomain(mAuthenticationContext);
                            lockDomain.setNotificationEnabled(false);
                        }
    					EntityLockImpl lock = (EntityLockImpl) getEntityStore()
	    						.acquireLock(pEntity, lockDomain);
                        if (isLockDomain) {
                            // The lock is stamped with the session ID of the transaction's own
                            // domain, not of the temporary one; releaseLocks later checks
                            // isSameLockHolder against mEntityDomain.
                            lock.setSessionID(((InternalMutableDomain) mEntityDomain).getSessionID());
                            try {
                                // A syntax error while committing the lock domain is only logged,
                                // and the entity is still recorded in mLocks below.
                                lockDomain.commit();
                            } catch (EntityInvalidSyntaxException e1) {
                                getEntityStore().getLogger().debug("errorRole",
                                        "EntityTransaction",
                                        Logger.getExceptionStackTrace(e1),
                                        null);
                            }
                        }

			    	} finally {
                        // clear the lock domain
                        if (isLockDomain && null != lockDomain) {
                            // The temporary domain is destroyed even when acquireLock throws. In
                            // that case the exception propagates and the entity is not recorded in
                            // mLocks.
                            lockDomain.destroy();
                         }
                     }
				    mLocks.add(pEntity);
                }
			}

			return true;
		}
		else {
			return false;
		}
	}

	// If the entity is not lockable, try to lock its parent instead
	private void maybeLockEntity(Entity pEntity) {
		if (getDisableLocking())
			return;

		// The climb stops at a null parent, or at a parent that already has a notification here,
		// since that parent's own store or remove call handled its locking. Example: a
		// non-Lockable child of an unrecorded Lockable parent locks the parent instead.
		if (!maybeLockEntityInternal(pEntity)) {
			Entity aParent = pEntity.getEntityStoreParent();
			if (aParent != null) {
				if (getNotification(this, aParent) == null) {
					maybeLockEntity(aParent);
				}
			}
		}
	}

	/**
	 * Tells every factory whose handles accepts the entity about the store, keyed by the entity's
	 * URI. New entities go to onCreate and existing ones to onUpdate.
	 */
	private void storeInternal(Entity pEntity) {
		// Tell factories about the stored entity
		List aObjectFactories = getObjectFactories();
		ObjectFactory aObjectFactory;
		int aSize = aObjectFactories.size();

		for (int idx = 0; idx < aSize; idx++) {
			aObjectFactory = (ObjectFactory) aObjectFactories.get(idx);
			if (aObjectFactory.handles(pEntity)) {
				if (pEntity.isNew()) {
					aObjectFactory.onCreate(pEntity.getURI(), pEntity);
				} else {
					aObjectFactory.onUpdate(pEntity.getURI(), pEntity);
				}
			}
		}
	}

	/**
	 * This method will store an entity in a transaction.
	 * 
	 * @param pEntity
	 *            entity to be stored in the transaction.
	 */
	@Override
	public void store(Entity pEntity) {
		// Remove any remove entity...!
		Notification aFoundNotification = getNotification(this, pEntity);
		// A store or rename notification already present means the entity is registered, so the
		// method returns without locking again or telling factories twice.
		if (aFoundNotification != null) {
			if (!(aFoundNotification instanceof DeleteNotification))
				return;
			try {
				// A delete notification means the entity was removed earlier in this transaction
				// and is now stored again. It is marked as not new, and takes the deleted entity's
				// local ID when its own is 0, so storeInternal reports it to factories as an
				// update.
				if (pEntity.isNew() && pEntity instanceof InternalEntity) {
					InternalEntity anInternalEntity = (InternalEntity) pEntity;
					anInternalEntity.setIsNew(false);
					if (anInternalEntity.getLocalID() == 0) {
						// Failures here, such as getEntity throwing while loading the deleted
						// entity, are swallowed; the delete notification is still dropped.
						anInternalEntity.setLocalID(((InternalEntity) ((EntityNotification) aFoundNotification)
								.getEntity()).getLocalID());
					}
				}
			} catch (Throwable ex) {
				// ignored
			}
			removeNotification(aFoundNotification);
			if (getEntityStore().getLogger().isRoleActive(
					"debugRole"))
				getEntityStore().getLogger().debug(
						"debugRole",
						"EntityTransaction",
						"Recreated entity deleted in this transaction:  "
								+ pEntity + " of type "
								+ pEntity.getEntityType(), null);
		}
		// Locking comes before the factory calls, so a lock failure stops the store before any
		// factory sees the entity.
		maybeLockEntity(pEntity);
		// Following does the explict store...
		storeInternal(pEntity);
	}

	/**
	 * Marks the entity and its children for deletion.
	 * 
	 * @param pEntity
	 *            the Entity to be removed.
	 * @throws com.tibco.pof.entity.EntityLockedException
	 *             if an Entity owned by this Domain is already locked.
	 */
	@Override
	public void remove(Entity pEntity) throws EntityLockedException {
		// The parent is read before any removal work and must be a MutableChildFactory when not
		// null; it is detached from the entity at the end.
		MutableChildFactory aParent = (MutableChildFactory) pEntity
				.getEntityStoreParent();
		// validate sets pendingRemoval just before calling onRemove. If a listener then removes
		// that same entity while it is new, the field is cleared and validate drops the entity's
		// delete notification.
		if ((pendingRemoval != null) && pEntity.equals(pendingRemoval)) {
			// match found and there is a pending removal, so clear
			if (pEntity.isNew()) {
				pendingRemoval = null;
			}
		}

		// Remove the entity itself
		RemoveHandler removeHandler = new RemoveHandler();
		// The handler is run only on the entity itself, at depth 0. It drops any pending store
		// notification and, for an existing entity, locks it and has the entity factory record its
		// removal.
		removeHandler.executeEntityStoreWalk(pEntity, 0);

		// Children are only marked for deletion here; no RemoveHandler is run on them from this
		// method.
		if (pEntity instanceof ChildFactory) {
			Iterator aChildClasses = ((ChildFactory) pEntity)
					.getChildrenClasses();
			while (aChildClasses.hasNext()) {
				Class aNextChildClass = (Class) aChildClasses.next();
				List aChildren = ((ChildFactory) pEntity)
						.getChildren(aNextChildClass);
				int aSize = aChildren.size();
				for (int i = 0; i < aSize; i++) {
					MutableEntity aChild = (MutableEntity) aChildren.get(i);
					aChild.markForDeletion();
				}
			}
		}

		if (aParent != null) {
			aParent.removeChild(pEntity);
		}
	}

	/**
	 * Validates the transaction.
	 * 
	 * @throws com.tibco.pof.entity.EntityInvalidSyntaxException
	 *             if one or more entities in the transaction are invalid.
	 * @throws com.tibco.pof.entity.EntityLockedException
	 *             if an entity in the transaction was already locked when the
	 *             transaction was commited.
	 */
	@Override
	public void validate() throws EntityInvalidSyntaxException,
			EntityLockedException {
		if (getEntityStore().getLogger().isRoleActive(
				"debugRole"))
			getEntityStore().getLogger().debug(
					"debugRole",
					"EntityTransaction",
					"Attempting to validate entities: " + this.toString(), null);

		// Used as a set of entities already visited by StoreHandler walks, so an entity reached
		// from several notifications has its children walked at most once.
		Map aSeen = new HashMap();

		// Holds the names of deployed ApplicationConfigurations whose deletion was requested; they
		// are all reported together after the loop.
		List aDeletedApplicationConfigurations = new ArrayList();

		List aNotifications = getNotifications();
		// The size is read on every pass because listeners and removeNotification can change the
		// list during the loop. After each removal, i-- keeps the next notification at the same
		// index.
		for (int i = 0; i < aNotifications.size(); i++) {
			Notification aNotification = (Notification) aNotifications.get(i);
			if (aNotification instanceof EntityNotification) {
				Entity aEntity = null;
				try {
					// Loading the entity can fail with IOException or ClassNotFoundException;
					// either is wrapped in an EntityStoreException.
					aEntity = ((EntityNotification) aNotification).getEntity();
				} catch (IOException e) {
					throw new EntityStoreException(getEntityStore()
							.getLogCategory(), e);
				} catch (ClassNotFoundException e) {
					throw new EntityStoreException(getEntityStore()
							.getLogCategory(), e);
				}
				((EntityNotificationImpl) aNotification)
						.setRelativeURI(aEntity.getURI());
				boolean aIsDelete = (aNotification instanceof DeleteNotification);
				if (aEntity instanceof EntityTransactionListener) {
					// pendingRemoval is set before onRemove so that a remove call made from inside
					// the listener can clear it.
					if (aIsDelete) {
						// check for pending removal on possibly missing entity
						pendingRemoval = aEntity;
						// Verify Application Configuration has not been
						// deployed yet
						if (aEntity instanceof ApplicationConfiguration
								&& ((ApplicationConfiguration) aEntity)
										.isDeployed()) {
							// Application Configuration is deployed and can't
							// be deleted
							aDeletedApplicationConfigurations.add(aEntity
									.getName());
							// A deployed configuration skips its own onRemove, the type listeners
							// and the child walk. Its delete notification stays, and the exception
							// below aborts validation.
							continue;
						}
						((EntityTransactionListener) aEntity)
								.onRemove(aEntity);
						// A cleared pendingRemoval means the listener finished the removal itself,
						// so the delete notification is dropped, and the type listeners and child
						// walk are skipped for it.
						if (pendingRemoval == null) {
							// the removal is complete, drop its notification
							removeNotification(i);
							i--;
							continue;
						}
					} else {
						// A NullPointerException from the entity's own onStore is logged and
						// ignored; any other exception propagates out of validate.
						try {
							((EntityTransactionListener) aEntity)
									.onStore(aEntity);
						} catch (NullPointerException e) {
							getLogger().debug("debugRole", "EntityTransaction",
									"NullPointerException thrown in onStore for entity " + aEntity.getURI(), null);
						}
					}
				}

				// Listeners registered for the entity type are called after the entity's own
				// callback. Each listener on a delete resets pendingRemoval, so any one of them
				// can drop the notification.
				Iterator aEntityListeners = EntityListenerManager
						.getEntityTransactionListeners(aEntity.getEntityType());
				while (aEntityListeners.hasNext()) {
					EntityTransactionListener aEntityListener = (EntityTransactionListener) aEntityListeners
							.next();
					if (aIsDelete) {
						// check for pending removal on possibly missing entity
						pendingRemoval = aEntity;
						aEntityListener.onRemove(aEntity);
						if (pendingRemoval == null) {
							// the removal is complete, drop its notification
							removeNotification(i);
							i--;
						}
					} else {
						aEntityListener.onStore(aEntity);
					}
				}

				// Check children of entity, but only if store
				if (!(aEntity instanceof EntityDomain) && !aSeen.containsKey(aEntity)) {
					if (!aIsDelete) {
						// Not doing delete, so store is implicit
						if (aEntity instanceof ChildFactory) {
							// StoreHandler stores any new, dirty descendants that the caller never
							// stored explicitly, and records every visited entity in aSeen.
							getEntityStore().walkChildren(
									new StoreHandler(aSeen),
									(ChildFactory) aEntity, true, true, true);
						}
					}
				}
			}
		}

		// Check if there are ApplicationConfigurations which have been marked
		// for
		// deletion, but are already deployed.
		if (aDeletedApplicationConfigurations.size() > 0) {
			// Names are quoted and separated by a comma and a space, and a null name becomes empty
			// quotes. Example: names a and null give "a", "".
			int aSize = aDeletedApplicationConfigurations.size();
			StringBuffer aStrMsgBuffer = new StringBuffer();
			for (int idx = 0; idx < aSize; idx++) {
				String aEntityName = (String) aDeletedApplicationConfigurations
						.get(idx);
				aStrMsgBuffer.append('"');
				if (aEntityName != null) {
					aStrMsgBuffer.append(aEntityName);
				}
				aStrMsgBuffer.append('"');
				if (idx < aSize - 1) {
					aStrMsgBuffer.append(',');
					aStrMsgBuffer.append(' ');
				}
			}
			// Thrown with code POF-12090 and the domain's default locale after every other
			// notification has been processed. The transaction keeps its notifications.
			throw new EntityInvalidSyntaxException(getDomain()
                    .getDefaultAuthenticationContext().getLocale(),
					"POF-12090", new Object[] {
					aStrMsgBuffer.toString(), this });
		}

		// Clean up rename notifications whose URI did not change
		aNotifications = getNotifications();
		// A MaybeRenameNotification whose old URI equals the refreshed URI is not a real rename,
		// so it is removed before update sees it.
		for (int i = 0; i < aNotifications.size(); i++) {
			Notification aNotification = (Notification) aNotifications.get(i);
			if (aNotification instanceof MaybeRenameNotification) {
				String aTempOld = ((MaybeRenameNotification) aNotification)
						.getOldRelativeURI();
				String aTempNew = aNotification.getRelativeURI();
				if (aTempNew.equals(aTempOld)) {
					removeNotification(i);
					i--;
				}
			}
		}
	}

	/**
	 * Returns true if the object is already marked for storage in this
	 * transaction.
	 * 
	 * @param pEntity
	 *            Entity to check.
	 * @return whether the entity is already marked for storage in this
	 *         transaction.
	 */
	public boolean alreadyStoredInTransaction(Entity pEntity) {
		// A delete notification counts as not stored, so an entity removed in this transaction
		// reports false.
		Notification aFoundNotification = getNotification(pEntity);
		if (aFoundNotification != null) {
			if (aFoundNotification instanceof DeleteNotification)
				return false;
			else
				return true;
		} else {
			return false;
		}
	}

	/**
	 * A hook for subclasses to handle the start of a transaction.
	 * 
	 * @throws EntityStoreException if an error occurs during initialization.
	 */
	protected void beginUpdate() throws EntityStoreException {
		// noop
	}

	// Passes the notifications of this transaction to the object factories
	public void update(boolean pApply) throws EntityStoreException {
		// If nothing in transacation, then ignore for now
		if (isNotificationEmpty() && mLocks.size() == 0) {
			getLogger().debug("debugRole", "EntityTransaction",  "No entities or inputstreams in transaction - ignoring commit or apply.", null);
			return;
		}

		try {
			// Start the transation with notification...
			beginUpdate();
	
			List aNotifications = getNotifications();
			// Every notification is offered to every factory in order. A factory that handles it
			// is called with the operation matching the notification type, and a notification of
			// none of the four types is only audited.
			for (int i = 0; i < aNotifications.size(); i++) {
				Notification aNotification = (Notification) aNotifications
						.get(i);
	
				// Perform operations on ObjectFactories
				List aObjectFactories = getObjectFactories();
				ObjectFactory aObjectFactory;
	
				int aSize = aObjectFactories.size();
				for (int idx = 0; idx < aSize; idx++) {
					aObjectFactory = (ObjectFactory) aObjectFactories.get(idx);
					if (aObjectFactory.handles(aNotification)) {
						if (aNotification instanceof CreateNotification) {
							aObjectFactory
									.create((CreateNotification) aNotification);
						} else if (aNotification instanceof UpdateNotification) {
							aObjectFactory
									.update((UpdateNotification) aNotification);
						} else if (aNotification instanceof DeleteNotification) {
							aObjectFactory
									.delete((DeleteNotification) aNotification);
						} else if (aNotification instanceof RenameNotification) {
							aObjectFactory
									.rename((RenameNotification) aNotification);
						}
						// The store-level audit runs once for each factory that handled the
						// notification, so a notification handled by two factories is audited
						// twice.
						getEntityStore()
								.audit(
										getEntityStore().getLogCategory(),
										getAuthenticationContext(),
										aNotification);
					}
				}
			}
	
			// On apply, entities from create notifications go through maybeLockEntity again. New
			// entities are still skipped there, so whether a lock is taken depends on the entity's
			// isNew flag at this point.
			if (pApply && !getDisableLocking()) {
				List aNotifications2 = getNotifications();
				for (int i = 0; i < aNotifications2.size(); i++) {
					Notification aNotification2 = (Notification) aNotifications2
							.get(i);
					if (aNotification2 instanceof CreateEntityNotification) {
						try {
							maybeLockEntity(((CreateEntityNotification) aNotification2)
									.getEntity());
						} catch (IOException e) {
							getEntityStore().getLogger().debug("errorRole", "EntityTransaction",  Logger.getExceptionStackTrace(e),  null);
						} catch (ClassNotFoundException e) {
							getEntityStore().getLogger().debug("errorRole", "EntityTransaction",  Logger.getExceptionStackTrace(e),  null);
						}
					}
				}
			}
	
			// Runs only if every factory call succeeded; any failure goes to the catch block
			// instead.
			endUpdate(pApply);
		} catch (Throwable ex) {
			// If any exception found during update, then onUpdateException
			// will be called, but still rethrow the exception
			getEntityStore().getLogger().debug("debugRole", "EntityTransaction",  Logger.getExceptionStackTrace(ex),  null);
			// The subclass hook runs before the exception is rethrown. Lock and store exceptions
			// keep their type, and anything else is wrapped in an EntityStoreException.
			onUpdateException();
	
			if (ex instanceof EntityLockedException)
				throw (EntityLockedException) ex;
	
			if (ex instanceof EntityStoreException)
				throw (EntityStoreException) ex;
	
			throw new EntityStoreException("EntityTransaction", ex);
		}
	}

	/**
	 * On apply, the first held lock that is missing or owned by another session throws, and all
	 * locks stay in mLocks. On commit, each lock is released unless this transaction deletes the
	 * lock entity itself, and then removed from mLocks.
	 */
	protected void releaseLocks(boolean pApply) throws EntityLockedException {
		Iterator aIterator = mLocks.iterator();
		while (aIterator.hasNext()) {
			Entity aEntity = (Entity) aIterator.next();
			if (pApply) {
				// apply() case do the check and throw exception if not locked...
				EntityLock aLock = getEntityStore().retrieveLock(aEntity, mEntityDomain);
				if (aLock == null) {
					throw new EntityLockedException(aEntity);
				}
				if (!((InternalMutableDomain)mEntityDomain).isSameLockHolder(aLock)) {
					throw new EntityLockedException(aEntity, aLock, mEntityDomain);
				}
			} else {
				// We should release the locks only if they not being deleted...! So, check it..
				List aNotifications = ((InternalMutableDomain)getDomain()).getEntityTransaction().getNotifications();
				boolean aLockDeleted = false;
				// The scan runs newest first and stops at a delete of the EntityLock entity whose
				// name equals the locked entity's ID. A matching non-delete notification does not
				// stop it.
				for (int idx = aNotifications.size() - 1; idx >= 0; idx--) {
					Notification aNotification = (Notification) aNotifications.get(idx);
					if (aNotification instanceof EntityNotification) {
						try {
							if (((EntityNotification)aNotification).getEntityType() == EntityLock.class && 
							    ((EntityNotification)aNotification).getEntity().getName().equals(aEntity.getID())) {
								if (aNotification instanceof DeleteNotification) {
									aLockDeleted = true;
									break;
								}
							}
						} catch (Exception ex) {}
					}
				}
				if (!aLockDeleted) {
					// The release goes through the locked entity's own mutable domain rather than
					// mEntityDomain.
					getEntityStore().releaseLock(aEntity, ((MutableEntity)aEntity).getMutableDomain(), false);
				}
				aIterator.remove();
			}
		}
	}

	@Override
    public String getTid() {
        return getTransactionID();
    }

	/**
	 * Writes user, ACL and role changes of the committed notifications to the external audit log,
	 * but only when a log server is initialized and a default client exists. Changes are found by
	 * comparing each entity with its cached copy. A failure on one notification is logged and the
	 * loop moves on; a failure from the client lookup ends the audit.
	 */
	private void audit() {
		if (DefaultAuditLogClient.isLogServerInitialized() == false) {
			return;
		}

		try {
			AuditLogClient tAuditLogClient = DefaultAuditLogClient
					.getDefaulClient();
			if (tAuditLogClient == null)
				return;

			List aNotifications = getNotifications();
			for (int i = 0; i < aNotifications.size(); i++) {
				Notification aNotification = (Notification) aNotifications
						.get(i);
				if (aNotification instanceof EntityNotification) {
					try {
						Entity aEntity = ((EntityNotification) aNotification)
								.getEntity();
						int aEventCode = 0;
						// For a User, the event code depends only on the notification kind; a
						// rename is logged with the same code as an update.
						if (User.class.isAssignableFrom(aEntity
								.getEntityType())) {
							if ((aNotification instanceof UpdateNotification)
									|| (aNotification instanceof RenameNotification)) {
								aEventCode = 2;
							} else if (aNotification instanceof CreateNotification) {
								aEventCode = 0;
							} else if (aNotification instanceof DeleteNotification) {
								aEventCode = 1;
							}
							tAuditLogClient.logUserManagementEvent(
									EntityStoreManager.getAuditLogComponent(),
									getAuthenticationContext().getUserName(),
									aEntity.getName(), aEventCode, true, null);
						}
						// For an ACL, a create is logged and then falls through to the collection
						// diff. A delete is logged and ends processing of the notification, and
						// updates and renames go straight to the diff.
						if (AccessControlList.class.isAssignableFrom(aEntity
								.getEntityType())) {
							if (!(aNotification instanceof UpdateNotification)
									&& !(aNotification instanceof RenameNotification)) {
								if (aNotification instanceof CreateNotification) {
									aEventCode = 10;
									tAuditLogClient
											.logACLManagementEvent(
													EntityStoreManager
															.getAuditLogComponent(),
													getAuthenticationContext()
															.getUserName(),
													describeEntity(aEntity), null,
													aEventCode, true, null);
								} else if (aNotification instanceof DeleteNotification) {
									tAuditLogClient
											.logACLManagementEvent(
													EntityStoreManager
															.getAuditLogComponent(),
													getAuthenticationContext()
															.getUserName(),
													describeEntity(aEntity), null,
													11, true, null);
									continue;
								}
							}
							AccessControlList acl = (AccessControlList) aEntity;
							AccessControlList aclX = (AccessControlList) aEntity
									.getCachedEntity();
							// Without a cached copy there is nothing to compare. The continue also
							// skips the SuperRole and Role checks for this notification.
							if (aclX == null) {
								// no cached version to compare with
								continue;
							}
							// Added user names and roles are logged with the first code and
							// removed ones with the second, with both sides described through
							// describeEntity.
							auditCollectionChanges(tAuditLogClient, true,
									true, acl, acl.getUserNames(), aclX
											.getUserNames(),
									aclUserNamesEventCode,
									aclUserNamesCachedEventCode);
							auditCollectionChanges(tAuditLogClient, true,
									true, acl, acl.getRoles(), aclX
											.getRoles(), aclRolesEventCode,
									aclRolesCachedEventCode);
						}
						if (SuperRole.class.isAssignableFrom(aEntity
								.getEntityType())) {
							boolean doUserAndRoleChanges = false;
							SuperRole role = (SuperRole) aEntity;
							SuperRole roleX = (SuperRole) aEntity
									.getCachedEntity();
							// A SuperRole without a cached copy is skipped entirely unless it is
							// being created. Because this continue leaves the loop body, the Role
							// block below is skipped as well.
							if (roleX == null && !(aNotification instanceof CreateNotification)) {
								// no cached version to compare with
								continue;
							}
							if ((aNotification instanceof UpdateNotification)
									|| (aNotification instanceof RenameNotification)) {
								doUserAndRoleChanges = true;
							} else if (aNotification instanceof CreateNotification) {
								// A create logs every member user as added, and a delete logs
								// every member as removed, using the role name as the final
								// argument.
								UsersRoleMembershipConfig mc = (UsersRoleMembershipConfig) role
										.getMembershipConfig();
								List userNames = mc.getUserNames();
								for (Iterator iter = userNames.iterator(); iter
										.hasNext();) {
									String userName = (String) iter.next();
									tAuditLogClient
											.logUserManagementEvent(
													EntityStoreManager
															.getAuditLogComponent(),
													getAuthenticationContext()
															.getUserName(),
													userName,
													roleUsersAddEventCode,
													true, aEntity.getName());
								}
							} else if (aNotification instanceof DeleteNotification) {
								aEventCode = 1;
								UsersRoleMembershipConfig mc = (UsersRoleMembershipConfig) role
										.getMembershipConfig();
								List userNames = mc.getUserNames();
								for (Iterator iter = userNames.iterator(); iter
										.hasNext();) {
									String userName = (String) iter.next();
									tAuditLogClient
											.logUserManagementEvent(
													EntityStoreManager
															.getAuditLogComponent(),
													getAuthenticationContext()
															.getUserName(),
													userName,
													roleUsersRemoveEventCode,
													true, aEntity.getName());
								}
							}
							// Updates and renames log only the difference between the current and
							// cached member user names.
							if (doUserAndRoleChanges) {
								auditCollectionChanges(
										tAuditLogClient,
										false,
										false,
										role,
										((UsersRoleMembershipConfig) role
												.getMembershipConfig())
												.getUserNames(),
										((UsersRoleMembershipConfig) roleX
												.getMembershipConfig())
												.getUserNames(),
										roleUsersAddEventCode,
										roleUsersRemoveEventCode);
							}
						}
						// A Role create or delete is logged once, naming only the first parent
						// returned by getParents, or null when the role has no parent.
						if (Role.class.isAssignableFrom(aEntity.getEntityType())) {
							boolean addChild = false;
							if ((aNotification instanceof UpdateNotification)
									|| (aNotification instanceof RenameNotification)) {
								// changes are audited below
							} else if (aNotification instanceof CreateNotification) {
								aEventCode = 3;
								addChild = true;
							} else if (aNotification instanceof DeleteNotification) {
								aEventCode = 4;
								addChild = true;
							}
							if (addChild) {
								Role role = (Role) aEntity;
								Role parent = null;
								Iterator iter = role.getParents().iterator();
								if (iter.hasNext()) {
									parent = (Role) iter.next();
								}
								if (parent != null) {
									tAuditLogClient
											.logUserManagementEvent(
													EntityStoreManager
															.getAuditLogComponent(),
													getAuthenticationContext()
															.getUserName(),
													parent.toString(),
													aEntity.toString(),
													aEventCode, true, null);
								} else {
									tAuditLogClient
											.logUserManagementEvent(
													EntityStoreManager
															.getAuditLogComponent(),
													getAuthenticationContext()
															.getUserName(),
													null, aEntity.toString(),
													aEventCode, true, null);
								}
							}
							// For anything but a delete, children and members are compared with
							// the cached copy. With no cached copy an empty list is used, so
							// everything current is logged as added.
							if (!(aNotification instanceof DeleteNotification)) {
								Role role = (Role) aEntity;
								Role roleX = (Role) aEntity.getCachedEntity();
								auditCollectionChanges(tAuditLogClient, true,
										false, role, role.getChildren(),
										(roleX == null) ? new ArrayList(0)
												: roleX.getChildren(),
										6, 7);

								RoleMembershipConfig mc = role
										.getMembershipConfig();
								// Member user names are compared only for users-based configs.
								// Within that branch, standard configs also compare roles and
								// users-groups configs compare groups.
								if (mc instanceof UsersRoleMembershipConfig) {
									auditCollectionChanges(tAuditLogClient,
											false, false, role,
											((UsersRoleMembershipConfig) mc)
													.getUserNames(),
											(roleX == null) ? new ArrayList(0)
													: ((UsersRoleMembershipConfig) roleX
															.getMembershipConfig())
															.getUserNames(),
											9,
											userRoleEventCode);
									if (mc instanceof StandardRoleMembershipConfig) {
										auditCollectionChanges(
												tAuditLogClient,
												false,
												false,
												role,
												((StandardRoleMembershipConfig) mc)
														.getRoles(getAuthenticationContext()),
												(roleX == null) ? new ArrayList(
														0)
														: ((StandardRoleMembershipConfig) roleX
																.getMembershipConfig())
																.getRoles(getAuthenticationContext()),
												groupMemberEventCode,
												roleChildEventCode);
									} else if (mc instanceof UsersGroupsRoleMembershipConfig) {
										auditCollectionChanges(
												tAuditLogClient,
												false,
												false,
												role,
												((UsersGroupsRoleMembershipConfig) mc)
														.getGroups(getAuthenticationContext()),
												(roleX == null) ? new ArrayList(
														0)
														: ((UsersGroupsRoleMembershipConfig) roleX
																.getMembershipConfig())
																.getGroups(getAuthenticationContext()),
												groupMemberEventCode,
												roleChildEventCode);
									}
								}
							}
						}
					} catch (IOException ex1) {
						getEntityStore().getLogger().debug(
								"errorRole",
								"EntityTransaction",
								Logger.getExceptionStackTrace(ex1), null);
					} catch (ClassNotFoundException ex2) {
						getEntityStore().getLogger().debug(
								"errorRole",
								"EntityTransaction",
								Logger.getExceptionStackTrace(ex2), null);
					} catch (AuditSecurityException ex3) {
						getEntityStore().getLogger().debug(
								"errorRole",
								"EntityTransaction",
								Logger.getExceptionStackTrace(ex3), null);
					}
				}
			}
		} catch (AuditSecurityException ex1) {
			getEntityStore().getLogger().debug(
					"errorRole",
					"EntityTransaction",
					Logger.getExceptionStackTrace(ex1), null);
		}
	}

	/**
	 * Non-entities are described by toString and entities other than ACLs by name. An ACL under an
	 * ApplicationConfiguration becomes instance name + "|" + operation, for example App|read.
	 * Under a Deployment with a configuration it becomes App/Service Instances|read, and otherwise
	 * it keeps its own name.
	 */
	private String describeEntity(Object obj) {
		if (!(obj instanceof Entity))
			return obj.toString();

		if (!(obj instanceof AccessControlList))
			return ((Entity) obj).getName();

		Entity entity = (Entity) obj;
		String aclName = entity.getName();

		// check parent
		Entity parent = entity.getEntityStoreParent();
		if (parent instanceof ApplicationConfiguration) {
			aclName = ((ApplicationConfiguration) parent).getRepoInstanceName()
					+ "|" + ((ACL) entity).getOperation();
		}
		if (parent instanceof Deployment) {
			ApplicationConfiguration config = ((Deployment) parent)
					.getApplicationConfiguration();
			if (config != null) {
				aclName = config.getRepoInstanceName()
						+ "/Service Instances|"
						+ ((ACL) entity).getOperation();
			}
		}

		return aclName;
	}

	/***
	 * Walk the updated set and log items added to the Collection. Walk the old
	 * set and log items removed from the collection.
	 * 
	 * @param auditLogClient
	 * @param ownerIsSource
	 * @param aclEvents
	 * @param owner
	 * @param newCollection
	 * @param oldCollection
	 * @param userassignEventCode
	 * @param userretractEventCode
	 * @throws AuditSecurityException
	 */
	private void auditCollectionChanges(AuditLogClient auditLogClient,
			boolean ownerIsSource, boolean aclEvents, Object owner,
			Collection newCollection, Collection oldCollection,
			int userassignEventCode, int userretractEventCode)
			throws AuditSecurityException {
		// newRefs serves as a set of current members, so the second pass can find removed members
		// with one lookup each.
		Map newRefs = new HashMap();
		Iterator iter = newCollection.iterator();
		while (iter.hasNext()) {
			Object member = iter.next();
			newRefs.put(member, null);
			// A null old collection makes every current member count as added.
			if ((oldCollection == null) || !oldCollection.contains(member)) {
				// ACL events describe both owner and member. Otherwise ownerIsSource selects
				// owner-then-member arguments; without it the member comes first and the owner
				// goes in the final argument.
				if (!aclEvents) {
					if (ownerIsSource) {
						auditLogClient.logUserManagementEvent(
								EntityStoreManager.getAuditLogComponent(),
								getAuthenticationContext().getUserName(),
								owner.toString(), member.toString(),
								userassignEventCode, true, null);
					} else {
						auditLogClient.logUserManagementEvent(
								EntityStoreManager.getAuditLogComponent(),
								getAuthenticationContext().getUserName(),
								member.toString(), userassignEventCode, true,
								owner.toString());
					}
				} else {
					auditLogClient.logACLManagementEvent(
							EntityStoreManager.getAuditLogComponent(),
							getAuthenticationContext().getUserName(),
							describeEntity(owner), describeEntity(member),
							userassignEventCode, true, null);
				}
			}
		}

		// Members found only in the old collection are logged with the retract code, in the same
		// three argument forms as the additions.
		if (oldCollection != null) {
			iter = oldCollection.iterator();
			while (iter.hasNext()) {
				Object member = iter.next();
				if (!newRefs.containsKey(member)) {
					if (!aclEvents) {
						if (ownerIsSource) {
							auditLogClient
									.logUserManagementEvent(
											EntityStoreManager
													.getAuditLogComponent(),
											getAuthenticationContext()
													.getUserName(),
											owner.toString(), member.toString(),
											userretractEventCode, true, null);
						} else {
							auditLogClient.logUserManagementEvent(
									EntityStoreManager.getAuditLogComponent(),
									getAuthenticationContext().getUserName(),
									member.toString(), userretractEventCode, true,
									owner.toString());
						}
					} else {
						auditLogClient
								.logACLManagementEvent(
										EntityStoreManager
												.getAuditLogComponent(),
										getAuthenticationContext()
												.getUserName(),
										describeEntity(owner),
										describeEntity(member),
										userretractEventCode, true, null);
					}
				}
			}
		}
	}

	@Override
	public int apply() throws EntityStoreException, EntityLockedException,
			EntityInvalidSyntaxException {
		// apply is never a priority run, so it always reaches finishTransaction; a plain commit()
		// is commit(false).
		return commitInternal(true, false);
	}

	@Override
	public int commit() throws EntityStoreException, EntityLockedException,
			EntityInvalidSyntaxException {
		return commit(false);
	}

	@Override
	public int commit(boolean pIsPriority) throws EntityStoreException,
			EntityLockedException, EntityInvalidSyntaxException {
		return commitInternal(false, pIsPriority);
	}

	private int commitInternal(boolean pIsApply, boolean pIsPriority)
			throws EntityStoreException, EntityLockedException,
			EntityInvalidSyntaxException {
		TimeInstrument aTimeInstrument = mEntityDomain
				.getInstrumentCollection()
				.getTimeInstrument("INTERVAL_COMMIT");
		String aDomainName = mEntityDomain.getName();
		TimeTracker aTimer = null;
		int aCommitNumber = 0;
		// Becomes true only after update and audit succeed. The finally block uses it to skip
		// finishing work after a failure.
		boolean aCheckEarlyExistAfterUpdate = false;
		try {
			// The user name is set on the instrument context before the timer starts, so the
			// timing is attributed to that user.
			InstrumentContextFactory.set(getAuthenticationContext()
                        .getUserName());
			aTimer = aTimeInstrument.start(aDomainName);
			// Validation runs first, so listener changes and implicit child stores are in place
			// before locks are checked or factories see the notifications.
			validate(); // Also cancels any duplicate stores...

			// Release the locks if not locked...!
			if (!getDisableLocking()) {
				// Locks are checked or released before update, so a failed apply check aborts
				// before any factory is called.
				releaseLocks(pIsApply);
			}

			if (getEntityStore().getLogger().isRoleActive(
					"debugRole")
					&& !isNotificationEmpty()) {
				if (pIsApply) {
					getEntityStore().getLogger().debug(
							"debugRole",
							"EntityTransaction",
							"Attempting to apply "
									+ getTransactionID()
									+ ": "
									+ System.getProperty("line.separator")
									+ toStringHelper(System
											.getProperty("line.separator")),
							null);
				} else {
					getEntityStore().getLogger().debug(
							"debugRole",
							"EntityTransaction",
							"Attempting to commit "
									+ getTransactionID()
									+ ": "
									+ System.getProperty("line.separator")
									+ toStringHelper(System
											.getProperty("line.separator")),
							null);
				}

			}
			update(pIsApply);

			// The commit number is captured here because finishTransaction calls clear, which
			// resets mCommitNumber to 0.
			aCommitNumber = mCommitNumber;

			audit();

			aCheckEarlyExistAfterUpdate = true;
		} finally {
			Throwable e = null;
			try {
				// if exception has occured during update, no need to
				// process further...!
				// call the finish transaction
				if (aCheckEarlyExistAfterUpdate && !pIsPriority)
					finishTransaction(aCheckEarlyExistAfterUpdate);

				// Every other cached store configuration commits or applies and destroys its
				// shared domain. Each failure is logged, and the first one is rethrown after all
				// have been tried.
				if (aCheckEarlyExistAfterUpdate) {
					// iterate through the cache list for this domain
					Iterator esIt = getDomain()
							.getCachedEntityStoreConfigurations().iterator();
					while (esIt.hasNext()) {
						MutableEntityStoreConfiguration caches = (MutableEntityStoreConfiguration) esIt
								.next();
						if (!caches.equals(getDomain()
								.getEntityStoreConfiguration())) {
							try {
								caches.commitAndDestroySharedMutableDomain(pIsApply);
							} catch (Throwable t) {
								getLogger().debug("errorRole",
										getEntityStore().getLogCategory(),
										Logger.getExceptionStackTrace(t), null);
								if (e == null) {
									e = t;
								}
							}
						}
					}
				}
				// Only EntityInvalidSyntaxException, runtime exceptions and errors are rethrown;
				// any other checked throwable is only logged.
				if (e != null) {
					if (e instanceof EntityInvalidSyntaxException)
						throw (EntityInvalidSyntaxException) e;
	
					if (e instanceof RuntimeException)
						throw (RuntimeException) e;
	
					if (e instanceof Error)
						throw (Error) e;
				}
			} finally {
				// The commit timer is stopped in an inner finally, so it also stops when finishing
				// or rethrowing fails.
				if (aTimer != null)
					aTimer.stop();
			}
		}
		return aCommitNumber;
	}

	/**
	 * Called from commitInternal only after a successful update, so the flag is always true there.
	 * It times the wait for notification delivery, then marks each stored entity as not new and
	 * points its cached entity at the read-only domain's copy.
	 */
	private void finishTransaction(boolean aCheckEarlyExistAfterUpdate) {
		TimeInstrument aTimeInstrument = mEntityDomain
				.getInstrumentCollection()
				.getTimeInstrument("INTERVAL_WAIT_COMMIT");
		String aDomainName = mEntityDomain.getName();
		TimeTracker aTimer = null;
		try {
			InstrumentContextFactory.set(getAuthenticationContext()
					.getUserName());
			aTimer = aTimeInstrument.start(aDomainName);

			// If entity store update was successful and we need notification
			// wait for it
			if (aCheckEarlyExistAfterUpdate) {
				// The wait is skipped when notification is disabled or the domain's transaction
				// holds no entity notifications.
				if (!getDisableNotification() && hasEntityNotifications()) {
					waitForTransactionNotification();
				}

				// Set the cached values...!
				List aNotifications = getNotifications();
				for (int i = 0; i < aNotifications.size(); i++) {
					Notification aNotification = (Notification) aNotifications
							.get(i);
					try {
						if (aNotification instanceof EntityNotification) {
							// Deleted entities keep their cached value, since the read-only domain
							// no longer holds them.
							if (aNotification instanceof DeleteEntityNotification)
								continue; // No need to reset cached value if
							// deleted...!
							InternalEntity anEntity = (InternalEntity) ((EntityNotification) aNotification)
									.getEntity();
							anEntity.setIsNew(false);
							Entity aCachableEntity = EntityStoreManager
									.getReadOnlyEntityDomain(mEntityDomain)
									.getEntityByURI(anEntity.getURI());
							// An ApplicationConfiguration drops the cache of its previous cached
							// copy when that copy is replaced, and drops its own cache when it is
							// not itself the read-only instance.
							if (anEntity instanceof ApplicationConfiguration) {
								ApplicationConfiguration aPreviousCachedConfig = (ApplicationConfiguration) anEntity
										.getCachedEntity();
								if ((aCachableEntity != aPreviousCachedConfig) && null != aPreviousCachedConfig)
									aPreviousCachedConfig.clearCache();
								if (anEntity != aCachableEntity)
									((ApplicationConfiguration) anEntity)
											.clearCache();
							}
							anEntity.setCachedEntity(aCachableEntity);
						}
					} catch (IOException ex1) {
						throw new EntityStoreException(getEntityStore()
								.getLogCategory(), ex1);
					} catch (ClassNotFoundException ex2) {
						throw new EntityStoreException(getEntityStore()
								.getLogCategory(), ex2);
					}
				}
			}

		} finally {
			// Notifier cleanup and clear run even if a cache update throws, so the transaction is
			// reset for reuse.
			if (aCheckEarlyExistAfterUpdate) {
				if (getEntityStore().getTransactionNotifier() != null) {
					getEntityStore().getTransactionNotifier()
							.cleanupTransaction(this);
				}
				clear();
			}

			if (aTimer != null)
				aTimer.stop();
		}
	}

	/**
	 * In this class the caches are called synchronously with this transaction, which is returned
	 * as its own notification.
	 */
	protected TransactionNotification waitForTransactionNotification() {
		getEntityStore().callCaches(this);
		return this;
	}

	/**
	 * When true, maybeLockEntityInternal and breakLock work in a separate temporary domain instead
	 * of mEntityDomain.
	 */
	protected boolean usesEntitiesForLocks() {
		return true;
	}

	/**
	 * Resets factories and transaction state without touching locks. The nulled mTid makes the
	 * next getTransactionID generate a fresh GUID.
	 */
	protected void clear() {
		// Clear object factories...!
		List aObjectFactories = getObjectFactories();
		ObjectFactory aObjectFactory;
		int aSize = aObjectFactories.size();
		for (int idx = 0; idx < aSize; idx++) {
			aObjectFactory = (ObjectFactory) aObjectFactories.get(idx);
			aObjectFactory.clear();
		}

		// Clear transaction...!
		mTid = null;
		clearNotifications();
		mCommitNumber = 0;
	}

	@Override
	public String getTransactionID() {
		// The ID is generated lazily, so it stays stable until clear runs.
		if (mTid == null) {
			mTid = AbstractEntityStore.generateGUID();
		}
		return mTid;
	}

	/**
	 * Not public as just for internal use
	 */
	protected void clearLocks() {
		// Clears the transaction, then releases every held lock through mEntityDomain, ignoring
		// locks that are already taken, and commits that domain once if any lock existed. A syntax
		// error on that commit is wrapped in an EntityStoreException.
		MutableDomain aLockDomain = null;
		clear();
		Iterator aIterator = mLocks.iterator();
		while (aIterator.hasNext()) {
			Entity aEntity = (Entity) aIterator.next();
			if (aLockDomain == null) {
				aLockDomain = mEntityDomain;
			}
			try {
				getEntityStore().releaseLock(aEntity, aLockDomain, false);
			} catch (EntityLockedException ex) {
				// ignored
			}
			aIterator.remove();
		}
		if (aLockDomain != null) {
			try {
				aLockDomain.commit();
			} catch (EntityInvalidSyntaxException ex1) {
				throw new EntityStoreException(getEntityStore()
						.getLogCategory(), ex1);
			}
		}
	}

	@Override
	public void rollback() {
		// Locks are released before the other store configurations roll back their shared domains.
		// Their failures are only logged, and an unavailable server is ignored.
		clearLocks();
		try {
			Iterator esItr = getDomain().getEntityStoreConfigurations()
					.iterator();
			while (esItr.hasNext()) {
				MutableEntityStoreConfiguration emc = (MutableEntityStoreConfiguration) esItr
						.next();
				if (!emc.equals(getDomain().getEntityStoreConfiguration())) {
					try {
						emc.rollbackAndDestorySharedMutableDomain();
					} catch (Throwable t) {
						getLogger().debug("errorRole",
								getEntityStore().getLogCategory(),
								Logger.getExceptionStackTrace(t), null);
					}
				}
			}
		} catch (ServerNotAvailableException e) {
			/* ignored */
		}
	}

	@Override
	public void destroy() {
		// Locks are released before the factories are destroyed and the superclass tears down.
		clearLocks();
		List aObjectFactories = getObjectFactories();
		ObjectFactory aObjectFactory;
		int aSize = aObjectFactories.size();
		for (int idx = 0; idx < aSize; idx++) {
			aObjectFactory = (ObjectFactory) aObjectFactories.get(idx);
			aObjectFactory.destroy();
		}
		super.destroy();
	}

	@Override
	public String toString() {
		return toStringHelper(",");
	}

	/**
	 * Entity notifications are rendered as operation, a space, then the entity's instance string,
	 * and other notifications by toString. If an entity cannot be loaded, its notification adds
	 * nothing, but the separator is still written.
	 */
	private String toStringHelper(String pSeparator) {
		StringBuffer aBuffer = new StringBuffer();
		List aNotifications = getNotifications();
		for (int i = 0; i < aNotifications.size(); i++) {
			Notification aNotification = (Notification) aNotifications.get(i);
			try {
				if (aNotification instanceof EntityNotification) {
					aBuffer.append(aNotification.getOperation());
					aBuffer.append(" ");
					aBuffer
							.append(((InternalEntity) ((EntityNotification) aNotification)
									.getEntity()).toStringInstance());
				} else {
					aBuffer.append(aNotification);
				}
			} catch (IOException ex1) {
				// do nothing...
			} catch (ClassNotFoundException ex2) {
				// do nothing...
			}

			if (i + 1 != aNotifications.size()) {
				aBuffer.append(pSeparator);
			}
		}

		return aBuffer.toString();
	}

	private void removeNotificationsFor(String pURI) {
		removeAllNotifications(pURI);
	}

	@Override
	public void storeInputStream(String pURI, InputStream pStream, long pSize) {
		// Earlier notifications for the URI are dropped first, so this URI ends with exactly one
		// input-stream notification.
		removeNotificationsFor(pURI);
		if (pStream != null) {
			pStream = new BufferedInputStream(pStream);
		}
		// A null stream turns the store into a delete notification for the URI.
		if (pStream == null) {
			removeInputStream(pURI);
		} else {
			add(new CreateInputStreamNotificationImpl(pURI, pStream, pSize));
		}
	}

	/**
	 * Unlike storeInputStream, the stream is neither null-checked nor wrapped in a buffer.
	 */
	public void updateInputStream(String pURI, InputStream pStream, long pSize) {
		removeNotificationsFor(pURI);
		add(new UpdateInputStreamNotificationImpl(pURI, pStream, pSize));
	}

	@Override
	public void removeInputStream(String pURI) {
		removeNotificationsFor(pURI);
		add(new DeleteInputStreamNotificationImpl(pURI));
	}

	@Override
	public boolean isEmpty() {
		return isNotificationEmpty();
	}

	@Override
	public boolean getDisableLocking() {
		return mDisableLocking;
	}

	@Override
	public void setDisableLocking(boolean pNewValue) {
		mDisableLocking = pNewValue;
	}

	@Override
	public boolean getDisableNotification() {
		return mDisableNotification;
	}

	@Override
	public void setDisableNotification(boolean pNewValue) {
		mDisableNotification = pNewValue;
	}

	/**
	 * Reads the domain's entity transaction rather than this object, and scans from the newest
	 * notification.
	 */
	private boolean hasEntityNotifications() {
		List aNotifications = ((InternalMutableDomain)getDomain()).getEntityTransaction().getNotifications();
		for (int i = aNotifications.size() - 1; i >= 0; i--) {
			if (aNotifications.get(i) instanceof EntityNotification) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With notification enabled and entity notifications present, the notifier remembers this
	 * transaction; finishTransaction later calls cleanupTransaction for it.
	 */
	protected void endUpdate(boolean pApply) throws EntityStoreException {
		if (getDisableNotification())
			return; // do nothing is disable notification

		AtomicTransactionNotifier aTransNotifier = null;
		if (hasEntityNotifications()) {
			aTransNotifier = getEntityStore().getTransactionNotifier();
		}
		if (aTransNotifier != null) {
			aTransNotifier.rememberTransactionDetails(this);
		}
	}

	/**
	 * Called from {@link #update(boolean)} when <i>any</i> exception
	 * occurs.
	 */ 
	protected abstract void onUpdateException();

	protected MTrace getLogger() {
		return Logger.getLogger();
	}
	
	/**
	 * Returns the first factory of the entity-factory type. StoreHandler and RemoveHandler depend
	 * on it, and a transaction without one fails them with IllegalArgumentException.
	 */
	AbstractEntityObjectFactory getEntityObjectFactory() {
		List aObjectFactories = getObjectFactories();
		ObjectFactory aObjectFactory;
		int aSize = aObjectFactories.size();
		for (int idx = 0; idx < aSize; idx++) {
			aObjectFactory = (ObjectFactory) aObjectFactories.get(idx);
			if (aObjectFactory instanceof AbstractEntityObjectFactory)
				return (AbstractEntityObjectFactory) aObjectFactory;
		}
		throw new IllegalArgumentException("Missing entity factory");
	}

    /**
     * Records the last entity visited during a walk that equals the target; mFound stays null when
     * none matches.
     */
    class FindHandler implements EntityStoreWalk {
        private Entity target = null;
        protected Entity mFound = null;

        FindHandler(Entity pTarget) {
            target = pTarget;
        }

        @Override
        public void executeEntityStoreWalk(Entity pEntity, int pDepth) {
            if (pEntity.equals(target)) {
                mFound = pEntity;
            }
        }
	}

	class StoreHandler implements EntityStoreWalk {
		Map mSeen;

		StoreHandler(Map pSeen) {
			mSeen = pSeen;
		}

		@Override
		public void executeEntityStoreWalk(Entity pEntity, int pDepth) {
			// Every visited entity is recorded, the root at depth 0 included, so validate never
			// walks it again. The root itself is not stored because its own notification already
			// exists.
			mSeen.put(pEntity, null);
			if (pDepth == 0)
				return;
			// Ignore any existing entities...
			if (!pEntity.isNew())
				return;
			// Also ignore non-dirty entities
			if (!pEntity.isDirty())
				return;

			// Only new, dirty descendants that have no notification, or only a delete
			// notification, are stored through the entity factory.
			Notification aFoundNotification = getNotification(AbstractEntityTransaction.this, pEntity);
			if (aFoundNotification == null
					|| aFoundNotification instanceof DeleteNotification) {
				getEntityObjectFactory().storeHelper(pEntity);
			}
		}
	}

	class RemoveHandler implements EntityStoreWalk {

		RemoveHandler() {
		}

		@Override
		public void executeEntityStoreWalk(Entity pEntity, int pDepth) {
			// Let remove the children that are registered in the transaction
			Notification aFoundNotification = getNotification(AbstractEntityTransaction.this, pEntity);
			// A pending store notification for the entity is dropped, so the entity is not both
			// stored and removed in one transaction.
			if ((aFoundNotification != null)
					&& !(aFoundNotification instanceof DeleteNotification)) {
				// transaction contains a notification that needs to be removed
				removeNotification(aFoundNotification.getRelativeURI());
			}

			// If the object is new, that means we just need to
			// not create it as it does not exist anyway.
			if (pEntity.isNew())
				return;

			if (getEntityStore().getLogger().isRoleActive(
					"debugRole")) {
				getEntityStore().getLogger().debug(
						"debugRole",
						getEntityStore().getLogCategory(), "transaction (hidden) removing "
										+ ((InternalEntity) pEntity)
												.toStringInstance(), null);
			}

			// An existing entity is locked, or its nearest lockable ancestor is, before the
			// factory records its removal.
			maybeLockEntity(pEntity);
			// Tell Factories to remove the entity
			getEntityObjectFactory().removeHelper(pEntity);

		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.tibco.pof.entity.EntityTransaction#breakLock(com.tibco.pof.entity.Lockable)
	 */
	@Override
	public void breakLock(Lockable pLockable) throws EntityStoreException {
		// The lock is released with true as the third argument, where the other release calls pass
		// false, and the entity's notification is dropped.
		MutableDomain aLockDomain = mEntityDomain;
		if (usesEntitiesForLocks()) {
			aLockDomain = mEntityDomain.getMutableDomain(getAuthenticationContext());
		}
		try {
			getEntityStore().releaseLock(pLockable, aLockDomain, true);
			removeNotification(pLockable.getURI());
		} catch (EntityLockedException e) {
			getLogger().debug("errorRole",
					getEntityStore().getLogCategory(),
					Logger.getExceptionStackTrace(e), null);
		} finally {
			// The temporary domain is committed, and the entity leaves mLocks, even if the release
			// failed. The domain is destroyed last, whatever happens on commit.
			try {
				if (usesEntitiesForLocks()) {
					aLockDomain.commit();
				}
				mLocks.remove(pLockable);
			} catch (EntityInvalidSyntaxException e2) {
				getLogger().debug("errorRole",
						getEntityStore().getLogCategory(),
						Logger.getExceptionStackTrace(e2), null);
			} finally {
				if (usesEntitiesForLocks()) {
					aLockDomain.destroy();
				}
			}
		}
	}

	 /* (non-Javadoc)
	  * @see com.tibco.pof.entity.EntityTransaction#isMarkedForStorage(java.lang.String)
	  */
	@Override
	public boolean isMarkedForStorage(String entityURI) {
		// Reads the domain's entity transaction, not necessarily this one. Any notification other
		// than a delete counts as marked for storage.
		Notification n = ((InternalMutableDomain)getDomain()).
			getEntityTransaction().getNotification(entityURI);
		if (null != n && !(n instanceof DeleteNotification)) return true;
		return false;
	}
	 /* (non-Javadoc)
	  * @see com.tibco.pof.entity.EntityTransaction#isMarkedForDeletion(java.lang.String)
	 */
	@Override
	public boolean isMarkedForDeletion(String entityURI) {
		Notification n = ((InternalMutableDomain)getDomain()).
		getEntityTransaction().getNotification(entityURI);
		if (null != n && n instanceof DeleteNotification) return true;
		return false;
	}

	/**
	 * Delegates to the given transaction's own lookup by entity; the call sites here pass this
	 * transaction.
	 */
	public static Notification getNotification(TransactionNotification pTransactionNotification,
			Entity pEntity) {
		return pTransactionNotification.getNotification(pEntity);
	}
}
