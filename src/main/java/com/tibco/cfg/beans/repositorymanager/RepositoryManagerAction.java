/*
 * Base for actions bound to a repository manager and one item; the constructor goes through
 * setItem, so subclass overrides run during construction.
 */
package com.tibco.cfg.beans.repositorymanager;

import com.tibco.cfg.client.ConfigurationAction;

class RepositoryManagerAction extends ConfigurationAction {
    private Item item;

    protected RepositoryManager mManager;

    RepositoryManagerAction (RepositoryManager mgr, Item item) {
        mManager = mgr;
        setItem (item);
    }

    Item getItem() {
        return item;
    }

    void setItem (Item i) {
        item = i;
    }
}
