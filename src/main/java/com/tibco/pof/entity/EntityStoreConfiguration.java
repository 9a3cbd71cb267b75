package com.tibco.pof.entity;

import com.tibco.pof.entity.build.MutableDomain;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * This class holds information about an entity store's entities, 
 * including the set of entity implementations.
 * EntityStoreConfiguration objects themselves are modifiable, but do NOT
 * contain mutable entities. Any new stores created or configured must 
 * be assigned to a mutable domain prior to a store call.
 * <P>
 *
 */
public interface EntityStoreConfiguration
    extends KeyByName, Extendible {
    /**
     * Defines property name for properties file.
     */
    public static final String PROPERTY_FILE_NAME = "mFileName";
    
	/*
     * Defines property name for Configuration Properties
     */
	public static final String PROPERTY_CONFIG_PROPERTIES = "mConfigProperties";
    
    /**
     * Retrieve the properties file, the properties file is used to configure
     * the entity store or implementation, including secondary schemas, this
     * takes precendence over any implementation in the embedded properties
     * available by calling getProperties(). If the builtin entities are not
     * contained within this this should generate a warning and look for the 
     * embedded set
     * 
     * @return Properties - the properties associated with configuration or null if 
     *                      localProperties have not been saved as yet.
     */
    public Properties getPropertiesFromFile();

    /**
     * Saves the local properties to this object's fileName
     *  
     */
    public void storePropertiesFile()throws IOException;

    /**
     * Removes the local properties file
     *  
     */
    public void removePropertiesFile();

    /**
     * Retrieve built in properties associated with this implemenation, this
     * can be the set used to construct the properties file that is used to configure
     * this store. These are the defaults that only minimally work for ths version of the 
     * POF SDE to work with this entitystore, the entity store or implementation, including secondary 
     * schemas, override these. They contain the correct schema mappings for builtin entities 
     * and any mandatory offboard plugins  
     * 
     * @return Properties - the properties for this implementation
     */
    public Properties getProperties();
    
    /**
     * Get the name of the properties file
     *  
     * @return String the fileName 
     */
    public String getFileName();
    
    /**
     * Get machines defined for this entitystore.
     */
    public List getMachines();

    /**
     * obtain the locale for this entity store, this taken from the properties file
     */
    public Locale getLocale();
    
    /**
     * getImplementaion is the classname of the implementation for this particular entity
     * store implementation, if it is not available by calling getProperty(POF_ENTITY_STORE_IMPL) 
     * or its explicit name, as defined in the properties file  
     * @return implementation classname
     */
	public String getImplementation(String propFileName);
	
	/**
	 * Get all defined entity store implementation names
	 * @return collection of String
	 */
	public Collection getImplementations();

	/**
     * Get all defined host machines for this entity store, these names overrides 
     * getMachine, these are explicit properties DB.HOST.n, where n starts
     * from 0 and allows for fail over 
	 * @return list of machine names
	 */
	public List getMachineNames();

	/**
	 * Configured entity domains can retrieved for both the storage and
	 * retrieval of other enity domains configuration objects
	 */
	public EntityDomain getConfigDomain();
	
	/**
	 * This returns the mutabledomain 
	 * @return MutableDomain the mutable domain
	 */
	public MutableDomain getConfigMutableDomain();
	
	/**
	 * Shared mutable domain is used during rebuild configuration, to ensure that all other changes
	 * are not given to the domain listener that is configuring this entity store.
	 * @return MutableDomain the mutable domain
	 */
	public MutableDomain getSharedConfigMutableDomain();
	
	/**
	 * This ends the current mutable domain
	 * @param mustRetrieve 
	 * @return int result of the commit
	 * @throws EntityInvalidSyntaxException thrown if there was a problem configuring this entitystore 
	 */
	public int commitAndDestroySharedMutableDomain(boolean mustRetrieve) 
		throws EntityInvalidSyntaxException;

	/**
	 * Rollback the changes and delete the shared domain
	 */	
	public void rollbackAndDestorySharedMutableDomain();

	/**
	 * Gets the version of the schema associated with this domain.
	 */
	public String getDomainVersion();



}
