/*
 * Resolves, caches and creates the entities of one named domain stored in an EntityStore. Most
 * child lookups go through the ChildFactory in mCF, and each one first calls checkNotDestroyed,
 * which treats a null mCF as a destroyed domain. A fully qualified URI is first tried against the
 * cache, then routed to the EntityStoreConfiguration it names: if that configuration is this
 * domain's own, the URI is resolved locally, otherwise it is handed to that configuration's domain
 * as a relative URI. Subclasses supply getMutableDomain(store, context), and an instance that is
 * also a MutableDomain behaves differently in getEntityHome, destroy, clearCache and
 * setDomainVersion.
 */
package com.tibco.pof.entity.impl;

import com.tibco.infra.base.Version;
import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.ChildFactory;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityExporter;
import com.tibco.pof.entity.EntityHome;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.EntityStoreConfiguration;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.EntityURI;
import com.tibco.pof.entity.KeyByName;
import com.tibco.pof.entity.SearchLimitException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntityStoreConfiguration;
import com.tibco.pof.entitystore.EntityExporterImpl;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.entitystore.db.DBEntityStore;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.instrument.InstrumentCollectionFactory;
import com.tibco.pof.log.Logger;
import com.tibco.pof.pool.config.ConnectionFactoryConfig;
import com.tibco.pof.pool.config.ConnectionPoolImplConfig;
import com.tibco.pof.pool.config.ObjectPoolImplConfig;
import com.tibco.pof.template.ExtendedVariable;
import com.tibco.pof.template.Printable;
import com.tibco.pof.template.PrintableString;
import com.tibco.pof.template.TemplateCallbackHandler;
import com.tibco.pof.template.TemplateIterator;
import com.tibco.pof.template.TemplateVariable;
import com.tibco.sdk.tools.MTrace;
import com.tibco.util.VersionNumber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractEntityDomain implements EntityDomain, ChildFactory,
		TemplateCallbackHandler {
	/**
	 * Child factory that the lookup methods delegate to; destroy sets it to null, and from then on
	 * every guarded lookup throws from checkNotDestroyed.
	 */
	protected transient ChildFactory mCF;
	protected EntityStore mEntityStore;
	protected InstrumentCollection mInstrumentCollection;
	/**
	 * Records the stack trace of the destroy call when debugRole is active, so a later use of the
	 * destroyed domain can report where the destroy happened.
	 */
	private transient Exception destroyedAt = null;
	protected AuthenticationContext mAuthContext;

	protected abstract MutableDomain getMutableDomain(EntityStore store,
			AuthenticationContext context);

	/**
	 * A null context is replaced by the store's default authentication context, so mAuthContext
	 * comes from the store whenever the caller passes none.
	 */
	public AbstractEntityDomain(EntityStore entityStore, AuthenticationContext context) {
		mEntityStore = entityStore;
		if (context == null)
			context = mEntityStore.getDefaultAuthenticationContext();
		mAuthContext = context;
		// mCF is assigned here only when the runtime class is exactly AbstractEntityDomain; for
		// any other class it stays null until something else assigns it, and until then every
		// guarded lookup fails.
		if (getClass() == AbstractEntityDomain.class)
			mCF = new DomainChildFactory(this, entityStore);
		mInstrumentCollection = InstrumentCollectionFactory.getInstrumentCollection();
	}

	public EntityStore getEntityStore() {
		return mEntityStore;
	}

	@Override
	public AuthenticationContext getDefaultAuthenticationContext() {
		return mAuthContext;
	}
	
	/**
	 * Checks the cache first, then resolves the store configuration named in the URI; a null
	 * configuration makes the whole lookup return null rather than throw.
	 */
	@Override
	public Entity getEntityByURI(String entityURI) {
		if (UriFactory.isFullyQualifiedURI(entityURI)) {
			Entity child = getCachedEntityByURI(entityURI);
			if (child != null)
				return child;
			// Recursive call with the store part of the URI, which yields the
			// EntityStoreConfiguration that owns the target entity.
			EntityStoreConfiguration entStoreConfig = (EntityStoreConfiguration) getEntityByURI(UriFactory
					.getEntityStoreURI(entityURI));
			if(entStoreConfig == null) return null;
			// When the URI names this domain's own store, the full URI is resolved through the
			// local child factory instead of being passed to another domain.
			if(entStoreConfig.equals(this.getEntityStoreConfiguration()))
				return getChildByURI(entityURI);
			
			return entStoreConfig.getConfigDomain().getEntityByURI(
					UriFactory.getRelativeURI(entityURI));
		}
		return getChildByURI(entityURI);
	}//getEntityByURI()

	@Override
	public Entity getEntityByURI(String entityURI, Class type) {
		// A null type means no type filter, so the call falls back to the untyped lookup.
		if (null == type)
			return getEntityByURI(entityURI);
		if (UriFactory.isFullyQualifiedURI(entityURI)) {
			Entity child = getCachedEntityByURI(entityURI, type);
			if (child != null)
				return child;
			EntityStoreConfiguration entStoreConfig = (EntityStoreConfiguration) getEntityByURI(
					UriFactory.getEntityStoreURI(entityURI));
			if (entStoreConfig == null)
				return null;
				// Same routing as the untyped overload, but the type is passed along so the child
				// factory or the other domain can resolve the entity as that class.
				if(entStoreConfig.equals(this.getEntityStoreConfiguration()))
					return getChildByURI(entityURI, type);
			return entStoreConfig.getConfigDomain().getEntityByURI(UriFactory.getRelativeURI(entityURI),
					type);
		}
		return getChildByURI(entityURI, type);
	}

	@Override
	public InstrumentCollection getInstrumentCollection() {
		return mInstrumentCollection;
	}

	public MTrace getLogger() {
		return Logger.getLogger();
	}

	@Override
	public String getLogCategory() {
		return getName();
	}

	@Override
	public String getName() {
		return mEntityStore.getProperties().getProperty("Domain");
	}

	@Override
	public EntityStoreConfiguration getEntityStoreConfiguration() {
		// The domain's own store configuration is the EntityStoreConfiguration child whose name
		// equals the domain name from the store properties.
		return (EntityStoreConfiguration) getChildByName(EntityStoreConfiguration.class, getName());
	}

	@Override
	public EntityStoreConfiguration getEntityStoreConfigurationByName(String storeName) {
		return (EntityStoreConfiguration) getChildByName(EntityStoreConfiguration.class, storeName);
	}

	@Override
	public List getEntityStoreConfigurations() {
		return getChildren(EntityStoreConfiguration.class);
	}

	@Override
	public List getCachedEntityStoreConfigurations() {
		return getCachedChildren(EntityStoreConfiguration.class);
	}

	/**
	 * Returns the existing home for the type; if none exists and this domain is mutable, it
	 * creates, configures and commits a new home and then looks it up again.
	 */
	@Override
	public EntityHome getEntityHome(Class entityType) {
		EntityHome eh = (EntityHome) getChildByName(EntityHome.class, entityType.getName());
		if ((eh == null) && (this instanceof MutableDomain)) {
			MutableDomain md = null;
			try {
				md = getMutableDomain();
				eh = (EntityHome) md.addChild(EntityHomeImpl.class, entityType.getName());
				// The home is keyed by name exactly when the entity type is assignable to
				// KeyByName.
				eh.setKeyByName(KeyByName.class.isAssignableFrom(entityType));
				// Committing before the re-lookup below is what makes the new home visible through
				// getChildByName.
				md.commit();
			} catch (Throwable t) {
				// ignored; the lookup below returns null if the home could not be created
			} finally {
				// The temporary mutable domain is destroyed on every path, including when creation
				// failed.
				if (null != md)
					md.destroy();
			}
			// Reads the home back from the child factory, so the caller gets null if any step
			// above threw.
			eh = (EntityHome) getChildByName(EntityHome.class, entityType.getName());
		}
		return eh;
	}

	@Override
	public InputStream getInputStream(String name) {
		try {
			return mEntityStore.getInputStream(name);
		} catch (IOException e) {
			throw new EntityStoreException(getLogCategory(), e);
		}
	}

	/**
	 * Instantiates a type through its no-argument constructor. For a type that is not an
	 * InternalEntity, the store configuration names an implementation class, which is loaded
	 * through the domain's class loader; otherwise, or when there is no configuration, the type
	 * itself is used.
	 */
	public Object newInstance(Class type) throws ClassNotFoundException{
		if (type == null)
			throw new ClassNotFoundException("Missing className specification.");

		String className = type.getName();
		Class clas = null;
		if (!InternalEntity.class.isAssignableFrom(type)) {
			EntityStoreConfiguration esc = getEntityStoreConfiguration();
			if (esc != null) {
				String implementClass = esc.getImplementation(type.getName());
				clas = getClassLoader().loadClass(implementClass);
			}
		}

		if (clas == null)
			clas = type;
		Object ret = null;
		try {
			ret = clas.newInstance();
		} catch (IllegalAccessException e) {
			getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e),
				null);
			// Access and instantiation failures are logged under errorRole and rethrown as
			// EntityStoreException, so callers only see ClassNotFoundException for a null type or
			// a failed class load.
			throw new EntityStoreException(getLogCategory(), e);
		} catch (InstantiationException e) {
			getLogger().debug("errorRole", getLogCategory(), Logger.getExceptionStackTrace(e),
				null);
			throw new EntityStoreException(getLogCategory(), e);
		}
		return ret;
	}

	@Override
	public Iterator getInputStreamURIs(String prefix) {
		return mEntityStore.getInputStreamURIs(prefix);
	}

	@Override
	public List getConnectionFactoryConfigs() {
		return getChildren(ConnectionFactoryConfig.class);
	}

	@Override
	public ConnectionFactoryConfig getConnectionFactoryConfigByName(String name)
		throws EntityNotFoundException {
		ConnectionFactoryConfig ins = (ConnectionFactoryConfig) getChildByName(
			ConnectionFactoryConfig.class, name);
		if (ins == null) {
			throw new EntityNotFoundException(getDefaultAuthenticationContext().getLocale(),
					ConnectionFactoryConfig.class, name, null, false);
		}
		return ins;
	}

	@Override
	public ConnectionFactoryConfig getConnectionFactoryConfigByID(String id)
		throws EntityNotFoundException {
		ConnectionFactoryConfig ins = (ConnectionFactoryConfig) getChildByID(
			ConnectionFactoryConfig.class, id);
		if (ins == null) {
			throw new EntityNotFoundException(getDefaultAuthenticationContext().getLocale(),
					ConnectionFactoryConfig.class, id, null, true);
		}
		return ins;
	}

	@Override
	public List getConnectionPoolConfigs() {
		return getChildren(ObjectPoolImplConfig.class);
	}

	@Override
	public ConnectionPoolImplConfig getConnectionPoolConfigByID(String id)
		throws EntityNotFoundException {
		ConnectionPoolImplConfig ins = (ConnectionPoolImplConfig) getChildByID(
			ObjectPoolImplConfig.class, id);
		if (ins == null) {
			throw new EntityNotFoundException(getDefaultAuthenticationContext().getLocale(),
					ConnectionPoolImplConfig.class, id, null, true);
		}
		return ins;
	}

	@Override
	public ConnectionPoolImplConfig getConnectionPoolConfigByName(String name)
		throws EntityNotFoundException {
		ConnectionPoolImplConfig ins = (ConnectionPoolImplConfig) getChildByName(
			ObjectPoolImplConfig.class, name);
		if (ins == null) {
			throw new EntityNotFoundException(getDefaultAuthenticationContext().getLocale(),
					ConnectionPoolImplConfig.class, name, null, false);
		}
		return ins;
	}

	/**
	 * @see com.tibco.pof.entity.EntityDomain#getEntityExporter()
	 */
	@Override
	public EntityExporter getEntityExporter() {
		return new EntityExporterImpl();
	}

	/**
	 * Order matters: destroyedAt is captured first, then the factory is destroyed and cleared, so
	 * any later lookup fails in checkNotDestroyed with this trace as its cause.
	 */
	@Override
	public void destroy() {
		// Remember where the domain was destroyed, for later error reports
		if (getLogger().isRoleActive("debugRole"))
			destroyedAt = new Exception();

		if (mCF instanceof DomainChildFactory)
			((DomainChildFactory) mCF).destroy();
		mCF = null;
		// Only read-only domains are deregistered from EntityStoreManager; a mutable domain is
		// not.
		if (!(this instanceof MutableDomain)) {
			EntityStoreManager.destroyReadOnlyEntityDomain(this);
		}
	}

	@Override
	public void reset() {
		mEntityStore.reset();
	}

	public void clearCache() throws IOException {
		clearCache(null);
	}

	/**
	 * Only a DomainChildFactory has its cache cleared; a new class loader is applied to the store
	 * only when one is given and this domain is read-only.
	 */
	public void clearCache(ClassLoader cl) throws IOException {
		if (mCF instanceof DomainChildFactory)
			((DomainChildFactory) mCF).clearCache();
		if ((null != cl) && !(this instanceof MutableDomain))
			mEntityStore.setClassLoader(cl);
	}

	/**
	 * Copies every result from the store, sorts them with DefaultComparator and returns an
	 * iterator over an unmodifiable list, so calling remove on it throws
	 * UnsupportedOperationException.
	 */
	@Override
	public Iterator searchEntities(Class entityType, String searchString, int maxResults)
		throws EntityStoreException, SearchLimitException {
		List retList = new ArrayList();

		for (Iterator iter = mEntityStore.searchEntities(entityType, searchString, this, maxResults); iter
		 		.hasNext();) {
			retList.add(iter.next());
		}
		// Now sort the list
		Collections.sort(retList, new AbstractEntityCache.DefaultComparator());
		// Now make an unmodifiable list
		retList = Collections.unmodifiableList(retList);
		// Now return the iterator!
		return retList.iterator();
	}
	
	@Override
	public Iterator searchEntities(Class entityType, String searchString)
		throws EntityStoreException {
		
		// Passes 0 as maxResults; what 0 means is decided by the entity store.
		return searchEntities(entityType, searchString, 0);	
	}
	
	@Override
	public Iterator searchEntityNames(Class entityType, String searchString, int maxResults)
		throws EntityStoreException, SearchLimitException {
		return mEntityStore.searchEntityNames(entityType, searchString, this, maxResults);
	}
	
	@Override
	public Iterator searchEntityNames(Class entityType, String searchString)
		throws EntityStoreException {
		return mEntityStore.searchEntityNames(entityType, searchString, this, 0);
	}

	@Override
	public MutableDomain getMutableDomain() {
		return getMutableDomain(getDefaultAuthenticationContext());
	}

	@Override
	public MutableDomain getMutableDomain(AuthenticationContext context) {
		return getMutableDomain(getEntityStore(), context);
	}

	/**
	 * A null mCF marks the domain as destroyed; the exception carries the destroy-time trace when
	 * one was recorded under debugRole.
	 */
	private void checkNotDestroyed() {
		if (mCF == null) {
			if (destroyedAt != null)
				throw new RuntimeException("Domain has already been destroyed: " + getName(), destroyedAt);
			throw new RuntimeException("Domain has already been destroyed: " + getName());
		}
	}

	@Override
	public Iterator getChildrenClasses() throws EntityStoreException {
		checkNotDestroyed();
		return mCF.getChildrenClasses();
	}

	@Override
	public List getChildren(Class childClass) throws EntityStoreException {
		checkNotDestroyed();
		return mCF.getChildren(childClass);
	}

	@Override
	public Entity getChild(Class childClass) throws EntityStoreException {
		checkNotDestroyed();
		return mCF.getChild(childClass);
	}

	@Override
	public Entity getChildByName(Class childClass, String name) throws EntityStoreException {
		checkNotDestroyed();
		return mCF.getChildByName(childClass, name);
	}

	@Override
	public Entity getChildByID(Class childClass, String id) throws EntityStoreException {
		checkNotDestroyed();
		return mCF.getChildByID(childClass, id);
	}

	@Override
	public Entity getChildByURI(String uri) throws EntityStoreException {
		checkNotDestroyed();
		return mCF.getChildByURI(uri);
	}

	@Override
	public Entity getChildByURI(String uri, Class childClass) throws EntityStoreException {
		checkNotDestroyed();
		return mCF.getChildByURI(uri, childClass);
	}

	@Override
	public List getBrokenChildURIs() throws EntityStoreException {
		checkNotDestroyed();
		return mCF.getBrokenChildURIs();
	}

	@Override
	public List getCachedChildren() {
		checkNotDestroyed();
		return mCF.getCachedChildren();
	}

	@Override
	public List getCachedChildren(Class childClass) {
		checkNotDestroyed();
		return mCF.getCachedChildren(childClass);
	}

	@Override
	public List getEntityHomes() {
		return getChildren(EntityHome.class);
	}

	/**
	 * A fully qualified URI is resolved through its store configuration's domain, which may load
	 * the entity. A relative URI is looked up only in the child factory's cache, and a factory of
	 * any other class is rejected.
	 */
	public Entity getCachedEntityByURI(String uri) {
		checkNotDestroyed();

		if (UriFactory.isFullyQualifiedURI(uri)) {
            EntityStoreConfiguration entStoreConfig = 
                (EntityStoreConfiguration) getEntityByURI(UriFactory.getEntityStoreURI(uri));
            if (entStoreConfig == null)
                return null;
            return entStoreConfig.getConfigDomain().getEntityByURI(UriFactory.getRelativeURI(uri));
		} else {
			if (mCF instanceof DomainChildFactory)
				return ((DomainChildFactory) mCF).getCachedEntityByURI(uri);
			else if (mCF instanceof MutableDomainChildFactory)
				return ((MutableDomainChildFactory) mCF).getCachedEntityByURI(uri);
			throw new IllegalArgumentException("Unrecognized ChildFactory " + mCF);
		}
	}

	public Entity getCachedEntityByURI(String uri, Class type) {
		checkNotDestroyed();
		if (UriFactory.isFullyQualifiedURI(uri)) {
            EntityStoreConfiguration entStoreConfig = 
                (EntityStoreConfiguration) getEntityByURI(UriFactory.getEntityStoreURI(uri));
            if (entStoreConfig == null)
                return null;
            return entStoreConfig.getConfigDomain().getEntityByURI(UriFactory.getRelativeURI(uri),
                    type);
		} else {
			if (mCF instanceof DomainChildFactory)
				return ((DomainChildFactory) mCF).getCachedEntityByURI(uri, type);
			else if (mCF instanceof MutableDomainChildFactory)
				return ((MutableDomainChildFactory) mCF).getCachedEntityByURI(uri, type);
			throw new IllegalArgumentException("Unrecognized ChildFactory " + mCF);
		}
	}

	protected void setDefaultImplementations(MutableEntityStoreConfiguration esc) {
	}

	/**
	 * Answers template variables in the Domain namespace: an empty or null argument prints "", and
	 * type Attribute with argument Name prints the domain name; everything else yields null. For
	 * example, namespace Domain, type Attribute and argument Name returns getName().
	 */
	@Override
	public Printable handle(TemplateVariable templateVariable) {
		if (templateVariable instanceof ExtendedVariable) {
			ExtendedVariable var = (ExtendedVariable) templateVariable;
			if (var.getNamespace().equals("Domain"))
				if ((var.getArgument() == null) || (var.getArgument().length() == 0))
					return new PrintableString("");
				else if (var.getType().equals("Attribute")) {
					if (var.getArgument().equals("Name"))
						return new PrintableString(getName());
				}
		}
		return null;
	}

	@Override
	public List handle(TemplateIterator templateIterator) {
		return null;
	}

	/**
	 * Keys 1 and 2 map to fixed strings; any other key is read as a packed version number, and its
	 * elements 2 and 3 are joined with a dot, so elements 5 and 1 give "5.1".
	 */
	public String getTRAVersion(int key) {
		String version;
		if (key == 1)
			version = "1.1";
		else if (key == 2)
			version = "5.0";
		else {
			int major = VersionNumber.getElementVersionNumber(new Long(key), 2);
			int minor = VersionNumber.getElementVersionNumber(new Long(key), 3);
			version = "" + major + "." + minor;
		}
		return version;
	}

	@Override
	public int getMaxStringLength() {
		return mEntityStore.getMaxStringLength();
	}

	/**
	 * Waits for the entity store to be notified of a commit.
	 * 
	 * @param timeoutMillisec
	 * @param checkFrequncyMillisec
	 */
	@Override
	public boolean waitForCommit(int timeoutMillisec, int checkFrequncyMillisec) {
		return mEntityStore.waitForNotificationOfCommit(timeoutMillisec, checkFrequncyMillisec, this);
	}

	protected Entity getParent(Entity child) {
		return child.getEntityStoreParent();
	}

	/**
	 * For a DB store, builds the URI by walking the parent chain: each parent's long URI is
	 * computed recursively and combined with the entity's own URI. If a parent cannot be found,
	 * the entity's plain URI is returned; a non-DB store always returns the plain URI.
	 */
	public String getLongURI(Entity entity) {
		if (getEntityStore() instanceof DBEntityStore == false)
			return entity.getURI();

		InternalEntity ie = (InternalEntity) entity;
		String parentURI = ie.getEntityStoreParentURI();
		Entity parentEnt = null;
		if (parentURI != null) {
			parentEnt = getParent(entity);
			if (parentEnt == null) {
				getLogger().debug("debugRole", getLogCategory(),
					"Could not find parent: " + parentURI, null);
				return entity.getURI();
			}
		}
		String parentLongURI = null;
		// An entity without a parent URI leaves parentLongURI null, and that null is passed on to
		// getRelativeURI together with the entity's URI.
		if (parentURI != null)
			parentLongURI = getLongURI(parentEnt);
		if (parentURI != null && parentLongURI == null) {
			getLogger().debug("debugRole", getLogCategory(),
				"Could not find some parent: " + parentURI, null);
			return entity.getURI();
		} else
			return UriFactory.getRelativeURI(parentLongURI, entity.getURI());
	}

	@Override
	public boolean isInDomain(EntityURI eURI) {
		// A URI that carries no domain name is treated as belonging to this domain.
		String domain = eURI.getDomainName();
		if (domain == null || domain.equals(getName()))
			return true;
		return false;
	}

	@Override
	public EntityURI setDomain(EntityURI eURI) {
		// Strips any existing domain from the URI and qualifies the relative part with this
		// domain's name.
		return new EntityURI(UriFactory.getFullyQualifiedURI(getName(), UriFactory
				.getRelativeURI(eURI.toString())));
	}

	/**
	 * @see com.tibco.pof.entity.EntityDomain#getDomainVersion()
	 */
	@Override
	public String getDomainVersion() {
		EntityStoreConfiguration esc = getEntityStoreConfiguration();
		return (esc == null) ? null : esc.getDomainVersion();
	}
	
	/**
	 * Set this domain's version string if this is a mutable domain.
	 * 	@param version
	 */
	public void setDomainVersion(String version) {
	    // The version is stored on the mutable store configuration, so only a MutableDomain
	    // instance may call this.
	    if (!(this instanceof MutableDomain))
	        throw new IllegalArgumentException("Must call this method with a MutableDomain");
	    ((MutableDomain) this).getMutableEntityStoreConfiguration().setDomainVersion(version);
	}
	
	/**
	 *  @see com.tibco.pof.entity.EntityDomain#getClassLoader()
	 */
	@Override
	public ClassLoader getClassLoader() {
		return getEntityStore().getClassLoader();
	}

	/**
	 *  @see com.tibco.pof.entity.EntityDomain#getEntityType(java.lang.String)
	 */
	@Override
	public Class getEntityType(String className) throws ClassNotFoundException {
		return getEntityStore().getEntityType(className);
	}

	/**
	 *  @see com.tibco.pof.entity.EntityDomain#compareTo(java.lang.String)
	 */
	@Override
	public int compareTo(String otherVersion) {
	    // A null version sorts before any non-null one and two null versions compare equal;
	    // otherwise both strings are compared as Version objects.
	    String thisVersion = getDomainVersion();
	    if (thisVersion == null)
	        return otherVersion == null ? 0 : -1;
	    if (otherVersion == null)
	        return 1;
	    
		return new Version(thisVersion).compareTo(new Version(otherVersion));
	}
}// class AbstractEntityDomain
