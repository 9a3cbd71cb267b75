/*
 * Widens the public Entity contract with calls that only store-side code should make. These cover
 * identity (setID, setLocalID, getLongURI), placement (setEntityStoreParent, setDomain,
 * setCachedEntity), state flags (setIsNew, setIsRevision, setLastModified), the previous name and
 * URI, and access to the owning store and its logger. EntityImporterImpl is one such caller: it
 * marks imported entities as new and may copy a local id onto them.
 */
package com.tibco.pof.entity.impl;

import com.tibco.pof.authorization.AuthenticationContext;
import com.tibco.pof.entity.ChildFactory;
import com.tibco.pof.entity.Entity;
import com.tibco.pof.entity.EntityDomain;
import com.tibco.pof.entitystore.EntityStore;
import com.tibco.pof.entitystore.EntityTransaction;
import com.tibco.sdk.tools.MTrace;

/**
 * The plumbing that stores, caches and domains use to set the identity, parent, domain and local
 * store id of an entity. Not meant for applications.
 */
public interface InternalEntity extends Entity {
    /**
     * Types of the id and name fields, as stores query them.
     */
    public static final Class CLASS_ID = String.class;
    public static final Class CLASS_NAME = String.class;

    public void setLastModified(long lastModified);

    public EntityStore getEntityStore();

    public void setEntityStoreParent(Entity entity);

    public String getEntityStoreParentURI();

    public void setID(String id);

    public void setIsNew(boolean isNew);

    public String toStringInstance();

    public MTrace getLogger();

    public String getPreviousName();

    public String getPreviousURI();

    public void setCachedEntity(Entity e);

    public void setDomain(EntityDomain domain);

    public Entity copy(ChildFactory newParent, EntityTransaction trans);

    public String getLongURI();

    public void setAuthenticationContext(AuthenticationContext authenticationContext);

    public int getLocalID();

    /**
     * EntityImporterImpl.handleEntity copies this from an existing entity with the same URI.
     */
    public void setLocalID(int localID);

    public boolean getIsRevision();

    public void setIsRevision(boolean value);
}
