/*
 * Action that runs the manager's query; it starts disabled and becomes enabled once an item is set
 * on it.
 */
package com.tibco.cfg.beans.repositorymanager;

import java.awt.event.ActionEvent;

class QueryAction extends RepositoryManagerAction {
    QueryAction (RepositoryManager mgr, Item item) {
        super (mgr, item);
        Bundle b = Bundle.getInstance();
        setIcon (b.getIcon ("QueryAction.Icon"));
        setText (b.getString ("QueryAction.Text"));
        setTip (b.getString ("QueryAction.Tip"));
        // The superclass constructor already called the overridden setItem, which enabled the
        // action; this later call turns it off again.
        setEnabled (false); // initially
    }

    public void actionPerformed (ActionEvent e) {
        mManager.query (true, true);
    }

    void setItem (Item item) {
        super.setItem (item);
        setEnabled (true);
    }
}
