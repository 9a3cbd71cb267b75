package com.tibco.pof.entity;

import java.util.Collection;

/**
 * This class holds information about an entity store's entities, 
 * including the set of entity implementations.
 *
 */
public interface EntityHome
    extends Entity, KeyByName {

    /**
     * This is the rootID of the entity contained in this home class
     */
    public String getRootID();
    /**
     * Must match the root entity held by this home.
     */
    public void setRootID(String rootID);
    
    /**
     * This is the keybyName of the implementation object for this entityhome
     * @return boolean
     */
    public boolean isKeyByName();
    /**
     * Records whether entities of this home are looked up by name rather than ID.
     */
    public void setKeyByName(boolean keybyName);
    
    /**
     * This is the interface class that the user's entity implements, the 
     * implementation details will can special classes, for an extended entity
     * this class must always be the top level interface. (@see getEntityImplementations)
     *@return Class
     */
    public Class getEntityHomeClass();
    /**
     * Must be set to the same values as getEntityHomeClass, this exists to
     * allow serialization
     * @param homeClass the interface that this home will store instances for
     */
    public void setEntityHomeClass(Class  homeClass);
    
    /**
     * Returns the implementations of the entity, this may consist of
     * an optimal specialized version, if no optimal version exist
     * (i.e. for a non extended entity) then this returns the 
     * same as getEntityImplNames, this is generally a list with one
     * item
     * @return Collection of String
     */
    public Collection getEntityImplementations();
    
    /**
     * Returns a collection of all the implementations of this entity
     * This must always contain at least one entry
     * @return Collection of String
     */
    public Collection getEntityImplNames();
    
    /**
     * add an implementating class that the default factory might return
     * when creating an intance of this interface
     * @param implementation
     */
    public void addEntityImplementation(Class implementation);
    
    /**
     * remove a implementating class from this entityhome
     * @param implementation
     */
    public void removeEntityImplementation(Class implementation);

    /**
     * Return the collection implementation class for this entityHome, this is always
     * null for any implementation that doesn't provide a collections implementation
     */
    public String getEntityCollectionImplementation();
    
    /**
     * Set the collection implementation class for this entityHome,
     * this should be a classname or ID that the entity store used
     * to locate the Collection implementation
     * @param collectionImpl collection implemenation class name
     */
    public void setEntityCollectionImplementation(String collectionImpl);
    
    /*
     * Get the flag denoting whether or not there are any top level entities held
     * by this container or not
     */
    public boolean getHasTopLevelEntities();
    /**
     * Set when this home holds at least one top-level entity.
     */
    public void setHasTopLevelEntities( boolean hasTopLevelEntities);
    
    /*
     * Get the flag denoting whether or not there are any embedded entities held
     * by this container or not
     */
    public boolean getHasEmbeddedEntities();
    /**
     * Set when this home holds at least one embedded entity.
     */
    public void setHasEmbeddedEntities( boolean hasEmbeddedEntities);   

}
