/*
 * Serves as the base node of the repository manager's tree. It holds the manager, an icon that
 * subclasses set, and a title that is also the node's text.
 */
package com.tibco.cfg.beans.repositorymanager;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the repository manager's tree of servers and instances.
 */
class Item extends DefaultMutableTreeNode {
    protected RepositoryManager mManager;
    protected Icon mIcon;
    private String mTitle;

    Item (RepositoryManager manager) {
        mManager = manager;
    }

    RepositoryManager getManager () {
        return mManager;
    }

    Icon getIcon () {
        return mIcon;
    }

    String getTitle () {
        return mTitle;
    }

    void setTitle (String title) {
        mTitle = title;
    }

    /**
     * Adds this item's actions to its context menu. The base item adds none.
     */
    public void contextMenu (JPopupMenu menu) {
    }

    /**
     * JTree shows a node through toString, so the title is the visible text; it is null until
     * setTitle is called.
     */
    public String toString () {
        return mTitle;
    }
}
