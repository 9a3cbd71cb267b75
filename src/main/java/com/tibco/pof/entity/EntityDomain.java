package com.tibco.pof.entity;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.instrument.InstrumentCollection;
import com.tibco.pof.pool.config.ConnectionFactoryConfig;
import com.tibco.pof.pool.config.ConnectionPoolImplConfig;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * All Persistable Object Java entries have a domain that defines where 
 * that the entity originates from. A domain encapsulates the entity store, the 
 * root object, an authentication entry.
 *
 */
public interface EntityDomain extends ChildFactory {
	
    /**
	 * Defines property name for schema_version_number.
	 */
	public static final String PROPERTY_SCHEMA_VERSION_NUMBER = "mSchemaVersionNumber";
	
	/**
	 * Defines the maximum length of a domain name. 
	 */
	public static final int MAX_DOMAIN_NAME_LENGTH = 64;
	
	/**
	 * Instruments collected for this domain.
	 */
	public InstrumentCollection getInstrumentCollection();
	
	/**
	 * Get the Authentication context associated with this Domain.
	 * This is passed to all the entities below it so they can
	 * get the default if they have none. 
	 * @return Authentication context associated with this EntitiyStore.
	 */
	public AuthenticationContext getDefaultAuthenticationContext();

	/**
	 * Retrieves an entity instance using the specified uri.
	 * @param uri A unique identifier for an entity
	 * @return Entity instance that corresponds to specified uri, if found; null otherwise.
	 */
	public Entity getEntityByURI( String uri);

	/**
	 * Retrieves an entity instance using the specified uri and type.
	 * @param uri A unique identifier for an entity
	 * @param type Type of Entity
	 * @return Entity instance that corresponds to specified uri, if found; null otherwise.
	 */
	public Entity getEntityByURI( String uri, Class type);
	
	/**
	 * Allow the user specified name for this entity store
	 */
    public String getName();
    
    /**
     * Get category to be used for all logging associated with this EntityDomain.
     *
     * @return  log category
     */
    public String getLogCategory();
    
	/**
	 * Get the entity store configuration
	 * @return EntityStoreConfiguration
	 */
	public EntityStoreConfiguration getEntityStoreConfiguration();

	/**
	 * Returns an EntityStore for the supplied name.
	 * @param name Name of entity store
	 * @return EntityStore object or null if no entity store is found
	 */
    public EntityStoreConfiguration getEntityStoreConfigurationByName( String name);

	/**
	 * Returns the list of defined entity stores connected to this domain.
	 * This may include the domain's config entity store, so the
	 * only way to act on all modifiable objects is 
	 * to retrieve all the mutable domain first. This method retuns
	 * the entity stores of the mutable domain (and not the this).
	 * @return a list of EntityStoreConfiguration objects.  Returns an empty list if none can be found.
	 */
	public List getEntityStoreConfigurations();
	
	/**
	 * Returns a list of cached entity stores connected to this domain.
	 * This list is not guarenteed to contain all entities of this type.
	 * @return List of all cached EntityStoreConfiguration objects.
	 * <Strong>Will not cause load to occur.</Strong>
	 */
	public List getCachedEntityStoreConfigurations();
	
	/**
	 * Get all the entity homes defined for this entitu store.
	 * @return a list of EntityHome objects.  Returns an empty list if none can be found.
	 */
	public List getEntityHomes();
	
	/**
	 * Get the hoem object a specified class.
	 * @param entityType
	 * @return EntityHome object or null if no home incontainer is found
	 */    
    public EntityHome getEntityHome( Class entityType);
    
    /**
     * Get and inputstream on a resource held in the entityStore
     * @param resource a resource identifier that is a uri of a resource
     * @return an inputstream on resource that exists in the entitystore or null
     */
    public InputStream getInputStream( String resource);
    
    /**
	 * Returns the URIs of the resources loadable by the Domain.
     * @return Iterator of String.  
     * An empty collection is returned if none can be found.
     */
    public Iterator getInputStreamURIs(String parentSchemaType);
    
    /**
     * Get all the ConnectionFactory configurations associated with this domain
     * @return  list of ConnectionFactoryConfig
     */
    public List getConnectionFactoryConfigs();
    
    /**
     * Get a ConnectionFactoryConfig by name
     * @param  name of ConnectionFactoryConfig
     * @return ConnectionFactoryConfig
     * @throws EntityNotFoundException if ConnectionFactoryConfig does not exist 
     */
    public ConnectionFactoryConfig getConnectionFactoryConfigByName( String name) throws EntityNotFoundException;
    
    /**
     * Get a ConnectionFactoryConfig by ID
     * @param  name ID of ConnectionFactoryConfig
     * @return ConnectionFactoryConfig
     * @throws EntityNotFoundException if ConnectionFactoryConfig does not exist 
     */
    public ConnectionFactoryConfig getConnectionFactoryConfigByID( String name) throws EntityNotFoundException;
    
    /**
     * Get all the ConnectionPool configurations associated with this domain
     * @return  list of ConnectionPoolConfigImpl
     */
    public List getConnectionPoolConfigs();
    
    /**
     * Throws EntityNotFoundException when no pool config has this ID.
     */
    public ConnectionPoolImplConfig getConnectionPoolConfigByID( String ID) throws EntityNotFoundException;
    
    /**
     * Throws EntityNotFoundException when no pool config has this name.
     */
    public ConnectionPoolImplConfig getConnectionPoolConfigByName( String name) throws EntityNotFoundException;
    
    /**
     * Get the object that controls the exporting of entities from memory
     * to disk.
     * @return  EntityExporter -- the entity exporter associated with this domain
     * @see EntityExporter
     */
    public EntityExporter getEntityExporter();
    
    /**
     * Destroys the domain, should only be called by the extension framework ...
     * @throws EntityRuntimeException 
     */
    public void destroy();
    
    /**
     * Reset the domain.
     */
    public void reset();
    
    /**
     * Search for the given string <code>searchString</code> in the key/ID strings of
     * the given type of <code>entityType</code>. The given <code>searchString</code> 
     * can contain wild characters "?" and "*" which can represent zero or any 
     * number of characters.
     * @param entityType  Type of entity - should be a concrete POF type
     * @param searchString  The key/ID pattern string using which Entity keys/IDs will
     *        be searched for.
     * @return Iterator containing matched Entities. 
     * @throws EntityStoreException 
     */
    public Iterator searchEntities(Class entityType, String searchString, int maxObjectsExpected) 
        throws EntityStoreException, SearchLimitException;
    
    /**
     * Same search as the limited form, with no limit, so SearchLimitException is not declared.
     */
    public Iterator searchEntities(Class entityType, String searchString) 
        throws EntityStoreException;
    
    /**
     * Search for the given string <code>searchString</code> in the key/ID strings of
     * the given type of <code>entityType</code>. The given <code>searchString</code> 
     * can contain wild characters "?" and "*" which can represent zero or any 
     * number of characters.
     * 
     * This method is intended to provide a more efficient search which avoids a 
     * full read of each entity.
     * @param entityType  Type of entity - should be a concrete POF type
     * @param searchString  The key/ID pattern string using which Entity keys/IDs will
     *        be searched for.
     * @param maxObjectsExpected the number of objects expected limiting the search
     *        if this is non-positive then the search behaves as if no limit was specified.
     *        This limit is taken as a hint; entity stores may choose to implement other limits.
     * @return Iterator containing matched Entities. 
     * @throws SearchLimitException if the limit would be exceeded
     * @throws EntityStoreException 
     */
    public Iterator searchEntityNames(Class entityType, String searchString, int maxObjectsExpected) 
        throws EntityStoreException, SearchLimitException;
    
    /**
     * Same name search as the limited form, with no limit, so SearchLimitException is not
     * declared.
     */
    public Iterator searchEntityNames(Class entityType, String searchString) 
        throws EntityStoreException;
    
    /**
     * The two methods return an empty mutable domain to which Mutable Entities
     * can be added and validated against the Domain's schema. This Domain is 
     * then synchronized with the Mutable Entities can be stored by compelating
     * the notification process and clearing the mutable domain.
     * Should the domain be disposed off before it is cleared the contained mutable
     * entities must be orphaned. This must go through a process similar to
     * that when storeing finishes unsuccessfully, though all mutable entities must
     * be rolled back
     * 
     * If a domain is stored that is orphaned (mutable domain no longer contains 
     * a refernce to it), perhaps due to a dispose operation that came too late,  
     * then this should be treated as an EntityStoreException
     * @return The returned mutable domain has undefined state until and unless it 
     *         has a mutable entity stores. The caller may get the entity stores associated
     *         by calling getEntityStoreConfiguration() or getEntityStoreConfigurations
     *         on either the originator domain or the mutable one.
     */
    public MutableDomain getMutableDomain();
    /**
     * Same as getMutableDomain() but bound to the given authentication context rather than the
     * domain default.
     */
    public MutableDomain getMutableDomain(final AuthenticationContext authenticationContext);
    

    /**
     * Get the maximum length for any string in the schema,
     * this allows the persistence layer to minimises its memory load
     * @return maximum string length, zero for unrestricted
     */
    public int getMaxStringLength();
    
    /**
     * Wait (blocking) up to the timeout milliseconds until any previously stored changes for this
     * domain have been committed to the entity store. 
     * @param timeoutMilliseconds - the maximum time to wait.
     * @param periodMilliseconds - the time interval after which a retry is attempted.
     * @return true iff previous changes have been committed, false if
     * the timeout occurs or a change was registered during the wait.
     */
    public boolean waitForCommit(int timeoutMilliseconds, int periodMilliseconds);
    
    /**
     * Checks if the provided uri represents an object
     * within this domain. An entity might not be an object in this domain
     * if it is a reference to an object from another domain (e.g., this may be
     * true for objects which extend ExternalKeyByName).
     * 
     * @param uri the uri to check
     * @return true if the object is part of this domain; false otherwise.
     */
    public boolean isInDomain(final EntityURI uri);
    
    /**
     * Modify the provided uri, if necessary, so that it points to an
     * object in this domain.
     * 
     * The uri is modified, if necessary, so that the domain name point to this domain.
     * NOTE - unless the object referred to within the uri is contained in a different EntityHome,
     * this method cannot guarantee that the uri points to an existing object in this domain, or that
     * it points to a valid location for an object even if the object does not exist.
     * 
     * @param uri the uri to modify so that it points to an object in this domain
     * @return uri if the uri has been modified to point to this domain; null otherwise.
     */
    public EntityURI setDomain(final EntityURI uri);
  
    /** Gets the schema version of this domain. For an EntityStoreConfig, this will be 
     * determined by the property schema version number. For all other domains, this will be 
     * determined from the version of the EntityDomain's EntityStoreConfig
     * @return the schema version for this domain.
     * @throws EntityStoreException if fails to resolve the EntityStoreConfig is this is not an entityStoreConfig.
     */
    public String getDomainVersion();
    
    /** Compares the version of this SDK with the version of this domain
     * @param domainVersion the schema version of the domain
     * @return 1 if this SDK is newer than the domain, 0 if then
     * same, -1 if this SDK is older than the domain. -2 for another error.
     */
    public int compareTo(String domainVersion);

    /**
     * Gets the class loader used by this entity domain.
     *
     * @return The class loader
     */
    public ClassLoader getClassLoader();
    
    /**
     * Gets the entity type for the given entity uri.
     *
     * @param uri The uri of the entity.
     *
     * @return  entity type
     *
     * @throws ClassNotFoundException on error
     */
    public Class getEntityType(String uri) throws ClassNotFoundException; 

}
