package com.tibco.pof.entity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * Imports entities into a domain.  
 */
public interface EntityImporter {

    /**
     * Set an object for Import/Export events.
     * @param listener
     */
	public void setImportExportListener(EntityImportExportListener listener);
	
	/**
	 * Get the argument associated with this importer.
	 * @return Object the argument
	 */
	public Object getArgument();
	
	/**
	 * Set the argument associated with this importer.
	 * @param argument the argument
	 */
	public void setArgument(Object argument);	

	/**
	 * Get the current ebtity being imported
	 * @return entity - current being imported. 
	 */
	public Entity getCurrentEntity();
   
    /**
     * Get flag as to whether the URIs in the imported entities will
     * be migrated to the supplied domain.
     * 
     * @return true if the URIs will be migrated
     */
    public boolean getMigrateURIs();

    /**
     * Set flag to specify whether the URIs in the imported entities will
     * be migrated to the supplied domain.
     * 
     * @param migrateURIs indicates whether the URIs in the imported entities will be migrated
     */
    public void setMigrateURIs(boolean migrateURIs);
	
    /**
     * Get the map of the old URIs in the exported entities to the new URIs in the
     * new domain.
     * 
     * @return a map of Maps, for each entityClass with a Map of old URI String to new URI String.
     */
    public Map getMigrateMap();

    /**
     * Set the map of the old URIs in the exported entities to the new URIs in the
     * new domain. The map is a map of maps (from string) UriMap<String entityClassName, Map<String oldURI, String newURI>>.
     * 
     * @param migrateMap the map of the old URIs in the exported entities to the new URIs in the new domain
     */
    public void setMigrateMap(Map migrateMap);

    /**
     * Get the new root object for import
     * @return Entity, the root object
     */
    public Entity getNewRoot();
    
    /**
     * Set the new root object for import. Note that if there is only one object being imported than this
     * is name of that object.
     * @param entity
     */
    public void setNewRoot(Entity entity);

    /**
     * Importer entities (called on any object that needs importing once) 
     * 
     * @return list, the Entities or byReferenceId that couldn't be imported into this domain.
     * @throws IOException
     */
    public List importEntities() throws IOException;
    
	/**
	 * Gets whether the import is doing a full restore ( restore the entire config or not
	 * @return <code>true</code>, in case of full restore
	 *         <code>false</code>, in case of selective restore
	 */
	public boolean isdoingFullImport();

    /**
     * Should only ever be called by code that does a full entity restore 
     */
    public void setdoingFullImport(boolean isdoingFullImport);
	
    /**
     * Set of entities defined in the package or by reference id, which are 
     * not owned by this domain
     */
    public void setmEntitiesForOtherDomain(List entitiesForOtherDomain);

    /**
     * Undone integrity failures, for nonDB stores, the first pass this
     * stores in the first pass of import, the second pass just uses this
     * reduced list rather than reprocessing the entire input stream.
     */
    public HashMap getSkipped();
}
