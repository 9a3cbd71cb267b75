/*
 * Wraps the entity handed to the constructor and forwards every entity, property and lifecycle
 * call to it, so a subclass can present a stored child entity behind its own type. Its one piece
 * of state, mMutable, is fixed at construction from whether the wrapped entity's domain is a
 * MutableDomain. setName, setDescription, getMutableDomain, markForDeletion and markForStorage
 * check it and throw IllegalArgumentException when it is false. The read methods, the property
 * methods and the lock-ignoring mark methods forward without that check.
 */
package com.tibco.pof.authorization.impl;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entity.EntityNotFoundException;
import com.tibco.pof.entity.build.MutableDomain;
import com.tibco.pof.entity.build.MutableEntity;
import com.tibco.pof.entity.build.MutableExtendible;
import com.tibco.runtime.pool.ServerNotAvailableException;

import java.io.Serializable;
import java.util.Collection;

/**
 * Wrapper class which packages the internal MutableEntity which persists
 * an entity and delegates to it.
 * <p/>
 * 
 */
public class AbstractChildEntityWrapper
        implements MutableEntity, MutableExtendible, Serializable {
    //ATTRIBUTES
    protected MutableEntity mEntity;
    /**
     * Records whether the domain, not the entity itself, is mutable; it is computed once and never
     * refreshed, so a wrapper built over a read-only domain keeps rejecting guarded writes for its
     * whole life.
     */
    protected boolean mMutable = false;

    //CONSTRUCTORS
    public AbstractChildEntityWrapper(Entity e) {
        super();
        // The argument must be a non-null MutableEntity: any other type fails here with
        // ClassCastException, and null fails on the next line with NullPointerException.
        mEntity = (MutableEntity) e;
        mMutable = mEntity.getDomain() instanceof MutableDomain;
    }

    //MISC METHODS
    public int hashCode() {
        // Hash code and equality come from the wrapped entity, so a wrapper hashes like the entity
        // it holds; equals passes the argument through unchanged, leaving the result to the
        // wrapped entity's own equals.
        return mEntity.hashCode();
    }
    public boolean equals(Object f) {
        return mEntity.equals(f);
    }
    //
    // getX methods
    //
    public String getName() {
        return mEntity.getName();
    }
    public String getDescription() {
        return mEntity.getDescription();
    }
    //
    // setX methods
    //
    public void setName(String name) {
        // Writes reach the wrapped entity only when its domain was mutable at construction;
        // otherwise the call fails before anything changes.
        if (mMutable) {
            mEntity.setName(name);
        } else {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
    }
    public void setDescription(String description) {
        if (mMutable) {
            mEntity.setDescription(description);
        } else {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
    }

    //
    // isX methods
    //
    public MutableDomain getMutableDomain() {
        if (mMutable) {
            return mEntity.getMutableDomain();
        } else {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
    }
    public String getID() {
        return mEntity.getID();
    }
    public Class getEntityType() {
        return mEntity.getEntityType();
    }
    public Entity getEntityStoreParent() {
        return mEntity.getEntityStoreParent();
    }
    public boolean isMutable() {
        // Answers from the wrapped entity directly and does not look at mMutable, so it can differ
        // from whether the guarded setters succeed.
        return mEntity.isMutable();
    }
    public boolean isNew() {
        return mEntity.isNew();
    }
    public boolean isDirty() {
        return mEntity.isDirty();
    }
    public EntityDomain getDomain() {
        return mEntity.getDomain();
    }
    public String getURI() {
        return mEntity.getURI();
    }
    public void markForDeletion() {
        if (mMutable) {
            mEntity.markForDeletion();
        } else {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
    }
    public void markForStorage() {
        if (mMutable) {
            mEntity.markForStorage();
        } else {
            throw new IllegalArgumentException("Wrapper not wrapping a MutableEntity");
        }
    }
    public long getLastModified() {
        return mEntity.getLastModified();
    }
    public Entity getCachedEntity() {
        return mEntity.getCachedEntity();
    }
    public boolean diff(Entity e) {
        return mEntity.diff(e);
    }
    
    //Extendible methods
    public void setProperty(String name, String value) {
        ((MutableExtendible) mEntity).setProperty(name, value);
    }
    /**
     * Each property method casts the wrapped entity to MutableExtendible on every call and skips
     * the mMutable check, so a wrapped entity that is not MutableExtendible fails with
     * ClassCastException only when one of these methods is used.
     */
    public void removeProperty(String name) {
        ((MutableExtendible) mEntity).removeProperty(name);
    }
    public Collection getPropertyNames() {
        return ((MutableExtendible) mEntity).getPropertyNames();
    }
    public String getProperty(String name) {
        return ((MutableExtendible) mEntity).getProperty(name);
    }
    public boolean propertyExists(String name) {
        return ((MutableExtendible) mEntity).propertyExists(name);
    }
    public boolean isPropertySet(String name) {
        return ((MutableExtendible) mEntity).isPropertySet(name);
    }
    public Collection getObscuredPropertyNames() {
        return ((MutableExtendible) mEntity).getObscuredPropertyNames();
    }
    public String getObscuredProperty(String name) {
        return ((MutableExtendible) mEntity).getObscuredProperty(name);
    }
    public boolean isObscuredPropertySet(String name) {
        return ((MutableExtendible) mEntity).isObscuredPropertySet(name);
    }
    public void setObscuredProperty(String name, String value) {
        ((MutableExtendible) mEntity).setObscuredProperty(name, value);
    }
    public void removeObscuredProperty(String name) {
        ((MutableExtendible) mEntity).removeObscuredProperty(name);
    }
    public Collection getSecuredPropertyNames() {
        return ((MutableExtendible) mEntity).getSecuredPropertyNames();
    }
    public String getSecuredProperty(String name) {
        return ((MutableExtendible) mEntity).getSecuredProperty(name);
    }
    public boolean securedPropertyExists(String name) {
        return ((MutableExtendible) mEntity).securedPropertyExists(name);
    }
    public void setSecuredProperty(String name, String value) {
        ((MutableExtendible) mEntity).setSecuredProperty(name, value);
    }
    public void removeSecuredProperty(String name) {
        ((MutableExtendible) mEntity).removeSecuredProperty(name);
    }

    /**
     * The transient-property methods take Object keys rather than String names, and they are
     * forwarded the same way, with the same cast.
     */
    public Collection getTransientPropertyNames()
    {
        return ((MutableExtendible) mEntity).getTransientPropertyNames();
    }


    public Object getTransientProperty(Object key)
    {
        return ((MutableExtendible) mEntity).getTransientProperty(key);

    }


    public void setTransientProperty(Object key, Object value)
    {
       ((MutableExtendible) mEntity).setTransientProperty(key, value);
    }


    public void removeTransientProperty(Object key)
    {
        ((MutableExtendible) mEntity).removeTransientProperty(key);
    }


    public boolean isTransientPropertySet(Object key)
    {
        return ((MutableExtendible) mEntity).isTransientPropertySet(key);
    }


    public boolean transientPropertyExists(Object key)
    {
        return ((MutableExtendible) mEntity).transientPropertyExists(key);

    }

    /**
     * The lock-ignoring variants forward without the mMutable check used by markForDeletion and
     * markForStorage, and they pass on ServerNotAvailableException from the wrapped entity.
     */
    public void markForDeletionIgnoringLocks() throws ServerNotAvailableException
    {
         mEntity.markForDeletionIgnoringLocks();
    }

    /**
     * Returns whatever entity the wrapped one returns, not this wrapper.
     */
    public MutableEntity markForStorageIgnoringLocks()
      throws ServerNotAvailableException, EntityNotFoundException
    {
        return mEntity.markForStorageIgnoringLocks();
    }


}
