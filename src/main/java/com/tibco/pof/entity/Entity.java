package com.tibco.pof.entity;

/**
 * An Entity represents a logical unit of information that is kept in an entity store
 * and belongs to an EntityDomain.
 */

public interface Entity
{
   /**
    * Display name, also used by AbstractLogicalEntity as the default display and localized name.
    */
   public String getName();

   /**
    * AbstractLogicalEntity uses this as the authorizable URI.
    */
   public String getID();

   public Class getEntityType();

   /**
    * Return the default description.
    */
   public String getDescription();

   /**
    * Return a pointer to the entity object that is the parent of this object (within the EntityStore).
    * This may require a additional lookup to obtain the parent object
    */
   public Entity getEntityStoreParent();

   /**
    * Returns true if this entity is Mutable.
    */
   public boolean isMutable();

   /*
    * Returns whether or not this entity is new.
    */
   public boolean isNew();

   /**
    * Returns true if this entity is Dirty and needs to be saved.
    */
   public boolean isDirty();

   /**
    * Returns the EntityDomain for this entity.
    */
   public EntityDomain getDomain();

   /**
    * AbstractLogicalEntity uses this URI to key the store monitor and as the base for relative
    * child URIs during import.
    */
   public String getURI();

   /**
    * Returns the last modified date for this Entity.
    */
   public long getLastModified();

   /**
    * AbstractEntity.diff starts with equals, so equal entities must be the same entity.
    */
   public int hashCode();

   public boolean equals(Object other);
   
   /**
    * Return the actual entity.  In the case of a Entity handle, this refers to the cached entity
    */
   public Entity getCachedEntity();
   
   /**
    * Compare this entity with anotherEntity.  Returns true if a difference was found.
    */
   public boolean diff(Entity anotherEntity);
}
