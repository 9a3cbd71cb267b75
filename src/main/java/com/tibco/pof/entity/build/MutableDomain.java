package com.tibco.pof.entity.build;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityImporter;
import com.tibco.pof.entity.EntityInvalidSyntaxException;
import com.tibco.pof.entity.EntityLockedException;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.pool.config.ConnectionFactoryConfig;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.io.InputStream;
import java.io.Reader;

/**
 * Provides methods for modifying the state of an entity domain. Provides the ability to mark
 * entities for storage as well as mark entities for deletion wether the entities are already
 * stored or not.
 *
 */
public interface MutableDomain extends EntityDomain, MutableChildFactory
{
    /**
     * Indicates if the entity at the passed relative URI is marked for storage in this domain.
     *
     * @param pRelativeURI the relative URI to check.
     * @return if the entity at the passed relative URI is marked for storage in this domain
     */
    public boolean isMarkedForStorage (String pRelativeURI);

    /**
     * Indicates if the entity at the passed relative URI is marked for deletion in this domain.
     *
     * @param pRelativeURI the relative URI to check.
     * @return if the entity at the passed relative URI is marked for deletion in this domain
     */
    public boolean isMarkedForDeletion (String pRelativeURI);

    /**
     * Adds an entity store configuration for the passed entity store type and ID. The entity
     * store ID maps to the machine ID that will be used to store the entities within this domain.
     *
     * @param pEntityStoreType the entity store type
     * @param pEntityStoreMachineID the entity store ID (or machine ID) that will be used to
     * store entities within this domain
     * @return the entity store configuration
     */
    public MutableEntityStoreConfiguration addEntityStoreConfiguration (Class pEntityStoreType, String pEntityStoreMachineID);

    /**
     * Gets the configuration of the entity store for this domain.
     *
     * @return the configuration of the entity store for this domain
     */
    public MutableEntityStoreConfiguration getMutableEntityStoreConfiguration ();

    /**
     * Validates the domain.  Checks that all entities maintains constraints.  This method
     * leaves the domain open.
     *
     * @throws EntityStoreException if there is a problem with the entity store
     * @throws EntityStoreException if there is a problem with the entity store
     * @throws EntityLockedException if there is an entity lock that prevented the validate
     * @throws EntityInvalidSyntaxException if there is a syntax error in one of the entities
     * @throws ServerNotAvailableException if a server is unavailable
     */
    public void validate ()
        throws EntityStoreException, EntityLockedException, EntityInvalidSyntaxException, ServerNotAvailableException;

    /**
     * Commit and close a mutable domain.  This method is called when you want to store the new
     * or modified entities to the backing store.
     *
     * @return number of entities stored.
     * @throws EntityStoreException if there is a problem with the entity store
     * @throws EntityStoreException if there is a problem with the entity store
     * @throws EntityLockedException if there is an entity lock that prevented the commit
     * @throws EntityInvalidSyntaxException if there is a syntax error in one of the entities
     * @throws ServerNotAvailableException if a server is unavailable
     */
    public int commit ()
        throws EntityStoreException, EntityLockedException, EntityInvalidSyntaxException, ServerNotAvailableException;

    /**
     * Commit and close a mutable domain and destroy this domain object so that it cannot be
     * reused.  Use this method if you are done with the domain object and wish to immediately
     * finalize the domain object for GC.
     * <p/>
     * Once a domain object has been committed, its mutable counter part becomes invalid and needs
     * to be reobtained if changes are to be made.
     *
     * @return the number of entities committed.
     * @throws EntityStoreException if there is a problem with the entity store
     * @throws EntityStoreException if there is a problem with the entity store
     * @throws EntityLockedException if there is an entity lock that prevented the commit
     * @throws EntityInvalidSyntaxException if there is a syntax error in one of the entities
     * @throws ServerNotAvailableException if a server is unavailable
     */
    public int commitAndDestroy ()
        throws EntityStoreException, EntityLockedException, EntityInvalidSyntaxException, ServerNotAvailableException;

    /**
     * Apply the changes made in this mutable domain to the backing store but do not close this
     * mutable domain.  This method is called when you want to store the new or modified entities
     * to the backing store and you fully intend on continuing to use the mutable domain to make
     * further changes.
     *
     * @return number of entities stored.
     * @throws EntityStoreException if there is a problem with the entity store
     * @throws EntityStoreException if there is a problem with the entity store
     * @throws EntityLockedException if there is an entity lock that prevented the commit
     * @throws EntityInvalidSyntaxException if there is a syntax error in one of the entities
     * @throws ServerNotAvailableException if a server is unavailable
     */
    public int apply ()
        throws EntityStoreException, EntityLockedException, EntityInvalidSyntaxException, ServerNotAvailableException;

    /**
     * Called to roll back all changes made to this mutable domain to the store and close the domain so that no further
     * modifications can be made.
     *
     * @throws ServerNotAvailableException if a server is unavailable
     */
    public void rollback ()
        throws ServerNotAvailableException;

    /**
     * Store an input stream for this domain under the specified relative URI.
     *
     * @param pRelativeURI the relative URI under which to store the input stream
     * @param pInputStream the input stream
     * @param pTimestamp the timestamp of the stored stream
     */
    public void storeInputStream (String pRelativeURI, InputStream pInputStream, long pTimestamp);

    /**
     * Remove the stored input stream at the passed relative URI from this domain.
     *
     * @param pRelativeURI the relative URI under which an input stream is stored
     */
    public void removeInputStream (String pRelativeURI);

    /**
     * Create a new entity of the type passed in.
     *
     * @param pType new entity type
     * @return entity that was created
     */
    public MutableEntity newEntity (Class pType);

    /**
     * Add a new connection factory configuration to the domain.
     *
     * @param pType the connection factory config type
     * @return the config
     */
    public ConnectionFactoryConfig addConnectionFactoryConfig (Class pType);

    /**
     * Get an entity importer for importing entities into this domain.
     *
     * @param pReader the reader
     * @return the entity importer
     */
    public EntityImporter getEntityImporter (Reader pReader);

    /**
     * Copies the passed entity into this domain.  The copied entity may reuse the ID
     * of the original entity.
     *
     * @param pEntity the source entity to copy
     * @return a copy of the source entity
     */
    @Override
    public MutableEntity copy (Entity pEntity);

    /**
     * Retrieves an authentication context, tied to this domain, used to authenticate and authorize
     * at an application level.
     *
     * @return an authentication context
     */   
    public AuthenticationContext getApplicationLevelAuthenticationContext ();
    
    /**
     * Sets a flag in the domain that controls whether entity locking behaviour is enabled or
     * disabled.
     *
     * @param pLockingEnabled value flag that denotes locking behaviour enablement in the domain
     */
    public void setLockingEnabled (boolean pLockingEnabled);

    /**
     * Sets a flag in the domain that controls whether entity change notification behaviour is enabled or
     * disabled.
     *
     * @param pNotificationEnabled value flag that denotes notification behaviour enablement in the domain
     */
    public void setNotificationEnabled (boolean pNotificationEnabled);

    /**
     * Returns true if the domain contains at least one lock enabled machine, otherwise it returns
     * false.
     *
     * @return true if the domain contains at least one lock enabled machine, otherwise it returns
     * false.
     */
    public boolean getLockingEnabled ();

    /**
     * Set the domain version. This is applied to the EntityStoreConfiguration.
     *
     * @param pDomainVersion the domain version
     */
    public void setDomainVersion (String pDomainVersion);
}
