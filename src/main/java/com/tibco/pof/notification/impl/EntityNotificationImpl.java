/*
 * Base of the entity notifications: it keeps the store, the absolute URI and an entity and type
 * that are resolved lazily. getEntity reads the entity once through the store's read-only domain
 * and keeps it in mEntity. When nothing can be read, the instance a cache put in mCachedEntity is
 * the fallback. getEntityType is also resolved once, from the loaded entity or else from the
 * relative URI.
 */
package com.tibco.pof.notification.impl;

import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityStoreException;
import com.tibco.pof.entity.impl.UriFactory;
import com.tibco.pof.entitystore.EntityInputStream;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityStoreManager;
import com.tibco.pof.notification.EntityNotification;

import java.io.IOException;

/**
 * Notification about an entity. Built from a URI only, the entity is loaded from the store on the
 * first getEntity; a cache may attach the instance it held before the change.
 */
public abstract class EntityNotificationImpl extends NotificationImpl implements EntityNotification {
    /**
     * The store and the entities are transient, so a serialized notification keeps only the URIs
     * and the type; with a null store getEntity returns only the cached instance.
     */
    protected transient EntityStore mEntityStore;
    protected String mURI;
    protected Class mEntityType;
    protected transient Entity mEntity;
    protected transient Entity mCachedEntity;

    public EntityNotificationImpl(EntityStore es, String uri, Class c, String relativeURI) {
        super(relativeURI);
        mEntityStore = es;
        mURI = uri;
        mEntityType = c;
    }

    public EntityNotificationImpl(EntityStore es, String uri) {
        // A URI-only notification uses the same URI for the store lookup and as its relative URI,
        // and leaves the type to be derived later.
        this(es, uri, null, uri);
    }

    public EntityNotificationImpl(EntityStore es, Entity e) {
        // The entity is already in hand, so getEntity returns it without reading the store.
        this(es, e.getURI(), e.getEntityType(), e.getURI());
        mEntity = e;
    }

    public Entity getEntity() throws IOException, ClassNotFoundException {
        if (mEntity != null)
            return mEntity;
        if (mEntityStore == null)
            return mCachedEntity;
        EntityInputStream in = null;
        try {
            in = mEntityStore.getEntityInputStreamByURI(mURI, EntityStoreManager.getReadOnlyEntityDomain(mEntityStore));
            if (in != null)
                mEntity = in.getEntity();
        } catch (EntityStoreException e) {
            // Store errors are rethrown as IOException with the original as the cause, to fit the
            // exceptions the interface declares.
            IOException io = new IOException(e.getMessage());
            io.initCause(e);
            throw io;
        } finally {
            if (in != null)
                in.destroy();
        }
        return mEntity != null ? mEntity : mCachedEntity;
    }

    public void setEntity(Entity entity) {
        // Setting an entity also fixes the type to the entity's own type; setting null keeps the
        // type already known.
        mEntity = entity;
        if (entity != null)
            mEntityType = entity.getEntityType();
    }

    /**
     * The instance a cache held before this change; getEntity falls back to it when nothing else
     * is loaded, which is how a deleted entity reaches listeners.
     */
    public void setCachedEntity(Entity entity) {
        mCachedEntity = entity;
    }

    public boolean isEntityLoaded() {
        return mEntity != null || mCachedEntity != null;
    }

    public Class getEntityType() throws ClassNotFoundException {
        // Without a loaded entity, the type comes from the relative URI through this class's class
        // loader, and the result is kept for later calls.
        if (mEntityType == null) {
            if (mEntity != null)
                mEntityType = mEntity.getEntityType();
            else
                mEntityType = UriFactory.getEntityType(getClass().getClassLoader(), getRelativeURI());
        }
        return mEntityType;
    }

    public Class getEntityTypeOrNull() {
        try {
            return getEntityType();
        } catch (ClassNotFoundException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getShortRelativeURI() {
        return UriFactory.getShortRelativeURI(getRelativeURI());
    }
}
