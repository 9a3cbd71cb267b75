/*
 * Action that defines nothing beyond its label, read from the bundle, and the base class
 * behaviour.
 */
package com.tibco.cfg.beans.repositorymanager;

class ServerMenuAction extends RepositoryManagerAction {
    public ServerMenuAction (RepositoryManager mgr, Item item) {
        super (mgr, item);
        Bundle b = Bundle.getInstance();
        setText (b.getString ("ServerMenuAction.Text"));
    }
}
