package com.tibco.pof.entity.build;

import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.entity.EntityStoreConfiguration;

import java.util.Locale;
import java.util.Properties;

/**
 * Provides methods for configuring entity store configurations.
 *
 */
public interface MutableEntityStoreConfiguration
    extends MutableEntity, EntityStoreConfiguration, MutableExtendible
{

    /**
     * Sets the properties for the entity backing core.
     *
     * @param pProperties the entity backing/store core properties
     */
    public void setProperties (Properties pProperties);

    /**
     * Sets the file name for file based entity stores.
     *
     * @param pFile the file
     */
    public void setFileName (String pFile);

    /**
     * Sets the implementation for a given interface.  All instances of this entity store will use
     * the implementation for the specified interface type.
     *
     * @param pInterface the interface type
     * @param pImplementation the implementation type
     */
    public void setImplementation (Class pInterface, Class pImplementation);

    /**
     * String form of setImplementation, taking the interface and implementation as names rather
     * than Class objects, so the classes need not be loadable at configuration time.
     */
    public void setImplementation (String pInterface, String pImplementation);

    /**
     * Sets the locale held by this entity store configuration.
     */
    public void setLocale (Locale pLocale);

    /**
     * Adds a machine to this configuration; returns whether the machine set changed.
     */
    public boolean addMachine (Machine pMachine);

    /**
     * Removes a machine from this configuration; returns whether the machine set changed.
     */
    public boolean removeMachine (Machine pMachine);

    /**
     * Set the domain version.
     * @param pDomainVersion  the version to set to.
     */
    public void setDomainVersion(String pDomainVersion);
}
