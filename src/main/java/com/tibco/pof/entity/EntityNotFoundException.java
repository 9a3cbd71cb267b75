/*
 * Builds localized "entity not found" exceptions by passing a message ID and an argument array to
 * EntityException. Constructors without a Locale delegate with Locale.getDefault(). By-name
 * lookups use "POF-12001", by-ID lookups use "POF-12002", and entities missing from a collection
 * use "POF-12024".
 */
package com.tibco.pof.entity;

import java.util.Locale;

/**
 * The exception thrown if you try to get an entity which doesnt exist
 *
 */

public class EntityNotFoundException extends EntityException
{
    /**
     * The locale comes from the parent's domain authentication context, and the lookup is always
     * reported as by ID, so the message ID is "POF-12002". The parent, its domain and that context
     * must all be non-null.
     */
    public EntityNotFoundException(Entity parent) {
        this( parent.getDomain().getDefaultAuthenticationContext().getLocale(), 
                parent.getEntityType(),
                parent.getName(),
                parent.getEntityStoreParent(),
                false);
    }
    
    public EntityNotFoundException(String entityName)
    {
        this(Locale.getDefault(), entityName);
    }
    
    public EntityNotFoundException(Locale loc, String entityName)
    {
        super(loc, "POF-12001", new String[] {entityName, "unknown"});
    }
    
    public EntityNotFoundException(Class type, String name, Entity parent, boolean isByName)
    {
        this(Locale.getDefault(), type, name, parent, isByName);
    }
    
    public EntityNotFoundException(Locale loc, Class type, String name, Entity parent, 
            boolean isByName)
    {
        // A null type or parent becomes a null argument instead of failing. For example, a null
        // type with isByName true gives "POF-12001" with arguments {name, null, null, null}.
        super(loc, isByName ? "POF-12001" : "POF-12002", new String[] {name, 
                (type == null ? null : type.getName()), (parent == null ? null : parent.getName()), 
                (parent == null ? null : parent.getClass().getName())});
    }
    
    public EntityNotFoundException(Class collectionType, Entity entity)
    {
        this(Locale.getDefault(), collectionType, entity);
    }

    public EntityNotFoundException(Locale loc, Class collectionType, Entity entity)
    {
        // collectionType must be non-null because its name is read directly.
        super(loc, "POF-12024", new String[] {collectionType.getName(), 
        		(entity== null ? null : entity.getName() ), 
                (entity== null ? null :entity.getClass().getName())});
    }
}
