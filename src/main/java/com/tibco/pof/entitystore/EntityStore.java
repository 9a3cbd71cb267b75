/*
 * Contract for the persistence back end holding entities, locks, searches and raw input streams.
 * It is initialized from properties, an authentication context and a class loader. It hands out
 * transactions, result sets and per-entity input streams, tracks commit numbers and passes
 * transaction notifications to caches. It also walks the child tree of a ChildFactory for callers
 * such as EntityExporterImpl, whose export passes a walk callback and mode 0.
 */
package com.tibco.pof.entitystore;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.authorization.RetrievableCredential;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.entity.ChildFactory;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityIterator;
import com.tibco.pof.entity.EntityLock;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.impl.NotifiableCache;
import com.tibco.pof.notification.Notification;
import com.tibco.pof.notification.TransactionNotification;
import com.tibco.pof.util.ReaderWriterMonitor;
import com.tibco.runtime.pool.ServerNotAvailableException;
import com.tibco.sdk.tools.MTrace;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import net.sf.ehcache.Cache;

public interface EntityStore
{
	/**
	 * A compile-time constant shared by every implementation, unlike getMaxStringLength, which
	 * each store answers for itself.
	 */
	public static final int MAXIMUM_SHORT_STRING_LENGTH = 749;

	boolean isInitialized();

	void init(Properties properties, AuthenticationContext context, ClassLoader classLoader);

	int getCurrentSchemaVersionNumber() throws ServerNotAvailableException;
	void setCurrentSchemaVersionNumber(int schemaversion);

	String getConfigurationURI(Properties properties);
	Properties getProperties();

	void setMonitor(String monitorID);
	ReaderWriterMonitor getMonitor(String monitorID);
	String generateID();

	/**
	 * A transaction is bound to the caller's authentication context, an opaque argument and the
	 * mutable domain it changes.
	 */
	EntityTransaction getEntityTransaction(AuthenticationContext authCtx, Object args, MutableDomain domain);

	/**
	 * Listeners are registered per entity or per entity class; each add has a matching remove
	 * taking the same arguments.
	 */
	void addEntityListener(Entity entity, NotifiableCache cache);
	void removeEntityListener(Entity entity, NotifiableCache cache);
	void addEntityListener(Class type, NotifiableCache cache);
	void removeEntityListener(Class type, NotifiableCache cache);

	EntityResultSet getEntityInputStreams(Class type, EntityDomain domain) throws EntityStoreException;

	@SuppressWarnings("unchecked")
	Iterator searchEntityNames(Class type, String queryString, EntityDomain domain) throws EntityStoreException;
	/**
	 * The overloads with a limit add SearchLimitException; the others declare only
	 * EntityStoreException.
	 */
	@SuppressWarnings("unchecked")
	Iterator searchEntityNames(Class type, String queryString, EntityDomain domain, int limit) throws EntityStoreException, SearchLimitException;
	@SuppressWarnings("unchecked")
	Iterator searchEntities(Class type, String queryString, EntityDomain domain) throws EntityStoreException;
	@SuppressWarnings("unchecked")
	Iterator searchEntities(Class type, String queryString, EntityDomain domain, int limit) throws EntityStoreException, SearchLimitException;

    RetrievableCredential getDefaultCredential();
	UserContext getDefaultUserContext();
	AuthenticationContext getPropertiesAuthenticationContext();
	AuthenticationContext getDefaultAuthenticationContext();

	void callCaches(TransactionNotification notification);
	void callApplicationCaches(TransactionNotification notification);

	/**
	 * EntityExporterImpl calls this with a ChildFactory root and mode 0, and expects the walk's
	 * executeEntityStoreWalk(Entity, int) callback for each entity with its depth; that helper
	 * skips IDs it has already exported, so repeat visits are harmless.
	 */
	void executeEntityStoreWalk(EntityStoreWalk walk, ChildFactory domain, int mode);
	void executeEntityCacheWalk(EntityStoreWalk walk, ChildFactory domain, int mode);
	void walkChildren(EntityStoreWalk walk, ChildFactory domain, boolean recurs, boolean cache, boolean fast);

	void destroy();
	void reset();

	/**
	 * Locks are acquired and released through a MutableDomain but queried through any
	 * EntityDomain; acquiring or releasing can fail with EntityLockedException, and release takes
	 * a force flag.
	 */
	EntityLock acquireLock(Entity entity, MutableDomain domain) throws EntityLockedException;
	String retrieveLockHolder(Entity entity, EntityDomain domain);
	EntityLock retrieveLock(Entity entity, EntityDomain domain);
	void releaseLock(Entity entity, MutableDomain domain, boolean force) throws EntityLockedException;

	InputStream getInputStream(String uri) throws IOException;
	Iterator getInputStreamURIs(String filter);
	Iterator getEntityTypes(EntityDomain domain);
		
	void uninstall(AuthenticationContext authenticationContext, EntityDomain domain);

	/**
	 * Besides the boolean result, validation reports through three caller-supplied lists for
	 * errors, warnings and notes.
	 */
	boolean validEntityInputStream(EntityInputStream in, List errors, List warnings, List notes) throws IOException;
	EntityInputStream getEntityInputStreamByName(Class expectedType, String value, EntityDomain domain) throws EntityStoreException;
	EntityInputStream getEntityInputStreamByID(Class expectedType, String value, EntityDomain domain) throws EntityStoreException;
	EntityInputStream getEntityInputStreamByURI(String uri, EntityDomain domain) throws EntityStoreException, ClassNotFoundException;

	MTrace getLogger();
	void audit(String message, AuthenticationContext authContext, Notification note);
	AtomicTransactionNotifier getTransactionNotifier();

	String getLogCategory();
	String getInstanceURI(Properties p, AuthenticationContext authContext);
	String getInstanceURI();

	int getMaxStringLength();
	/**
	 * Takes a commit number, such as one from getLastCommitNumber, and a timeout in milliseconds.
	 */
	boolean waitForNotificationOfCommit(int commitNumber, int millis, EntityDomain domain);

	int getLastCommitNumber();

	ClassLoader getClassLoader();
	Class getEntityType(String className) throws ClassNotFoundException;
	
	boolean useShortURI();
	
	public Cache getCache(String region);
	public EntityIterator getEntityURIs(Class oType, EntityDomain oContext);
	public int getSize(Class oType, EntityDomain oContext);

	public void setClassLoader(ClassLoader newLoader);
}
