/*
 * Lets attribute items write their changes back through the item that owns one repository object's
 * attribute tree, and check first with queryForUpdate that the node may be changed.
 */
package com.tibco.cfg.beans.genericeditor;

import com.tibco.infra.base.GlobalName;

/**
 * An item that holds the attribute tree of one repository object. Attribute items write their
 * changes back through it.
 */
interface AssocContainer {

    /**
     * Writes the attribute tree back to the repository node.
     *
     * @return true when the node was written
     */
    public boolean updateNode();

    /**
     * Checks that the node is still current before it is changed.
     *
     * @return true when the node may be changed
     */
    public boolean queryForUpdate();

    public GlobalName getGlobalName();

    /**
     * Loads the attribute items, if they are not loaded yet.
     */
    public void willExpand();
}
