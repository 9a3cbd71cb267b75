package com.tibco.pof.entitystore;

import com.tibco.pof.entity.Entity;

/**
 * Defines callback method invoked for each entity visited during an entity store walk.
 */
public interface EntityStoreWalk {
    /**
     * Level is the depth from the walk's start entity, which is visited at the level passed to the
     * walk.
     */
    public void executeEntityStoreWalk(Entity entity, int level);
}
